/*
 * Shows the guides as a grid of picture cells. getItems loads GuideItem rows from the database,
 * createViewHolder inflates one rounded-picture cell per item, and getSpanCount reports 5 columns
 * to the base dialog. Tapping a cell, or a load that returns exactly one item, reports that item's
 * imageKey with the "view_id" argument to a listener and then dismisses the dialog. The parent
 * fragment is tried as the listener before the activity. Each cell shows the title, an image
 * resolved from imageKey with a default background on failure, and a download indicator chosen
 * from the item's state.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.GuideQueries;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.image.ImageResolver;
import com.velbevik.offline.FileStorage;
import com.velbevik.view.BaseInfoDialog;
import com.velbevik.view.component.IconImageView;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public class GuideListDialog extends BaseInfoDialog {

    /**
     * Holds one cell. bind stores its item so that onClick reports whatever item was last bound to
     * this holder.
     */
    public final class GuideItemHolder extends DataViewHolder implements View.OnClickListener {

        private final IconImageView imageView;
        /**
         * Set by bind and read by onClick. It stays null until the first bind, or after a bind
         * with null, and while it is null taps are ignored.
         */
        private GuideItem item;
        private final CircularDownloadProgressView progressView;
        private final TextView titleView;

        @java.lang.Override
        public void bind(final java.lang.Object object) {
            item = (GuideItem) object;
            // A null object leaves the title, image and indicator from the previous bind on
            // screen.
            if(item == null) {
                return;
            }
            titleView.setText(item.title);
            String fullPath = "";
            String imageKey = item.imageKey;
            final Context context = GuideListDialog.this.getContext();
            // Without an imageKey, no storage path is looked up.
            if(!StringUtils.isEmpty(imageKey)) {
                fullPath = FileStorage.getInstance(context).getImagePath(imageKey);
            }
            String fname = fullPath;
            // The loader receives the raw path, the path ImageResolver derives from it with
            // "graphics", and the cache directory.
            String imagePath = ImageResolver.resolve(fname, "graphics", context);
            ImageLoader.loadCachedImage(fname, imagePath, imageView, FileStorage.getInstance(context).getCacheDir());
            final int state = item.state;
            // States 2 and 4 show the in-progress indicator and state 10 hides it. Any other
            // state shows the idle indicator.
            if(state != 2 && state != 4) {
                if(state == 10) {
                    progressView.setVisibility(View.GONE);
                } else {
                    progressView.showIdle();
                    progressView.setVisibility(View.VISIBLE);
                }
            } else {
                progressView.showInProgress();
                progressView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The indicator starts idle and hidden until bind sets it. The image view gets "~" as its
         * no-image icon, and on a failed load it shows the default destination background.
         */
        public GuideItemHolder(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            progressView = (CircularDownloadProgressView) itemView.findViewById(R.id.circularDownloadProgressview);
            progressView.showIdle();
            progressView.setVisibility(View.GONE);
            titleView = (TextView) itemView.findViewById(R.id.itemBtn1);
            imageView = (IconImageView) itemView.findViewById(R.id.travelImg);
            imageView.setNoImageIcon("~");
            imageView.setImageCallBack(new ImageCallback() {
                public boolean onFailed() {
                    // onFailed returns false in both branches. When the activity is gone, the view
                    // is left as it is.
                    if(isActivityGone()) {
                        return false;
                    }
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(CursorUtils.decodeBitmap(getResources(), R.drawable.default_destination_bkg));
                    return false;
                }

                public void onLoaded() {
                }
            });
        }

        /**
         * Each guard drops the tap without a message. getAdapterPosition is negative while the
         * holder has no adapter position, for example during a rebind.
         */
        public void onClick(final android.view.View view) {
            if(isActivityGone() || recyclerView == null) {
                return;
            }
            if(getAdapterPosition() < 0) {
                return;
            }
            if(recyclerView.getAdapter() == null) {
                return;
            }
            if(item == null) {
                return;
            }
            selectItem(item);
            dismiss();
        }
    }

    /**
     * Equality uses only imageKey, compared case-insensitively after this item's key passes
     * through StringUtils.normalize. Title and state are ignored, so the same key in two download
     * states counts as equal.
     */
    public static final class GuideItem extends BaseListItem {
        public String imageKey;
        public int state;
        public String title;

        public boolean equals(final java.lang.Object object) {
            boolean same = false;
            if(!(object instanceof GuideItem)) {
                return false;
            }
            if(StringUtils.normalize(this.imageKey).equalsIgnoreCase(((GuideItem) object).imageKey)) {
                same = true;
            }
            return same;
        }

        public GuideItem(final String imageKey, final String title, final int state) {
            super(-1);
            this.imageKey = imageKey;
            this.title = title;
            this.state = state;
        }
    }

    /**
     * view_id carries the dialog's "view_id" argument read with Bundle.getInt, so it is 0 when
     * that argument was never set.
     */
    public interface OnGuideItemSelectedListener {
        void onGuideItemSelected(final int view_id, final String imageKey);
    }

    /**
     * A list of exactly one guide is picked automatically, and the dialog closes without drawing
     * it. A null or empty list, or one with more items, goes to the base class for display.
     */
    @java.lang.Override
    public final void onLoadFinished(final androidx.loader.content.Loader loader, final java.lang.Object object) {
        ArrayList arrayList = (ArrayList) object;
        if(arrayList != null && arrayList.size() == 1) {
            selectItem((GuideItem) arrayList.get(0));
            dismiss();
            return;
        }
        super.onLoadFinished(loader, arrayList);
    }

    /**
     * With no arguments, nothing is reported. If neither the parent fragment nor the activity
     * implements the listener, the selection is dropped.
     */
    private void selectItem(final GuideItem item) {
        Bundle arguments = getArguments();
        if(arguments == null) {
            return;
        }
        if(getParentFragment() instanceof GuideListDialog.OnGuideItemSelectedListener) {
            ((GuideListDialog.OnGuideItemSelectedListener) getParentFragment()).onGuideItemSelected(arguments.getInt("view_id"), item.imageKey);
            return;
        }
        if(getActivity() instanceof GuideListDialog.OnGuideItemSelectedListener) {
            ((GuideListDialog.OnGuideItemSelectedListener) getActivity()).onGuideItemSelected(arguments.getInt("view_id"), item.imageKey);
        }
    }

    @java.lang.Override
    public final ArrayList<GuideItem> getItems() {
        // A database failure is logged and turns into an empty list, so the exception never
        // reaches the base dialog.
        try {
            return GuideQueries.getGuideListItems(DatabaseHelper.getInstance(getContext()));
        } catch(Exception e) {
            ErrorLogger.log(e, false);
            return new ArrayList<>();
        }
    }

    @java.lang.Override
    public final BaseInfoDialog.DataViewHolder createViewHolder(final ViewGroup viewGroup, final int i) {
        return new GuideListDialog.GuideItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_view_item_rounded_picture, viewGroup, false));
    }

    @java.lang.Override
    public final int getLayoutId() {
        return R.layout.recycler_view_dialog_center_card;
    }

    @java.lang.Override
    public final int getSpanCount() {
        return 5;
    }
}
