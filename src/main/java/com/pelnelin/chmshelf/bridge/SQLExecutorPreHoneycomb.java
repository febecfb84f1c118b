/*
 * Runs the statement with execute, printing and swallowing any SQLException.
 */
package com.pelnelin.chmshelf.bridge;

import android.database.SQLException;

public class SQLExecutorPreHoneycomb extends SQLExecutor {

	@Override
	public void execute() {
		try {
			stat.execute();
		} catch (SQLException e) { e.printStackTrace(); }
	}
}
