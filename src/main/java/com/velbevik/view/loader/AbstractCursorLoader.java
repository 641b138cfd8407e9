package com.velbevik.view.loader;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.tools.CursorUtils;

/**
 * Loader whose result is a raw Cursor. It holds at most one open cursor at a time and closes any
 * cursor it replaces or drops.
 */
public abstract class AbstractCursorLoader extends androidx.loader.content.AsyncTaskLoader {
	// -----------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------
	private Cursor cursor;
	
	
	// -----------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------
	@Override
	public final void onCanceled(final Object data) {
		final Cursor cursor = (Cursor)data;
		super.onCanceled(cursor);
		// The superclass gets the cursor first. It is closed afterwards, and only if it is still
		// open.
		if (cursor!=null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	public final void deliverResult(final Object data) {
		swapCursor((Cursor)data);
	}
	
	public AbstractCursorLoader(final Context context) {
		super(context);
	}
	
	private void swapCursor(final Cursor cursor) {
		if (isReset()) {
			CursorUtils.close(cursor);
			return;
		}
		final Cursor oldCursor = this.cursor;
		this.cursor = cursor;
		if (isStarted()) {
			super.deliverResult(cursor);
		}
		// The old cursor is closed only after the new one is stored and passed on. It is never
		// closed when the same cursor is swapped in again, as onStartLoading does when it re-delivers the held
		// cursor.
		if (oldCursor!=null && oldCursor!=cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}
	
	@Override
	protected void onStartLoading() {
		if (cursor!=null) {
			swapCursor(cursor);
		}
		if (takeContentChanged() || cursor==null) {
			forceLoad();
		}
	}
	
	@Override
	public final void onStopLoading() {
		cancelLoad();
	}
	
	@Override
	public final void onReset() {
		super.onReset();
		cancelLoad();
		if (cursor!=null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}
}
