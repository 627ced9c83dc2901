package com.StarMicronics.jasura;

/**
 * Holds the data of a single barcode read together with its symbology.
 *
 */
public class BCRData {
	/**
	 * Order here does not matter: native codes are assigned by explicit switch cases.
	 */
	public enum Symbology {
		AUSTRALIAN_POST,
		AZTEC_CODE,
		BRITISH_POST,
		CANADIAN_POST,
		CHINA_POST,
		CHINESE_SENSIBLE_CODE,
		CODABAR,
		CODABLOCK_A,
		CODABLOCK_F,
		CODE_11,
		CODE_128,
		CODE_32,
		CODE_39,
		CODE_49,
		CODE_93,
		DATA_MATRIX,
		EAN_13,
		EAN_8,
		INFOMAIL,
		INTELLIGENT_MAIL_BARCODE,
		INTERLEAVED_2_OF_5,
		JAPANESE_POST,
		KIX_POST,
		KOREA_POST,
		MATRIX_2_OF_5,
		MAXICODE,
		MICROPDF417,
		MSI,
		NEC_2_OF_5,
		PDF417,
		PLANET_CODE,
		POSTAL_4I,
		POSTNET,
		QR_CODE,
		STRAIGHT_2_OF_5_IATA,
		STRAIGHT_2_OF_5_INDUSTRIAL,
		TLC39,
		TELEPEN,
		UPC_A,
		UPC_E,
		UNKNOWN
	}
	Symbology mySymbology;
	byte[] myBarcode;
	
	
	protected BCRData() {

	}

	public byte[] getBarcode() {
		// Returns the stored array itself, so changes by the caller alter this record.
		return myBarcode;
	}

	public String getBarcodeString() {
		// Decodes with the platform default charset; throws NullPointerException if no barcode was
		// set.
		return new String(myBarcode);
	}
	/**
	 * @return the Symbology.
	 * 
	 * Not all devices are guaranteed to return symbology information.
	 * If does not return symbology the return will be {@link Symbology#UNKNOWN}.
	 * It may also not return the current symbology but instead return {@link Symbology#UNKNOWN}
	 *
	 */
	public Symbology getSymbology() {
		return mySymbology;
	}
}
