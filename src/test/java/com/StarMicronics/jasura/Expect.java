/*
 * Test helpers. assertThrows requires a JAException with an exact message, and both awaits give up
 * after about 5 seconds.
 */
package com.StarMicronics.jasura;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the tests wait for and the exceptions they expect. */
class Expect {
	interface Call {
		void run() throws JAException;
	}

	static void assertThrows(String message, Call call) {
		try {
			call.run();
			// fail throws AssertionError, which the JAException catch does not swallow.
			fail("no exception");
		} catch (JAException e) {
			assertEquals(message, e.getMessage());
		}
	}

	static void await(CountDownLatch latch) throws InterruptedException {
		assertTrue(latch.await(5, TimeUnit.SECONDS));
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 50 ms, then asserts once more so that a late success still
		// passes.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}
}
