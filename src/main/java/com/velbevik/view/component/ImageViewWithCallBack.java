/*
 * Image view that holds an optional ImageCallback and lets callers report a failure through it;
 * notifyCallBack calls onFailed only when a callback has been set and otherwise does nothing.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageViewWithCallBack extends AppCompatImageView {

	private ImageCallback imageCallBack;
	
	public ImageViewWithCallBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public ImageViewWithCallBack(Context context, AttributeSet attrs,int defStyle) {
	    super(context, attrs, defStyle);
	}
	
	public ImageCallback getImageCallBack() {
		return imageCallBack;
	}

	public void setImageCallBack(ImageCallback imageCallBack) {
		this.imageCallBack = imageCallBack;
	}

	public final void notifyCallBack() {
		if (imageCallBack != null)
			imageCallBack.onFailed();
	}
}
