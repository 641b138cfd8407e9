/*
 * Lists the transport options stored for one accommodation, loading them from the local database
 * through BaseListFragment's loadData and onLoadFinished. loadData first reads the current and
 * default currencies and builds a number format for the current one, then loads the options. Each
 * row's holder later reads those three values to format prices, so they must be set before rows
 * are bound. When loading finishes, the title shows the first option's arrival label.
 */
package com.velbevik.view.fragment.travel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.dao.model.TransportOptionModel;
import com.velbevik.guide.Currency;
import com.velbevik.guide.TransportOption;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.DateFormatUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.fragment.base.BaseListFragment;
import com.velbevik.view.fragment.base.adapter.BaseListAdapter;
import com.velbevik.view.fragment.base.adapter.BaseViewHolder;
import com.velbevik.view.fragment.base.adapter.ItemInfo;
import com.runawaytrips.guides.alicante.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public class TransportOptionDialog extends BaseListFragment<ArrayList<TransportOptionModel>> {

    /**
     * Current currency, read in loadData; when it is null, priceFormat is null as well.
     */
    private Currency primaryConfig;
    /**
     * Default currency, passed together with the current one when a price range is formatted.
     */
    private Currency secondaryConfig;

    private TextView titleView;
    private NumberFormat priceFormat;
    /**
     * Stays 0 when the dialog was created without arguments.
     */
    private int accommodationId;

    public static void show(int accommodationId, FragmentManager fm) {
        dismissExisting(fm, TransportOptionDialog.class.toString());
        TransportOptionDialog fragment = new TransportOptionDialog();
        Bundle args = new Bundle();
        // This key must match the one read in onCreate.
        args.putInt("accommodationIdMtrip", accommodationId);
        fragment.setArguments(args);
        fragment.show(fm, TransportOptionDialog.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            accommodationId = args.getInt("accommodationIdMtrip");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.titleTV);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views, currencies and the format are released when the fragment is destroyed.
        titleView = null;
        primaryConfig = null;
        secondaryConfig = null;
        priceFormat = null;
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.transport_option_dialog;
    }

    @Override
    public final ArrayList<TransportOptionModel> loadData() {
        // Currencies and the format are fetched in the same call as the options, so they are ready
        // before the adapter binds any row.
        primaryConfig = Currency.getCurrentCurrency(DatabaseHelper.getInstance(getContext()));
        if (primaryConfig != null) {
            priceFormat = ToastUtils.createNumberFormat(primaryConfig.name, com.velbevik.tools.AppPreferences.getInstance(getContext()).locale);
        } else {
            priceFormat = null;
        }
        secondaryConfig = Currency.getDefaultCurrency(DatabaseHelper.getInstance(getContext()));
        return TransportOption.loadTransportOptions(accommodationId, DatabaseHelper.getInstance(getContext()));
    }

    @Override
    public final void onLoadFinished(Loader<ArrayList<TransportOptionModel>> loadId, ArrayList<TransportOptionModel> _data) {
        final ArrayList<TransportOptionModel> data = _data;
        super.onLoadFinished(loadId, data);
        // The title is set only for a non-empty list while the activity is alive; a null arrival
        // label becomes an empty string.
        if (!isActivityGone() && data != null && !data.isEmpty()) {
            titleView.setText(StringUtils.nullToEmpty(data.get(0).arrivalLabel));
        }
    }

    @Override
    public final RecyclerView.Adapter createAdapter(final ArrayList<TransportOptionModel> list) {
        // Each row inflates transport_option_items; the holder is an inner class so it can read
        // this dialog's currency fields.
        return new BaseListAdapter(list, null) {
            @Override
            public final BaseViewHolder createViewHolder(ViewGroup parent, int typeView, ItemInfo info) {
                View v = LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.transport_option_items, parent, false);
                return new TransportOptionDialog.TransportOptionHolder(v);
            }
        };
    }

    public final class TransportOptionHolder extends BaseViewHolder<TransportOptionModel> {

        private final TextView iconView;
        private final TextView transportView;
        private final TextView durationView;
        private final TextView priceView;

        @Override
        public final void bind(TransportOptionModel trans) {
            iconView.setText(trans.symbol);
            // A color string that parseColor cannot use falls back to the transparent default
            // passed here.
            iconView.setBackgroundColor(CursorUtils.parseColor(trans.color, Color.TRANSPARENT));
            transportView.setText(trans.title);
            // The total duration is cast to int before it is formatted.
            durationView.setText(DateFormatUtils.formatDuration((int) trans.totalDuration, false, durationView.getContext()));
            // priceFormat may be null here when loadData found no current currency.
            priceView.setText(TransportOption.formatPriceRange(primaryConfig, secondaryConfig, priceFormat, trans.price, trans.priceLow, trans.priceHigh));
        }

        public TransportOptionHolder(final View view) {
            super(view, null);
            iconView = (TextView) view.findViewById(R.id.iconITV);
            transportView = (TextView) view.findViewById(R.id.transportTileTV);
            durationView = (TextView) view.findViewById(R.id.durationTV);
            priceView = (TextView) view.findViewById(R.id.priceTV);
        }
    }
}
