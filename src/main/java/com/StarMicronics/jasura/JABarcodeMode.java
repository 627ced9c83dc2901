/*
 * Lists reader modes, and the ordinal is the native code, so MOBILE_PHONE is 4.
 */
package com.StarMicronics.jasura;

/**
 * Barcode reader modes, in the order of their native codes 0 to 5.
 */
public enum JABarcodeMode {
	JABARCODE_MODE_OFF,
	JABARCODE_MODE_SCAN_ONCE,
	JABARCODE_MODE_AUTO,
	JABARCODE_MODE_CONTINUOUS,
	JABARCODE_MODE_MOBILE_PHONE,
	JABARCODE_MODE_MOBILE_CONTINUOUS
}
