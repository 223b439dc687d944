/*
 * Manual run of ExampleActivity against a server already listening on port 8080; it prints what a
 * user would see instead of asserting. It drives the main looper until either a dialog appears or
 * the activity logs its no-ad line. It then prints the dialog's text, buttons and icon state,
 * presses the positive button, and prints the started intent and the recorded ids.
 */
package pj.app.houseads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import pj.app.houseads.Prefs;

/**
 * Runs ExampleActivity against the stand-in server on port 8080, which must be started first:
 * mvn test -Dtest=ExampleRun (see the README). Plain mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		// Sends log output to stdout so that the activity's no-ad line appears in the run.
		ShadowLog.stream = System.out;
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		long end = System.currentTimeMillis() + 10000;
		// Stops on a dialog, on the no-ad log line or after 10 s; a timeout with neither leaves
		// dialog null and prints "no dialog".
		while (ShadowAlertDialog.getLatestAlertDialog() == null
				&& ShadowLog.getLogsForTag("ExampleActivity").isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null) {
			System.out.println("no dialog");
			return;
		}
		ImageView icon = dialog.findViewById(android.R.id.icon);
		System.out.println("title:   " + shadowOf(dialog).getTitle());
		System.out.println("message: " + shadowOf(dialog).getMessage());
		System.out.println("buttons: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " | "
				+ dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + " | "
				+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// True only when the dialog has an android.R.id.icon view that holds a drawable.
		System.out.println("icon:    " + (icon != null && icon.getDrawable() != null));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		System.out.println("started: " + intent.getAction() + " " + intent.getDataString());
		System.out.println("recorded ids: " + Prefs.houseAds(activity));
		// the INSTALL report goes out on its own thread
		Thread.sleep(1000);
	}
}
