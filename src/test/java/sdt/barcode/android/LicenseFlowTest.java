/*
 * Drives the evaluation-license rule of BarcodeReader. When the rule is due, a read that finds a
 * code opens a dialog. Reading then stays off until one of the dialog's buttons has let a
 * background wait finish. Shown once, the dialog needs both 20 seconds and five further checks
 * before it shows again, and it never shows for license type 2. Frames.licenseDue first resets the
 * rule's static counters and clock. Each test idles the main looper so that work posted by the
 * dialog and its buttons actually runs.
 */
package sdt.barcode.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.zxing.BarcodeFormat;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LicenseFlowTest {

	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	BarcodeReader reader = new BarcodeReader(activity, "KEY");

	/**
	 * Presses a dialog button and runs what it posted to the main looper, so the button's wait has
	 * started before the next assertion.
	 */
	void click(int button) {
		reader.licenseDialog.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void aReadThatFindsACodeShowsTheEvaluationDialogUntilContinueHasWaited() throws Exception {
		byte[] frame = Frames.nv21("LICENSED?", BarcodeFormat.QR_CODE, 100, 100);
		Frames.licenseDue();
		assertEquals(1, reader.readRGBBuffer(frame, Frames.WIDTH, Frames.HEIGHT, 8));
		shadowOf(getMainLooper()).idle();

		// These are the values asserted once the check has run: manager state 0, license type 0,
		// and one connection unbound from the application.
		assertEquals(0, (int) ReflectionHelpers.getField(reader.licenseManager, "state"));
		assertEquals(0, BarcodeReader.licenseType);
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
		assertTrue(reader.licenseDialog.isShowing());
		ShadowAlertDialog dialog = shadowOf(reader.licenseDialog);
		assertEquals(reader.dialogTitle, dialog.getTitle().toString());
		assertEquals(reader.dialogMessage, dialog.getMessage().toString());
		assertEquals("Purchase", reader.licenseDialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		// While the dialog shows, both read paths return 0. This holds even for the frame that
		// just gave a code, and for a 2x2 int buffer.
		assertEquals(0, reader.readRGBBuffer(frame, Frames.WIDTH, Frames.HEIGHT, 8));
		assertEquals(0, reader.readRGBBufferInt(new int[4], 2, 2));

		// Continue is the negative button and keeps reading off until its wait ends.
		// waitForReading polls 100 times at 100 ms, so it waits about ten seconds at most.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(reader.readingDisabled);
		Frames.waitForReading(reader);
		assertFalse(reader.licenseDialog.isShowing());
		// Once the wait has ended, the same frame gives its code again.
		assertEquals(1, reader.readRGBBuffer(frame, Frames.WIDTH, Frames.HEIGHT, 8));
	}

	@Test
	public void purchaseOpensTheLicenseAppThenReadingResumes() throws Exception {
		// Registers a launchable activity for the license app's package, so
		// getLaunchIntentForPackage in PurchaseClickListener finds an intent to start.
		ComponentName app = new ComponentName("sdt.brc.lic", "sdt.brc.lic.Main");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, launcher);
		Frames.licenseDue();
		// Opens the dialog directly through the check, without a read.
		reader.recheckLicenseIfDue();

		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(app, shadowOf(activity).getNextStartedActivity().getComponent());
		Frames.waitForReading(reader);
		assertFalse(reader.readingDisabled);
	}

	@Test
	public void purchaseWithoutTheLicenseAppStillLetsReadingResume() throws Exception {
		Frames.licenseDue();
		reader.recheckLicenseIfDue();
		click(AlertDialog.BUTTON_NEUTRAL);
		// No activity is registered for that package, so no launch intent exists and nothing
		// starts. The wait still runs and reading resumes.
		assertNull(shadowOf(activity).getNextStartedActivity());
		Frames.waitForReading(reader);
		assertFalse(reader.readingDisabled);
	}

	@Test
	public void theDialogWaitsTwentySecondsAndFiveChecksAndNeverShowsForType2() {
		Frames.licenseDue();
		reader.recheckLicenseIfDue();
		assertTrue(reader.licenseDialog.isShowing());
		reader.licenseDialog.dismiss();
		for (int i = 0; i < 5; i++)
			reader.recheckLicenseIfDue();
		assertFalse(reader.licenseDialog.isShowing());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
		reader.recheckLicenseIfDue();
		assertTrue(reader.licenseDialog.isShowing());
		reader.licenseDialog.dismiss();

		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
		for (int i = 0; i < 4; i++)
			reader.recheckLicenseIfDue();
		assertFalse(reader.licenseDialog.isShowing());
		reader.recheckLicenseIfDue();
		assertTrue(reader.licenseDialog.isShowing());
		reader.licenseDialog.dismiss();

		Frames.licenseDue();
		// Type 2 keeps the dialog hidden even with both counters due. The field is static, so the
		// test sets it back to 0 so that it does not carry into later tests.
		BarcodeReader.licenseType = 2;
		reader.recheckLicenseIfDue();
		assertFalse(reader.licenseDialog.isShowing());
		BarcodeReader.licenseType = 0;
	}
}
