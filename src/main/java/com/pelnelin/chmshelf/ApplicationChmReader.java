package com.pelnelin.chmshelf;

import android.app.Application;

import com.pelnelin.chmshelf.notifications.ControlBuilderBase;

/**
 * The process-wide application object. It serves as the app Context and owns the one ModelShelf.
 */
public class ApplicationChmReader extends Application {
	public static ApplicationChmReader singleton;
	/** Created on first use; ModelShelfAbstract's constructor builds its in interface. */
	private static ModelShelf modelShelf = null;

	@Override
	public void onCreate() {
		super.onCreate();
		singleton = this;
	}

	public static ControlBuilderBase getBuilder() {
		if (modelShelf == null) {
			modelShelf = new ModelShelf();
		}
		return modelShelf.getControlBulder();
	}
}
