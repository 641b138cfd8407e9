/*
 * Builds and shows a list of extra guide actions. A loader thread reads the guide database into
 * `InfoItem` rows, and `onLoadFinished` hands them to `MorePanelAdapter`. Each row's id picks its
 * layout: -107 hosts a child `WeatherFragment`, -106 is the sync row with extra text, and every
 * other id is a plain row. A click is dispatched on the same id to a screen, dialog or background
 * task. Loader 0 is started in `onViewCreated`, restarted by `refresh` and destroyed in
 * `onDestroy`, which also releases the shared `listView`.
 */
package com.velbevik.view.fragment.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.ArticleInfo;
import com.velbevik.guide.Currency;
import com.velbevik.guide.InfoItem;
import com.velbevik.guide.LegalDocument;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.AppSession;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.sync.SyncDialogFragment;
import com.velbevik.view.fragment.sync.listener.ProgressListener;
import com.velbevik.view.fragment.weather.WeatherFragment;
import com.velbevik.view.more.HelpListActivity;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.web.WebPageOpener;
import com.velbevik.view.web.WebViewDialog;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own loader callback, so loader 0's results, resets and restarts all come back into
 * this class.
 */
public class MorePanelFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks<ArrayList<InfoItem>>, ProgressListener
{
    /**
     * Set in `onViewCreated` and cleared in `onDestroy`. Every loader callback checks it for null
     * because a load can finish after the view is gone.
     */
    private StickyListHeadersRecyclerGridView listView;

    /**
     * Each finished load builds a fresh adapter rather than updating the old one. A null result
     * (loader failure) or an empty list leaves whatever adapter is already set.
     */
    @Override
    public final void onLoadFinished(Loader<ArrayList<InfoItem>> loader, ArrayList<InfoItem> data)
    {
        if (listView != null && data != null && !data.isEmpty() && !isActivityGone())
        {
            final MorePanelAdapter adapter = new MorePanelAdapter(data);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View fragmentView = inflater.inflate(R.layout.recycler_view_layout, container, false);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Must be assigned before `initLoader` below, since a load that is already cached can be
        // delivered to `onLoadFinished` straight away.
        listView = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.setup(listView, false, 1, getContext());
        // The same loader id 0 is used by `restartLoader` in `refresh` and by `destroyLoader` in
        // `onDestroy`. `initLoader` reuses an existing loader with that id instead of creating a
        // second one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Destroying the loader before releasing the list stops any further `onLoadFinished` or
        // `onLoaderReset` from reaching the released view.
        getLoaderManager().destroyLoader(0);
        if (listView != null)
        {
            // After `release` the field is nulled, so the null checks in the loader callbacks skip
            // the list from then on.
            listView.release();
            listView = null;
        }
    }

    @NonNull
    @Override
    public final Loader<ArrayList<InfoItem>> onCreateLoader(int i, Bundle bundle)
    {
        // The anonymous loader builds rows on a background thread. The `AsyncTaskLoader` machinery
        // delivers its result to `onLoadFinished` on the main thread.
        return new AsyncTaskLoader<ArrayList<InfoItem>>(getActivity())
        {
            @Override
            public final ArrayList<InfoItem> loadInBackground()
            {
                return loadData();
            }

            // Rows appear in the order they are added here. Weather comes first, then metro,
            // currency, sync, settings, help, about, and finally the legal documents. Any
            // exception is logged and null is returned, which `onLoadFinished` ignores, so one
            // failing query hides the whole refresh.
            private ArrayList<InfoItem> loadData()
            {
                try
                {
                    final ArrayList<InfoItem> data = new ArrayList<>();
                    String label;
                    String subLabel;

                    // Placeholder with no text. Its id -107 makes `getItemViewType` return 2, so
                    // position 0 becomes the weather row.
                    data.add(new InfoItem(-107, "", ""));

                    final Context context = MorePanelFragment.this.getActivity();
                    final DatabaseHelper helper = DatabaseHelper.getInstance(context);

                    // The metro row, id -3, is only added when metro data is available. Its click
                    // opens the metro map.
                    if (ToastUtils.isMetroAvailable(helper))
                    {
                        String areaTitle = context.getString(R.string.Metro_Map);
                        data.add(new InfoItem(-3, areaTitle, " Ø "));
                    }

                    Currency converterCahce = Currency.getCachedCurrency(helper);
                    Currency converterMain = Currency.getCurrentCurrency(helper);

                    // Both currencies must be present and differ. For example, if either lookup
                    // returns null, or both are equal, no converter row (id -5) appears.
                    if (converterCahce != null && converterMain != null && !converterMain.equals(converterCahce))
                    {
                        String converterTitle = context.getString(R.string.Currency_Converter);
                        data.add(new InfoItem(-5, converterTitle, " \uE600 "));
                    }

                    BaseMainMtripActivity.ensureInitialized();
                    label = context.getString(R.string.Update_Content___Sync);
                    // A null sync date would throw on `toString` here, and the catch below would
                    // then drop the whole list.
                    subLabel = ToastUtils.getSyncDate(helper).toString();
                    // Id -106 gives view type 1, the update layout, whose extra text view shows
                    // `item.description` when bound.
                    data.add(new InfoItem(-106, label, " N ", subLabel));

                    label = context.getString(R.string.Settings);
                    data.add(new InfoItem(-100, label, " 1 "));

                    // The Help row, id 22, is only shown when at least one article exists. Its
                    // click opens `HelpListActivity`.
                    if (InfoItem.countArticles(helper) > 0)
                    {
                        label = context.getString(R.string.Help);
                        data.add(new InfoItem(22, label, " q "));
                    }

                    label = context.getString(R.string.About);
                    data.add(new InfoItem(6, label, " t "));

                    // Legal documents go last. Each document's sort key becomes the row id that
                    // `onClick` dispatches on.
                    List<LegalDocument> legalDocuments = LegalDocument.listLegalDocuments(DatabaseHelper.getInstance(getContext()));
                    for (LegalDocument doc : legalDocuments)
                    {
                        data.add(new InfoItem(doc.getSortKey(), doc.getTitle(MorePanelFragment.this.getResources()), doc.getSeparator(), doc.description));
                    }

                    return data;
                }
                catch (Exception e)
                {
                    ErrorLogger.log(e, false);
                }

                return null;
            }

            // No result is cached here, so every start of the loader, including a return to the
            // started state, runs `loadInBackground` again.
            @Override
            public final void onStartLoading()
            {
                super.onStartLoading();
                forceLoad();
            }
        };
    }

    /**
     * Dropping the adapter releases the list's reference to rows from a loader that is being
     * reset.
     */
    @Override
    public final void onLoaderReset(Loader<ArrayList<InfoItem>> loader)
    {
        if (listView != null)
        {
            if (!isActivityGone())
            {
                listView.setAdapter(null);
            }
        }
    }

    /**
     * Discards loader 0 and loads again, so rows such as the sync date or the currency converter
     * are recomputed from the current database.
     */
    @Override
    public final void refresh()
    {
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Wraps the loaded rows. Item ids come from `InfoItem.id`, view types are derived from those
     * ids, and `getItem` guards every position lookup.
     */
    final class MorePanelAdapter extends RecyclerView.Adapter
    {
        private final ArrayList<InfoItem> items;

        private MorePanelAdapter(ArrayList<InfoItem> items)
        {
            this.items = items;
        }

        @NonNull
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder holder = null;

            // Each time a weather holder is created, any fragment under the `WeatherFragment` tag
            // is removed and a new one is added into this row's container.
            if (viewType == 2)
            {
                View fragmentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_panel_list_item_weather, parent, false);

                try
                {
                    final FragmentManager fragmentManager = MorePanelFragment.this.getChildFragmentManager();
                    final FragmentTransaction transaction = fragmentManager.beginTransaction();
                    Fragment weatherFragment = fragmentManager.findFragmentByTag(WeatherFragment.class.toString());

                    // An existing weather fragment is removed and replaced with a fresh one
                    if (weatherFragment != null)
                    {
                        transaction.remove(weatherFragment);
                        weatherFragment = null;
                    }

                    if (weatherFragment == null)
                    {
                        weatherFragment = new WeatherFragment();
                    }

                    if (!weatherFragment.isAdded())
                    {
                        transaction.add(R.id.fragment_container_weather, weatherFragment, WeatherFragment.class.toString());
                    }
                    else
                    {
                        transaction.show(weatherFragment);
                    }

                    // `commit` runs asynchronously, so the fragment attaches after the row view is
                    // in place. Any exception, such as a commit after state is saved, is
                    // swallowed, and the row then stays empty.
                    transaction.commit();
                }
                catch (Exception ignored)
                {
                }

                // A bare holder is enough because `onBindViewHolder` returns early for type 2.
                holder = new RecyclerView.ViewHolder(fragmentView) {};
            }
            else
            {
                View recyclerViewItem;

                // Types 1 and 0 share `MorePanelViewHolder` and differ only in layout. Only the
                // update layout is used for the sync row.
                if (viewType == 1)
                {
                    recyclerViewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_panel_list_item_update, parent, false);
                    holder = new MorePanelViewHolder(recyclerViewItem);
                }
                else
                {
                    recyclerViewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.more_panel_list_item, parent, false);
                    holder = new MorePanelViewHolder(recyclerViewItem);
                }
            }

            return holder;
        }

        @Override
        public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i)
        {
            // The type is recomputed from the item id, so it always matches the holder created for
            // this position.
            final int vt = getItemViewType(i);

            // The weather row is filled by its own fragment
            if (vt == 2)
            {
                return;
            }

            // Only types 0 and 1 reach this line, and both are created as `MorePanelViewHolder`.
            final MorePanelViewHolder holder = (MorePanelViewHolder) viewHolder;

            InfoItem item = getItem(i);
            if (item == null)
            {
                return;
            }

            // `shareView` is only written for the update layout, which is the one inflated for
            // type 1.
            if (vt == 1)
            {
                holder.shareView.setText(item.description);
            }

            TextView textView = holder.titleView;
            String subTitle = item.subtitle;

            // Surrounding spaces are trimmed before display. An empty subtitle clears the text so
            // a recycled holder doesn't keep the previous row's value.
            if (!TextUtils.isEmpty(subTitle))
            {
                subTitle = subTitle.trim();
                holder.iconView.setText(subTitle);
            }
            else
            {
                holder.iconView.setText("");
            }

            textView.setText(item.title);
        }

        @Override
        public final int getItemViewType(int position)
        {
            // For example, id -107 gives 2, -106 gives 1, and any other id gives 0, including the
            // -1 returned for an out-of-range position.
            long id = getItemId(position);

            if (id == -107L)
            {
                return 2;
            }
            else if (id == -106L)
            {
                return 1;
            }

            return 0;
        }

        @Override
        public final long getItemId(int position)
        {
            InfoItem item = getItem(position);
            // Returns -1 when the position has no item.
            return item != null ? item.id : -1;
        }

        @Override
        public final int getItemCount()
        {
            return items != null ? items.size() : 0;
        }

        @Nullable
        final InfoItem getItem(int position)
        {
            // A stale or negative position returns null instead of throwing, and each caller
            // returns early on null.
            if (position >= 0 && items != null && position < items.size())
            {
                return items.get(position);
            }

            return null;
        }

        /**
         * The whole row is clickable. A click looks up the item at the holder's current layout
         * position and branches on its id.
         */
        final class MorePanelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            final TextView iconView;
            final TextView titleView;
            final TextView shareView;

            MorePanelViewHolder(View itemView)
            {
                super(itemView);
                itemView.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);
                iconView = itemView.findViewById(R.id.itemIconIV);
                titleView = itemView.findViewById(R.id.itemTitleTV);
                shareView = itemView.findViewById(R.id.itemToBeShareTV);
                itemView.setOnClickListener(this);
            }

            @Override
            public final void onClick(View v)
            {
                // `getLayoutPosition` can be -1 when the holder is not laid out. `getItem` then
                // returns null and the click is ignored.
                final int layoutPosition = getLayoutPosition();
                InfoItem item = getItem(layoutPosition);
                if (item == null)
                {
                    return;
                }
                else if (item.id == -1000 || item.id == -1002)
                {
                    // `item.description` is what gets passed to `WebPageOpener.open` alongside the
                    // id.
                    WebPageOpener.open(item.id, item.description, true, false, false, MorePanelFragment.this.getChildFragmentManager());
                }
                else if (item.id == -1015)
                {
                    Navigator.openScreen(44, MorePanelFragment.this.getActivity());
                }
                else if (item.id == -102)
                {
                    // The task only runs when `ensureConnected` returns true.
                    if (((BaseMtripActivity) MorePanelFragment.this.getActivity()).ensureConnected(R.string.You_are_not_connected_to_the_Internet))
                    {
                        // `onPrepare` posts message 145 to the activity. `compute` initialises the
                        // session and fetches its message off the main thread. `onResult` then
                        // branches on the returned integer.
                        TaskRunner.execute(new BackgroundTask()
                        {
                            @Override
                            public final Integer compute() throws Exception
                            {
                                int code = -1;
                                Context context = MorePanelFragment.this.getContext();
                                MorePanelFragment.this.getActivity();
                                AppSession.init(context);
                                AppSession.getMessage(AppSession.guideId, context);

                                // `code` starts at -1 and is returned unchanged, so `onResult`
                                // takes its last branch.
                                return code;
                            }

                            @Override
                            public final void onResult(Object result)
                            {
                                // The result maps as follows: null or -500 shows a generic error,
                                // 200 opens the session page, and any other value shows the
                                // session message fetched again here on the main thread.
                                Integer code = (Integer) result;
                                if (!MorePanelFragment.this.isActivityGone())
                                {
                                    // `showLocationRequest` is called before any of the three
                                    // outcomes, and only while the activity is present.
                                    MorePanelFragment.this.showLocationRequest();
                                    if (code == null || code == -500)
                                    {
                                        ((BaseMtripActivity) MorePanelFragment.this.getActivity())
                                                .showMessage(R.string.An_error_has_occured__please_try_later);
                                    }
                                    else if (code == 200)
                                    {
                                        Navigator.openSessionPage((Activity) (MorePanelFragment.this.getActivity()));
                                    }
                                    else
                                    {
                                        Context context = MorePanelFragment.this.getContext();
                                        MorePanelFragment fragment = MorePanelFragment.this;
                                        AppSession.init(context);
                                        fragment.showMessage(AppSession.getMessage(AppSession.guideId, context));
                                    }
                                }
                            }

                            @Override
                            public final void onPrepare()
                            {
                                ((BaseMtripActivity) MorePanelFragment.this.getActivity()).postEmptyMessage(145);
                            }
                        });
                    }

                }
                else if (item.id == -1012)
                {
                    Navigator.openPage((Activity) MorePanelFragment.this.getActivity());
                }
                else
                {
                    if (item.id == 1)
                    {
                        // Shows an info dialog titled "More info" with the fixed argument "1",
                        // using the child fragment manager.
                        Navigator.showInfoDialog
                                (
                                        MorePanelFragment.this.getString(R.string.More_info),
                                        "1",
                                        -1,
                                        true,
                                        MorePanelFragment.this.getChildFragmentManager()
                                );
                    }
                    else if (item.id == -100)
                    {
                        SettingsDialogFragment.show(MorePanelFragment.this.getChildFragmentManager());
                    }
                    else if (item.id == -106 || item.id == -1067)
                    {
                        // Both -106 (the sync row built above) and -1067 open the sync dialog.
                        SyncDialogFragment.showDialog(MorePanelFragment.this.getChildFragmentManager());
                    }
                    else if (item.id == 409)
                    {
                        MorePanelFragment.this.getActivity();
                    }
                    else if (item.id == -2)
                    {
                        Navigator.openLink(MorePanelFragment.this.getActivity());
                    }
                    else if (item.id == -3)
                    {
                        Activity activity = MorePanelFragment.this.getActivity();
                        Navigator.openMetroMap(activity);
                    }
                    else if (item.id == -5)
                    {
                        CurrencyConverterFragment.show(MorePanelFragment.this.getSafeFragmentManager());
                    }
                    else if (item.id == 6)
                    {
                        // The about HTML is read from the database off the main thread. It is
                        // shown only if it is non-empty and the activity is still present when the
                        // result arrives.
                        TaskRunner.execute(new BackgroundTask()
                        {
                            @Override
                            public final Object compute() throws Exception
                            {
                                Database database = DatabaseHelper.getInstance(MorePanelFragment.this.getContext());
                                return ArticleInfo.getAboutHtml(database);
                            }

                            @Override
                            public final void onResult(Object result)
                            {
                                String html = (String) result;
                                if (!StringUtils.isEmpty(html) && !MorePanelFragment.this.isActivityGone())
                                {
                                    // The base path is the storage root plus "/files", so relative
                                    // references in the HTML resolve there. The sixth argument is
                                    // false only inside `GuideVoyageActivity` or
                                    // `GuideLoadVoyageActivity`.
                                    WebViewDialog.open
                                            (
                                                    -1,
                                                    MorePanelFragment.this.getString(R.string.About),
                                                    "file://" + FileStorage.getInstance(MorePanelFragment.this.getContext()).getRootPath() + "/files",
                                                    false,
                                                    html,
                                                    !(MorePanelFragment.this.getActivity() instanceof GuideVoyageActivity)
                                                            && !(MorePanelFragment.this.getActivity() instanceof GuideLoadVoyageActivity),
                                                    -1,
                                                    false,
                                                    false,
                                                    false,
                                                    MorePanelFragment.this.getChildFragmentManager()
                                            );
                                }
                            }
                        });
                    }
                    else
                    {
                        // Id 22 is the Help row added by the loader when articles exist.
                        if (item.id == 22)
                        {
                            Navigator.openActivity(HelpListActivity.class, true, MorePanelFragment.this.getActivity());
                        }
                    }
                }
            }
        }
    }
}
