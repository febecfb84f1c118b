/*
 * Runs the app on Robolectric without asserting anything, to see what the shelf shows. It copies
 * the .chm files from the folder named by the books property (the current folder by default) onto
 * the external storage. It then builds ActivityShelf and waits until the main looper and the
 * AsyncTask pool have no work left. It prints the title and each book row that is laid out, and
 * draws the decor view into a PNG whose path comes from the screenshot property.
 */
package com.pelnelin.chmshelf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start of the app on its host here, Robolectric: mvn test -Dtest=Launcher -Dbooks=DIR
 * puts the .chm files of DIR on the external storage, launches ActivityShelf, lets it settle,
 * prints what the screen shows and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		File books = new File(System.getProperty("books", "."));
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		// The match on ".chm" ignores case; listFiles returns null when the folder does not exist,
		// and then nothing is copied.
		File[] found = books.listFiles((dir, name) -> name.toLowerCase().endsWith(".chm"));
		for (File f : found == null ? new File[0] : found) {
			Files.copy(f.toPath(), new File(storage, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The activity is built directly rather than through Host.start, so the app's process-wide
		// state is not cleared first.
		ActivityShelf activity = Robolectric.buildActivity(ActivityShelf.class).setup().get();
		Host.settle();
		System.out.println("Title: " + ((TextView) activity.findViewById(R.id.tv_drop_down)).getText());
		ListView list = activity.findViewById(R.id.browse_lv);
		// Only rows that are laid out are counted, and a layout without the list prints no books.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.tv_file_item);
			TextView size = list.getChildAt(i).findViewById(R.id.tv_size);
			System.out.println("Book: " + name.getText() + " (" + size.getText() + ")");
		}
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the size the decor view was laid out with.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		// Made absolute, so the printed path is a full path whatever the working folder is.
		File png = new File(System.getProperty("screenshot", "target/shelf.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
	}
}
