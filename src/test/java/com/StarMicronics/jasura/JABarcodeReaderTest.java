/*
 * Exercises JABarcodeReader against ShadowInternalBarcodeController. It covers claims and
 * releases, scans pushed with a symbology code and delivered to both listener interfaces, and the
 * received queue. It also covers settings forwarded to the native side, the beep player's
 * lifecycle and error callbacks. Each test resets the shadow and registers the beep file, and
 * scans arrive on the reader's thread, so results are awaited rather than checked at once.
 */
package com.StarMicronics.jasura;

import static com.StarMicronics.jasura.Expect.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import com.StarMicronics.jasura.BCRData.Symbology;

@RunWith(RobolectricTestRunner.class)
public class JABarcodeReaderTest {
	private final JABarcodeReader reader = new JABarcodeReader();

	static class Listener implements IBarcodeListener, IBarcodeListener2 {
		/**
		 * Counts down from two because the scan test pushes two barcodes before it waits.
		 */
		final CountDownLatch scanned = new CountDownLatch(2);
		final CountDownLatch error = new CountDownLatch(1);
		final CountDownLatch claim = new CountDownLatch(1);

		public void barcodeScanned() { scanned.countDown(); }
		public void barcodeScannerError() { error.countDown(); }
		public void claimUpdated() { claim.countDown(); }
	}

	@Before
	public void newReader() {
		ShadowInternalBarcodeController.reset();
		// The last part of eachBeepPlayerIsReleased clears this registration to reach the failing
		// player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/system/bin/beep.wav"), new ShadowMediaPlayer.MediaInfo());
	}

	@Test
	public void claimOnceAndOnlyWithAReader() throws Exception {
		// Before a claim, setting the mode and adding a listener both throw instead of being
		// remembered.
		assertThrows("barcode is not claimed", () -> reader.setMode(JABarcodeMode.JABARCODE_MODE_AUTO));
		assertThrows("barcode is not claimed", () -> reader.addBarCodeListener(new Listener()));
		reader.claim();
		assertTrue(reader.isClaimed());
		assertThrows("Barcode reader already claimed", reader::claim);
		reader.release();
		assertFalse(reader.isClaimed());
		// With the shadow disconnected, claim fails and leaves the reader unclaimed, so getMode
		// throws as well.
		ShadowInternalBarcodeController.connected = false;
		assertThrows("Failed to open barcode reader", () -> reader.claim(true));
		assertFalse(reader.isClaimed());
		assertThrows("barcode is not claimed", reader::getMode);
	}

	@Test
	public void scansReachListenersAndQueueInOrder() throws Exception {
		reader.claim();
		Listener listener = new Listener(), listener2 = new Listener();
		reader.addBarCodeListener(listener);
		reader.addBarCodeListener2(listener2);
		// Code 58 arrives as CODE_128 and 65 as EAN_13, in the order they were pushed.
		ShadowInternalBarcodeController.scan("A1".getBytes(), 58);
		ShadowInternalBarcodeController.scan("4901234567894".getBytes(), 65);
		await(listener.scanned);
		await(listener2.scanned);
		assertEquals(2, reader.numberOfBarcodes());
		// Taking the queue empties it, so the count drops to 0 and getNextBarcode returns null.
		BCRData[] queue = reader.getRecievedDataQueue();
		assertEquals("A1", queue[0].getBarcodeString());
		assertEquals(Symbology.CODE_128, queue[0].getSymbology());
		assertEquals(Symbology.EAN_13, queue[1].getSymbology());
		assertEquals(0, reader.numberOfBarcodes());
		assertNull(reader.getNextBarcode());
		ShadowInternalBarcodeController.scan("first".getBytes(), 62);
		ShadowInternalBarcodeController.scan("second".getBytes(), 82);
		// No latch counts these scans, so the queue size is polled instead.
		await(() -> reader.numberOfBarcodes() == 2);
		assertArrayEquals("first".getBytes(), reader.getNextBarcode());
		assertEquals("second", reader.getNextBarcodeString());
		assertNull(reader.getNextBarcodeString());
		reader.release();
	}

	@Test
	public void eachBeepPlayerIsReleased() throws Exception {
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.CreateListener created = (player, shadow) -> players.add(shadow);
		ShadowMediaPlayer.setCreateListener(created);
		reader.claim();
		ShadowInternalBarcodeController.scan("played".getBytes(), 58);
		// The player starts on the reader's thread, and advancing the main looper by 2 seconds
		// then brings it to END.
		await(() -> players.size() == 1 && players.get(0).getState() == State.STARTED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(State.END, players.get(0).getState());
		// No beep file: the player fails to take its source.
		ShadowMediaPlayer.resetStaticState();
		ShadowMediaPlayer.setCreateListener(created);
		ShadowInternalBarcodeController.scan("no beep file".getBytes(), 58);
		// Even the player that failed to load ends in END.
		await(() -> players.size() == 2 && players.get(1).getState() == State.END);
		reader.release();
	}

	@Test
	public void settingsReachTheReader() throws Exception {
		reader.claim();
		assertEquals(JABarcodeMode.JABARCODE_MODE_CONTINUOUS, reader.getMode());
		reader.setMode(JABarcodeMode.JABARCODE_MODE_MOBILE_PHONE);
		// setMode reaches the shadow asynchronously, so the native mode is awaited; 4 is
		// MOBILE_PHONE's ordinal.
		await(() -> ShadowInternalBarcodeController.SM_BCR_GetMode() == 4);
		assertEquals(JABarcodeMode.JABARCODE_MODE_MOBILE_PHONE, reader.getMode());
		// 300000 is the largest timeout accepted, since 300001 throws; for the delay, 30000 passes
		// and -1 throws.
		reader.setScanOnceTimeout(300000);
		assertThrows("Invalid timout", () -> reader.setScanOnceTimeout(300001));
		reader.setDuplicateScanDelay(30000);
		assertThrows("Invalid delay", () -> reader.setDuplicateScanDelay(-1));
		assertTrue(reader.checkSymbologyCapability(Symbology.UPC_E));
		assertFalse(reader.checkSymbologyCapability(Symbology.UNKNOWN));
		reader.setSymbologyEnabled(Symbology.AUSTRALIAN_POST, false);
		assertThrows("Failed to set symbology", () -> reader.setSymbologyEnabled(Symbology.UNKNOWN, true));
		reader.release();
	}

	@Test
	public void aReaderFaultReachesListenersAndEndsReading() throws Exception {
		reader.claim();
		Listener listener = new Listener();
		reader.addBarCodeListener(listener);
		ShadowInternalBarcodeController.failNextRead();
		await(listener.error);
		// After a read fault, getNextBarcode throws instead of returning null.
		assertThrows("Barcode error", reader::getNextBarcode);
		reader.release();
	}

	@Test
	public void releaseTellsClaimChange() throws Exception {
		reader.claim();
		Listener listener2 = new Listener();
		reader.addBarCodeListener2(listener2);
		reader.release();
		// claimUpdated exists only on IBarcodeListener2 and fires on release.
		await(listener2.claim);
	}
}
