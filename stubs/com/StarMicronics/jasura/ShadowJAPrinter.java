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
		received.write(buffer, offset, length);
		return length;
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
		open = false;
		received.reset();
	}
}
