/*
 * Runs ExampleActivity under Robolectric with the shadow controllers in place of hardware. It
 * feeds one scan and one swipe, polls the screen until both appear, then destroys the activity.
 * Finally it prints how many bytes the shadow printer received and the screen text.
 */
package com.StarMicronics.jasura.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.StarMicronics.jasura.ShadowInternalBarcodeController;
import com.StarMicronics.jasura.ShadowInternalMSRController;
import com.StarMicronics.jasura.ShadowJAPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part: starts ExampleActivity in Robolectric, plays a person scanning a barcode and
 * swiping a card through the stand-ins, and prints what the screen showed. Run it with
 * mvn -B test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
	@Test
	public void run() throws InterruptedException {
		// The reader's beep player loads this path, so its media info must be registered before
		// the activity claims the reader.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/system/bin/beep.wav"), new ShadowMediaPlayer.MediaInfo());
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		TextView log = (TextView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		// 65 is the symbology code that the reader test maps to EAN_13.
		ShadowInternalBarcodeController.scan("4901234567894".getBytes(), 65);
		ShadowInternalMSRController.swipe("%B4111111111111111^DOE/JOHN^2512?".getBytes());
		String shown = "";
		// Waits at most 100 rounds of 50 ms, and idling the main looper runs the text appends that
		// show() posted.
		for (int i = 0; i < 100 && !(shown.contains("Scanned") && shown.contains("Swiped")); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			shown = log.getText().toString();
		}
		controller.pause().stop().destroy();
		// Idles again so that lines posted during onDestroy reach the TextView before it is
		// printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("The printer received " + ShadowJAPrinter.takeReceived().length + " bytes. The screen showed:");
		System.out.print(log.getText());
	}
}
