/*
 * Runs the trainer once from the command line inside Robolectric, as the comment above the class
 * shows, and prints what a user would see: toasts, any alert, and the three fields. The static
 * helpers phone and open are also used by RbtrainerTest. If any of the points, bullets or
 * explosives properties is set, those values are typed in, OK is clicked and the resulting save is
 * printed; install presses the dialog's positive button and prints the intent it starts.
 */
package com.elmeren.rbtrainer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

// The start: mvn -q test -Dtest=Start [-Dpoints=N] [-Dbullets=N] [-Dexplosives=N] [-Dinstall]
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Captured once from rbtrainer's defaults before phone changes them, so repeated phone calls
	 * prefix ROOT to the default paths instead of stacking it.
	 */
	static final String PAY = rbtrainer.fichier, FREE = rbtrainer.fichier_free, BUSY = rbtrainer.busy_path;
	/**
	 * When DEVICE_ROOT is unset this is null, and the string concatenation in phone then yields
	 * paths beginning with "null".
	 */
	static final String ROOT = System.getenv("DEVICE_ROOT");

	// the phone's part: its /data, /system and /sdcard folders under DEVICE_ROOT
	static void phone()
	{
		rbtrainer.fichier = ROOT + PAY;
		rbtrainer.fichier_free = ROOT + FREE;
		rbtrainer.busy_path = ROOT + BUSY;
		File sd = new File(ROOT, "sdcard");
		sd.mkdirs();
		// Points the emulated external storage at ROOT/sdcard so that storage use lands in the
		// same tree.
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
	}

	// the user's part: opens the activity (create, start, resume)
	static rbtrainer open()
	{
		return Robolectric.buildActivity(rbtrainer.class).setup().get();
	}

	/**
	 * Index of the next toast not yet printed; it keeps print_toasts from repeating a toast across
	 * calls.
	 */
	int shown = 0;

	void print_toasts()
	{
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; shown < toasts.size(); shown++)
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(shown)), "text"));
	}

	void print_field(String name, EditText e)
	{
		System.out.println(name + ": " + e.getText() + (e.isEnabled() ? "" : " (disabled)"));
	}

	@Test
	public void start() throws Exception
	{
		phone();
		rbtrainer a = open();
		print_toasts();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null)
			System.out.println("alert: " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
		print_field("points", a.edit_points);
		print_field("stronger bullets", a.edit_bullets);
		print_field("stronger explosives", a.edit_explosives);

		String points = System.getProperty("points"), bullets = System.getProperty("bullets"), explosives = System.getProperty("explosives");
		if (points != null || bullets != null || explosives != null)
		{
			if (points != null) a.edit_points.setText(points);
			if (bullets != null) a.edit_bullets.setText(bullets);
			if (explosives != null) a.edit_explosives.setText(explosives);
			a.bt_ok.performClick();
			print_toasts();
			// Prints the paid save when it exists, otherwise the free one.
			File save = new File(rbtrainer.fichier).exists() ? new File(rbtrainer.fichier) : new File(rbtrainer.fichier_free);
			System.out.print(save + ":\n" + new String(Files.readAllBytes(save.toPath())));
		}
		// The click is only possible when open showed a dialog, which the tests show happens when
		// busybox is missing.
		if (System.getProperty("install") != null && alert != null)
		{
			alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs queued main-looper work so the started activity is recorded before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent i = shadowOf(a).getNextStartedActivity();
			System.out.println("started: " + i.getAction() + " " + i.getData());
		}
	}
}
