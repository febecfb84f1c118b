/*
 * Runs a prepared SQLiteStatement through a subclass chosen by Utils.createHoneycombCompat.
 * setStat must be called before execute, because stat starts out null. Each createInstance call
 * builds a new executor.
 */
package com.pelnelin.chmshelf.bridge;

import android.database.sqlite.SQLiteStatement;

import com.pelnelin.chmshelf.utils.Utils;

public abstract class SQLExecutor {
	SQLiteStatement stat = null;
	
	public void setStat(SQLiteStatement stat){
		this.stat = stat;
	}
	
	public static SQLExecutor createInstance() {
		return (SQLExecutor) Utils.createHoneycombCompat("com.pelnelin.chmshelf.bridge.SQLExecutorPreHoneycomb",
				"com.pelnelin.chmshelf.bridge.SQLExecutorPostHoneycomb");
	}
	
	public abstract void execute();
}
