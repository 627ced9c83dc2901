/*
 * Checks JAPower's requests by reading back the file at the settings pipe path. Each call writes
 * one request byte and a comma, replacing what was there. The Context forms must also leave a
 * non-cancelable progress dialog with their message. A missing folder must fail with the path and
 * the reason in the message and show no dialog.
 */
package com.StarMicronics.jasura;

import static com.StarMicronics.jasura.Expect.assertThrows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class JAPowerTest {
	/** A plain file stands at the pipe's path, in place of the settings app's FIFO. */
	private static final File PIPE = new File("/data/data/com.StarMicronics.AsuraSettings/asurasettingspipe");
	private final JAPower power = new JAPower();

	@Before
	public void plainFileAtThePipe() {
		// Deleting the file but creating its folder lets the writes make a plain file there.
		PIPE.delete();
		PIPE.getParentFile().mkdirs();
	}

	@After
	public void removeThePipe() {
		PIPE.delete();
		PIPE.getParentFile().delete();
	}

	private static void assertRequest(int first) throws IOException {
		// Exactly two bytes are expected, so each request must overwrite the file instead of
		// appending.
		assertArrayEquals(new byte[] {(byte) first, ','}, Files.readAllBytes(PIPE.toPath()));
	}

	private static void assertDialog(String message) {
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void requestsReachThePipe() throws Exception {
		// shutdown writes 1 and reboot writes 0, with or without a Context.
		power.shutdown();
		assertRequest(1);
		power.reboot();
		assertRequest(0);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		power.shutdown(activity);
		assertRequest(1);
		assertDialog("Now shutdown...");
		power.reboot(activity);
		assertRequest(0);
		assertDialog("Now reboot...");
	}

	@Test
	public void aMissingPipeFolderThrows() {
		// Removing the now-empty folder makes opening the pipe path fail for every call.
		PIPE.getParentFile().delete();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertThrows("Failed to shutdown: " + PIPE + " (No such file or directory)", power::shutdown);
		assertThrows("Failed to reboot: " + PIPE + " (No such file or directory)", power::reboot);
		assertThrows("Failed to shutdown(Context): " + PIPE + " (No such file or directory)",
				() -> power.shutdown(activity));
		assertThrows("Failed to reboot(Context): " + PIPE + " (No such file or directory)",
				() -> power.reboot(activity));
		// No dialog is left behind when the write fails.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
