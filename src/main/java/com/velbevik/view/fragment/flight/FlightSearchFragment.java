/*
 * Drives the flight search form: an airline field with suggestions from the local database, a
 * flight number field and a departure date. Typing in the airline field clears any chosen codes
 * and restarts a cursor loader whose results fill a RecyclerView; choosing a row stores IATA and
 * ICAO codes as view tags on that field. updateFlightNumberGroup and updateDateGroupVisibility
 * derive row visibility and whether search is enabled from those tags and the flight number, and
 * report the enabled state to an AddItemView host. The listener and task classes in this package
 * read and write the package-private fields directly.
 */
package com.velbevik.view.fragment.flight;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.async.TaskRunner;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.AirlineCompanyQueries;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.list.StickyListAdapter;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.DateDialogs;
import com.velbevik.view.loader.AbstractCursorLoader;
import com.runawaytrips.guides.alicante.R;

import java.text.DateFormat;
import java.util.Date;

public class FlightSearchFragment extends BaseMtripFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, ImageCallBack.Callback,
        DateDialogs.DateChangeListener
{

    View airlineIconPlaceholder;
    /**
     * Its tag holds the selected departure day in epoch millis, set by DepartureDateTask and
     * onDateChanged.
     */
    TextView dateText;
    ImageViewWithCallBack airlineIcon;
    /**
     * Carries the chosen airline's codes as tags under R.id.IATA_KEY and R.id.ICAO_KEY; null or
     * empty means none is chosen.
     */
    EditTextMtrip airlineEditText;
    EditTextMtrip flightNumberEditText;
    RecyclerView recyclerView;
    protected AirlineAdapter adapter;
    private View flightNumberGroup;
    private View dateGroup;
    DateFormat dateFormat;
    /**
     * Date picker bounds in epoch millis, -1 when unbounded; filled by DepartureDateTask.
     */
    long minDateMillis;
    long maxDateMillis;

    /**
     * Any edit of the airline text invalidates the chosen airline, so the watcher drops the codes
     * and logo and requeries suggestions with the new text.
     */
    TextWatcher airlineTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // clear current airline selection and any set iata/icao codes
            final Bundle bundle = new Bundle();
            bundle.putString("KY_TEXT", s.toString());
            airlineEditText.setTag(R.id.IATA_KEY, null);
            airlineEditText.setTag(R.id.ICAO_KEY, null);
            airlineIconPlaceholder.setVisibility(View.VISIBLE);
            airlineIcon.setImageBitmap(null);
            airlineIcon.setVisibility(View.GONE);
            // Runs after the tags are cleared, so the flight number and date rows hide and search
            // is disabled.
            updateDateGroupVisibility();
            updateFlightNumberGroup();
            getLoaderManager().restartLoader(0, bundle, FlightSearchFragment.this);
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Medium date style in the default locale, used for the date field text.
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.search_flight_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        airlineIconPlaceholder = view.findViewById(R.id.airlineIconITV);
        // The placeholder shows until the image callback below reports a loaded logo; a failed
        // load reverts to it.
        airlineIconPlaceholder.setVisibility(View.VISIBLE);
        airlineIcon = (ImageViewWithCallBack) view.findViewById(R.id.airlineIconIV);
        airlineIcon.setVisibility(View.GONE);
        airlineIcon.setImageCallBack(new ImageCallback()
        {
            @Override
            public void onLoaded()
            {
                airlineIcon.setVisibility(View.VISIBLE);
                airlineIconPlaceholder.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean onFailed()
            {
                airlineIcon.setVisibility(View.GONE);
                airlineIconPlaceholder.setVisibility(View.VISIBLE);
                return false;
            }
        });
        airlineEditText = (EditTextMtrip) view.findViewById(R.id.airlineET);
        airlineEditText.setOnClickListener(new AirlineFieldClickListener(this));
        flightNumberEditText = (EditTextMtrip) view.findViewById(R.id.flightNumberET);

        airlineEditText.addTextWatcher(airlineTextWatcher);
        airlineEditText.setCleanBtnOnClickListener(new AirlineCleanClickListener(this));
        flightNumberEditText.setCleanBtnOnClickListener(new FlightNumberCleanClickListener(this));
        flightNumberGroup = view.findViewById(R.id.flightNumberGroup);
        // Only the date row and search state depend on the flight number, so no loader restart
        // happens here.
        flightNumberEditText.addTextWatcher(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                updateDateGroupVisibility();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.setup(recyclerView, false, 1, getContext());
        // Hidden until onLoadFinished receives a non-empty cursor.
        recyclerView.setVisibility(View.GONE);

        dateGroup = view.findViewById(R.id.dateGroup);
        dateText = (TextView) view.findViewById(R.id.dateET);
        dateText.setOnClickListener(new DateFieldClickListener(this));

        if (getUserVisibleHint())
        {
            updateDateGroupVisibility();
        }
        // The parent fragment takes precedence over the activity as the AddItemView host.
        if (getParentFragment() instanceof AddItemView)
            ((AddItemView) getParentFragment()).updateValidation();
        else if (getActivity() instanceof AddItemView)
            ((AddItemView) getActivity()).updateValidation();

        // Started last, after dateText is bound, because its result writes the date field's text
        // and tag.
        TaskRunner.execute(new DepartureDateTask(this));
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Releases the views once they are gone; callbacks guard with isActivityGone or null
        // checks before touching them.
        dateText = null;
        recyclerView = null;
        airlineEditText = null;
        flightNumberGroup = null;
        flightNumberEditText = null;
        adapter = null;
        airlineIcon = null;
        airlineIconPlaceholder = null;
        dateFormat = null;
        dateGroup = null;
    }

    /**
     * Depends on airlineEditText being bound: updateFlightNumberGroup and getIataCode read it
     * before the dateGroup check.
     */
    void updateDateGroupVisibility()
    {
        updateFlightNumberGroup();
        String iataCode = getIataCode();
        // Falls back to ICAO so that either code counts. For example, an empty IATA, ICAO "ABC"
        // and number "123" make the date row visible.
        if (StringUtils.isEmpty(iataCode))
        {
            iataCode = getIcaoCode();
        }
        if (dateGroup == null)
        {
            return;
        }
        String flightNumber = getFlightNumber();
        if (iataCode != null && flightNumber != null && !StringUtils.isEmpty(iataCode)
                && !StringUtils.isEmpty(flightNumber))
        {
            dateGroup.setVisibility(View.VISIBLE);
        }
        else
        {
            dateGroup.setVisibility(View.GONE);
        }
    }

    void hideFlightNumberKeyboard()
    {
        ViewUtils.hideKeyboard(flightNumberEditText.getEditText());
    }

    /**
     * The flight number row appears once an airline code is set; an empty string counts as no
     * code. Search is enabled only when there is a code and a non-empty number. With a code but an
     * empty number, search is disabled.
     */
    private void updateFlightNumberGroup()
    {
        // Same IATA-then-ICAO fallback as updateDateGroupVisibility; the variable may end up
        // holding the ICAO tag.
        Object iataObject = airlineEditText.getTag(R.id.IATA_KEY);
        if (iataObject == null || StringUtils.isEmpty(iataObject.toString()))
        {
            iataObject = airlineEditText.getTag(R.id.ICAO_KEY);
        }
        if (iataObject == null || StringUtils.isEmpty(iataObject.toString()))
        {
            if (flightNumberGroup != null)
            {
                flightNumberGroup.setVisibility(View.GONE);
            }
            setSearchEnabled(false);
        }
        else
        {
            if (StringUtils.isEmpty(flightNumberEditText.getText().toString()))
            {
                if (flightNumberGroup != null)
                {
                    flightNumberGroup.setVisibility(View.VISIBLE);
                }
                setSearchEnabled(false);
            }
            else
            {
                if (flightNumberGroup != null)
                {
                    flightNumberGroup.setVisibility(View.VISIBLE);
                }
                setSearchEnabled(true);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Each restart builds a fresh loader that queries airline companies matching the KY_TEXT
        // argument.
        return new AbstractCursorLoader(getActivity())
        {
            @Override
            public Cursor loadInBackground()
            {
                try
                {
                    // A missing bundle or any query failure yields a null cursor, which
                    // onLoadFinished treats as no suggestions.
                    if (args != null)
                    {
                        return CursorUtils.prepare(AirlineCompanyQueries.queryAirlineCompanies(args.getString("KY_TEXT"),
                            DatabaseHelper.getInstance(FlightSearchFragment.this.getContext())));
                    }
                }
                catch (Exception e)
                {
                    ErrorLogger.log(e, false);
                }
                return null;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        // Returns early after the activity is gone so the nulled views are not touched.
        if (isActivityGone())
        {
            return;
        }
        // The list shows only when there is at least one match.
        if (cursor != null && cursor.getCount() > 0)
        {
            recyclerView.setVisibility(View.VISIBLE);
        }
        else
        {
            recyclerView.setVisibility(View.GONE);
        }
        // The adapter is created on the first result and reused afterwards; onLoaderReset clears
        // it, so the next result builds a new one.
        if (adapter == null)
        {
            adapter = new AirlineAdapter(cursor);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter.swapCursor(cursor);
            // Scrolls to the top so the first match of the new query is visible.
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        if (recyclerView == null || isActivityGone())
        {
            return;
        }
        // Detaching the adapter stops the list from using a cursor the loader is releasing.
        recyclerView.setAdapter(null);
        adapter = null;
    }

    /**
     * Binds airline company cursor rows as suggestion items; each created holder gets its own
     * AirlineSuggestionSelectListener.
     */
    final class AirlineAdapter extends StickyListAdapter
    {
        // enclosing fragment, used by the selection listener
        final FlightSearchFragment fragment = FlightSearchFragment.this;

        AirlineAdapter(Cursor cursor)
        {
            super(cursor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new AirlineViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.flight_item_layout, parent, false), new AirlineSuggestionSelectListener(this));
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor, int position)
        {
            final AirlineViewHolder holder = (AirlineViewHolder) viewHolder;
            // Column 1 holds the IATA code, column 2 the airline name and column 3 the ICAO code.
            holder.airlineName = cursor.getString(2);
            holder.airlineNameView.setText(holder.airlineName);

            holder.iataCode = cursor.getString(1);
            holder.icaoCode = cursor.getString(3);
            // Shows the IATA code, or the ICAO code when IATA is empty. refId also names the
            // cached logo file, so AirlineSuggestionSelectListener reuses the same cache entry.
            String refId = holder.iataCode;
            if (StringUtils.isEmpty(refId))
            {
                refId = holder.icaoCode;
            }
            holder.refIdView.setText(refId);
            String airlineImageUrl = "";
            // Small logos are looked up by IATA code; the other logo path is looked up by ICAO
            // code.
            if (!StringUtils.isEmpty(holder.iataCode))
            {
                airlineImageUrl = "https://cdn.travelguide.example/assets/images/manage/airline-logos-small/" + holder.iataCode + ".png";
            }
            else if (!StringUtils.isEmpty(holder.icaoCode))
            {
                airlineImageUrl = "https://cdn.travelguide.example/assets/images/manage/airline-logos/" + holder.icaoCode + ".png";
            }
            ImageLoader.loadCachedImage("picture_company_logo_img_" + refId + ".png",
                airlineImageUrl, holder.logoView,
                FileStorage.getInstance(holder.logoView.getContext()).getCacheDir());
        }
    }

    /**
     * Holds one suggestion row's views and the values last bound to it; a row tap sends those
     * values to the callback.
     */
    static final class AirlineViewHolder extends RecyclerView.ViewHolder
    {

        final TextView airlineNameView;
        final TextView refIdView;
        final ImageView logoView;
        /**
         * Reassigned on every bind, so they match the row currently shown.
         */
        public String airlineName;
        public String iataCode;
        public String icaoCode;
        private final int nameColumn;
        private final int iataColumn;
        private final int icaoColumn;

        public AirlineViewHolder(View itemView, final AirlineSelectedCallback callback)
        {
            super(itemView);
            nameColumn = 2;
            iataColumn = 1;
            icaoColumn = 3;
            airlineNameView = (TextView) itemView.findViewById(R.id.airLineNameTV);
            refIdView = (TextView) itemView.findViewById(R.id.refIdTV);
            logoView = (ImageView) itemView.findViewById(R.id.headerTransportLogoIV);
            itemView.setOnClickListener(new AirlineItemClickListener(this, callback));
        }

    }

    /**
     * Stores a picked date as display text and as the millis tag read by the search and the
     * picker.
     */
    @Override
    public void onDateChanged(long outputDate, boolean futurePast)
    {
        if (isActivityGone())
        {
            return;
        }
        // dateText is null after onDestroyView.
        if (dateText != null)
        {
            dateText.setText(dateFormat.format(new Date(outputDate)));
            dateText.setTag(outputDate);
        }
    }

    @Override
    public void onErrorMessage(String message)
    {
        FlightDialog.showDialog(message, false, getChildFragmentManager());
    }

    /**
     * Returns the IATA tag as text, or null when none is set. An empty string is possible, and
     * callers treat it like null through StringUtils.isEmpty.
     */
    public String getIataCode()
    {
        final Object iataObject = airlineEditText.getTag(R.id.IATA_KEY);
        return iataObject != null ? iataObject.toString() : null;
    }

    public String getIcaoCode()
    {
        final Object iataObject = airlineEditText.getTag(R.id.ICAO_KEY);
        return iataObject != null ? iataObject.toString() : null;
    }

    public String getFlightNumber()
    {

        // Null once the view is destroyed.
        return flightNumberEditText != null ? flightNumberEditText.getText().toString() : null;
    }

    /**
     * Tells the host that a search started, then asks an AddItemView host to revalidate, checking
     * the parent fragment before the activity each time.
     */
    @Override
    public void onSearchRequested() {
        if(isActivityGone()){
            return;
        }
        if (getParentFragment() instanceof FlightSearchPanel.SearchHost)
            ((FlightSearchPanel.SearchHost) getParentFragment()).onSearchStarted();
        else if (getActivity() instanceof FlightSearchPanel.SearchHost)
            ((FlightSearchPanel.SearchHost) getActivity()).onSearchStarted();

        if (getParentFragment() instanceof AddItemView)
        {
            ((AddItemView) getParentFragment()).updateValidation();
        }
        else if (getActivity() instanceof AddItemView)
        {
            ((AddItemView) getActivity()).updateValidation();
        }
    }

    /**
     * Forwards the search enabled state to the AddItemView host, checking the parent fragment
     * first; does nothing when neither is one.
     */
    private void setSearchEnabled(boolean enabled)
    {
        if (getParentFragment() instanceof AddItemView)
        {
            ((AddItemView) getParentFragment()).setValidateEnabled(enabled);
        }
        else if (getActivity() instanceof AddItemView)
        {
            ((AddItemView) getActivity()).setValidateEnabled(enabled);
        }
    }

    /**
     * Callback for row taps, implemented by AirlineSuggestionSelectListener to apply the chosen
     * airline.
     */
    interface AirlineSelectedCallback
    {
        void onAirlineSelected(String airlineName, String iataCode, String icaoCode);
    }

}
