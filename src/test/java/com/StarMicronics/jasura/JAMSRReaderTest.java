/*
 * Exercises JAMSRReader against ShadowInternalMSRController. It covers one swipe reaching both the
 * listener and the data list, and a claim refused by another reader or by missing hardware, with
 * the error code that says why. It also covers a read fault. The shadow is reset before each test,
 * and callbacks come from the controller thread, so they are awaited.
 */
package com.StarMicronics.jasura;

import static com.StarMicronics.jasura.Expect.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JAMSRReaderTest {
	private final JAMSRReader reader = new JAMSRReader();

	static class Listener implements IMSRListener {
		final CountDownLatch read = new CountDownLatch(1);
		final CountDownLatch error = new CountDownLatch(1);

		public void msrRead() { read.countDown(); }
		public void msrError() { error.countDown(); }
	}

	@Before
	public void newReader() {
		ShadowInternalMSRController.reset();
	}

	@Test
	public void aSwipeReachesTheListenerAndTheData() throws Exception {
		reader.claim(MSRClaimMode.MSR_STANDARD);
		assertTrue(reader.isClaimed());
		Listener listener = new Listener();
		reader.addListener(listener);
		ShadowInternalMSRController.swipe("%B4111111111111111^DOE/JOHN^2512?".getBytes());
		await(listener.read);
		// getMSRData takes the swipe, so the count is 0 afterwards.
		assertEquals(1, reader.numberOfMSRData());
		ArrayList<byte[]> data = reader.getMSRData();
		assertEquals("%B4111111111111111^DOE/JOHN^2512?", new String(data.get(0)));
		assertEquals(0, reader.numberOfMSRData());
		reader.release();
		assertFalse(reader.isClaimed());
	}

	@Test
	public void aRefusedClaimTellsWhy() throws Exception {
		JAMSRReader other = new JAMSRReader();
		other.claim(MSRClaimMode.MSR_EXCLUSIVE);
		// The same object refuses a second claim before opening anything, while a different object
		// fails at open instead.
		assertThrows("MSR reader already claimed", () -> other.claim(MSRClaimMode.MSR_STANDARD));
		assertFalse(reader.isMSRAvailable());
		assertThrows("Failed to open msr reader", () -> reader.claim(MSRClaimMode.MSR_STANDARD));
		// The failed claim's controller stays in place, so getError reports CLAIMED, code 1.
		assertEquals(JAException.ErrorCode.CLAIMED, reader.getError().getErrorEnum());
		assertEquals(1, reader.getError().getErrorCode());
		assertFalse(reader.isClaimed());
		other.release();
		// Release frees the reader for others; disconnecting the shadow then gives NO_HARDWARE,
		// code 4.
		assertTrue(reader.isMSRAvailable());
		ShadowInternalMSRController.connected = false;
		assertFalse(reader.isMSRAvailable());
		assertThrows("Failed to open msr reader", () -> reader.claim(MSRClaimMode.MSR_STANDARD));
		assertEquals(4, reader.getError().getErrorCode());
		assertEquals(JAException.ErrorCode.NO_HARDWARE, reader.getError().getErrorEnum());
	}

	@Test
	public void aReadFaultReachesTheListener() throws Exception {
		reader.claim(MSRClaimMode.MSR_STANDARD);
		Listener listener = new Listener();
		reader.addListener(listener);
		ShadowInternalMSRController.failNextRead();
		await(listener.error);
		// A read fault also leaves its cause in getError.
		assertEquals(JAException.ErrorCode.FAILURE, reader.getError().getErrorEnum());
		reader.release();
	}
}
