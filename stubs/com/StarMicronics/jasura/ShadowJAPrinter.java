/*
 * Keeps one static port: writes append up to writeLimit bytes to a buffer that takeReceived
 * drains, GetRawStatus copies status, and reset restores the idle state.
 */
package com.StarMicronics.jasura;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the printer's port library spi-jni (JAPrinter's natives): a port to one printer
 * that keeps what it is sent and answers the status it is given. Not a printer emulation.
 */
@Implements(JAPrinter.class)
public class ShadowJAPrinter {
	/** A healthy idle status: first byte 0x23 gives 9 bytes, no flag set. */
	static final byte[] HEALTHY = {0x23, 0, 0, 0, 0, 0, 0, 0, 0};

	/** The status bytes the printer reports; a caller sets others to play the device. */
	public static byte[] status = HEALTHY.clone();
	/** The most bytes one write takes; a caller lowers it to play a port that takes part of a command. */
	public static int writeLimit = Integer.MAX_VALUE;
	private static boolean open;
	private static ByteArrayOutputStream received = new ByteArrayOutputStream();

	/** @return the bytes the printer received since the last call */
	public static byte[] takeReceived() {
		byte[] bytes = received.toByteArray();
		received.reset();
		return bytes;
	}

	@Implementation
	protected static int OpenPort() {
		if (open) return -1;
		open = true;
		return 0;
	}

	@Implementation
	protected static int WritePort(byte[] buffer, int offset, int length) {
		if (!open) return -1;
		int taken = Math.min(length, writeLimit);
		received.write(buffer, offset, taken);
		return taken;
	}

	@Implementation
	protected static byte[] GetRawStatus() {
		return Arrays.copyOf(status, status.length);
	}

	@Implementation
	protected static int ClosePort() {
		if (!open) return -1;
		open = false;
		return 0;
	}

	/** Back to a new device: tests call it first. */
	public static void reset() {
		status = HEALTHY.clone();
		writeLimit = Integer.MAX_VALUE;
		open = false;
		received.reset();
	}
}
