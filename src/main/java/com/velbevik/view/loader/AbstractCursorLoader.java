package com.velbevik.view.loader;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.tools.CursorUtils;

/**
 * Loader whose result is a raw Cursor. It holds at most one open cursor at a time and closes any
 * cursor it replaces or drops.
 */
public abstract class AbstractCursorLoader extends androidx.g.b.a_2 {
	// -----------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------
	private Cursor cursor;
	
	
	// -----------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------
	@Override
	public final void a(final Object data) {
		final Cursor cursor = (Cursor)data;
		super.a(cursor);
		// The superclass gets the cursor first. It is closed afterwards, and only if it is still
		// open.
		if (cursor!=null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	public final void b(final Object data) {
		swapCursor((Cursor)data);
	}
	
	public AbstractCursorLoader(final Context context) {
		super(context);
	}
	
	private void swapCursor(final Cursor cursor) {
		if (s) {
			CursorUtils.close(cursor);
			return;
		}
		final Cursor oldCursor = this.cursor;
		this.cursor = cursor;
		if (q) {
			super.b(cursor);
		}
		// The old cursor is closed only after the new one is stored and passed on. It is never
		// closed when the same cursor is swapped in again, as f does when it re-delivers the held
		// cursor.
		if (oldCursor!=null && oldCursor!=cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}
	
	@Override
	public void f() {
		if (cursor!=null) {
			swapCursor(cursor);
		}
		if (m() || cursor==null) {
			j();
		}
	}
	
	@Override
	public final void g() {
		i();
	}
	
	@Override
	public final void h() {
		super.h();
		i();
		if (cursor!=null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}
}
