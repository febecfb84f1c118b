/*
 * Drives the "Book dir" dialog of the shelf as a user would: it is opened from the menu, rows of
 * its list are tapped, and OK is pressed, while the test checks what gets saved, shown and
 * refused. Sample books are copied onto the external storage first through Host.putBooks. The
 * activity is started through ShelfTest.start. The dialog's list, its path field and its buttons
 * are reached through small helpers. Each tap and each OK is followed by a pause on the main
 * looper, so that the dialog's work has run before anything is asserted.
 */
package com.pelnelin.chmshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderDialogTest {

	@Test
	public void bookDirSavesTappedFolderAndShelfListsItsBooks() throws Exception {
		// The shelf opens on "old" first, so that the later switch to "lib" shows up in the rows.
		File old = Host.putBooks("old", "alpha.chm");
		ActivityShelf a = ShelfTest.start().get();
		// Each row reads as name, size in K, then the folder that holds the book.
		assertEquals(List.of("alpha | 11 K | " + old), ShelfTest.rows(a));
		File lib = Host.putBooks("lib", "alpha.chm", "beta.chm");
		AlertDialog d = open(a);
		// The row is found by its name, not by a fixed position in the list.
		tap(d, names(d).indexOf("lib"));
		ok(d);
		assertFalse(d.isShowing());
		// The folder is stored under RootFolder in globalPrefs in its canonical form.
		assertEquals(lib.getCanonicalPath(), a.getSharedPreferences("globalPrefs", Context.MODE_PRIVATE).getString("RootFolder", null));
		assertEquals(List.of("alpha | 11 K | " + lib, "beta | 101 K | " + lib), ShelfTest.rows(a));
		// files.txt holds the full path of each book on the shelf, one per line.
		assertEquals(List.of(lib + "/alpha.chm", lib + "/beta.chm"), Files.readAllLines(a.getFileStreamPath("files.txt").toPath()));
	}

	@Test
	public void listsFoldersFirstGoesInAndUpAndFollowsTypedPath() throws Exception {
		// Made canonical, because the dialog's path field is expected to show the canonical form.
		File root = Environment.getExternalStorageDirectory().getCanonicalFile();
		Host.putBooks("b/inner", "alpha.chm");
		new File(root, "A").mkdirs();
		new File(root, "a.txt").createNewFile();
		AlertDialog d = open(ShelfTest.start().get());
		// ".." comes first, then the folders, then the plain files.
		assertEquals(List.of("..", "A", "b", "a.txt"), names(d));
		// Position 2 is "b" in the list checked just above.
		tap(d, 2);
		assertEquals(new File(root, "b").getPath(), path(d).getText().toString());
		assertEquals(List.of("..", "inner"), names(d));
		tap(d, 0);
		assertEquals(root.getPath(), path(d).getText().toString());
		// Typing a path is enough to refill the list; no row has to be tapped.
		path(d).setText(new File(root, "b/inner").getPath());
		assertEquals(List.of("..", "alpha.chm"), names(d));
	}

	@Test
	public void okRefusesMissingPathAndFile() throws Exception {
		File lib = Host.putBooks("lib", "alpha.chm");
		AlertDialog d = open(ShelfTest.start().get());
		path(d).setText(new File(lib, "nothing").getPath());
		ok(d);
		assertEquals("No such folder", ShadowToast.getTextOfLatestToast());
		path(d).setText(new File(lib, "alpha.chm").getPath());
		ok(d);
		assertEquals("Not a folder", ShadowToast.getTextOfLatestToast());
		// After both refusals the dialog stays open.
		assertTrue(d.isShowing());
	}

	private static AlertDialog open(ActivityShelf a) {
		ShelfTest.clickMenu(a, "Book dir");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		return d;
	}

	private static ListView list(AlertDialog d) {
		return d.findViewById(R.id.lvBrowseFilesFolders);
	}

	private static EditText path(AlertDialog d) {
		return d.findViewById(R.id.edSelectedFolder);
	}

	private static List<String> names(AlertDialog d) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list(d).getCount(); i++)
			names.add(((File) list(d).getItemAtPosition(i)).getName());
		return names;
	}

	private static void tap(AlertDialog d, int position) {
		// getChildAt returns only rows that are laid out, so the looper runs before the click as
		// well as after it.
		ShelfTest.idle(50);
		list(d).performItemClick(list(d).getChildAt(position), position, position);
		ShelfTest.idle(50);
	}

	private static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// OK gets a longer pause, so that the work it starts has finished before the asserts.
		ShelfTest.idle(300);
	}
}
