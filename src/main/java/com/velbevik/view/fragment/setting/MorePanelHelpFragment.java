/*
 * Lists the help articles for the guide and opens the chosen one as an HTML dialog. Loader 0 calls
 * `loadItems` on a background thread. When exactly one item comes back it is opened at once
 * instead of being listed. Otherwise each click loads the full article in a background task, logs
 * a `view_item` analytics event and shows the content. The `auto_repl_bl` argument decides whether
 * newlines are turned into `<br/>` tags before display.
 */
package com.velbevik.view.fragment.setting;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.Navigator;
import com.velbevik.async.BackgroundTask;
import com.velbevik.async.TaskRunner;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.ArticleInfo;
import com.velbevik.guide.InfoItem;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.EventAnalytics;
import com.velbevik.tools.AnalyticsParams;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.adapter.BaseListAdapter;
import com.velbevik.view.fragment.base.adapter.ItemInfo;
import com.velbevik.view.fragment.base.adapter.BaseViewHolder;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.List;

public class MorePanelHelpFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks<ArrayList<InfoItem>>
{
    /**
     * Assigned in `onViewCreated` and nulled in `onDestroy`. The loader callbacks check it before
     * touching the list.
     */
    private StickyListHeadersRecyclerGridView listView;

    @Override
    public final void onLoadFinished(Loader<ArrayList<InfoItem>> loader, ArrayList<InfoItem> data)
    {
        // Null or empty results, including the null returned after a loading error, leave the list
        // unchanged.
        if (listView != null && data != null && !data.isEmpty() && !isActivityGone())
        {
            // A single help entry is shown directly instead of as a list
            if (data.size() == 1)
            {
                InfoItem info = data.get(0);
                String title = info != null ? info.title : "";
                String body = null;
                if (info != null && info.description != null)
                {
                    // When auto-replace is on, "a\nb" becomes "a<br/>b". A null description passes
                    // through as a null body.
                    body = shouldAutoReply() ? info.description.replace("\n", "<br/>") : info.description;
                }
                Navigator.showHtmlDialog
                        (
                                title,
                                body,
                                "file://" + FileStorage.getInstance(getContext()).getRootPath(),
                                -1,
                                false,
                                true,
                                getChildFragmentManager()
                        );
                return;
            }

            // Every click starts a separate background task for the clicked item, and the result
            // is shown only while the activity is present.
            listView.setAdapter(new HelpItemAdapter(data, new ItemInfo<InfoItem>()
            {
                @Override
                public void onItemClick(final InfoItem itemInfo)
                {
                    if (itemInfo == null)
                    {
                        return;
                    }

                    TaskRunner.execute(new BackgroundTask()
                    {

                        @Override
                        public final ArticleInfo compute() throws Exception
                        {
                            return loadArticleInfo();
                        }

                        @Override
                        public final void onResult(Object result)
                        {
                            ArticleInfo articleInfo = (ArticleInfo) result;
                            if (!isActivityGone())
                            {
                                String body = articleInfo != null ? articleInfo.content : null;
                                if (articleInfo != null && articleInfo.title != null)
                                {
                                    // The database title overwrites the list item's own title, so
                                    // the dialog and any later rebind of that row use it.
                                    itemInfo.title = articleInfo.title;
                                }
                                String title = itemInfo.title;
                                // When the article is not found, a null body is passed to the
                                // dialog together with the list title.
                                if (body != null)
                                {
                                    body = shouldAutoReply() ? body.replace("\n", "<br/>") : body;
                                }
                                Navigator.showHtmlDialog
                                        (
                                                title,
                                                body,
                                                "file://" + FileStorage.getInstance(MorePanelHelpFragment.this.getContext()).getRootPath(),
                                                -1,
                                                false,
                                                true,
                                                MorePanelHelpFragment.this.getChildFragmentManager()
                                        );
                            }
                        }

                        // Runs on the background thread. The first query only serves the analytics
                        // event, and its failure is logged without stopping the article lookup at
                        // the end.
                        private ArticleInfo loadArticleInfo()
                        {
                            int articleId = itemInfo.id;
                            Database db = DatabaseHelper.getInstance(MorePanelHelpFragment.this.getContext());

                            try
                            {
                                // The id is an int concatenated into the SQL. Column 2 of the
                                // result is `zarticle.ztitle`, which is the only column read.
                                try (Cursor curArticle = db.rawQuery
                                        (
                                                " SELECT  " +
                                                        " (select zname FROM zguide where zisselected=1 limit 1)" +
                                                        ",ZARTICLECATEGORY.zname" +
                                                        ",zarticle.ztitle" +
                                                        " FROM zarticle" +
                                                        " LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY" +
                                                        " WHERE  zarticle.zidmtrip=" + String.valueOf(articleId), null
                                        ))
                                {
                                    // No matching article row means no analytics event is logged.
                                    if (curArticle != null && curArticle.moveToFirst())
                                    {
                                        String title = curArticle.getString(2);
                                        Bundle params = new AnalyticsParams()
                                                .put("item_id", articleId)
                                                .put("item_category", "article")
                                                .put("item_name", title)
                                                .bundle;

                                        EventAnalytics.logEvent(db.context, "view_item", params);
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                ErrorLogger.log(e, false);
                            }

                            // The article is fetched by the same id whether or not the analytics
                            // query succeeded.
                            return ArticleInfo.findById(itemInfo.id, DatabaseHelper.getInstance(MorePanelHelpFragment.this.getContext()));
                        }
                    });
                }
            }));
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
        listView = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.setup(listView, false, 1, getContext());
        getLoaderManager().initLoader(0, null, this);
    }

    @NonNull
    @Override
    public final Loader<ArrayList<InfoItem>> onCreateLoader(int i, Bundle bundle)
    {
        // Same loader shape as the data loader in `MorePanelFragment`. `onStartLoading` forces a
        // fresh background load each time the loader starts.
        return new AsyncTaskLoader<ArrayList<InfoItem>>(getActivity())
        {
            @Override
            public final ArrayList<InfoItem> loadInBackground()
            {
                return loadData();
            }

            private ArrayList<InfoItem> loadData()
            {
                try
                {
                    // Any exception from `loadItems` is logged and turned into a null result,
                    // which `onLoadFinished` ignores.
                    return MorePanelHelpFragment.this.loadItems();
                }
                catch (Exception e)
                {
                    ErrorLogger.log(e, false);
                }

                return null;
            }

            @Override
            public final void onStartLoading()
            {
                super.onStartLoading();
                forceLoad();
            }
        };
    }

    /**
     * Returns false when there are no arguments or the key is absent, since `Bundle.getBoolean`
     * defaults to false.
     */
    public final boolean shouldAutoReply()
    {
        return getArguments() != null && getArguments().getBoolean("auto_repl_bl");
    }

    /**
     * Removes the adapter so the list no longer holds rows from the reset loader.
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

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The loader is destroyed first so later callbacks cannot reach the list released below.
        getLoaderManager().destroyLoader(0);
        if (listView != null)
        {
            listView.release();
            listView = null;
        }
    }

    /**
     * Called on the loader's background thread. The 22 passed here is the same value
     * `MorePanelFragment` uses as its Help row id.
     */
    protected ArrayList<InfoItem> loadItems()
    {
        return InfoItem.getItems(22, null, DatabaseHelper.getInstance(getContext()));
    }

    /**
     * Click handling comes from the `ItemInfo` listener given to `BaseListAdapter`. This subclass
     * adds ids and the row layout.
     */
    final class HelpItemAdapter extends BaseListAdapter
    {
        public HelpItemAdapter(List<InfoItem> data, ItemInfo<InfoItem> listener)
        {
            super(data, listener);
        }

        @Override
        public final long getItemId(int position)
        {
            InfoItem item = (InfoItem) getItem(position);
            // Returns -1 when the position has no item.
            return item != null ? item.id : -1;
        }

        @NonNull
        @Override
        public final BaseViewHolder createViewHolder(@NonNull ViewGroup parent, int viewType, ItemInfo listener)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_v3_item_navigation_no_icon, parent, false);
            return new HelpItemViewHolder(view, listener);
        }
    }

    /**
     * Static, so holders keep no reference to the fragment. They get the click listener only
     * through the constructor.
     */
    static final class HelpItemViewHolder extends BaseViewHolder
    {
        private final TextView buttonView;

        @Override
        public final void bind(Object obj)
        {
            InfoItem info = (InfoItem) obj;
            // `super.bind` receives the item before its title is written to `buttonView`.
            super.bind(info);

            buttonView.setText(info.title);
        }

        public HelpItemViewHolder(View itemView, ItemInfo listener)
        {
            super(itemView, listener);
            itemView.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);
            buttonView = itemView.findViewById(R.id.itemBtn1);
        }
    }
}
