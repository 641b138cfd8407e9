/*
 * Single-choice city filter dialog. showCitySelector stores the current subject in the arguments.
 * getItems builds an "All cities" row plus one row per city from Poi.getCities for that subject,
 * and checks the row matching the listener's selected city. The listener is the parent fragment
 * when it implements CitySelectionListener, otherwise the activity. Each view holder binds the
 * title, check state and color, and its CityClickListener reports the choice and dismisses the
 * dialog.
 */
package com.velbevik.view.fragment.choice;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.Poi;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseInfoDialog;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.record.MapFilterItem;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

public class CitySelectorDialogFragment extends BaseInfoDialog<CitySelectorDialogFragment.CityItem, BaseInfoDialog.DataViewHolder<CitySelectorDialogFragment.CityItem>> {

    public static void showCitySelector(int subject, FragmentManager fragmentManager) {
        BaseDialogFragment.dismissExisting(fragmentManager, CitySelectorDialogFragment.class.toString());
        CitySelectorDialogFragment citySelectorDialogFragment = new CitySelectorDialogFragment();
        citySelectorDialogFragment.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        Bundle arguments = new Bundle();
        arguments.putInt("KY_CURRENT_SUBJECT", subject);
        citySelectorDialogFragment.setArguments(arguments);
        citySelectorDialogFragment.show(fragmentManager, CitySelectorDialogFragment.class.toString());
    }

    @Override
    public final int getLayoutId() {
        return R.layout.recycler_view_dialog_center;
    }

    @Override
    public final BaseInfoDialog.DataViewHolder createViewHolder(ViewGroup viewGroup, int i) {
        return new CityViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_view_v3_item_checked_only, viewGroup, false));
    }

    @Override
    public final ArrayList<CityItem> getItems() {
        ArrayList<CityItem> arrayList = new ArrayList<>();

        try {
            // When the parent is not a listener, the activity is cast without a check. If that
            // cast or selectedCity.hashCode() throws, the outer catch logs it and an empty list is
            // returned.
            String selectedCity = getParentFragment() instanceof CitySelectionListener ? ((CitySelectionListener) getParentFragment()).getSelectedCity() : ((CitySelectionListener) getActivity()).getSelectedCity();
            Cursor cursor = null;
            try {
                // The all-cities row has an empty key and is checked when no city is selected.
                // Every row uses the selected city's hash as its id.
                arrayList.add(
                        new CityItem(
                                "",
                                getString(R.string.All_cities),
                                selectedCity.hashCode(),
                                StringUtils.isEmpty(selectedCity)));
                cursor =
                        Poi.getCities(
                                DatabaseHelper.getInstance(getContext()), getArguments().getInt("KY_CURRENT_SUBJECT"));

                // A null cursor leaves only the all-cities row.
                while (cursor != null && cursor.moveToNext()) {
                    String string = cursor.getString(0);
                    // A value equal, ignoring case, to the _none_ string is displayed as Others
                    // but keeps its raw value as the key. Matching against the selection also
                    // ignores case.
                    arrayList.add(
                            new CityItem(
                                    string,
                                    getString(R.string._none_).equalsIgnoreCase(string)
                                            ? getString(R.string.Others)
                                            : string, selectedCity.hashCode(), string.equalsIgnoreCase(selectedCity)));
                }
            } catch (Exception e) {
                ErrorLogger.log(e, false);
            } finally {
                // The cursor is closed in finally, even when a failure part-way leaves only the
                // rows added so far.
                CursorUtils.close(cursor);
            }
        } catch (Exception e2) {
            ErrorLogger.log(e2, false);
        }
        return arrayList;
    }

    public final class CityViewHolder extends DataViewHolder {

        /**
         * Dark grey for the checked row's title, against ultra-light grey for unchecked rows.
         */
        private final int selectedColor;

        private final int unselectedColor;

        private final TextView titleView;

        private final ToggleButton checkBox;

        /**
         * This is the most recently bound item; CityClickListener reads and toggles it on click.
         */
        CityItem item;

        public CityViewHolder(View view) {
            super(view);
            Context context = view.getContext();
            this.selectedColor = ContextCompat.getColor(context, R.color.darkGreyColor);
            this.unselectedColor = ContextCompat.getColor(context, R.color.ultraLightGreyColor);
            this.titleView = (TextView) view.findViewById(R.id.itemBtn1);
            this.titleView.setTextColor(ContextCompat.getColor(context, R.color.darkGreyColor));
            this.checkBox = (ToggleButton) view.findViewById(R.id.checkVisiteIV);
            view.setOnClickListener(new CityClickListener(this));
        }

        @Override
        public final void bind(Object obj) {
            CityItem cityItem = (CityItem) obj;
            if (cityItem != null) {
                this.item = cityItem;
                this.titleView.setText(cityItem.title);
                this.checkBox.setChecked(cityItem.checked);
                this.titleView.setTextColor(cityItem.checked ? this.selectedColor : this.unselectedColor);
                // Unchecked rows hide the toggle with INVISIBLE, so it still takes up its space.
                this.checkBox.setVisibility(cityItem.checked ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * Lets the click listener reach the outer dialog instance.
         */
        public CitySelectorDialogFragment getSelector() {
            return CitySelectorDialogFragment.this;
        }
    }

    public interface CitySelectionListener {
        void onCitySelected(String city);

        String getSelectedCity();
    }

    public static final class CityItem extends MapFilterItem {
        /**
         * Raw database value, empty for the all-cities row, while the inherited title holds the
         * displayed text.
         */
        String key;

        public CityItem(String key, String title, int itemId, boolean checked) {
            super(itemId, "", title, checked);
            this.key = key;
        }
    }
}
