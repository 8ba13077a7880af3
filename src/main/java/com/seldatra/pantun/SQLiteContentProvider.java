package com.seldatra.pantun;

import android.content.ContentProvider;

/**
 * Base for SQLite-backed providers; inTransaction is unused.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
