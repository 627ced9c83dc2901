/*
 * Checks JABarcodeGenerator's bitmaps by their size in pixels, which is each symbology's module
 * count times the width multiplier. assertBars also requires a black first pixel and only pure
 * black and white pixels. String and byte forms must agree, and refused input must throw the exact
 * messages.
 */
package com.StarMicronics.jasura;

import static com.StarMicronics.jasura.Expect.assertThrows;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.StarMicronics.jasura.JABarcodeGenerator.*;

@RunWith(RobolectricTestRunner.class)
public class JABarcodeGeneratorTest {
	private final JABarcodeGenerator generator = new JABarcodeGenerator();

	/** Asserts the size, a bar at the left edge and only black and white. */
	private static void assertBars(int width, int height, Bitmap image) {
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		// Every symbology here starts with a bar at the top left, so a leading quiet zone would
		// fail this check.
		assertEquals(Color.BLACK, image.getPixel(0, 0));
		boolean white = false;
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				int pixel = image.getPixel(x, y);
				assertTrue(pixel == Color.BLACK || pixel == Color.WHITE);
				white |= pixel == Color.WHITE;
			}
		}
		assertTrue(white);
	}

	@Test
	public void linearSymbolsFollowModulesAndHeight() throws JAException {
		// Code 128 "ABC": start, 3 symbols and check of 11 modules, stop of 13
		assertBars(68 * 2, 30, generator.generateCode128("ABC", 2, 30));
		// Code 39 "*A*": 6 narrow and 3 wide each, a narrow gap between
		assertBars(3 * (6 * 2 + 3 * 5) + 2 * 2, 20, generator.generateCode39("A".getBytes(), 2, 5, 20));
		// ITF "1234": start of 4 narrow, 6 narrow and 4 wide a pair, stop of 1 wide and 2 narrow
		assertBars(18 * 2 + 9 * 5, 20, generator.generateITF("1234", 2, 5, 20));
		// EAN-13 and UPC-A are 95 modules wide, EAN-8 is 67 and UPC-E is 51, which are the
		// standard widths with no quiet zone.
		assertBars(95 * 3, 40, generator.generateEAN13("4901234567894", 3, 40));
		assertBars(67 * 2, 40, generator.generateEAN8("96385074".getBytes(), 2, 40));
		assertBars(95 * 2, 40, generator.generateUPC_A("036000291452", 2, 40));
		assertBars(51 * 2, 40, generator.generateUPC_E("01234565", 2, 40));
		// Code 93 "AB": start, 2 symbols and 2 checks of 9 modules, stop of 9 and a closing bar
		assertBars(55 * 2, 10, generator.generateCode93("AB", 2, 10));
		// The NW7 width is measured at multiplier 1 instead of counted, and the byte form at 3
		// must be exactly three times as wide.
		int nw7 = generator.generateNW7("A1234B", 1, 10).getWidth();
		assertBars(nw7 * 3, 10, generator.generateNW7("A1234B".getBytes(), 3, 10));
	}

	@Test
	public void qrCodeCellSizeAndCharset() throws JAException {
		// 21 modules square is QR version 1, enlarged by cell size 3 to 63 pixels.
		assertBars(21 * 3, 21 * 3, generator.generateQrcode("HELLO", QR_MODEL.QR_MODEL_2, QR_CELL_SIZE.QR_CELL_SIZE_3,
				QR_CORRECTION_LEVEL.QR_CORRECTION_LEVEL_4));
		Bitmap text = generator.generateQrcode("caf\u00e9", QR_MODEL.QR_MODEL_1, QR_CELL_SIZE.QR_CELL_SIZE_8,
				QR_CORRECTION_LEVEL.QR_CORRECTION_LEVEL_1);
		assertBars(21 * 8, 21 * 8, text);
		// The string form must match the ISO-8859-1 bytes, so é is encoded as a single Latin-1
		// byte.
		assertTrue(text.sameAs(generator.generateQrcode("caf\u00e9".getBytes(ISO_8859_1), QR_MODEL.QR_MODEL_1,
				QR_CELL_SIZE.QR_CELL_SIZE_8, QR_CORRECTION_LEVEL.QR_CORRECTION_LEVEL_1)));
	}

	@Test
	public void pdf417ByRatioOrByLinesAndColumns() throws JAException {
		// 3 data columns and 4 for start, stop and row indicators, of 17 modules, and a stop bar
		assertBars(((3 + 4) * 17 + 1) * 2, 10 * 2 * 3, generator.generatePDF("HELLO WORLD", 2, 3, 2, 10, 3));
		// Same data with a last argument of 1 versus 8: the wide symbol's width-to-height ratio
		// must exceed four times the square one's.
		Bitmap square = generator.generatePDF("HELLO WORLD 1234567890".getBytes(), 1, 3, 2, 1);
		Bitmap wide = generator.generatePDF("HELLO WORLD 1234567890", 1, 3, 2, 8);
		assertBars(square.getWidth(), square.getHeight(), square);
		assertBars(wide.getWidth(), wide.getHeight(), wide);
		assertTrue(wide.getWidth() * square.getHeight() > 4 * square.getWidth() * wide.getHeight());
	}

	@Test
	public void refusedDataAndOtherFailures() {
		// First a letter among the digits, then a wrong check digit, since the valid 4901234567894
		// used above ends in 4.
		assertThrows("Barcode validation failed", () -> generator.generateEAN13("49012345678A", 2, 40));
		assertThrows("Barcode validation failed", () -> generator.generateEAN13("4901234567890", 2, 40));
		// The same text that the five-argument form accepts is refused with these six arguments.
		assertThrows("Barcode validation failed", () -> generator.generatePDF("HELLO WORLD 1234567890", 2, 3, 2, 3, 1));
		// A zero for the second argument, the width multiplier above, is reported as an Unknown
		// error, not as a validation failure.
		assertThrows("Unknown error", () -> generator.generateCode128("ABC", 0, 30));
	}
}
