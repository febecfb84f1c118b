/*
 * Runs the statement with executeUpdateDelete, which returns an affected-row count that is
 * discarded here. An SQLException is printed and swallowed.
 */
package com.pelnelin.chmshelf.bridge;

import android.annotation.SuppressLint;
import android.database.SQLException;

public class SQLExecutorPostHoneycomb extends SQLExecutor{

	@SuppressLint("NewApi")
	@Override
	public void execute() {
		try{
			stat.executeUpdateDelete();
		} catch(SQLException e){ e.printStackTrace(); }
	}

}
