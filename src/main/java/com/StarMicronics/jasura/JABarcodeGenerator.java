package com.StarMicronics.jasura;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;

/**
 * <h1>Barcode Generator</h1>
 * This object will attempt to generate a bitmap representation of a
 * barcode. If it fails to generate the barcode, an exception will
 * be generated.
 * There are specific barcode standard that need to be validated before 
 * being sent off for generation. Strings that cannot be converted 
 * into a specific barcode format will cause a exception to occur.
 */
public class JABarcodeGenerator {
	
	/**
	 * This is the only native error code reported as a validation failure; every other code
	 * becomes "Unknown error".
	 */
	static final int INVALIDBARCODEDATA = 1;
	
	static {		
		try {
			System.loadLibrary("jbitmap");
		} catch(Exception ex) {			
		}
	}
	
	public enum QR_MODEL {
		QR_MODEL_1,
		QR_MODEL_2,
	};
		
	public enum QR_CELL_SIZE {
		QR_CELL_SIZE_1,
		QR_CELL_SIZE_2,
		QR_CELL_SIZE_3,
		QR_CELL_SIZE_4,
		QR_CELL_SIZE_5,
		QR_CELL_SIZE_6,
		QR_CELL_SIZE_7,
		QR_CELL_SIZE_8
	};
	
	public enum QR_CORRECTION_LEVEL {
		QR_CORRECTION_LEVEL_1,
		QR_CORRECTION_LEVEL_2,
		QR_CORRECTION_LEVEL_3,
		QR_CORRECTION_LEVEL_4
	};

	public Bitmap generateCode39(byte[] data, int narrowModule, int wideModule, int height) throws JAException {
		SimpleImageStructure image = nativeGenerateCode39(data, narrowModule, wideModule, height);

		// A null image means the native generator rejected the request; the error code is queried
		// straight after that failed call.
		if(image == null) {
			int error = nativeGetLastBarcodeError();
			
			if(error == INVALIDBARCODEDATA)
				throw new JAException("Barcode validation failed");
			else
				throw new JAException("Unknown error");
		}
				
		Bitmap rimage = convertSimpleImageToBitmap(image);
		
		return rimage;
	}
	
	/**
	 * 
	 * @param data input as a string, encoded into byte array with UTF-8
	 */
	public Bitmap generateCode39(String data, int narrowModule, int wideModule, int height) throws JAException {
		byte[] byteData;
		
		try {
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run. A null data string throws NullPointerException here instead.
			byteData = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JAException(e.getMessage());
		}
		
		return generateCode39(byteData, narrowModule, wideModule, height);
	}
	
	public Bitmap generateCode93(byte[] data, int module, int height) throws JAException {
		SimpleImageStructure image = nativeGenerateCode93(data, module, height);

		if(image == null) {
			int error = nativeGetLastBarcodeError();
			
			if(error == INVALIDBARCODEDATA)
				throw new JAException("Barcode validation failed");
			else
				throw new JAException("Unknown error");
		}
				
		Bitmap rimage = convertSimpleImageToBitmap(image);
		
		return rimage;
	}
	
	/**
	 * 
	 * @param data input as a string, encoded into byte array with UTF-8
	 */
	public Bitmap generateCode93(String data, int module, int height) throws JAException {
		byte[] byteData;
		
		try {
			byteData = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JAException(e.getMessage());
		}
		
		return generateCode93(byteData, module, height);
	}
	
	public Bitmap generateCode128(byte[] data, int module, int height) throws JAException {
		SimpleImageStructure image = nativeGenerateCode128(data, module, height);

		if(image == null) {
			int error = nativeGetLastBarcodeError();
			
			if(error == INVALIDBARCODEDATA)
				throw new JAException("Barcode validation failed");
			else
				throw new JAException("Unknown error");
		}
				
		Bitmap rimage = convertSimpleImageToBitmap(image);
		
		return rimage;
	}
	
	/**
	 * 
	 * @param data input as a string, encoded into byte array with UTF-8
	 */
	public Bitmap generateCode128(String data, int module, int height) throws JAException {
		byte[] byteData;
		
		try {
			byteData = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JAException(e.getMessage());
		}
		
		return generateCode128(byteData, module, height);
	}
	
	public Bitmap generateEAN8(byte[] data, int module, int height) throws JAException {
		SimpleImageStructure image = nativeGenerateEAN8(data, module, height);

		if(image == null) {
			int error = nativeGetLastBarcodeError();
			
			if(error == INVALIDBARCODEDATA)
				throw new JAException("Barcode validation failed");
			else
				throw new JAException("Unknown error");
		}
				
		Bitmap rimage = convertSimpleImageToBitmap(image);
		
		return rimage;
	}
	
	/**
	 * 
	 * @param data input as a string, encoded into byte array with UTF-8
	 */
	public Bitmap generateEAN8(String data, int module, int height) throws JAException {
		byte[] byteData;
		
		try {
			byteData = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JAException(e.getMessage());
		}
		
		return generateEAN8(byteData, module, height);
	}
	
	public Bitmap generateEAN13(byte[] data, int module, int height) throws JAException {
		SimpleImageStructure image = nativeGenerateEAN13(data, module, height);

		if(image == null) {
			int error = nativeGetLastBarcodeError();
			
			if(error == INVALIDBARCODEDATA)
				throw new JAException("Barcode validation failed");
			else
				throw new JAException("Unknown error");
		}
				
		Bitmap rimage = convertSimpleImageToBitmap(image);
		
		return rimage;
	}
	
	/**
	 * 
	 * @param data input as a string, encoded into byte array with UTF-8
	 */
	public Bitmap generateEAN13(String data, int module, int height) throws JAException {
		byte[] byteData;
		
		try {
			byteData = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JAException(e.getMessage());
		}
		
		return generateEAN13(byteData, module, height);
	}
	
	public Bitmap generateUPC_A(byte[] data, int module, int height) throws JAException {
		SimpleImageStructure image = nativeGenerateUPC_A(data, module, height);

		if(image == null) { 
			int error = nativeGetLastBarcodeError();
			
			if(error == INVALIDBARCODEDATA)
				throw new JAException("Barcode validation failed");
			else
				throw new JAException("Unknown error");
		}
				
		Bitmap rimage = convertSimpleImageToBitmap(image);
		
		return rimage;
	}
	
	/**
	 * 
	 * @param data input as a string, encoded into byte array with UTF-8
	 */
	public Bitmap generateUPC_A(String data, int module, int height) throws JAException {
		byte[] byteData;
		
		try {
			byteData = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JAException(e.getMessage());
		}
		
		return generateUPC_A(byteData, module, height);
	}
	
	public Bitmap generateUPC_E(byte[] data, int module, int height) throws JAException {
		SimpleImageStructure image = nativeGenerateUPC_E(data, module, height);

		if(image == null) {
			int error = nativeGetLastBarcodeError();
			
			if(error == INVALIDBARCODEDATA)
				throw new JAException("Barcode validation failed");
			else
				throw new JAException("Unknown error");
		}
				
		Bitmap rimage = convertSimpleImageToBitmap(image);
		
		return rimage;
	}
	
	/**
	 * 
	 * @param data input as a string, encoded into byte array with UTF-8
	 */
	public Bitmap generateUPC_E(String data, int module, int height) throws JAException {
		byte[] byteData;
		
		try {
			byteData = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JAException(e.getMessage());
		}
		
		return generateUPC_E(byteData, module, height);
	}
	
	public Bitmap generateITF(byte[] data, int narrowModule, int wideModule, int height) throws JAException {
		SimpleImageStructure image = nativeGenerateITF(data, narrowModule, wideModule, height);

		if(image == null) {
			int error = nativeGetLastBarcodeError();
			
			if(error == INVALIDBARCODEDATA)
				throw new JAException("Barcode validation failed");
			else
				throw new JAException("Unknown error");
		}
			
		Bitmap rimage = convertSimpleImageToBitmap(image);
		
		return rimage;
	}
	
	/**
	 * 
	 * @param data input as a string, encoded into byte array with UTF-8
	 */
	public Bitmap generateITF(String data, int narrowModule, int wideModule, int height) throws JAException {
		byte[] byteData;
		
		try {
			byteData = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JAException(e.getMessage());
		}
		
		return generateITF(byteData, narrowModule, wideModule, height);
	}
	
	public Bitmap generateNW7(byte[] data, int module, int height) throws JAException {
		SimpleImageStructure image = nativeGenerateNW7(data, module, height);

		if(image == null) {
			int error = nativeGetLastBarcodeError();
			
			if(error == INVALIDBARCODEDATA)
				throw new JAException("Barcode validation failed");
			else
				throw new JAException("Unknown error");
		}
				
		Bitmap rimage = convertSimpleImageToBitmap(image);
		
		return rimage;
	}
	
	/**
	 * 
	 * @param data will encoded by UTF-8 to byte[] and call generateNW7
	 */
	public Bitmap generateNW7(String data, int module, int height) throws JAException {
		byte[] byteData;
		
		try {
			byteData = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JAException(e.getMessage());
		}
		
		return generateNW7(byteData, module, height);
	}
	
	/**
	 * 
	 * @param model - 'Model 1' is the original QR code specification, while 'Model 2' is enhanced
	 * @param size - Specifies the QR Code cell side length 1-8
	 * @param cl - Specifies the error correction level
	 */
	public Bitmap generateQrcode(byte[] data, QR_MODEL model, QR_CELL_SIZE size, QR_CORRECTION_LEVEL cl) throws JAException {
		// The enum objects themselves go to the native side, not their ordinals or numeric sizes.
		SimpleImageStructure image = nativeGenerateQrcode(data, model, size, cl);
				
		if(image == null) {
			int error = nativeGetLastBarcodeError();
			
			if(error == INVALIDBARCODEDATA)
				throw new JAException("Barcode validation failed");
			else
				throw new JAException("Unknown error");
		}
		
		Bitmap rimage = convertSimpleImageToBitmap(image);
		
		return rimage;		
	}
	
	/**
	 * 
	 * @param data will encode as a iso-8859-1 to byte[] and call generateQrcode
	 * @param model - 'Model 1' is the original QR code specification, while 'Model 2' is enhanced
	 * @param size - Specifies the QR Code cell side length 1-8
	 * @param cl - Specifies the error correction level
	 */
	public Bitmap generateQrcode(String data, QR_MODEL model, QR_CELL_SIZE size, QR_CORRECTION_LEVEL cl) throws JAException {
		byte[] byteData;
		
		try {
			// Unlike the other String overloads, this one encodes as ISO-8859-1, one byte per
			// character. Text outside that set does not reach the generator as its UTF-8 bytes, so
			// the same string can produce a different code here.
			byteData = data.getBytes("iso-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new JAException(e.getMessage());
		}
		
		return generateQrcode(byteData, model, size, cl);
	}
	
	/**
	 * This overload shapes the symbol by ratio. The lines and columns overload below has the same
	 * name but calls a different native entry point.
	 */
	public Bitmap generatePDF(byte[] data, int module, int verticalScale, int eccLevel, int ratio) throws JAException {
		SimpleImageStructure image = nativeGeneratePDF(data, module, verticalScale, eccLevel, ratio);
		
		if(image == null) {
			int error = nativeGetLastBarcodeError();
			
			if(error == INVALIDBARCODEDATA)
				throw new JAException("Barcode validation failed");
			else
				throw new JAException("Unknown error");
		}
		
		Bitmap rimage = convertSimpleImageToBitmap(image);
		
		return rimage;		
	}
	
	public Bitmap generatePDF(String data, int module, int verticalScale, int eccLevel, int ratio) throws JAException {
		byte[] byteData;
		
		try {
			byteData = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JAException(e.getMessage());
		}
		
		return generatePDF(byteData, module, verticalScale, eccLevel, ratio);
	}
	
	/**
	 * Selected over the ratio overload only by the extra int argument. Swapping argument counts
	 * silently switches generators.
	 */
	public Bitmap generatePDF(byte[] data, int module, int verticalScale, int eccLevel, int lines, int columns) throws JAException {
		SimpleImageStructure image = nativeGeneratePDFv2(data, module, verticalScale, eccLevel, lines, columns);
		
		if(image == null) {
			int error = nativeGetLastBarcodeError();
			
			if(error == INVALIDBARCODEDATA)
				throw new JAException("Barcode validation failed");
			else
				throw new JAException("Unknown error");
		}
		
		Bitmap rimage = convertSimpleImageToBitmap(image);
		
		return rimage;	
	}

	public Bitmap generatePDF(String data, int module, int verticalScale, int eccLevel, int lines, int columns) throws JAException {
		byte[] byteData;
		
		try {
			byteData = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JAException(e.getMessage());
		}
		
		return generatePDF(byteData, module, verticalScale, eccLevel, lines, columns);
	}
	
	/**
	 * Turns the native packed RGB buffer into an opaque ARGB_8888 Bitmap. imageData must hold at
	 * least width*height*3 bytes, or the loop throws ArrayIndexOutOfBoundsException.
	 */
	private static Bitmap convertSimpleImageToBitmap(SimpleImageStructure image) {
		Bitmap returnImage = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888);
		int[] pixels = new int[returnImage.getWidth()*returnImage.getHeight()];
				
		for(int x=0;x<returnImage.getWidth();x++) {
			for(int y=0;y<returnImage.getHeight();y++) {
						
				// source data is packed as 3 bytes (RGB) per pixel
				int index = ( y * image.width + x) * 3;
			
				// For width 10, pixel x=2, y=1 starts at byte (1*10+2)*3 = 36, with green at 37
				// and blue at 38. Masking with 0xFF stops Java's signed bytes from spreading sign
				// bits. Without it, byte 0x80 would become 0xFFFFFF80 and flood the other
				// channels.
				int red = (image.imageData[index] & 0xFF) << 16;
				int green = (image.imageData[index + 1] & 0xFF) << 8;
				int blue = image.imageData[index + 2] & 0xFF;
				
				int color = (red | green | blue);
				// The source carries no alpha byte, so every pixel is made fully opaque.
				color |= 0xFF000000;						
				
				// pixels is row-major in the same y*width+x order as the source, with one int per
				// pixel instead of three bytes.
				pixels[y * image.width + x] = color;			
			}
		}
		
		// setPixels takes the ARGB ints as colours; copyPixelsFromBuffer would copy them raw into
		// the bitmap's RGBA memory and swap red and blue.
		returnImage.setPixels(pixels, 0, image.width, 0, 0, image.width, image.height);
		
		return returnImage;
	}
	
	/**
	 * Each native generator returns null on failure instead of throwing; the public wrappers turn
	 * that into a JAException.
	 */
	private static final native SimpleImageStructure nativeGenerateCode39(byte[] data, int narrowModule, int wideModule, int height);
	private static final native SimpleImageStructure nativeGenerateCode93(byte[] data, int module, int height);
	private static final native SimpleImageStructure nativeGenerateCode128(byte[] data, int module, int height);
	private static final native SimpleImageStructure nativeGenerateEAN8(byte[] data, int module, int height);
	private static final native SimpleImageStructure nativeGenerateEAN13(byte[] data, int module, int height);
	private static final native SimpleImageStructure nativeGenerateUPC_A(byte[] data, int module, int height);
	private static final native SimpleImageStructure nativeGenerateUPC_E(byte[] data, int module, int height);
	private static final native SimpleImageStructure nativeGenerateITF(byte[] data, int narrowModule, int wideModule, int height);
	private static final native SimpleImageStructure nativeGenerateNW7(byte[] data, int module, int height);
	private static final native SimpleImageStructure nativeGenerateQrcode(byte[] data, QR_MODEL model, QR_CELL_SIZE size, QR_CORRECTION_LEVEL cl);
	private static final native SimpleImageStructure nativeGeneratePDF(byte[] data, int module, int verticalScale, int eccLevel, int ratio);
	private static final native SimpleImageStructure nativeGeneratePDFv2(byte[] data, int module, int verticalScale, int eccLevel, int lines, int columns);
	private static final native int nativeGetLastBarcodeError();
}
