/*
 * Checks the exact bytes JAPrinter sends, read back from ShadowJAPrinter after each call, together
 * with the port's claim rules. An explicit claim holds the port until release, while calls made
 * without a claim open and free the port themselves, as assertPortFree proves. Raster commands
 * carry a 9-byte header. The header's width in bytes sits at offset 4 and its row count at offset
 * 6, each low byte first, and the rows follow it.
 */
package com.StarMicronics.jasura;

import static com.StarMicronics.jasura.Expect.assertThrows;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.StarMicronics.jasura.JAPrinter.*;

@RunWith(RobolectricTestRunner.class)
public class JAPrinterTest {
	private final JAPrinter printer = new JAPrinter();

	@Before
	public void newPrinter() {
		ShadowJAPrinter.reset();
	}

	private static void assertSent(int... expected) {
		byte[] bytes = new byte[expected.length];
		for (int i = 0; i < expected.length; i++) bytes[i] = (byte) expected[i];
		// takeReceived clears the shadow's buffer, so each assertSent covers only the bytes sent
		// since the last take.
		assertArrayEquals(bytes, ShadowJAPrinter.takeReceived());
	}

	/** The port is free: another printer object can claim and release it. */
	private static void assertPortFree() throws JAException {
		// If any object still held the port, this claim would throw "Failed to open port", as
		// claimKeepsThePortOpenUntilRelease shows.
		JAPrinter other = new JAPrinter();
		other.claim();
		other.release();
	}

	@Test
	public void claimKeepsThePortOpenUntilRelease() throws JAException {
		printer.claim();
		printer.ledReset();
		printer.incrementEtb();
		JAPrinter other = new JAPrinter();
		assertThrows("Failed to open port", other::claim);
		assertThrows("Printer is not claimed", other::release);
		assertThrows("Failed to open port", other::clearEtb);
		assertThrows("port is already claimed", printer::claim);
		printer.release();
		assertThrows("Printer is not claimed", printer::release);
		assertPortFree();
		// The ledReset bytes come first, then the single incrementEtb byte; the other object's
		// failed calls sent nothing.
		assertSent(0x1b, 0x1d, 0x19, 0x07, 0x7f, 0x43, 0x4c, 0x52, 0x17);
	}

	@Test
	public void aWriteThePortRefusesThrows() throws JAException {
		printer.claim();
		// Closing the port under a claimed printer makes every later write throw its own command's
		// message.
		ShadowJAPrinter.ClosePort();
		assertThrows("Failed to send paper feeding command", () -> printer.feedDots(8));
		assertThrows("Failed to send ETB clear command", printer::incrementEtb);
	}

	@Test
	public void printBitmapImageSendsOneBitRaster() throws JAException {
		Bitmap image = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.WHITE);
		for (int x = 0; x < 5; x++) for (int y = 0; y < 2; y++) image.setPixel(x, y, Color.BLACK);
		printer.printBitmapImage(image);
		// 10 pixels round up to 2 bytes a row. The five black pixels set the high five bits, 0xf8,
		// and the rest are 0.
		assertSent(0x1b, 0x1d, 0x53, 0x01, 2, 0, 2, 0, 0, 0xf8, 0, 0xf8, 0);
		assertPortFree();
	}

	@Test
	public void printBitmapImageSendsGreyLevels() throws JAException {
		Bitmap image = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLACK);
		image.setPixel(1, 0, Color.WHITE);
		printer.setGrayLevel(16);
		printer.printBitmapImage(image);
		// 16 levels use 4 bits a pixel, so black, white and black fill the nibbles f, 0 and f,
		// plus a padding 0, across 2 bytes.
		assertSent(0x1b, 0x1d, 0x53, 0x05, 2, 0, 1, 0, 0, 0xf0, 0xf0);
		printer.setGrayLevel(32);
		printer.printBitmapImage(image);
		// 32 levels use one byte a pixel, so the row is 3 bytes wide, with black as 31 and white
		// as 0.
		assertSent(0x1b, 0x1d, 0x53, 0x06, 3, 0, 1, 0, 0, 31, 0, 31);
		assertThrows("Invalid grey level", () -> printer.setGrayLevel(0));
		assertThrows("Invalid grey level", () -> printer.setGrayLevel(33));
	}

	@Test
	public void errorDiffusionPrintsDotsForMidGrey() throws JAException {
		Bitmap image = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.rgb(150, 150, 150));
		printer.printBitmapImage(image);
		byte[] plain = ShadowJAPrinter.takeReceived();
		// 16 by 4 pixels is 2 bytes by 4 rows, and without dithering a grey of 150 prints as all
		// zero bits.
		assertArrayEquals(new byte[8], Arrays.copyOfRange(plain, 9, plain.length));
		printer.setDithering(JAPrintDithering.JAPRINT_DITHERING_ERROR_DIFFUSION);
		printer.printBitmapImage(image);
		byte[] dithered = ShadowJAPrinter.takeReceived();
		// The header is unchanged, so dithering alters only the dots.
		assertArrayEquals(Arrays.copyOf(plain, 9), Arrays.copyOf(dithered, 9));
		assertFalse(Arrays.equals(plain, dithered));
	}

	@Test
	public void cutFeedsAndLeavesAnUnclaimedPortClosed() throws JAException {
		printer.cut(true);
		byte[] sent = ShadowJAPrinter.takeReceived();
		// cut(true) first feeds 104 rows, one byte wide, and then sends the 3 cut bytes;
		// cut(false) sends only the cut.
		assertEquals(9 + 104 + 3, sent.length);
		assertArrayEquals(new byte[] {0x1b, 0x1d, 0x53, 0x01, 0x01, 0x00, 104, 0, 0}, Arrays.copyOf(sent, 9));
		assertArrayEquals(new byte[] {0x1b, 0x64, 0x31}, Arrays.copyOfRange(sent, 113, 116));
		assertPortFree();
		printer.cut(false);
		assertSent(0x1b, 0x64, 0x31);
		assertPortFree();
	}

	@Test
	public void feedDotsSplitsPastTwoBytesAndFeedMMCountsEightDots() throws JAException {
		printer.feedDots(70000);
		byte[] sent = ShadowJAPrinter.takeReceived();
		// 70000 rows exceed the two-byte row count, so they go as 65535 and then 4465, with the
		// second header starting at 9 + 65535.
		assertEquals(9 + 65535 + 9 + 4465, sent.length);
		assertArrayEquals(new byte[] {0x1b, 0x1d, 0x53, 0x01, 0x01, 0x00, (byte) 0xff, (byte) 0xff, 0}, Arrays.copyOf(sent, 9));
		assertArrayEquals(new byte[] {0x1b, 0x1d, 0x53, 0x01, 0x01, 0x00, (byte) (4465 % 256), (byte) (4465 / 256), 0},
				Arrays.copyOfRange(sent, 65544, 65553));
		printer.feedMM(2);
		byte[] mm = ShadowJAPrinter.takeReceived();
		assertEquals(9 + 16, mm.length);
		// 2 mm is 16 dots, read from the low byte of the row count.
		assertEquals(16, mm[6]);
		// With the shadow's write limit at 1000, the 2000-row feed must still arrive whole under
		// one header.
		ShadowJAPrinter.writeLimit = 1000;
		printer.feedDots(2000);
		assertEquals(9 + 2000, ShadowJAPrinter.takeReceived().length);
	}

	@Test
	public void statusDecodesFlagsAndLength() throws JAException {
		ShadowJAPrinter.status = new byte[] {0x23, 0, 0x20, 0x08, 0, 0x08, 0, 0x6e, 0x40};
		JAPrinterStatus status = printer.status();
		assertTrue(status.coverOpen && status.cutterError && status.receiptPaperEmpty && status.receiptPaperJam);
		assertFalse(status.offline || status.receiptPaperLow || status.powerButtonPressed);
		assertEquals(31, status.etbCounter);
		assertEquals(9, status.rawLength);
		assertArrayEquals(ShadowJAPrinter.status, Arrays.copyOf(status.raw, 9));
		byte[] raw = new byte[15];
		// The first status byte alone decides how many bytes count as read, shown here for four
		// values.
		for (int[] firstAndLength : new int[][] {{0x0f, 7}, {0x21, 8}, {0x2f, 15}, {0x40, 11}}) {
			raw[0] = (byte) firstAndLength[0];
			ShadowJAPrinter.status = raw;
			assertEquals(firstAndLength[1], printer.status().rawLength);
		}
		// Nine zero bytes are refused, and the port is freed even then.
		ShadowJAPrinter.status = new byte[9];
		assertThrows("Failed to get printer status", printer::status);
		assertPortFree();
	}

	@Test
	public void settingsAndEtbCommands() throws JAException {
		printer.setCoverLock(true);
		printer.setCoverLock(false);
		printer.setPrintSpeed(JAPrintSpeed.JAPRINT_SPEED_LOW);
		printer.setDensity(9);
		printer.setDensity(-9);
		printer.resetToDefault();
		printer.clearEtb();
		// Each call's bytes appear in call order: resetToDefault sends two commands, and clearEtb
		// ends the list.
		assertSent(0x1b, 0x1d, 0x19, 0x02, 0x30, 0x31, 0, 0x1b, 0x1d, 0x19, 0x02, 0x30, 0x30, 0,
				0x1b, 0x1e, 0x72, 2, 0x1b, 0x1e, 0x64, 0x30, 0x1b, 0x1e, 0x64, 0x36,
				0x1b, 0x1e, 0x72, 1, 0x1b, 0x1e, 0x64, 0x33, 0x1b, 0x1e, 0x45, 0);
	}

	@Test
	public void peripheralsAndCashDrawers() throws JAException {
		printer.controlPeripheral(200, 1270);
		printer.openCashDrawer(JAPrintCashDrawer.JAPRINT_CASHDRAWER_1);
		printer.openCashDrawer(JAPrintCashDrawer.JAPRINT_CASHDRAWER_2);
		assertThrows("The specified command parameter is unsupported : 10 <= pulse <= 1270, 10 <= delay <= 1270.",
				() -> printer.controlPeripheral(200, 1280));
		// Pulse 200 and delay 1270 are sent divided by 10, each drawer is one byte, and the
		// refused 1280 sends nothing.
		assertSent(0x1b, 0x07, 20, 127, 0x07, 0x1a);
	}

	@Test
	public void ledCommands() throws JAException {
		printer.ledReset();
		printer.ledSet((byte) 100, (byte) 50, (byte) 0);
		printer.ledFlash(10000, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6);
		printer.ledFlashForANumberOfTime(10, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6);
		printer.ledGradualShift(50, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6);
		printer.ledGradualShiftThenFlash(300, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6);
		// A colour value above 100 is refused by name before anything is sent.
		assertThrows("Invalid blue2 value.  It should be between 0 and 100",
				() -> printer.ledGradualShift(50, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 101));
		// Two-byte durations go low byte first, so 10000 is 0x10, 0x27 and 300 is 44, 1; the flash
		// count 10 takes one byte.
		assertSent(0x1b, 0x1d, 0x19, 0x07, 0x7f, 0x43, 0x4c, 0x52,
				0x1b, 0x1d, 0x19, 0x07, 0x30, 100, 50, 0,
				0x1b, 0x1d, 0x19, 0x07, 0x31, 0x10, 0x27, 1, 2, 3, 4, 5, 6,
				0x1b, 0x1d, 0x19, 0x07, 0x32, 10, 1, 2, 3, 4, 5, 6,
				0x1b, 0x1d, 0x19, 0x07, 0x33, 50, 0, 1, 2, 3, 4, 5, 6,
				0x1b, 0x1d, 0x19, 0x07, 0x34, 300 % 256, 1, 1, 2, 3, 4, 5, 6);
	}

	@Test
	public void blackMarkAndMarkFeed() throws JAException {
		printer.setBlackMark(BlackMarkSetting.BLACK_MARK_VALID_DET_CUT);
		printer.markFeed(JAPrintMarkFeed.JAPRINT_MARKFEED_NEXT_TOF);
		printer.markFeed(JAPrintMarkFeed.JAPRINT_MARKFEED_NEXT_TOF_AND_FULLCUT);
		printer.markFeed(JAPrintMarkFeed.JAPRINT_MARKFEED_NEXT_TOF_AND_PARTIALCUT);
		// setBlackMark sends four bytes, then each mark-feed mode sends its own one or three
		// bytes.
		assertSent(0x1b, 0x1e, 0x6d, 2, 0x0c, 0x1b, 0x64, 2, 0x1b, 0x64, 3);
	}
}
