/*
 * Fills BCRData's barcode bytes and symbology once, from a controller read.
 */
package com.StarMicronics.jasura;

/**
 * A barcode read by the controller, filled in at construction.
 */
class BCRDataInternal extends BCRData {
	BCRDataInternal(byte[] barcode, BCRData.Symbology symbology) {
		myBarcode = barcode;
		mySymbology = symbology;
	}
}
