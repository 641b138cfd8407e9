package com.velbevik.view.fragment.journal.album.photo;

import android.content.Context;
import android.view.View;

import com.velbevik.tools.AppPreferences;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.runawaytrips.guides.alicante.R;

public final class AlbumPhotoHolder {

    public final ImageViewWithCallBack photoView;
    private final View shadowView;

    public AlbumPhotoHolder(View view) {
        photoView = (ImageViewWithCallBack) view.findViewById(R.id.photoIV);
        Context context = view.getContext();
        photoView.setMaxHeight(AppPreferences.getInstance(context).screenHeight / 3);
        photoView.setMaxWidth(AppPreferences.getInstance(context).screenWidth);
        shadowView = view.findViewById(R.id.shadowPhotoView);
    }

    public void loadPhotoWithShadow(String poiId, String fileName, boolean showShadow) {
        loadPhoto(poiId, fileName);
        shadowView.setVisibility(showShadow ? View.VISIBLE : View.GONE);
    }

    public void loadPhoto(String poiId, String fileName) {
        ImageLoader.loadFromSourceDir(poiId, fileName, photoView);
    }

    public void loadPhotoWithCaption(String poiId, String fileName, String caption, boolean showShadow) {
        ImageLoader.loadCachedImage(poiId, fileName, photoView, caption);
        shadowView.setVisibility(showShadow ? View.VISIBLE : View.GONE);
    }

    public void setImageCallBack(ImageCallback imageCallback) {
        photoView.setImageCallBack(imageCallback);
    }

    public void setPhotoTag(String tag) {
        photoView.setTag(tag);
    }

    public void setPhotoVisibility(int visibility) {
        photoView.setVisibility(visibility);
    }
}
