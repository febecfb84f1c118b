/*
 * Robolectric tests that drive the app end to end. start copies books into storage and launches
 * the shelf; tap and follow load pages; shown replays onPageStarted so the app's client records
 * each page. The helpers read the static ModelShelf.tab_list through the ViewPager's current item,
 * so each lookup follows whichever tab is shown. The last tests call model and utility code
 * directly with hand-built inputs: cursor parsing, the chunked .hhc reader, locale choice and
 * UTF-8 conversion.
 */
package com.pelnelin.chmshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnelin.chmshelf.utils.Sitemap_parse;
import com.pelnelin.chmshelf.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opening a book, its table of contents, links and history, tabs, refresh and charset, then the
 * rules they rest on. Robolectric's WebView loads nothing: the tests read the
 * page the app hands it through the app's ContentResolver and play the WebView's part on its client.
 */
@RunWith(RobolectricTestRunner.class)
public class BookTest {
	/**
	 * Set by start; every helper that touches the activity must run after it.
	 */
	ActivityShelf a;

	/** Puts the books in a folder of the storage and starts the app on the shelf. */
	void start(String... books) throws Exception {
		Host.putBooks("books", books);
		a = Host.start().get();
	}

	/** Taps a row of the shelf and waits for the page the app hands to the WebView. */
	String tap(int row) {
		ListView lv = a.findViewById(R.id.browse_lv);
		// Position and id are both row; getChildAt only returns attached rows, so the row must be
		// on screen.
		lv.performItemClick(lv.getChildAt(row), row, row);
		// Up to 300 settle rounds. Until the new tab is current, web() may throw, for example when
		// the current controler is not a ControlerPageCHM, and that just means try again.
		for (int i = 0; i < 300; i++) {
			Host.settle();
			try {
				if (shadowOf(web()).getLastLoadedUrl() != null)
					return shown();
			} catch (RuntimeException notYet) {
			}
		}
		// fail throws, so the return exists only for the compiler.
		fail("no page");
		return null;
	}

	int cur() {
		// In these tests index 0 is the browse tab and books follow from 1.
		return ((ViewPager) a.findViewById(R.id.fragment_content)).getCurrentItem();
	}

	ControlerPageCHM ctl() {
		// Casts the current tab's controler, so it throws while the browse tab is current.
		return (ControlerPageCHM) ModelShelf.tab_list.get(cur()).getPageControler();
	}

	WebView web() {
		return ctl().outView.getBrowser();
	}

	String title() {
		// Shows the current tab's title, e.g. "alpha" for alpha.chm.
		return ((TextView) a.findViewById(R.id.tv_drop_down)).getText().toString();
	}

	/** Runs what the app posted, then starts the last page handed to the WebView as a WebView would. */
	String shown() {
		// Advances the main looper 300 ms so loads the app posted reach the WebView before its
		// last URL is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		String url = shadowOf(web()).getLastLoadedUrl();
		// Robolectric never fires onPageStarted itself; this call is what lets the app's client
		// record the page in its history.
		shadowOf(web()).getWebViewClient().onPageStarted(web(), url, null);
		return url;
	}

	/** A tap on a link: the WebView resolves it, asks the app, and loads it itself if the app declines. */
	String follow(String link) {
		// Resolves the link as a browser would: chapter1.html against .../5/index.html gives
		// .../5/chapter1.html.
		String url = URI.create(shadowOf(web()).getLastLoadedUrl()).resolve(link).toString();
		// false means the app declines the URL, so the WebView loads it; true means the app has
		// handled it itself.
		if (!shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), url))
			web().loadUrl(url);
		return shown();
	}

	String text(String url) throws Exception {
		// Goes through the app's ContentResolver, so the content provider serves the bytes; they
		// are decoded as UTF-8.
		try (InputStream in = a.getContentResolver().openInputStream(Uri.parse(url))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The TOC list of the current tab, once the book's .hhc has been read. */
	ListView toc() {
		// Polls until the tab's model holds a TOC cursor; one more settle runs work posted after
		// it arrived.
		for (int i = 0; i < 300 && ((ModelPageCHM) ModelShelf.tab_list.get(cur())).mLastCursor == null; i++)
			Host.settle();
		Host.settle();
		// The TOC list shares the WebView's parent, so it is found from there.
		return ((View) web().getParent()).findViewById(R.id.listViewToc);
	}

	List<String> names(ListView toc) {
		List<String> names = new ArrayList<>();
		// Only attached children count, so rows scrolled off screen are not listed.
		for (int i = 0; i < toc.getChildCount(); i++)
			names.add(((TextView) toc.getChildAt(i).findViewById(R.id.toc_name)).getText().toString());
		return names;
	}

	/** Clicks the expand control of a TOC row and waits for the reloaded list. */
	ListView expand(ListView toc, int row, int rows) {
		toc.getChildAt(row).findViewById(R.id.toc_expand).performClick();
		// toc() is called on each pass so the check always sees the current list.
		for (int i = 0; i < 300 && toc().getChildCount() != rows; i++)
			Host.settle();
		return toc();
	}

	void click(int id) {
		a.findViewById(id).performClick();
		Host.settle();
	}

	@Test
	public void tappingABookOpensItsDefaultPageInATabAndTappingItAgainGoesToThatTab() throws Exception {
		start("alpha.chm", "beta.chm");
		String page = tap(0);
		// Tab 0 is Browse, so the first opened book becomes tab 1.
		assertEquals(1, cur());
		assertEquals("alpha", title());
		assertTrue(page, page.matches("content://com\\.pelnelin\\.chmshelf/\\d+/index\\.html"));
		assertTrue(text(page).contains("Welcome to the Alpha Guide"));
		// change(0) returns to the browse tab so the next row can be tapped.
		a.change(0);
		assertTrue(text(tap(1)).contains("<h1>Beta Notes</h1>"));
		assertEquals("beta", title());
		a.change(0);
		ListView lv = a.findViewById(R.id.browse_lv);
		// A plain click rather than tap, since reopening alpha loads no new page; it must switch
		// to tab 1 and keep three tabs: Browse, alpha, beta.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Host.settle();
		assertEquals(1, cur());
		assertEquals(3, ModelShelf.tab_list.size());
	}

	@Test
	public void tocButtonOpensTheDrawerWhoseEntriesExpandCollapseAndLoadTheirPages() throws Exception {
		start("alpha.chm");
		tap(0);
		ListView toc = toc();
		// The TOC list's parent is the sliding drawer.
		SlidingPaneLayout drawer = (SlidingPaneLayout) toc.getParent();
		assertFalse(drawer.isOpen());
		click(R.id.image_btn_toc);
		// The drawer opens by animation; 20 steps of looper time plus computeScroll let it finish.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			drawer.computeScroll();
		}
		assertTrue(drawer.isOpen());
		assertEquals(Arrays.asList("Welcome", "Chapters", "Links"), names(toc));
		// "+" marks a collapsed entry with children, "-" an expanded one.
		assertEquals("+", ((TextView) toc.getChildAt(1).findViewById(R.id.toc_expand)).getText());
		// Expanding Chapters adds its two children, giving 5 rows.
		toc = expand(toc, 1, 5);
		assertEquals(Arrays.asList("Welcome", "Chapters", "Chapter 1", "Chapter 2", "Links"), names(toc));
		assertEquals("-", ((TextView) toc.getChildAt(1).findViewById(R.id.toc_expand)).getText());
		// Children are indented more than their parent.
		assertTrue(toc.getChildAt(2).getPaddingLeft() > toc.getChildAt(1).getPaddingLeft());
		toc.performItemClick(toc.getChildAt(3), 3, toc.getItemIdAtPosition(3));
		assertTrue(text(shown()).contains("The second chapter"));
		// A second click collapses back to 3 rows.
		assertEquals(Arrays.asList("Welcome", "Chapters", "Links"), names(expand(toc, 1, 3)));
	}

	@Test
	public void aTocEntryWithNoPageSaysAnEmptyPage() throws Exception {
		start("gamma.chm");
		String page = tap(0);
		ListView toc = toc();
		// Row 1 of gamma's TOC has no page: a toast appears and the WebView keeps the page it had.
		toc.performItemClick(toc.getChildAt(1), 1, toc.getItemIdAtPosition(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("an empty page", ShadowToast.getTextOfLatestToast());
		assertEquals(page, shadowOf(web()).getLastLoadedUrl());
	}

	@Test
	public void linksLoadPagesOfTheBookAndPreviousNextWalkThem() throws Exception {
		start("alpha.chm");
		String index = tap(0);
		String one = follow("chapter1.html");
		assertTrue(text(one).contains("The first chapter"));
		// ms-its: and mk:@MSITStore: forms that name the book map into it.
		String two = follow("ms-its:alpha.chm::/sub/chapter2.html");
		assertTrue(text(two).contains("The second chapter"));
		assertTrue(text(follow("mk:@MSITStore:alpha.chm::/links.html")).contains("An outside page"));
		// Previous walks back through the recorded history (two, one, index), then only toasts at
		// the start.
		click(R.id.ImageButton_previous);
		assertEquals(two, shown());
		click(R.id.ImageButton_previous);
		assertEquals(one, shown());
		click(R.id.ImageButton_previous);
		assertEquals(index, shown());
		click(R.id.ImageButton_previous);
		assertEquals("Already at first page", ShadowToast.getTextOfLatestToast());
		click(R.id.ImageButton_next);
		assertEquals(one, shown());
		// An outside http link is taken (true) and handed to a chooser wrapping an ACTION_VIEW
		// intent.
		assertTrue(ctl().myWebClient.shouldOverrideUrlLoading(web(), "http://example.com/"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/", view.getDataString());
	}

	@Test
	public void titleDropDownGoesToAChosenBookAndCloseShowsTheTabBefore() throws Exception {
		start("alpha.chm", "beta.chm");
		tap(0);
		a.change(0);
		tap(1);
		click(R.id.tv_drop_down);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The drop-down is a ListPopupWindow whose adapter lists Browse, then each open book.
		ListView tabs = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
		assertEquals(3, tabs.getAdapter().getCount());
		assertEquals("Browse", tabs.getAdapter().getItem(0).toString());
		assertEquals("alpha", tabs.getAdapter().getItem(1).toString());
		tabs.performItemClick(null, 1, 1);
		Host.settle();
		assertEquals(1, cur());
		assertEquals("alpha", title());
		// From beta (tab 2), close shows the tab before it (alpha), and closing alpha leaves
		// Browse. Close on Browse moves the task to the back instead.
		a.change(2);
		click(R.id.imageButton_close);
		assertEquals(1, cur());
		assertEquals("alpha", title());
		assertEquals(2, ModelShelf.tab_list.size());
		click(R.id.imageButton_close);
		assertEquals(0, cur());
		assertFalse(shadowOf(a).isTaskMovedToBack());
		click(R.id.imageButton_close);
		assertTrue(shadowOf(a).isTaskMovedToBack());
	}

	@Test
	public void refreshReloadsTheCurrentPageWithoutHistory() throws Exception {
		start("alpha.chm");
		tap(0);
		String one = follow("chapter1.html");
		int back = ctl().back.size();
		// A different URL, so the refresh has to bring chapter1 back by itself.
		web().loadUrl("about:blank");
		click(R.id.ImageButton_refresh);
		assertEquals(one, shown());
		// The back stack is unchanged: refresh adds no history entry.
		assertEquals(back, ctl().back.size());
	}

	@Test
	public void aWindows1251PageIsShownAsUtf8AndTheBookSpeaksRussian() throws Exception {
		start("gamma.chm");
		String page = text(tap(0));
		assertTrue(page, page.contains("Съешь же ещё этих мягких французских булок"));
		// The served page declares UTF-8 whatever the book's charset was.
		assertTrue(page.contains("charset=utf-8"));
		toc();
		// toc() is called first so the speech locale can come from the book; here it is Russian.
		assertEquals("ru", ctl().outModel.getSpeachLocale().getLanguage());
	}

	@Test
	public void tocRowsGiveTheLowestLevelThePathOfOpenedEntriesAndTheSelectedRow() {
		ModelPageCHM m = new ModelPageCHM(new File("x.chm"));
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "level" });
		// Rows of (id, level).
		long[][] rows = { { 10, 1 }, { 11, 2 }, { 12, 2 }, { 13, 3 }, { 14, 1 } };
		for (long[] r : rows)
			c.addRow(new Object[] { r[0], r[1] });
		// With id 13 selected at position 3, path holds its opened ancestors: the last level-1 row
		// before it (10) and the last level-2 row (12). minLevel is 1.
		m.id_sel = 13;
		m.parseCursor(c);
		assertEquals(Arrays.asList(10L, 12L), m.path);
		assertEquals(1, m.minLevel);
		assertEquals(3, m.position_sel);
	}

	/** The .hhc is read 8192 bytes at a time: an entry's name is whole wherever a read cuts it. */
	@Test
	public void aTocEntryCutBetweenTwoReadsKeepsItsNameAndOffset() throws Exception {
		String tag = "param name=\"Name\" value=\"Grüße € 1\">";
		File hhc = File.createTempFile("toc", ".hhc");
		// pad runs from 8188 - L to 8191, L being the tag's UTF-8 length. That moves the end of
		// the first 8192-byte read across each byte of the tag in turn, including inside the
		// multi-byte ü and €.
		for (int pad = 8192 - 4 - tag.getBytes(StandardCharsets.UTF_8).length; pad < 8192; pad++) {
			Files.write(hhc.toPath(), ("<ul>" + " ".repeat(pad) + "<" + tag + "</ul>").getBytes(StandardCharsets.UTF_8));
			Sitemap_parse sp = new Sitemap_parse();
			sp.init(hhc);
			List<String> tags = new ArrayList<>();
			while (sp.next())
				tags.add(sp.objs[2].id + " " + new String(sp.sb_name, 0, (int) sp.new_len));
			// Each tag comes with the byte offset just past its '<': 1 for "ul>", pad + 5 for the
			// tag, pad + 6 + L for "/ul>".
			assertEquals(List.of("1 ul>", (pad + 5) + " " + tag, (pad + 6 + tag.getBytes(StandardCharsets.UTF_8).length) + " /ul>"), tags);
		}
	}

	@Test
	public void theTocCharsetOverridesOnlyALanguageIdOfAnotherScript() {
		// LCID 1058 is Ukrainian and shares the Cyrillic script of WINDOWS-1251, so it is kept
		// (uk_UA). LCID 1033 is US English and Big5 is another script, so the charset decides
		// (zh_TW).
		Object[][] cases = { { "WINDOWS-1251", 1058L, "uk_UA" }, { "Big5", 1033L, "zh_TW" } };
		for (Object[] c : cases) {
			ModelPageCHM m = new ModelPageCHM(new File("x.chm"));
			m.sitemap_enc = (String) c[0];
			m.m_lcid = (Long) c[1];
			m.toc_file = new StringBuilder("x.hhc");
			assertEquals(c[2], m.getLocale().toString());
		}
	}

	@Test
	public void linkFormsAreRewrittenIntoTheOpenBook() throws Exception {
		start("alpha.chm");
		String index = tap(0);
		String base = index.substring(0, index.length() - "index.html".length());
		WebView w = web();
		// Each form becomes base plus its in-book path: upper case, backslashes, another book's
		// name, a content URL without the tab number, an empty path, and a URL shorter than the
		// base.
		String[][] links = { { "MS-ITS:alpha.chm::/sub/chapter2.html", "sub/chapter2.html" },
				{ "mk:@msitstore:C:\\books\\alpha.chm::\\links.html", "links.html" },
				{ "ms-its:other.chm::/a/b.htm", "a/b.htm" },
				{ "content://com.pelnelin.chmshelf/chapter1.html", "chapter1.html" }, { "ms-its:alpha.chm::", "" },
				{ "content://com.pelnelin.chmshelf/1", "1" } }; // shorter than the base "content://com.pelnelin.chmshelf/1/"
		for (String[] link : links) {
			assertTrue(link[0], ctl().myWebClient.shouldOverrideUrlLoading(w, link[0]));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			assertEquals(base + link[1], shadowOf(w).getLastLoadedUrl());
		}
		// A URL already under the base and a mailto: link are left to the WebView (false).
		assertFalse(ctl().myWebClient.shouldOverrideUrlLoading(w, base + "chapter1.html"));
		assertFalse(ctl().myWebClient.shouldOverrideUrlLoading(w, "mailto:me@example.com"));
	}

	@Test
	public void historyKeepsTheNewest20PagesAndANewPageDropsTheForwardOnes() throws Exception {
		start("alpha.chm");
		String index = tap(0);
		WebView w = web();
		// After index and ?0..?24, back keeps the 20 newest earlier pages (?4..?23) and ?24 is
		// current.
		for (int i = 0; i < 25; i++)
			ctl().myWebClient.onPageStarted(w, index + "?" + i, null);
		assertEquals(20, ctl().back.size());
		assertEquals(index + "?4", ctl().back.get(0).mUrl);
		// Previous shows ?23 and moves ?24 to forward.
		click(R.id.ImageButton_previous);
		assertEquals(index + "?23", shown());
		assertEquals(19, ctl().back.size());
		assertEquals(1, ctl().forward.size());
		// A new page clears forward and pushes ?23 back, so back returns to 20.
		ctl().myWebClient.onPageStarted(w, index + "?new", null);
		assertEquals(0, ctl().forward.size());
		assertEquals(20, ctl().back.size());
	}

	@Test
	public void pagesAreConvertedToUtf8FromTheDetectedCharset() throws Exception {
		String ru = "Это небольшая тестовая страница на русском языке. Съешь же ещё этих мягких французских булок, да выпей"
				+ " чаю. В чащах юга жил бы цитрус? Да, но фальшивый экземпляр!";
		File in = File.createTempFile("page", ".html"), out = File.createTempFile("page", ".utf8");
		StringBuilder enc = new StringBuilder();
		Files.write(in.toPath(), ("<html><head><title>t</title></head><body><p>" + ru + "</p></body></html>").getBytes("windows-1251"));
		assertTrue(Utils.convertToUTF8(in, out, enc));
		assertEquals("WINDOWS-1251", enc.toString());
		String page = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		// A UTF-8 meta tag is inserted just before </head>.
		assertTrue(page, page.contains("<title>t</title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head>"));
		assertTrue(page.contains(ru));
		byte[] bad = Files.readAllBytes(in.toPath());
		bad[50] = (byte) 0x98; // the "б" of "небольшая" becomes a byte that windows-1251 has no character for
		Files.write(in.toPath(), bad);
		// Conversion still succeeds; the undecodable byte becomes U+FFFD.
		assertTrue(Utils.convertToUTF8(in, out, enc));
		assertEquals("WINDOWS-1251", enc.toString());
		assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("не\uFFFDольшая"));
		byte[] utf8 = ("<html><head><meta charset=\"utf-8\"></head><body>" + ru + "</body></html>").getBytes(StandardCharsets.UTF_8);
		Files.write(in.toPath(), utf8);
		// Input already in UTF-8 is reported as UTF-8 and copied byte for byte.
		assertTrue(Utils.convertToUTF8(in, out, enc));
		assertEquals("UTF-8", enc.toString());
		assertTrue(Arrays.equals(utf8, Files.readAllBytes(out.toPath())));
	}
}
