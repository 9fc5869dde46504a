/*
 * Drives OpenDialog in a bare Activity over a temporary folder tree, tapping rows of the picker's
 * ListView by their text. The listeners store their results in the test's fields, which the
 * asserts then read.
 */
package com.j.y.daddy.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Slot 0 takes the folder and slot 1 the file name from onSelected.
	 */
	private final String[] picked = new String[2];
	private Object canceled;

	// A folder opens in place; a file comes back as (folder ending in "/", name), which the
	// callers join into the full path. Cancel hands back the dialog itself.
	@Test
	public void browsesIntoFolderAndHandsBackFolderAndName() throws Exception {
		File sub = tmp.newFolder("fonts");
		new File(sub, "a.ttf").createNewFile();
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();

		// The start folder is given with a trailing "/" here and without one for the second
		// dialog; both are expected to work.
		OpenDialog od = new OpenDialog(act, tmp.getRoot().getPath() + "/", "pick");
		od.setOnFileSelected(new OnFileSelectedListener() {
			public void onSelected(String path, String fileName) { picked[0] = path; picked[1] = fileName; }
		});
		od.Show();
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		click(list, "fonts");
		click(list, "a.ttf");
		assertEquals(sub.getPath() + "/", picked[0]);
		assertEquals("a.ttf", picked[1]);

		OpenDialog od2 = new OpenDialog(act, sub.getPath(), "pick");
		od2.setOnCanceled(new OnNotifyEventListener() {
			public void onNotify(Object sender) { canceled = sender; }
		});
		od2.Show();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The Cancel button's click reaches its listener through a message on the main looper, so
		// the looper is idled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(od2, canceled);
	}

	/**
	 * Taps the first row whose adapter item equals name, passing no view and the row index as both
	 * position and id; a missing name fails the test with that name.
	 */
	private static void click(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
