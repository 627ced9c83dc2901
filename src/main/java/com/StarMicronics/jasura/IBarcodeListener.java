package com.StarMicronics.jasura;

/**
 * Barcode Listener declarations
 *
 */
public interface IBarcodeListener {
	/**
	 * This is called when a barcode has been scanned
	 *
	 */
	void barcodeScanned();

	/**
	 * This is called when a error has occurred on the barcode scanner
	 *
	 */
	void barcodeScannerError();
}
