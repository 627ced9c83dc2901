/*
 * Keeps one static magstripe reader: queued swipes come out one per SM_MSR_ReadMSR call, cut to
 * the buffer and to 200 bytes, and reset clears all state between tests.
 */
package com.StarMicronics.jasura;

import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the magstripe side of the reader library sm_bcr (InternalMSRController's
 * natives): an in-memory reader that hands out the swipes a caller plays. Not a reader emulation.
 */
@Implements(InternalMSRController.class)
public class ShadowInternalMSRController {
	/** False plays a reader that is unplugged. */
	public static boolean connected = true;
	private static boolean open;
	private static boolean failNextRead;
	private static final ArrayDeque<byte[]> swipes = new ArrayDeque<byte[]>();

	/** Plays a card swipe. */
	public static synchronized void swipe(byte[] data) {
		swipes.add(data);
	}

	/** Plays a reader fault: the next read fails. */
	public static synchronized void failNextRead() {
		failNextRead = true;
	}

	@Implementation
	protected static synchronized int SM_MSR_Open(int mode) {
		if (!connected) return -6;
		if (open) return -4;
		open = true;
		return 0;
	}

	@Implementation
	protected static synchronized int SM_MSR_Close() {
		if (!open) return -2;
		open = false;
		return 0;
	}

	@Implementation
	protected static synchronized int SM_MSR_ReadMSR(byte[] buffer) {
		if (failNextRead) {
			failNextRead = false;
			return -1;
		}
		byte[] swipe = swipes.poll();
		if (swipe == null) return 0;
		int length = Math.min(swipe.length, Math.min(buffer.length, 200));
		System.arraycopy(swipe, 0, buffer, 0, length);
		return length;
	}

	@Implementation
	protected static synchronized int SM_MSR_CheckMSRAvailable() {
		if (!connected) return -3;
		return open ? -4 : 0;
	}

	/** Back to a new device: tests call it first. */
	public static synchronized void reset() {
		connected = true;
		open = false;
		failNextRead = false;
		swipes.clear();
	}
}
