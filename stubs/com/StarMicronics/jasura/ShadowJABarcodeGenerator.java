/*
 * Each native entry builds a ZXing BitMatrix inside a lambda and passes it to generate, which
 * scales every module to a block of dots and writes three equal bytes per pixel, keeping the
 * outcome in a static error code that nativeGetLastBarcodeError reads. Linear codes become a
 * one-row matrix; Code 39 and ITF are first redrawn from their module pattern into narrow and wide
 * runs of dots, so they are drawn at one dot per column. PDF417 goes through ZXing's encoder
 * directly and is flipped to top-first rows, and the ratio variant tries 1 to 30 columns and keeps
 * the closest fit.
 */
package com.StarMicronics.jasura;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import com.StarMicronics.jasura.JABarcodeGenerator.QR_CELL_SIZE;
import com.StarMicronics.jasura.JABarcodeGenerator.QR_CORRECTION_LEVEL;
import com.StarMicronics.jasura.JABarcodeGenerator.QR_MODEL;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.*;
import com.google.zxing.pdf417.encoder.PDF417;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the barcode image library jbitmap (JABarcodeGenerator's natives): it hands the
 * encoding on to ZXing and returns the symbol as packed RGB, black bars on white, at the sizes in
 * dots that the caller gives. ZXing has no QR Code Model 1, so both models are encoded as Model 2.
 */
@Implements(JABarcodeGenerator.class)
public class ShadowJABarcodeGenerator {
	/** Error code for a failure other than data that a writer refuses. */
	static final int FAILURE = 2;
	private static int lastError;

	interface Symbol {
		BitMatrix encode() throws WriterException;
	}

	/**
	 * Encodes the symbol and draws each of its modules xScale dots wide and yScale dots high. Data
	 * that a writer refuses gives INVALIDBARCODEDATA, any other failure FAILURE.
	 */
	private static SimpleImageStructure generate(Symbol symbol, int xScale, int yScale) {
		try {
			BitMatrix matrix = symbol.encode();
			SimpleImageStructure image = new SimpleImageStructure();
			image.width = matrix.getWidth() * dots(xScale);
			image.height = matrix.getHeight() * dots(yScale);
			image.imageData = new byte[image.width * image.height * 3];
			for (int y = 0; y < image.height; y++) {
				for (int x = 0; x < image.width; x++) {
					byte level = matrix.get(x / xScale, y / yScale) ? 0 : (byte) 0xFF;
					int index = (y * image.width + x) * 3;
					image.imageData[index] = image.imageData[index + 1] = image.imageData[index + 2] = level;
				}
			}
			lastError = 0;
			return image;
		} catch (WriterException | IllegalArgumentException refused) {
			lastError = JABarcodeGenerator.INVALIDBARCODEDATA;
		} catch (RuntimeException e) {
			lastError = FAILURE;
		}
		return null;
	}

	private static int dots(int size) {
		if (size < 1) throw new IllegalStateException("Size below one dot: " + size);
		return size;
	}

	private static String text(byte[] data) {
		return new String(data, ISO_8859_1);
	}

	/** One row of a linear symbol, a module a dot. */
	private static BitMatrix row(boolean[] pattern) {
		BitMatrix row = new BitMatrix(pattern.length, 1);
		for (int x = 0; x < pattern.length; x++) {
			if (pattern[x]) row.set(x, 0);
		}
		return row;
	}

	/** Redraws each bar and space of a narrow/wide pattern: one module is narrow dots, more are wide. */
	private static boolean[] widen(boolean[] pattern, int narrow, int wide) {
		BitArray dotsRow = new BitArray();
		for (int start = 0, end; start < pattern.length; start = end) {
			for (end = start; end < pattern.length && pattern[end] == pattern[start]; end++) {
			}
			for (int dot = (end - start == 1 ? dots(narrow) : dots(wide)); dot > 0; dot--) {
				dotsRow.appendBit(pattern[start]);
			}
		}
		boolean[] widened = new boolean[dotsRow.getSize()];
		for (int x = 0; x < widened.length; x++) widened[x] = dotsRow.get(x);
		return widened;
	}

	private static BitMatrix pdf417(byte[] data, int eccLevel, int columns, int maxLines, int minLines) throws WriterException {
		PDF417 encoder = new PDF417();
		encoder.setDimensions(columns, columns, maxLines, minLines);
		encoder.generateBarcodeLogic(text(data), eccLevel);
		byte[][] rows = encoder.getBarcodeMatrix().getMatrix();
		BitMatrix matrix = new BitMatrix(rows[0].length, rows.length);
		// ZXing keeps the rows bottom first.
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < rows[y].length; x++) {
				if (rows[y][x] == 1) matrix.set(x, rows.length - 1 - y);
			}
		}
		return matrix;
	}

	@Implementation
	protected static SimpleImageStructure nativeGenerateCode39(byte[] data, int narrowModule, int wideModule, int height) {
		return generate(() -> row(widen(new Code39Writer().encode(text(data)), narrowModule, wideModule)), 1, height);
	}

	@Implementation
	protected static SimpleImageStructure nativeGenerateCode93(byte[] data, int module, int height) {
		return generate(() -> row(new Code93Writer().encode(text(data))), module, height);
	}

	@Implementation
	protected static SimpleImageStructure nativeGenerateCode128(byte[] data, int module, int height) {
		return generate(() -> row(new Code128Writer().encode(text(data))), module, height);
	}

	@Implementation
	protected static SimpleImageStructure nativeGenerateEAN8(byte[] data, int module, int height) {
		return generate(() -> row(new EAN8Writer().encode(text(data))), module, height);
	}

	@Implementation
	protected static SimpleImageStructure nativeGenerateEAN13(byte[] data, int module, int height) {
		return generate(() -> row(new EAN13Writer().encode(text(data))), module, height);
	}

	@Implementation
	protected static SimpleImageStructure nativeGenerateUPC_A(byte[] data, int module, int height) {
		// UPC-A is EAN-13 with a leading 0.
		return generate(() -> row(new EAN13Writer().encode("0" + text(data))), module, height);
	}

	@Implementation
	protected static SimpleImageStructure nativeGenerateUPC_E(byte[] data, int module, int height) {
		return generate(() -> row(new UPCEWriter().encode(text(data))), module, height);
	}

	@Implementation
	protected static SimpleImageStructure nativeGenerateITF(byte[] data, int narrowModule, int wideModule, int height) {
		return generate(() -> row(widen(new ITFWriter().encode(text(data)), narrowModule, wideModule)), 1, height);
	}

	@Implementation
	protected static SimpleImageStructure nativeGenerateNW7(byte[] data, int module, int height) {
		return generate(() -> row(new CodaBarWriter().encode(text(data))), module, height);
	}

	@Implementation
	protected static SimpleImageStructure nativeGenerateQrcode(byte[] data, QR_MODEL model, QR_CELL_SIZE size, QR_CORRECTION_LEVEL cl) {
		return generate(() -> {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.ERROR_CORRECTION, new ErrorCorrectionLevel[] {ErrorCorrectionLevel.L,
					ErrorCorrectionLevel.M, ErrorCorrectionLevel.Q, ErrorCorrectionLevel.H}[cl.ordinal()]);
			hints.put(EncodeHintType.CHARACTER_SET, ISO_8859_1.name());
			hints.put(EncodeHintType.MARGIN, 0);
			return new QRCodeWriter().encode(text(data), BarcodeFormat.QR_CODE, 0, 0, hints);
		}, size.ordinal() + 1, size.ordinal() + 1);
	}

	/** The column count whose symbol comes nearest to ratio times as wide as it is high. */
	@Implementation
	protected static SimpleImageStructure nativeGeneratePDF(byte[] data, int module, int verticalScale, int eccLevel, int ratio) {
		return generate(() -> {
			BitMatrix best = null;
			WriterException refused = null;
			for (int columns = 1; columns <= 30; columns++) {
				try {
					BitMatrix symbol = pdf417(data, eccLevel, columns, 90, 3);
					if (best == null || Math.abs(symbol.getWidth() - ratio * symbol.getHeight() * verticalScale)
							< Math.abs(best.getWidth() - ratio * best.getHeight() * verticalScale)) {
						best = symbol;
					}
				} catch (WriterException tooLong) {
					refused = tooLong;
				}
			}
			if (best == null) throw refused;
			return best;
		}, module, module * verticalScale);
	}

	@Implementation
	protected static SimpleImageStructure nativeGeneratePDFv2(byte[] data, int module, int verticalScale, int eccLevel, int lines, int columns) {
		return generate(() -> pdf417(data, eccLevel, columns, lines, lines), module, module * verticalScale);
	}

	@Implementation
	protected static int nativeGetLastBarcodeError() {
		return lastError;
	}
}
