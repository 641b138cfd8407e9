/*
 * Loads a cursor together with a typed value in the background and passes them on as one
 * CursorHolder, owning each holder until it is replaced, cancelled or reset. deliverResult and
 * onStartLoading both go through swapCursor, which stores the newest holder, passes it on while
 * started and closes the one it replaced. Subclasses supply the background load itself.
 */
package com.velbevik.view.loader;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.tools.CursorUtils;

public abstract class TypedCursorLoader<T> extends androidx.loader.content.AsyncTaskLoader {
	// -----------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------
	private CursorHolder<T> holder;
	
	
	// -----------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------
	@Override
	public final void onCanceled(final Object result) {
		// A result that finishes after cancellation is never delivered, so its cursor is closed
		// here; its data field is left as is.
		final CursorHolder ch = (CursorHolder)result;
		super.onCanceled(ch);
		if (ch!=null && ch.cursor!=null && !ch.cursor.isClosed()) {
			ch.cursor.close();
		}
	}

	@Override
	public final void deliverResult(final Object result) {
		swapCursor((CursorHolder)result);
	}
	
	public TypedCursorLoader(final Context context) {
		super(context);
	}
	
	private void swapCursor(final CursorHolder holder) {
		// When the loader is reset, the incoming holder is closed straight away and never stored.
		if (isReset()) {
			holder.close();
			return;
		}
		final CursorHolder<T> oldHolder = this.holder;
		this.holder = holder;
		// The holder is kept even while stopped, so the next onStartLoading can re-deliver it
		// without a new query.
		if (isStarted()) {
			super.deliverResult(holder);
		}
		// Holders are compared by identity, so re-delivering the held holder from onStartLoading does not close
		// it.
		if (oldHolder!=null && oldHolder!=holder) {
			oldHolder.close();
		}
	}
	
	@Override
	public void onStartLoading() {
		if (holder!=null) {
			swapCursor(holder);
		}
		// takeContentChanged also clears the pending-change flag, so one change leads to one
		// reload; with no held holder, a first load is forced.
		if (takeContentChanged() || holder==null) {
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
		if (holder!=null) {
			holder.close();
		}
		holder = null;
	}
	
	/**
	 * Pairs the cursor with data made alongside it; close releases the cursor through CursorUtils
	 * and drops the data, and getCount reports 0 when no cursor is set.
	 */
	public static final class CursorHolder<T> {
		// -----------------------------------------------------------------------
		// Fields
		// -----------------------------------------------------------------------
		public Cursor cursor;
		public T data;

		
		// -----------------------------------------------------------------------
		// CONSTRUCTORS
		// -----------------------------------------------------------------------		
		public CursorHolder(final Cursor cursor, final T data) {
			this.cursor = cursor;
			this.data = data;
		}
		
		
		// -----------------------------------------------------------------------
		// Methods
		// -----------------------------------------------------------------------
		public final void close() {
			CursorUtils.close(cursor);
			data = null;
		}
		
		public final int getCount() {
			return cursor==null ? 0 : cursor.getCount();
		}
	}
}
