/*
 * Drives ActivityShelf under Robolectric as a user would. start() creates the activity through
 * Host and advances the main looper so loading finishes; helpers then click views, open the menu
 * popup and read list rows as "name | size | folder". Books are placed with Host.putBooks. The
 * shelf's book list is checked in files.txt, open books in ModelShelf.tab_list, and leaves in the
 * "interstitialCounter" entry of the "globalPrefs" preferences. Tests that depend on that counter
 * seed it before starting, since its value decides whether leaving shows an interstitial.
 */
package com.pelnelin.chmshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

	@Test
	public void startOpensOnBrowseShelfWithMenuBar() throws Exception {
		ActivityShelf a = start().get();
		assertEquals("Browse", text(a, R.id.tv_drop_down));
		assertEquals(View.VISIBLE, a.findViewById(R.id.menu_bar).getVisibility());
		// The popup must list exactly these captions, in this order.
		assertEquals(List.of("Brightness", "Orientation", "Book dir", "Exit"), menuItems(openMenu(a)));
	}

	@Test
	public void shelfListsBooksOfFolderAndSubfoldersAndSavesTheList() throws Exception {
		File lib = Host.putBooks("lib", "alpha.chm");
		File sub = Host.putBooks("lib/sub", "beta.chm");
		ActivityShelf a = start().get();
		// Books in subfolders are found too; each row shows the size in K and the folder that
		// holds the file.
		assertEquals(List.of("alpha | 11 K | " + lib, "beta | 101 K | " + sub), rows(a));
		assertEquals(View.GONE, a.findViewById(R.id.empty_list_notification).getVisibility());
		// The scan result is saved as one absolute path per line, in the order shown.
		assertEquals(List.of(lib + "/alpha.chm", sub + "/beta.chm"), Files.readAllLines(a.getFileStreamPath("files.txt").toPath()));
	}

	@Test
	public void nextStartReadsSavedListDroppingMissingBooks() throws Exception {
		File lib = Host.putBooks("lib", "alpha.chm", "beta.chm");
		start();
		new File(lib, "beta.chm").delete();
		Files.copy(new File(lib, "alpha.chm").toPath(), new File(lib, "gamma.chm").toPath());
		// The second start reads files.txt instead of scanning: gamma, added afterwards, stays
		// unlisted, and beta, now missing, is dropped.
		assertEquals(List.of("alpha | 11 K | " + lib), rows(start().get()));
	}

	@Test
	public void folderWithoutBooksShowsEmptyNotice() throws Exception {
		ActivityShelf a = start().get();
		assertEquals(0, ((ListView) a.findViewById(R.id.browse_lv)).getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty_list_notification).getVisibility());
	}

	@Test
	public void findMarksFirstMatchingBookAndStepsNextAndPrevious() throws Exception {
		Host.putBooks("lib", "alpha.chm", "beta.chm");
		ActivityShelf a = start().get();
		ListView lv = a.findViewById(R.id.browse_lv);
		// as with a keyboard: out of touch mode the list shows its selection
		((ViewRootImpl) a.getWindow().getDecorView().getParent()).touchModeChanged(false);
		clickText(a, "Find");
		SearchView query = a.findViewById(R.id.search);
		query.setQuery("BETA", false);
		// Matching ignores case; the single match is row 1, beta.
		assertEquals("Showing 1 of 1 @1", found(a, lv));
		query.setQuery("a", false);
		// "a" matches both names, so the first match, row 0, is selected.
		assertEquals("Showing 1 of 2 @0", found(a, lv));
		a.findViewById(R.id.imageButton2).performClick();
		// imageButton2 steps to the next match and wraps from the last to the first, while
		// imageButton1 steps back and wraps from the first to the last.
		assertEquals("Showing 2 of 2 @1", found(a, lv));
		a.findViewById(R.id.imageButton2).performClick();
		assertEquals("Showing 1 of 2 @0", found(a, lv));
		a.findViewById(R.id.imageButton1).performClick();
		assertEquals("Showing 2 of 2 @1", found(a, lv));
		query.setQuery("gamma", false);
		assertTrue(found(a, lv).startsWith("No match @"));
	}

	@Test
	public void firstBackOnlyWarnsSecondMinimises() throws Exception {
		ActivityShelf a = start().get();
		a.onBackPressed();
		assertEquals("Press Back again to Exit", ShadowToast.getTextOfLatestToast().trim());
		assertFalse(shadowOf(a).isTaskMovedToBack());
		a.onBackPressed();
		assertTrue(shadowOf(a).isTaskMovedToBack());
		// The leave on the second Back is counted once, leaving the counter at 1.
		assertEquals(1, counter());
	}

	@Test
	public void exitCleansCacheFolderClosesBooksAndLeaves() throws Exception {
		Host.putBooks("lib", "alpha.chm");
		File cache = new File(Environment.getExternalStorageDirectory(), ".chmshelf");
		File loose = new File(cache, "x.png"), old = new File(cache, "1000/sharecache");
		File named = new File(cache, "my notes/sharecache"), older = new File(cache, "999/sharecache");
		// A folder named by the current time in milliseconds must survive the clean-up, while the
		// folders named 999, 1000 and "my notes" and the loose files are removed.
		File recent = new File(cache, "" + System.currentTimeMillis()), last = new File(cache, "z.tmp");
		old.mkdirs();
		named.mkdirs();
		older.mkdirs();
		recent.mkdirs();
		loose.createNewFile();
		last.createNewFile();
		ActivityShelf a = start().get();
		openBook(a);
		clickMenu(a, "Exit");
		assertFalse(loose.exists() || old.getParentFile().exists() || named.getParentFile().exists()
				|| older.getParentFile().exists() || last.exists());
		assertTrue(recent.exists());
		// Exit closes the tab that openBook added, leaving one entry.
		assertEquals(1, ModelShelf.tab_list.size());
		assertTrue(shadowOf(a).isTaskMovedToBack());
	}

	@Test
	public void fifthLeaveIsPlainAndExitAfterItShowsInterstitialThenClosesBooks() throws Exception {
		Host.putBooks("lib", "alpha.chm");
		// Seeding 4 makes the next leave the fifth; it only raises the counter to 5, and the Exit
		// after it resets the counter to 0.
		prefs().edit().putInt("interstitialCounter", 4).commit();
		ActivityController<ActivityShelf> c = start();
		leaveByBack(c.get());
		assertEquals(5, counter());
		// Pause and resume bring the activity back to the front before the book is opened.
		c.pause().resume();
		openBook(c.get());
		clickMenu(c.get(), "Exit");
		assertEquals(0, counter());
		assertEquals(1, ModelShelf.tab_list.size());
	}

	@Test
	public void interstitialOnBackTakesFiveOffCounterCappedAtTwelve() throws Exception {
		prefs().edit().putInt("interstitialCounter", 7).commit();
		leaveByBack(start().get());
		// From 7, a leave by Back gives 2, five less.
		assertEquals(2, counter());
		prefs().edit().putInt("interstitialCounter", 14).commit();
		ActivityShelf a = start().get();
		leaveByBack(a);
		// From 14 the result is 12, the cap named by the test.
		assertEquals(12, counter());
		assertTrue(shadowOf(a).isTaskMovedToBack());
	}

	/** Records the ad view's pause and resume (the stand-in does nothing on them). */
	@Implements(AdView.class)
	public static class RecordingAdView extends ShadowViewGroup {
		/**
		 * Static because Robolectric creates the shadow instances itself; the test clears it
		 * before pausing.
		 */
		static final List<String> calls = new ArrayList<>();

		@Implementation
		protected void pause() {
			calls.add("pause");
		}

		@Implementation
		protected void resume() {
			calls.add("resume");
		}
	}

	@Test
	@Config(instrumentedPackages = "com.google.android.gms.ads", shadows = RecordingAdView.class)
	public void adBannerLoadsWithShelfAndPausesAndResumesWithIt() throws Exception {
		ActivityController<ActivityShelf> c = start();
		ViewGroup ad = c.get().findViewById(R.id.adView);
		// The label appears only after loadAd, so its presence shows the shelf loaded the banner.
		assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText());
		// Clearing drops calls made while starting, so only this test's pause and resume are
		// checked.
		RecordingAdView.calls.clear();
		c.pause();
		c.resume();
		assertEquals(List.of("pause", "resume"), RecordingAdView.calls);
	}

	// --- helpers ---

	static ActivityController<ActivityShelf> start() throws Exception {
		ActivityController<ActivityShelf> c = Host.start();
		// 300 ms of looper time lets delayed main-thread work run before any view is read.
		idle(300);
		return c;
	}

	static void idle(long ms) {
		// Moves the main looper's clock forward, running the messages due in that time, then calls
		// Host.settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Host.settle();
	}

	static ListView openMenu(ActivityShelf a) {
		a.findViewById(R.id.imageButton_Menu).performClick();
		idle(300);
		// The menu is a ListPopupWindow; the latest one is the one just opened.
		ListPopupWindow pop = ShadowListPopupWindow.getLatestListPopupWindow();
		assertTrue(pop.isShowing());
		return pop.getListView();
	}

	static List<String> menuItems(ListView menu) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			items.add((String) menu.getAdapter().getItem(i));
		return items;
	}

	static void clickMenu(ActivityShelf a, String caption) {
		ListView menu = openMenu(a);
		int i = menuItems(menu).indexOf(caption);
		// Uses the child view at the same index, which needs every menu item to be laid out as a
		// child.
		menu.performItemClick(menu.getChildAt(i), i, menu.getAdapter().getItemId(i));
		idle(300);
	}

	private static void openBook(ActivityShelf a) {
		ListView lv = a.findViewById(R.id.browse_lv);
		// Clicks the first row, which opens that book in a new tab, so the tab list grows to two.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		idle(300);
		assertEquals(2, ModelShelf.tab_list.size());
	}

	private static void leaveByBack(ActivityShelf a) {
		a.onBackPressed();
		// The first Back only warns; the second leaves, and the idle lets what follows the leave
		// run.
		a.onBackPressed();
		idle(300);
	}

	private static void clickText(ActivityShelf a, String label) {
		ArrayList<View> found = new ArrayList<>();
		// Collects the views whose text contains the label; the first one found is clicked.
		a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		idle(100);
	}

	private static String text(ActivityShelf a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String found(ActivityShelf a, ListView lv) {
		idle(100);
		// Appends the list's selected position, so one string checks both the result text and the
		// marked row.
		return text(a, R.id.tv_searchResults) + " @" + lv.getSelectedItemPosition();
	}

	static List<String> rows(ActivityShelf a) {
		ListView lv = a.findViewById(R.id.browse_lv);
		List<String> rows = new ArrayList<>();
		// Only rows laid out as children are read, which covers the short lists in these tests.
		for (int i = 0; i < lv.getChildCount(); i++) {
			View r = lv.getChildAt(i);
			rows.add(((TextView) r.findViewById(R.id.tv_file_item)).getText() + " | "
					+ ((TextView) r.findViewById(R.id.tv_size)).getText() + " | "
					+ ((TextView) r.findViewById(R.id.tv_location)).getText());
		}
		return rows;
	}

	private static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("globalPrefs", Context.MODE_PRIVATE);
	}

	private static int counter() {
		// Returns -1 when the counter was never stored.
		return prefs().getInt("interstitialCounter", -1);
	}
}
