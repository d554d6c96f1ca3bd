/*
 * Drives the rbtrainer activity under Robolectric against save files placed in a tree rooted at
 * DEVICE_ROOT, checking what the fields show, what OK writes back and which toasts or dialogs
 * appear. Each test writes the files it needs with put, opens the activity through Start.open,
 * acts on its widgets and reads the result back with read. The @Before step must call Start.phone
 * before deleting, so the deletions hit the redirected paths and not the default ones.
 */
package com.elmeren.rbtrainer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RbtrainerTest {

	/**
	 * Paid and free saves share this shape; the upgrade values stored here, 2 and 3, are shown on
	 * screen one higher, as 3 and 4.
	 */
	static final String SAVE = "<?xml version='1.0' ?>\n<map>\n<int name=\"ADRewardPoints\" value=\"1200\" />\n"
		+ "<int name=\"ADReward:Stronger Bullets\" value=\"2\" />\n<int name=\"ADReward:Stronger Explosives\" value=\"3\" />\n</map>\n";

	@Before
	public void phone() throws Exception
	{
		Start.phone();
		// Clearing both saves and the busybox marker lets each test decide for itself which of
		// them exist.
		for (String f : new String[] {rbtrainer.fichier, rbtrainer.fichier_free, rbtrainer.busy_path})
			new File(f).delete();
	}

	static void put(String path, String text) throws Exception
	{
		// Parent folders under DEVICE_ROOT are created first, because Files.write does not create
		// them.
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), text.getBytes());
	}

	static String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void shows_paid_save() throws Exception
	{
		put(rbtrainer.fichier, SAVE);
		rbtrainer a = Start.open();
		assertEquals("1200", a.edit_points.getText().toString());
		assertEquals("3", a.edit_bullets.getText().toString());
		assertEquals("4", a.edit_explosives.getText().toString());
		assertTrue(a.edit_bullets.isEnabled() && a.edit_explosives.isEnabled());
	}

	@Test
	public void ok_writes_edits_through_su() throws Exception
	{
		put(rbtrainer.fichier, SAVE);
		rbtrainer a = Start.open();
		a.edit_points.setText("5000");
		a.edit_bullets.setText("7");
		a.edit_explosives.setText("2");
		a.bt_ok.performClick();
		// Worked example: typed bullets 7 are stored as 6 and explosives 2 as 1, undoing the
		// one-higher display, while points 5000 go in unchanged.
		assertEquals(SAVE.replace("1200", "5000").replace("\"2\"", "\"6\"").replace("\"3\"", "\"1\""), read(rbtrainer.fichier));
		// The file at path_complet is expected to be gone once the write has finished.
		assertFalse(new File(a.path_complet).exists());
		assertEquals("Done !", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void empty_fields_leave_the_save_alone() throws Exception
	{
		put(rbtrainer.fichier, SAVE);
		rbtrainer a = Start.open();
		// Each of the two clicks is made with one field empty; neither may change the save or
		// report success.
		a.edit_bullets.setText("");
		a.bt_ok.performClick();
		a.edit_bullets.setText("3");
		a.edit_points.setText("");
		a.bt_ok.performClick();
		assertEquals(SAVE, read(rbtrainer.fichier));
		assertFalse(ShadowToast.showedToast("Done !"));
	}

	@Test
	public void free_game_is_read_and_written() throws Exception
	{
		put(rbtrainer.fichier_free, SAVE);
		rbtrainer a = Start.open();
		assertEquals("1200", a.edit_points.getText().toString());
		a.edit_points.setText("9");
		a.bt_ok.performClick();
		assertEquals(SAVE.replace("1200", "9"), read(rbtrainer.fichier_free));
		// Only the free save exists, so OK must write back there and must not create the paid one.
		assertFalse(new File(rbtrainer.fichier).exists());
	}

	@Test
	public void save_without_upgrades_disables_them() throws Exception
	{
		put(rbtrainer.fichier, "<map>\n<int name=\"ADRewardPoints\" value=\"10\" />\n</map>\n");
		rbtrainer a = Start.open();
		// Without the upgrade entries both fields are disabled and show 0 instead of the usual
		// one-higher value.
		assertFalse(a.edit_bullets.isEnabled() || a.edit_explosives.isEnabled());
		assertEquals("0", a.edit_bullets.getText().toString());
		assertEquals("0", a.edit_explosives.getText().toString());
	}

	@Test
	public void busybox_present_or_offered() throws Exception
	{
		// An empty file at busy_path is enough for busybox to count as present.
		put(rbtrainer.busy_path, "");
		Start.open();
		assertTrue(ShadowToast.showedToast("Busybox installed"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		new File(rbtrainer.busy_path).delete();
		rbtrainer a = Start.open();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please install", shadowOf(alert).getTitle());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs queued main-looper work so the activity started by the click is recorded before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://details?id=stericson.busybox", i.getDataString());
	}

	@Test
	public void no_save_shows_ioexception()
	{
		// With no save at either path, opening reports the read failure as a toast.
		Start.open();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("IOException:"));
	}
}
