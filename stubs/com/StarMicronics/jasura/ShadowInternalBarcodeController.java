/*
 * Keeps one process-wide reader in static fields: scans that tests queue with scan come out one
 * per SM_BCR_ReadBCR call in order, each setting the symbology that SM_BCR_GetLastSymbology
 * reports, and reset restores the fresh state between tests.
 */
package com.StarMicronics.jasura;

import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the barcode side of the reader library sm_bcr (InternalBarcodeController's
 * natives): an in-memory reader that hands out the scans a caller plays. Not a reader emulation.
 */
@Implements(InternalBarcodeController.class)
public class ShadowInternalBarcodeController {
	private static class Scan {
		final byte[] barcode;
		final int symbology;

		Scan(byte[] barcode, int symbology) {
			this.barcode = barcode;
			this.symbology = symbology;
		}
	}

	/** False plays a reader that is unplugged. */
	public static boolean connected = true;
	private static boolean open;
	private static boolean failNextRead;
	private static int mode = 3;
	private static int lastSymbology;
	private static final ArrayDeque<Scan> scans = new ArrayDeque<Scan>();

	/** Plays a person scanning a barcode of the given native symbology code (48 to 88). */
	public static synchronized void scan(byte[] barcode, int symbology) {
		scans.add(new Scan(barcode, symbology));
	}

	/** Plays a reader fault: the next read fails. */
	public static synchronized void failNextRead() {
		failNextRead = true;
	}

	private static boolean known(int symbology) {
		return symbology >= 48 && symbology <= 88 && symbology != 62;
	}

	@Implementation
	protected static synchronized int SM_BCR_Open(String deviceLocation) {
		if (!connected) return -1;
		open = true;
		return 0;
	}

	@Implementation
	protected static synchronized int SM_BCR_Close() {
		if (!open) return -1;
		open = false;
		return 0;
	}

	@Implementation
	protected static synchronized int SM_BCR_ReadBCR(byte[] data) {
		if (failNextRead) {
			failNextRead = false;
			return -1;
		}
		Scan scan = scans.poll();
		if (scan == null) return 0;
		System.arraycopy(scan.barcode, 0, data, 0, scan.barcode.length);
		lastSymbology = scan.symbology;
		return scan.barcode.length;
	}

	@Implementation
	protected static synchronized int SM_BCR_GetMode() {
		return mode;
	}

	@Implementation
	protected static synchronized int SM_BCR_SetMode(int newMode) {
		mode = newMode;
		return 0;
	}

	@Implementation
	protected static int SM_BCR_SetDuplicateScanDelay(int delayms) {
		return 0;
	}

	@Implementation
	protected static int SM_BCR_SetScanOnceTimeout(int timeoutms) {
		return 0;
	}

	@Implementation
	protected static synchronized int SM_BCR_GetLastSymbology() {
		return lastSymbology;
	}

	@Implementation
	protected static int SM_BCR_SetSymbologyEnabled(int symbology, int enabled) {
		return known(symbology) ? 0 : -1;
	}

	@Implementation
	protected static int SM_BCR_CheckSymbologyCompatibility(int symbology) {
		return known(symbology) ? 1 : 0;
	}

	/** Back to a new device: tests call it first. */
	public static synchronized void reset() {
		connected = true;
		open = false;
		failNextRead = false;
		mode = 3;
		lastSymbology = 0;
		scans.clear();
	}
}
