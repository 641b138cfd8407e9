/*
 * Starts a drag on the touch interceptor when an adapter view item is long-pressed. The returned
 * boolean tells the adapter view whether the long click was consumed.
 */
package com.velbevik.view.component;

import android.view.View;
import android.widget.AdapterView;

final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

    private final TouchInterceptor interceptor;

    public ItemLongClickListener(TouchInterceptor touchInterceptor) {
        this.interceptor = touchInterceptor;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return interceptor.startDrag();
    }

}
