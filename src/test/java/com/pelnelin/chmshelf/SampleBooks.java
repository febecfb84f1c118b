package com.pelnelin.chmshelf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The big generated pages of the test book beta.chm (src/test/books-src/make-books.sh writes them
 * with main). bigPage returns the exact bytes that went into chmcmd: plain ASCII from a seeded LCG,
 * about 110 KB a page, so the book spans many LZX frames and several reset intervals.
 */
public final class SampleBooks {
	public static final String[] BIG_PAGES = { "big/part1.html", "big/part2.html", "big/part3.html" };

	private static final String[] WORDS = { "alpha", "beta", "gamma", "delta", "note", "page", "book", "shelf",
			"reader", "window", "frame", "block", "stream", "table", "index", "topic", "chapter", "river", "stone",
			"light", "quick", "brown", "fox", "lazy", "dog", "over", "under", "and", "the", "of", "a", "in" };

	private SampleBooks() {
	}

	/** Page n (1-based) of BIG_PAGES. */
	public static byte[] bigPage(int n) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html>\n<head><title>Part ").append(n).append("</title></head>\n<body>\n<h1>Part ").append(n)
				.append("</h1>\n<p><a href=\"../start.html\">Start</a>");
		if (n < BIG_PAGES.length)
			sb.append(" | <a href=\"part").append(n + 1).append(".html\">Next</a>");
		sb.append("</p>\n");
		long x = 12345 + n;
		for (int p = 0; p < 700; p++) {
			sb.append("<p id=\"p").append(p).append("\">");
			for (int w = 0; w < 24; w++) {
				x = (x * 1103515245L + 12345L) & 0x7fffffffL;
				sb.append(w == 0 ? "" : " ").append(WORDS[(int) (x >> 16) % WORDS.length]);
				if ((x & 7) == 0)
					sb.append(' ').append(x % 100000);
			}
			sb.append(".</p>\n");
		}
		sb.append("</body>\n</html>\n");
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	/** Writes the big pages below the directory args[0]. */
	public static void main(String[] args) throws IOException {
		for (int i = 0; i < BIG_PAGES.length; i++) {
			File f = new File(args[0], BIG_PAGES[i]);
			f.getParentFile().mkdirs();
			try (OutputStream os = new FileOutputStream(f)) {
				os.write(bigPage(i + 1));
			}
		}
	}
}
