/*
 * Callback an activity implements to learn which file was chosen.
 */
package com.pelnelin.chmshelf.notifications;

import java.io.File;

public interface IActivityBrowse {
	void onFileSelected(File file);
}
