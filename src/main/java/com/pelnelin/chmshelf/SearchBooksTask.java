package com.pelnelin.chmshelf;

import android.os.AsyncTask;

import com.pelnelin.chmshelf.notifications.ControlerPageBrowseAbstract;
import com.pelnelin.chmshelf.notifications.ModelPageBrowseAbstract;
import com.pelnelin.chmshelf.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Looks for .chm files under a root folder and its subfolders. Started through bridge/SearchBooks.
 * Found files are added to files on the UI thread, one folder at a time.
 */
public class SearchBooksTask extends AsyncTask<File, File, Void> {

	/**
	 * Roots queued by push while a task runs. The running task drains them after its own root.
	 */
	private static final ConcurrentLinkedQueue<File> roots = new ConcurrentLinkedQueue<File>();

	private final ModelPageBrowseAbstract.IControlerModel in;
	private final ControlerPageBrowseAbstract.IModelControler out;
	private final Vector<File> files;

	public SearchBooksTask(ModelPageBrowseAbstract.IControlerModel in, ControlerPageBrowseAbstract.IModelControler out, Vector<File> files) {
		super();
		this.in = in;
		this.out = out;
		this.files = files;
	}

	/**
	 * Queues a root for the task that is already running, instead of starting a second one.
	 */
	public static void push(File root) {
		roots.add(root);
	}

	@Override
	protected void onPreExecute() {
		// The number of folders is not known in advance, so the bar is indeterminate.
		in.setProgress(-1);
		// A new search lists afresh; roots pushed while it runs add to it.
		files.clear();
		out.notifDatasetChanged();
	}

	@Override
	protected Void doInBackground(File... params) {
		for (File root : params) {
			scan(root);
		}
		File root;
		while ((root = roots.poll()) != null) {
			scan(root);
		}
		return null;
	}

	private void scan(File dir) {
		File[] entries = dir.listFiles(Utils.chm_file_name_filter);
		// null when dir is not a readable folder
		if (entries == null)
			return;
		List<File> found = new ArrayList<File>();
		for (File f : entries) {
			if (f.isDirectory())
				scan(f);
			else
				found.add(f);
		}
		if (!found.isEmpty())
			publishProgress(found.toArray(new File[found.size()]));
	}

	@Override
	protected void onProgressUpdate(File... found) {
		for (File f : found) {
			files.add(f);
		}
		out.notifDatasetChanged();
	}

	@Override
	protected void onPostExecute(Void result) {
		out.onFileListDone();
	}
}
