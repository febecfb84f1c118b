/*
 * Reads a page from the content resolver on a background thread and passes the raw bytes, or an
 * error text, to the controller's output view. doInBackground parses the URL, stores an http form
 * of it in pageUrlBase, opens the stream and drains it through readAll. onPostExecute then calls
 * outView.loadUrl with the URL given at construction. processImgTag rewrites one matched image
 * source using pageUrlBase, the shared group buffer and the model's imageStatus answer, so it
 * depends on doInBackground having set pageUrlBase first.
 */
package com.pelnelin.chmshelf;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Завантаження html сторінки та модифікація URL-посилань на зображення
 */
public final class HtmlLoadTask extends AsyncTask<CharSequence, Void, byte[]> {

	private final CharSequence mUrl;
	private final ControlerPageCHM mControlerPageCHM;
	private final boolean mRefresh;
	/**
	 * Reused scratch buffer for the image source being rewritten; each processImgTag branch clears
	 * it first, so calls must not overlap.
	 */
	final StringBuilder group = new StringBuilder(100);
	/**
	 * The http form of the page URL, set by doInBackground and passed to imageStatus together with
	 * each image source.
	 */
	CharSequence pageUrlBase;

	HtmlLoadTask(ControlerPageCHM controlerPageCHM, CharSequence url,
			boolean refresh) {
		super();
		mControlerPageCHM = controlerPageCHM;
		mUrl = url;
		mRefresh = refresh;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onPostExecute(byte[] result) {
		// The controller or its view may be gone by the time the task completes, and the result is
		// then dropped.
		if (mControlerPageCHM != null && mControlerPageCHM.outView != null) {
			mControlerPageCHM.outView.loadUrl(mUrl, null, result, mRefresh);
		}
	}

	@SuppressWarnings("resource")
	@Override
	protected byte[] doInBackground(CharSequence... params) {
		byte[] data = null;
		InputStream in = null;
		try {
			// Only the first parameter is read here; the view is later given the constructor's
			// url, not this one.
			CharSequence pageUrl = params[0];
			Uri uri = Uri.parse(pageUrl.toString());
			pageUrlBase = rebuildPath(uri);

			in = ApplicationChmReader.singleton.getContentResolver()
					.openInputStream(uri);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing file is reported to the view as its exception message; with no message, in
			// stays null and the page becomes "Empty Page".
			String message = e.getMessage();
			if (message != null)
				return message.getBytes();
		}
		if (in == null) {
			return "Empty Page".getBytes();
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// On a read error readAll returns the null it was given, so the view may receive null.
		data = readAll(data, in, out);

		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	private byte[] readAll(byte[] data, InputStream in,
			ByteArrayOutputStream out) {
		// Each read takes up to 16 KB plus a few bytes; the size only changes how many reads are
		// needed.
		byte[] buf = new byte[16384 + 10];

		try {
			while (true) {
				int len = in.read(buf);
				if (len < 0)
					break;
				out.write(buf, 0, len);
			}
			data = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	// drops the first path segment and switches the scheme to http
	private CharSequence rebuildPath(Uri uri) {
		List<String> paths = uri.getPathSegments();

		StringBuilder pathBuilder = new StringBuilder();
		for (int i = 1; i < paths.size(); i++) {
			pathBuilder.append('/').append(paths.get(i));
		}
		Uri bUri = uri.buildUpon().path(pathBuilder.toString()).scheme("http")
				.build();
		pathBuilder.setLength(0);
		pathBuilder.append(bUri.toString());
		return pathBuilder;
	}

	// translate some encodings in the attribute value
	private void attributeEncode(StringBuilder sb) {
		// Walks backwards so each longer "&#NN;" replacement does not shift indexes not yet
		// visited. Example: "a b" becomes "a&#32;b".
		for (int i = sb.length() - 1; i >= 0; i--) {
			char c = sb.charAt(i);
			if ((c == '=' || c == '\'' || c == '"' || c == '>' || c == '<'
					|| c == '`' || c == ' ')) {
				sb.replace(i, i + 1, "&#" + (int) c + ";");
			}
		}
	}

	/**
	 * Замінює src знайденого img відповідно до статусу зображення
	 */
	private boolean processImgTag(StringBuilder img, Matcher m) {
		// One of two capture groups holds the source; group 1 is tried first, and group 2 only
		// when group 1 did not take part in the match.
		if (m.group(1) != null) {

			try {
				group.setLength(0);
				group.append(m.group(1).replaceAll("'", "'"));
				// Status 1 points the source at the controller's base URL, while status 2 and any
				// other value point it at the /empty.png placeholder with the source in the img
				// parameter. Statuses 1 and 2 drop the first character of the encoded source, so
				// "/pic.gif" becomes "pic.gif", whereas the default keeps it whole.
				switch (mControlerPageCHM.outModel.imageStatus(pageUrlBase,
						group)) {
				case 1:
					attributeEncode(group);
					// Offsets come from the matcher, so img must hold the same text the matcher
					// ran over; one replacement per call keeps them valid.
					img.replace(
							m.start(1),
							m.end(1),
							mControlerPageCHM.getBaseUrl().toString()
									+ group.substring(1));
					break;
				case 2:
					attributeEncode(group);
					img.replace(m.start(1), m.end(1), "/empty.png?img="
							+ group.substring(1));
					break;
				default:
					attributeEncode(group);
					img.replace(m.start(1), m.end(1), "/empty.png?img=" + group);
					break;
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			// No source in either group means nothing to rewrite, reported by returning false.
			String group2 = m.group(2);
			if (group2 != null) {

				try {
					group.setLength(0);
					group.append(group2.replaceAll("\\\"", "\""));
					switch (mControlerPageCHM.outModel.imageStatus(pageUrlBase,
							group)) {
					case 1:
						attributeEncode(group);
						img.replace(
								m.start(2),
								m.end(2),
								mControlerPageCHM.getBaseUrl().toString()
										+ group.substring(1));
						break;
					case 2:
						attributeEncode(group);
						img.replace(m.start(2), m.end(2), "/empty.png?img="
								+ group.substring(1));
						break;
					default:
						attributeEncode(group);
						img.replace(m.start(2), m.end(2), "/empty.png?img="
								+ group);
						break;
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
					return false;
				}
			} else
				return false;
		}
		return true;
	}
}
