/*
 * Tests the tools of an open book page. Before each test, alpha.chm is put on the shelf, the app
 * is started as a new process, and the first shelf row is tapped. The test waits until a visible
 * WebView has loaded the book's index page. Then the WebView's engine is swapped for a proxy that
 * records each call into engine. Each test drives the menu, panels and dialogs through the helpers
 * at the end and checks the WebView's settings, the shadowed speech engine, started intents and
 * the window's attributes. Waiting is done by advancing the main looper's clock with idle.
 */
package com.pelnelin.chmshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The tools of a book page (find, speech, share, zoom, brightness, orientation, full screen). */
@RunWith(RobolectricTestRunner.class)
public class PageToolsTest {
	/**
	 * Kept so that tests can pause, resume and recreate the activity.
	 */
	private ActivityController<ActivityShelf> c;
	private ActivityShelf a;
	/**
	 * The visible WebView that shows the book, found once it has loaded a page.
	 */
	private WebView wb;
	/** Calls the app made on the WebView's engine (method name and first argument). */
	private final List<String> engine = new ArrayList<>();
	/**
	 * The URL the app loads to ask the page script for the next piece of text; the speech tests
	 * compare the last loaded URL with it.
	 */
	private static final String STEP = "javascript:chmAppUtilities.getInstance().step();false";

	/**
	 * Opens alpha.chm from the shelf and wraps the WebView's engine before each test.
	 */
	@Before
	public void openBook() throws Exception {
		// a test is a new process for the app (Host.start): also the share help's text
		setStatic(ActivityShelf.class, "msgHelp", null);
		Host.putBooks("books", "alpha.chm");
		c = Host.start();
		a = c.get();
		ListView shelf = a.findViewById(R.id.browse_lv);
		// Row 0 is alpha, the only book on the shelf.
		shelf.performItemClick(shelf.getChildAt(0), 0, 0);
		// Up to 100 rounds of settling. findWeb returns only a shown WebView, so the loop goes on
		// until one is shown and has loaded a URL.
		for (int i = 0; i < 100 && (wb == null || shadowOf(wb).getLastLoadedUrl() == null); i++) {
			Host.settle();
			wb = findWeb(a.getWindow().getDecorView());
		}
		// The book is served by the app's content provider under id 1.
		assertEquals("content://com.pelnelin.chmshelf/1/index.html", shadowOf(wb).getLastLoadedUrl());
		// The provider field is replaced by a dynamic proxy with the same interfaces. Every call
		// is recorded and then passed on to the real engine, so the WebView keeps working.
		Field f = WebView.class.getDeclaredField("mProvider");
		f.setAccessible(true);
		Object real = f.get(wb);
		f.set(wb, Proxy.newProxyInstance(real.getClass().getClassLoader(), real.getClass().getInterfaces(), (p, m, args) -> {
			// Methods without arguments are recorded by name alone, for example "clearMatches";
			// otherwise the first argument follows after a space.
			engine.add(m.getName() + (args == null ? "" : " " + args[0]));
			return m.invoke(real, args);
		}));
	}

	// ---- one test per tool ----

	@Test
	public void findInPageReportsMatchesStepsAndCloses() throws Exception {
		clickText(a.findViewById(R.id.menu_bar), "Find");
		View panel = a.findViewById(R.id.searchPanel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		((SearchView) a.findViewById(R.id.search)).setQuery("apple", false);
		assertTrue(engine.contains("findAllAsync apple"));
		// The WebView's callback is invoked by hand: match ordinal 0 of 3 is shown as 1 of 3.
		findListener().onFindResultReceived(0, 3, true); // the WebView counts from 0
		assertEquals("Showing 1 of 3", text(R.id.tv_searchResults));
		a.findViewById(R.id.imageButton2).performClick();
		a.findViewById(R.id.imageButton1).performClick();
		// imageButton2 steps forward (findNext true) and imageButton1 steps back (findNext false),
		// in that order.
		assertEquals(List.of("findNext true", "findNext false"), engine.subList(engine.size() - 2, engine.size()));
		findListener().onFindResultReceived(2, 3, true);
		assertEquals("Showing 3 of 3", text(R.id.tv_searchResults));
		clickText(panel, "Close");
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(engine.contains("clearMatches"));
		// Closing the panel also removes the find listener from the WebView.
		assertNull(findListener());
	}

	@Test
	public void speechReadsThePagePieceByPiece() throws Exception {
		menu(R.drawable.tts);
		View panel = a.findViewById(R.id.tts_panel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		panel.findViewById(R.id.tts_button).performClick(); // Speak: the page script is injected and stepped
		assertEquals(STEP, shadowOf(wb).getLastLoadedUrl());
		// The page script hands the app a piece of text through the injected object.
		js("out", "Welcome to the Alpha Guide.");
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadowed engine reports its start by hand; the text is spoken only after that.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle(200);
		assertEquals("Welcome to the Alpha Guide.", shadowOf(tts).getLastSpokenText());
		// The last loaded URL is replaced, so that seeing STEP again proves that a new request was
		// made after onDone.
		wb.loadUrl("about:blank");
		shadowOf(tts).getUtteranceProgressListener().onDone("english");
		idle(10);
		assertEquals(STEP, shadowOf(wb).getLastLoadedUrl()); // the next piece is asked for
		js("out", "A small test book.");
		assertEquals("A small test book.", shadowOf(tts).getLastSpokenText());

		panel.findViewById(R.id.tts_lang).performClick();
		ShadowAlertDialog langs = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The dialog lists locales by display name; the French entry is found by that name.
		langs.clickOnItem(List.of(langs.getItems()).indexOf(Locale.FRANCE.getDisplayName()));
		assertEquals("Language: " + Locale.FRANCE.getDisplayName(), ((Button) panel.findViewById(R.id.tts_lang)).getText());
		assertEquals(Locale.FRANCE, shadowOf(tts).getCurrentLanguage());

		clickText(panel, "Rate");
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) rate.findViewById(R.id.rate_tts)).setProgress(75);
		clickButton(rate, AlertDialog.BUTTON_POSITIVE);
		// The stored rate is checked as an int in the engine's parameter bundle.
		assertEquals(250, ttsRate(tts)); // 0.25 + 0.03 * 75 = 2.5, as percent
		clickText(panel, "Rate");
		// Default puts the rate back to 1.0, stored as 100.
		clickButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL); // Default
		assertEquals(100, ttsRate(tts));

		clickText(panel, "Reset");
		// Reset asks the page script to start reading from the beginning again.
		assertEquals("javascript:if(chmAppUtilities)chmAppUtilities.getInstance().resetPos();false", shadowOf(wb).getLastLoadedUrl());
		clickText(panel, "Close");
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(shadowOf(tts).isStopped());
		shadowOf(tts).getUtteranceProgressListener().onDone("english");
		idle(10);
		// A late onDone after Close must not ask for more text.
		assertFalse(STEP.equals(shadowOf(wb).getLastLoadedUrl())); // no next piece once closed
	}

	@Test
	public void pausingTheAppStopsAndShutsDownSpeech() throws Exception {
		menu(R.drawable.tts);
		View speak = a.findViewById(R.id.tts_panel).findViewById(R.id.tts_button);
		speak.performClick();
		js("out", "Welcome to the Alpha Guide.");
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle(200);
		assertEquals("Welcome to the Alpha Guide.", shadowOf(tts).getLastSpokenText());
		// Pausing stops the engine and shuts it down, so a resumed page needs a new one.
		c.pause();
		assertTrue(shadowOf(tts).isStopped());
		assertTrue(shadowOf(tts).isShutdown());
		c.resume();
		speak.performClick(); // the toggle still shows Stop: Stop, then Speak
		speak.performClick();
		js("out", "Welcome to the Alpha Guide.");
		TextToSpeech again = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// A new engine is made after resume rather than the old one being reused.
		assertNotSame(tts, again);
		shadowOf(again).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle(200);
		assertEquals("Welcome to the Alpha Guide.", shadowOf(again).getLastSpokenText());
		wb.loadUrl("about:blank");
		shadowOf(again).getUtteranceProgressListener().onDone("english");
		idle(10);
		assertEquals(STEP, shadowOf(wb).getLastLoadedUrl()); // the new engine asks for the next piece
	}

	@Test
	public void shareImageCopiesUnderChmshelfAndSendsAStream() throws Exception {
		// canShare answers "" while no share popup is open and "y" while one is.
		assertEquals("", js("canShare"));
		PopupWindow pw = openShare();
		assertEquals("y", js("canShare"));
		// The content URL names book 1 and the image's path inside it.
		js("share", "content://com.pelnelin.chmshelf/1/img/dot.png"); // the page's click handler on an image
		assertFalse(pw.isShowing());
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		// The stream's URI path points at the copy on the external storage.
		File copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(copy.getPath(), copy.getPath().startsWith(new File(Environment.getExternalStorageDirectory(), ".chmshelf").getPath()));
		// The copy keeps the book id and the image's path inside the book, under sharecache.
		assertTrue(copy.getPath(), copy.getPath().endsWith("/sharecache/1/img/dot.png"));
		assertTrue(copy.length() > 0);
	}

	@Test
	public void sharePopupHelpCloseAndCountdown() throws Exception {
		PopupWindow pw = openShare();
		clickText(pw.getContentView(), "Help");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("- tap on the image you want to share before timer expires"));
		clickText(pw.getContentView(), "Close");
		assertFalse(pw.isShowing());
		// Closing also clears the activity's reference to the popup.
		assertNull(a.pw);

		pw = openShare();
		TextView left = pw.getContentView().findViewById(R.id.share_elapsed_time);
		// The countdown reads 9s after 5 s and 1s after 14.5 s, and the popup closes at 15 s.
		idle(5000);
		assertEquals("9s", left.getText().toString());
		idle(9500);
		assertEquals("1s", left.getText().toString()); // never shows 0s
		assertTrue(pw.isShowing());
		idle(500);
		assertFalse(pw.isShowing());
		assertNull(a.pw);
	}

	@Test
	public void shareTextSendsTheClipboard() throws Exception {
		// the text-mode popup (shown before API 12) has the Share button
		((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "apples"));
		// Only the layout's Share button is clicked; no popup is shown. The clipboard's text is
		// sent.
		clickText(a.getLayoutInflater().inflate(R.layout.panel_layout_share, null), "Share");
		// The SEND intent arrives wrapped in a chooser.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("apples", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void zoomButtonTurnsZoomControlsOffAndOn() throws Exception {
		// Zoom starts on; each press of the button turns the built-in and the on-screen zoom
		// controls off or on together.
		assertTrue(wb.getSettings().getBuiltInZoomControls());
		View zoom = a.findViewById(R.id.ImageButton_zoom);
		assertEquals(View.VISIBLE, zoom.getVisibility());
		zoom.performClick();
		assertFalse(wb.getSettings().getBuiltInZoomControls());
		assertFalse(wb.getSettings().getDisplayZoomControls());
		zoom.performClick();
		assertTrue(wb.getSettings().getBuiltInZoomControls());
		assertTrue(wb.getSettings().getDisplayZoomControls());
	}

	@Test
	public void brightnessSliderCheckBoxAndCancel() throws Exception {
		menu(R.drawable.brightness);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox system = d.findViewById(R.id.ck_default_brightness);
		SeekBar slider = d.findViewById(R.id.sb_brightness);
		// The dialog opens on the system brightness, with the slider disabled.
		assertTrue(system.isChecked());
		assertFalse(slider.isEnabled());
		system.performClick();
		assertTrue(slider.isEnabled());
		slider.setProgress(45);
		// Progress 45 becomes 0.45 on the window.
		assertEquals(0.45f, brightness(), 1e-6);
		system.performClick();
		// Checking the box gives the brightness back to the system; unchecking it again restores
		// the slider's 0.45.
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0);
		system.performClick();
		assertEquals(0.45f, brightness(), 1e-6);
		// Cancel restores the value the dialog opened with, the system's.
		clickButton(d, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0);
	}

	@Test
	public void orientationAutoLandscapePortrait() throws Exception {
		// Indexed by the dialog row: 0 Auto leaves the orientation unspecified, 1 is Landscape, 2
		// is Portrait.
		int[] expected = { ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT };
		// The order 1, 2, 0 makes each choice differ from the one before it.
		for (int row : new int[] { 1, 2, 0 }) {
			menu(R.drawable.orientation);
			ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals("Auto Landscape Portrait", String.join(" ", d.getItems()));
			d.clickOnItem(row);
			assertEquals(expected[row], a.getRequestedOrientation());
		}
	}

	@Test
	public void fullScreenHidesTheMenuBarAndBackShowsIt() throws Exception {
		menu(R.drawable.full_screen);
		assertEquals(View.GONE, a.findViewById(R.id.menu_bar).getVisibility());
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Back leaves full screen but stays on the book, page 1 of the pager.
		a.onBackPressed();
		assertEquals(View.VISIBLE, a.findViewById(R.id.menu_bar).getVisibility());
		assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(1, ((ViewPager) a.findViewById(R.id.fragment_content)).getCurrentItem()); // still on the book
	}

	@Test
	public void aRecreatedActivityGetsItsOwnPagerMenuAndShare() throws Exception {
		// The share popup is closed before the rotation, so that none is left open on the old
		// activity.
		clickText(openShare().getContentView(), "Close");
		c.recreate(); // a rotation: the process and its statics live on
		a = c.get();
		Host.settle();
		// The new activity rebuilds the pager from the tabs that live on: the shelf and the book.
		assertEquals(2, ((ViewPager) a.findViewById(R.id.fragment_content)).getAdapter().getCount()); // shelf and book
		assertEquals("alpha", text(R.id.tv_drop_down));
		assertEquals(View.VISIBLE, a.findViewById(R.id.ImageButton_zoom).getVisibility());
		menu(R.drawable.full_screen);
		assertEquals(View.GONE, a.findViewById(R.id.menu_bar).getVisibility());
		a.onBackPressed();
		// openShare checks that the popup shows on the new activity.
		openShare();
	}

	// ---- the rules these tools rest on ----

	@Test
	public void findWithoutMatchesAndWithNewText() throws Exception {
		clickText(a.findViewById(R.id.menu_bar), "Find");
		SearchView query = a.findViewById(R.id.search);
		query.setQuery("zebra", false);
		// Zero matches are shown as "No match".
		findListener().onFindResultReceived(0, 0, true);
		assertEquals("No match", text(R.id.tv_searchResults));
		engine.clear();
		query.setQuery("apple", false); // new text: the old search is closed and a new one starts
		assertEquals(List.of("clearMatches", "findAllAsync apple"), engine);
		engine.clear();
		a.findViewById(R.id.imageButton2).performClick(); // same text: steps
		// Pressing forward with unchanged text only steps; no new search starts.
		assertEquals(List.of("findNext true"), engine);
	}

	@Test
	public void rateIsAQuarterPlusThreeHundredthsPerStep() throws Exception {
		menu(R.drawable.tts);
		View panel = a.findViewById(R.id.tts_panel);
		// Worked through: 1.0 shows as progress 25, since 0.25 + 0.03 × 25 = 1.0. Progress 26 sets
		// 1.03 (shown "1.0"), 100 sets 3.25 (shown "3.3"), and 0 sets 0.25 (shown "0.3").
		int[] shown = { 25, 26, 100, 0 }, set = { 26, 100, 0 };
		String[] current = { "1.0", "1.0", "3.3", "0.3" };
		float[] rate = { 1.03f, 3.25f, 0.25f };
		for (int i = 0; i < shown.length; i++) {
			clickText(panel, "Rate");
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			SeekBar slider = d.findViewById(R.id.rate_tts);
			assertEquals(shown[i], slider.getProgress());
			assertEquals("Current rate: " + current[i] + "x", ((TextView) d.findViewById(R.id.tv_rate)).getText().toString());
			// The last round only checks what the dialog reopens with and sets nothing.
			if (i == set.length)
				break;
			slider.setProgress(set[i]);
			clickButton(d, AlertDialog.BUTTON_POSITIVE);
			// The rate is kept on the book's model, tab 1.
			assertEquals(rate[i], ((ModelPageCHM) ModelShelf.tab_list.get(1)).getIn().getSpeachRate(), 1e-5);
		}
		// Moving the slider without OK only relabels the value as the selected rate.
		SeekBar slider = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rate_tts);
		slider.setProgress(26);
		assertEquals("Selected rate: 1.0x", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_rate)).getText().toString());
	}

	@Test
	public void brightnessSliderMapsToOneHundredthsAndBack() throws Exception {
		menu(R.drawable.brightness);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.findViewById(R.id.ck_default_brightness).performClick();
		SeekBar slider = d.findViewById(R.id.sb_brightness);
		slider.setProgress(100);
		// Progress 100 gives 1.0 and progress 0 gives 0.01.
		assertEquals(1f, brightness(), 0);
		slider.setProgress(0);
		assertEquals(0.01f, brightness(), 0); // never 0, which would turn the screen off
		slider.setProgress(45);
		clickButton(d, AlertDialog.BUTTON_POSITIVE);
		// The reopened dialog reads the value from the window: 0.45 back to progress 45, with the
		// box unchecked.
		menu(R.drawable.brightness); // the dialog opens on the window's value
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(((CheckBox) d.findViewById(R.id.ck_default_brightness)).isChecked());
		assertTrue(d.findViewById(R.id.sb_brightness).isEnabled());
		assertEquals(45, ((SeekBar) d.findViewById(R.id.sb_brightness)).getProgress());
	}

	@Test
	public void orientationDialogMarksTheCurrentChoice() throws Exception {
		// SENSOR is marked as Auto, row 0, like an unspecified orientation.
		int[][] cases = { { ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, 1 }, { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 2 },
				{ ActivityInfo.SCREEN_ORIENTATION_SENSOR, 0 } };
		for (int[] c : cases) {
			a.setRequestedOrientation(c[0]);
			menu(R.drawable.orientation);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(c[1], d.getListView().getCheckedItemPosition());
			clickButton(d, AlertDialog.BUTTON_POSITIVE);
		}
	}

	@Test
	public void sharedImageMustStayUnderSharecache() throws Exception {
		openShare();
		// The first share creates the current sharecache folder.
		js("share", "content://com.pelnelin.chmshelf/1/img/dot.png"); // makes this minute's sharecache
		assertNotNull(shadowOf(a).getNextStartedActivity());
		// an image path that climbs out of sharecache: read from the root it is the file itself
		File image = new File(Environment.getExternalStorageDirectory(), "x.png");
		java.nio.file.Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		openShare();
		// Thirty "/.." steps climb past the root of the file system, so the path resolves to
		// x.png, which lies outside sharecache. The share is refused: the popup is gone, no
		// activity starts, and the file keeps its 3 bytes.
		js("share", "file://" + "/..".repeat(30) + image.getPath());
		assertNull(a.pw);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(3, image.length());
	}

	@Test
	public void menuOffersThePageToolsOnBookPagesOnly() throws Exception {
		// The captions are compared exactly as the menu spells them.
		assertEquals(List.of("Full screen", "Text to spech", "Brightness", "Share image", "Orientation", "Exit"), menuCaptions());
		((ViewPager) a.findViewById(R.id.fragment_content)).setCurrentItem(0);
		idle(10);
		assertEquals(List.of("Brightness", "Orientation", "Book dir", "Exit"), menuCaptions());
		assertEquals(View.GONE, a.findViewById(R.id.ImageButton_zoom).getVisibility());
	}

	// ---- helpers ----

	/** Taps Menu and returns the popup list it shows. */
	private ListView openMenu() throws Exception {
		// Resetting the throttle lets every call in a test open the popup.
		setStatic(ControlerMenubar.class, "m_lastShow", 0L); // at most one popup a second
		a.findViewById(R.id.imageButton_Menu).performClick();
		// The popup is given time to show before it is read.
		idle(250);
		ListPopupWindow pop = ShadowListPopupWindow.getLatestListPopupWindow();
		assertTrue(pop.isShowing());
		return pop.getListView();
	}

	/** Taps Menu and the popup item whose id is the drawable, as ControlerMenubar maps it. */
	private void menu(int drawable) throws Exception {
		// Each item's id is the drawable of its icon, so items are found by id rather than by
		// caption.
		ListView list = openMenu();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItemId(i) == drawable) {
				list.performItemClick(null, i, drawable);
				idle(10);
				return;
			}
		throw new AssertionError("no menu item " + drawable);
	}

	private List<String> menuCaptions() throws Exception {
		ListView list = openMenu();
		List<String> captions = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			captions.add((String) list.getAdapter().getItem(i));
		// The popup is dismissed so the next openMenu finds a fresh one showing.
		ShadowListPopupWindow.getLatestListPopupWindow().dismiss();
		return captions;
	}

	/** Menu, "Share image"; the popup shows 100 ms later. */
	private PopupWindow openShare() throws Exception {
		menu(R.drawable.share_ico);
		idle(100);
		assertTrue(a.pw.isShowing());
		return a.pw;
	}

	private WebView.FindListener findListener() throws Exception {
		// The WebView keeps a distributor in mFindListener and the app's listener inside it; this
		// returns null once no listener is set.
		Object distributor = field(WebView.class, "mFindListener").get(wb);
		return (WebView.FindListener) field(distributor.getClass(), "mUserFindListener").get(distributor);
	}

	/** Calls the JavaScript interface the app added to the page, as the page script does. */
	private Object js(String name, String... args) throws Exception {
		Object o = shadowOf(wb).getJavascriptInterface("chmReaderInjectedObject");
		// Each method called here takes either no argument or one String.
		Method m = o.getClass().getMethod(name, args.length == 0 ? new Class[0] : new Class[] { String.class });
		m.setAccessible(true);
		// The cast passes the strings as separate arguments rather than as one array.
		Object result = m.invoke(o, (Object[]) args);
		// Lets the work the call posts to the main looper run before its result is checked.
		idle(10);
		return result;
	}

	private static int ttsRate(TextToSpeech tts) throws Exception {
		// The rate is read from the engine's parameter bundle, where it is stored as a percentage.
		return ((android.os.Bundle) field(TextToSpeech.class, "mParams").get(tts)).getInt(TextToSpeech.Engine.KEY_PARAM_RATE);
	}

	private float brightness() {
		return a.getWindow().getAttributes().screenBrightness;
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void idle(long ms) {
		// Advances the main looper's clock, running every task that falls due within the time
		// given.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void clickButton(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle(10);
	}

	private static void clickText(View root, String caption) {
		// Searched depth first; the first Button whose text equals the caption is clicked.
		View v = byText(root, caption);
		assertNotNull(caption, v);
		v.performClick();
		idle(10);
	}

	private static View byText(View v, String caption) {
		if (v instanceof Button && caption.contentEquals(((Button) v).getText()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = byText(((ViewGroup) v).getChildAt(i), caption);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * A WebView that is not shown is skipped, and the search goes on through its siblings.
	 */
	private static WebView findWeb(View v) {
		if (v instanceof WebView)
			return v.isShown() ? (WebView) v : null;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = findWeb(((ViewGroup) v).getChildAt(i));
			if (w != null)
				return w;
		}
		return null;
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		field(c, name).set(null, value);
	}
}
