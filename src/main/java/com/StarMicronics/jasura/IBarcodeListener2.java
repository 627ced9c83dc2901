package com.StarMicronics.jasura;

/**
 * Barcode Listener declarations, with claim changes
 *
 */
public interface IBarcodeListener2 {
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

	/**
	 * This is called when the claim of the barcode scanner has changed
	 *
	 */
	void claimUpdated();
}
