/*
 * Imports one image into the picture store on a background thread. params[0] is the source Uri,
 * which is resolved to a file path, and params[1] is the picture id. A Picture is filled with the
 * task's tag, the file's modification time and coordinates read via objects built from the file
 * path, then stored. The listener is held weakly. onImportStarted and onImported are called only while it
 * still exists and is not finishing.
 */
package com.velbevik.async;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PictureStore;
import com.velbevik.guide.Picture;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public final class FileImportTask extends AsyncTask {

	private final int type;
	private final WeakReference<Context> contextRef;
	private final WeakReference<ImportListener> listenerRef;
	/**
	 * The tag is created once per task. It becomes the stored image file name and is also handed
	 * back to the listener.
	 */
	private final String tag = FileUtils.newMediaFileName();

	@Override
	protected Object doInBackground(Object[] params) {
		return importFile(params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		Integer res = (Integer) result;
		if (isDetached()) {
			return;
		}
		ImportListener l = listenerRef.get();
		l.onImported(res, tag);
	}

	public interface ImportListener {
		boolean isFinishing();
		void onImported(Integer checkRequired, String tag);
		void onImportStarted();
	}
	
	public FileImportTask(int type, ImportListener l, Context context) {
		this.type = type;
		// Only the application context is kept, so the task never references the caller's
		// activity.
		contextRef = new WeakReference<Context>(context.getApplicationContext());
		listenerRef = new WeakReference<ImportListener>(l);
	}

	private Integer importFile(Object... params) {
		try {
			Thread.sleep(1500);
			
			// The listener is checked again after the 1.5 s pause, since it may have finished
			// meanwhile.
			if (isDetached()) {
				return -110;
			}
			if (params != null && params.length > 0) {
				// A non-Uri first parameter or non-Integer second one throws. The exception is
				// logged and turns into -110.
				Uri uri = (Uri) params[0];
				Context context = contextRef.get();
				String path = CursorUtils.getPathFromUri(uri, context);
				if (path == null) {
					return -110;
				}

				File file = new File(path);
				
				Picture pic = new Picture();
				DatabaseHelper dbh = DatabaseHelper.getInstance(context);
				final int poiTypePof = type;
				// Only type 83 takes a position from nextPosition. Other types leave the Picture
				// default.
				if (poiTypePof == 83) {
					pic.position = Picture.nextPosition(dbh, tag);
				}
				
				pic.pictureId = (Integer) params[1];
				pic.imageFileName = tag;
				pic.isSuggest = true;
				
				long creationTime = file.lastModified();
				pic.setDateRaw(creationTime);
				
				androidx.exifinterface.media.ExifInterface exifInterface;
				exifInterface = new androidx.exifinterface.media.ExifInterface(file.getAbsolutePath());
				org.mapsforge.a.a.a_2 exifData = new org.mapsforge.a.a.a_2(exifInterface);
				pic.setLatitude(exifData.getLatitude());
				pic.setLongitude(exifData.getLongitude());

				boolean completed = PictureStore.saveFromUri(uri, pic, context, true, dbh, false);
				if (completed) {
					// -1 is returned only when saveFromUri reports completion. Every other path,
					// including exceptions, ends in -110.
					return -1;
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e, false);
		}
		return -110;
	}
	
	@Override
	protected void onPreExecute() {
		if (isDetached()) {
			return;
		}
		ImportListener l = listenerRef.get();
		l.onImportStarted();
		super.onPreExecute();
	};
	
	private boolean isDetached() {
		return listenerRef.get() == null || listenerRef.get().isFinishing();
	}
}
