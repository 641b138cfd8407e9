/*
 * Shows a grid of travel entries decoded from one encoded string argument and reports the chosen
 * entry to a listener. showTravelPicker packs that string, together with the voyage, day, view and
 * travel-type values, into the arguments. getItems splits the string into TravelItem objects and
 * drops duplicates. TravelItemHolder binds each entry with an image and a progress indicator
 * chosen by its status. A tap, or a loaded list of exactly one entry, goes through selectItem,
 * which passes the entry and the stored argument values to the parent fragment or else the
 * activity, after which the dialog is dismissed.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velbevik.guide.GuideQueries;
import com.velbevik.offline.FileStorage;
import com.velbevik.image.ImageResolver;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseInfoDialog;
import com.velbevik.view.component.IconImageView;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.waiting.CircularDownloadProgressView;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

/**
 * Dialog letting the user pick one travel item; when only one item is loaded
 * it is selected directly.
 */
public class PeriodDialog extends BaseInfoDialog {

    /**
     * The listener interface for receiving onTravelSelected events.
     */
    public interface OnTravelSelectedListener {

        /**
         * Callback method to be invoked when the onTravelSelected event occurs.
         *
         * @param viewId the view id
         * @param key the key
         * @param download the download
         * @param number the number
         * @param voyageId the voyage id
         * @param dayNumber the day number
         * @param destinationPk the destination pk
         * @param travelType the travel type
         */
        void onTravelSelected(int viewId, String key, boolean download, int number, int voyageId, int dayNumber, int destinationPk, String travelType);

    }


    /**
     * When the loaded list holds exactly one item there is nothing to choose, so that item is
     * selected and the dialog closes without showing any rows. Null, empty or larger lists go to
     * the base handling.
     */
    @Override
	public final void onLoadFinished(androidx.loader.content.Loader loader, Object data) {

        ArrayList<TravelItem> list = (ArrayList<TravelItem>) data;

        if ((list != null) && (list.size() == 1)) {
            selectItem(list.get(0));

            dismiss();

        } else {
            super.onLoadFinished(loader, data);
        }
	}


    /**
     * Show travel picker.
     *
     * @param itemList the item list
     * @param voyageId the voyage id
     * @param dayNumber the day number
     * @param viewId the view id
     * @param travelType the travel type
     * @param fragmentManager the fragment manager
     */
    public static void showTravelPicker(String itemList, int voyageId, int dayNumber, int viewId, String travelType, FragmentManager fragmentManager) {
        // Any picker already shown under the same tag is dismissed first, so only one is attached
        // at a time.
        dismissExisting(fragmentManager, PeriodDialog.class.toString());

        PeriodDialog dialog = new PeriodDialog();

        Bundle args = new Bundle();
        // KY_DATA holds the whole list encoded as one string. getItems decodes it every time the
        // rows are requested.
        args.putString("KY_DATA", itemList);
        args.putInt("voyage_id", voyageId);
        args.putInt("day_number", dayNumber);
        args.putInt("view_id", viewId);
        args.putString("travel_type", travelType);

        dialog.setArguments(args);

        dialog.show(fragmentManager, PeriodDialog.class.toString());
    }


    /**
     * Select item.
     *
     * @param item the item
     */
    private void selectItem(TravelItem item) {

        Bundle args = getArguments();

        // The parent fragment takes precedence over the activity. If neither implements
        // OnTravelSelectedListener, the selection reaches no one. download is always passed as
        // true here.
        if (getParentFragment() instanceof OnTravelSelectedListener) {
            ((OnTravelSelectedListener)getParentFragment()).onTravelSelected(args.getInt("view_id"),
                item.key, true, item.number, args.getInt("voyage_id"), args.getInt("day_number"),
                args.getInt("destination_pk"), args.getString("travel_type"));

        } else if (getActivity() instanceof OnTravelSelectedListener) {
            ((OnTravelSelectedListener)getActivity()).onTravelSelected(args.getInt("view_id"), item.key, true, item.number,
                args.getInt("voyage_id"), args.getInt("day_number"),
                args.getInt("destination_pk"), args.getString("travel_type"));
        }

    }


    @Override
    public final ArrayList<TravelItem> getItems() {

        ArrayList<TravelItem> result = new ArrayList<>();

        // Any exception while parsing is logged rather than thrown, and the items parsed so far
        // are returned. For example, a missing KY_DATA string makes split throw and yields an
        // empty list.
        try {
            String itemList = getArguments().getString("KY_DATA");

            // Read data as list of formatted string
            String[] formattedStringList = itemList.split("_#_");

            // Process each entry
            for (final String formattedString : formattedStringList) {

                // separate each element in the formatted string
                final String[] itemData = formattedString.split("---###---"); //$NON-NLS-1$

                // Process correctly formatted string
                if (itemData.length == 5) {

                    // Within an entry the fields come in the order key, title, number, image path,
                    // status. For example, "k---###---T---###---3---###---img---###---10" gives
                    // key k, title T, number 3 and status 10; entries themselves are joined with
                    // "_#_". Entries without exactly five fields are skipped.
                    TravelItem item = new TravelItem(itemData[0], itemData[1],
                            StringUtils.toInt(itemData[2], -1), itemData[3],
                            StringUtils.toInt(itemData[4], 10));

                    // contains relies on TravelItem.equals, so entries with the same key, ignoring
                    // case, are kept only once, with the first occurrence winning. For ghost-city
                    // keys the number must also match before an entry counts as a duplicate.
                    if (!result.contains(item)) {
                        result.add(item);
                    }

                }

            }
        } catch (Exception e) {
            ErrorLogger.log(e, false);
        }

        return result;
    }

    @Override
    public final DataViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new TravelItemHolder(LayoutInflater
                .from(parent.getContext()).inflate(R.layout.list_view_item_rounded_picture, parent, false));
    }

    @Override
    public final int getLayoutId() {
        return R.layout.recycler_view_dialog_center_card;
    }

    @Override
    public final int getSpanCount() {
        return 5;
    }

    /**
     * The Class TravelItemHolder.
     */
    public final class TravelItemHolder extends DataViewHolder<TravelItem>  implements View.OnClickListener {

        /** The progress view. */
        private final CircularDownloadProgressView progressView;

        private final TextView titleView;

        private final IconImageView imageView;

        /**
         * The bound item, kept so that onClick can pass it to selectItem. It is null until bind
         * runs, or after bind receives null.
         */
        private TravelItem item;

        /**
         * Instantiates a new travel item holder.
         *
         * @param itemView the item view
         */
        public TravelItemHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            this.progressView = itemView.findViewById(R.id.circularDownloadProgressview);
            // The indicator starts in downloading mode and hidden; bind then decides its
            // visibility from each item's status.
            this.progressView.showIdle();
            this.progressView.setVisibility(View.GONE);

            this.titleView = itemView.findViewById(R.id.itemBtn1);

            this.imageView = itemView.findViewById(R.id.travelImg);
            this.imageView.setNoImageIcon("~");
            // If an image fails to load, the default destination background is decoded and shown
            // in its place. The callback returns false in both branches.
            this.imageView.setImageCallBack(new ImageCallback() {
                @Override
                public final boolean onFailed() {

                    // No view is touched once the dialog is finishing.
                    if (PeriodDialog.this.isActivityGone()) {
                        return false;
                    }

                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(CursorUtils.decodeBitmap(getResources(), R.drawable.default_destination_bkg));
                    return false;
                }

                @Override
                public final void onLoaded() {

                }
            });
        }


        @Override
        public final void bind(TravelItem theItem) {
            this.item = theItem;

            if (item != null) {

                titleView.setText(theItem.title);

                String key = theItem.key;
                int number = theItem.number;
                String path = theItem.imagePath;
                Context context = getContext();

                // Ghost-city keys look up an image path built from key and number joined by "_",
                // so key k with number 3 uses "k_3", and the item's imagePath is the second
                // argument. Other keys derive both arguments from the key alone, resolved under
                // "graphics", and ignore imagePath.
                if (GuideQueries.isGhostCity(key)) {
                    ImageLoader.loadCachedImage(FileStorage.getInstance(context).getImagePath(key + "_" + number), path, imageView, FileStorage.getInstance(context).getCacheDir());

                } else {

                    // An empty key leaves urlPath empty instead of asking FileStorage for a path.
                    String urlPath = "";
                    if (!StringUtils.isEmpty(key)) {
                        urlPath = FileStorage.getInstance(context).getImagePath(key);
                    }

                    ImageLoader.loadCachedImage(urlPath, ImageResolver.resolve(urlPath, "graphics", context), imageView, FileStorage.getInstance(context).getCacheDir());
                }

                // Status 2 or 4 shows the indicator in waiting mode, 10 hides it, and every other
                // value shows it in downloading mode.
                if ((theItem.status == 2) || (theItem.status == 4)) {

                    progressView.showInProgress();
                    progressView.setVisibility(View.VISIBLE);

                } else if (theItem.status == 10) {

                    progressView.setVisibility(View.GONE);

                } else {

                    progressView.showIdle();
                    progressView.setVisibility(View.VISIBLE);
                }

            }
        }

        @Override
        public final void onClick(View v) {

            // Clicks are ignored once the dialog is finishing or while recyclerView is still null.
            if (isActivityGone() || (recyclerView == null)) {
                return;
            }

            // A negative adapter position means the row is no longer bound to the adapter, so the
            // click is dropped. A null item is also dropped, because selectItem dereferences it.
            if (getAdapterPosition() < 0 || (recyclerView.getAdapter() == null) || (item == null)) {
                return;
            }

            selectItem(item);
            dismiss();
        }
    }

    /**
     * The Class TravelItem.
     */
    public static final class TravelItem extends BaseListItem {

        /** The key. */
        public String key;

        /** The title. */
        public String title;

        /** The number. */
        public int number;

        /** The image path. */
        public String imagePath;

        /** The status. */
        public int status;

        /**
         * Instantiates a new travel item.
         *
         * @param key the key
         * @param title the title
         * @param number the number
         * @param imagePath the image path
         * @param status the status
         */
        public TravelItem(String key, String title, int number, String imagePath, int status) {
            // Every travel item carries id -1, so duplicates are told apart by equals, not by id.
            super(-1);

            this.key = key;
            this.title = title;
            this.number = number;
            this.imagePath = imagePath;
            this.status = status;
        }


        @Override
        public final boolean equals(Object obj) {
            if (!(obj instanceof TravelItem)) {
                return false;
            }

            TravelItem rhs = (TravelItem) obj;

            // Keys are compared ignoring case, and a null own key is treated as empty. For
            // example, "ABC" equals "abc", while a null rhs.key never matches.
            boolean eq = StringUtils.nullToEmpty(key).equalsIgnoreCase(rhs.key);

            // Ghost-city items that share a key stay distinct by number, so key k with number 3
            // and key k with number 4 are both listed.
            if (eq && GuideQueries.isGhostCity(key)) {
                eq = (number == rhs.number);
            }

            return eq;
        }

    }

}
