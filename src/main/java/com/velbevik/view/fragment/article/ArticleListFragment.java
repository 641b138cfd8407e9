/*
 * Shows a database-backed tree of guide articles as a flat list that the user drills into. The
 * root level is listed under the string argument read in onViewCreated and is loaded off the UI
 * thread by the loader started in onActivityCreated. Clicks arrive through
 * ArticleItemClickListener at onArticleClick, which either opens an article in an HTML dialog or
 * swaps in an adapter for the next level and records that level's id under CURRENT_ARTICLE in the
 * activity's session state. isContentReady reads that id back to step one level up, and onDestroy
 * removes it.
 */
package com.velbevik.view.fragment.article;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.ArticleInfo;
import com.velbevik.guide.ArticleDao;
import com.velbevik.guide.InfoItem;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ArticleListFragment extends BaseMtripFragment implements
		LoaderManager.LoaderCallbacks, BaseMtripFragment.BackNavigationHandler {

	/**
	 * Null once onDestroy runs, which the loader callbacks check before touching it.
	 */
	ListView listView;
	/**
	 * Parent key of the root level, taken from the fragment arguments; keyHoldsArticle splits it
	 * into whole numbers, so it may list several ids.
	 */
	private String articleKey;
	/**
	 * Last clicked item; onArticleClick may overwrite its title with the one stored in
	 * ArticleInfo.
	 */
	InfoItem selectedItem;

	// ---------------------------------------------------------------------------------------------
	// Fragment Lifecycle
	// ---------------------------------------------------------------------------------------------

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container,
							 final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.guide_tree_article_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(final View view,
							  final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		listView = view.findViewById(R.id.moreListView);
		listView.setItemsCanFocus(false);
		// Clicks are forwarded to onArticleClick with the adapter position.
		listView.setOnItemClickListener(new ArticleItemClickListener(this));
		// getArguments() must be non-null here; the string is used unchanged as the parent key of
		// the first query.
		articleKey = getArguments().getString("facebook-session-2");
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 is the one onDestroy destroys; initLoader reuses a live loader with that id
		// instead of creating a new one.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((BaseMtripActivity) getActivity()).getSessionHelper().remove("CURRENT_ARTICLE");
		// Nulling the list view makes onLoadFinished and onLoaderReset skip any result that
		// arrives after destruction.
		listView = null;
		selectedItem = null;
		articleKey = null;
		getLoaderManager().destroyLoader(0);
	}

	//----------------------------------------------------------------------------------------------
	// Loader
	//----------------------------------------------------------------------------------------------
	@Override
	public final Loader<ArrayList<InfoItem>> onCreateLoader(int id, Bundle args) {
		// The loader reads articleKey from this fragment when the background load runs, not when
		// the loader is created.
		return new AsyncTaskLoader<ArrayList<InfoItem>>(getActivity())
		{
			private ArrayList<InfoItem> loadArticles()
			{
				try
				{
					// Query the articles of the current key.
					ArrayList<InfoItem> articles =
							ArticleDao.getArticlesByParent(articleKey,
									DatabaseHelper.getInstance(ArticleListFragment.this.getContext()));

					// Filter the result.
					removeHiddenArticles(articles);

					return articles;
				}
				catch (Exception e)
				{
					// Any query or filter failure is logged and becomes a null result, which
					// onLoadFinished treats like an empty list.
					ErrorLogger.log(e, false);
				}

				return null;
			}

			@Override
			public ArrayList<InfoItem> loadInBackground()
			{
				return loadArticles();
			}

			@Override
			protected void onStartLoading()
			{
				super.onStartLoading();
				// forceLoad on every start means no result is reused: each start queries the
				// articles again.
				forceLoad();
			}
		};
	}

	@Override
	public final void onLoadFinished(Loader loader, Object data)
	{
		// Unchecked cast; the loader built in onCreateLoader delivers an ArrayList of InfoItem or
		// null.
		ArrayList<InfoItem> articles = (ArrayList<InfoItem>) data;

		// Check fragment state.
		if (listView == null
				|| articles == null
				|| articles.isEmpty()
				|| isActivityGone())
		{
			// An empty or failed load leaves the adapter untouched, so the list keeps what it
			// showed before.
			return;
		}

		listView.setAdapter(new ArticleAdapter(articles));
	}

	@Override
	public final void onLoaderReset(final Loader loader) {
		if (listView != null && !isActivityGone())
		{
			// Clearing the adapter drops the reference to the old result list.
			listView.setAdapter(null);
		}
	}

	//----------------------------------------------------------------------------------------------
	// User Events Handlers
	//----------------------------------------------------------------------------------------------

	// Opens the clicked article, or lists its children when it has more than one.
	final void onArticleClick(final AdapterView parent, final int index)
	{
		// The position is resolved through the adapter, so it follows whichever level the list
		// currently shows.
		selectedItem = (InfoItem) parent.getAdapter().getItem(index);

		// The clicked id, as text, is used as the parent key; for id 42 the query uses "42".
		ArrayList<InfoItem> articlesWithIdAsACategory =
				ArticleDao.getArticlesByParent(selectedItem.id + "",
						DatabaseHelper.getInstance(getContext()));
		removeHiddenArticles(articlesWithIdAsACategory);

		if (articlesWithIdAsACategory == null || articlesWithIdAsACategory.isEmpty()) {

			// No children: the clicked item itself is shown, with its ArticleInfo content as the
			// dialog body and its ArticleInfo title when a record exists; without one the body is
			// null and the list title is kept.
			ArticleInfo location = findArticleLocation(selectedItem.id);
			final String subtitle = location != null ? location.content : null;
			if (location != null)
			{
				selectedItem.title = location.title;
			}

			// Relative resources in the HTML resolve against the offline storage root, given as a
			// file URL.
			Navigator.showHtmlDialog(selectedItem.title,
					subtitle,
					"file://" + FileStorage.getInstance(getContext()).getRootPath(),
					-1, false, true, getChildFragmentManager());

		} else if (articlesWithIdAsACategory.size() == 1){
			// A single child is opened directly instead of showing a one-entry level.
			InfoItem firstArticle = articlesWithIdAsACategory.get(0);
			ArticleInfo location = findArticleLocation(firstArticle.id);
			final String subtitle = location != null ? location.content : null;

			if (location != null)
			{
				firstArticle.title = location.title;
			}

			Navigator.showHtmlDialog(firstArticle.title,
					subtitle,
					"file://" + FileStorage.getInstance(getContext()).getRootPath(),
					-1, false, true, getChildFragmentManager());

		} else {
			if (articlesWithIdAsACategory.size() > 0) {
				// Recording the level id lets isContentReady find the way back up.
				activityDelegate.putInt("CURRENT_ARTICLE", selectedItem.id);
				listView.setAdapter(new ArticleAdapter(articlesWithIdAsACategory));
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Adapter
	//----------------------------------------------------------------------------------------------
	final class ArticleAdapter extends ArrayAdapter<InfoItem>
	{
		public ArticleAdapter(final ArrayList<InfoItem> objects) {
			super(ArticleListFragment.this.getContext(), R.layout.more_panel_list_item, objects);
		}

		@Override
		public final long getItemId(int position) {
			// Item ids come from the item's rowId, not from its position.
			return getItem(position).rowId;
		}

		@Override
		public final boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public final View getView(final int position,
								  final View convertView,
								  final ViewGroup parent)
		{
			View itemView;
			ViewHolder holder;
			// View recycling: a new row gets a ViewHolder stored as its tag, and a recycled row
			// reuses that tag.
			if (convertView == null)
			{
				itemView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.more_panel_list_item, parent, false);
				holder = new ViewHolder(itemView);
				itemView.setTag(holder);
			}
			else
			{
				itemView = convertView;
				holder = (ViewHolder) itemView.getTag();
			}

			final InfoItem item = getItem(position);
			final TextView label = holder.titleView;
			label.setBackgroundColor(Color.TRANSPARENT);
			if (item != null) {
				label.setText(String.format("%s%s", "", item.title));
			}
			else {
				label.setText("");
			}

			return itemView;
		}

		final class ViewHolder
		{
			public final TextView titleView;

			public ViewHolder(final View view)
			{
				// The icon is hidden once per inflated row, so recycled rows keep it hidden.
				view.findViewById(R.id.itemIconIV).setVisibility(View.GONE);
				titleView = view.findViewById(R.id.itemTitleTV);
			}
		}
	}

	protected final void removeHiddenArticles(final ArrayList<InfoItem> articles)
	{
		final DatabaseHelper dbHelper = DatabaseHelper.getInstance(getContext());

		// Collect the articles that are neither hidden nor blocked.
		final ArrayList<InfoItem> filtered = new ArrayList<>();
		for (InfoItem item : articles)
		{
			boolean hidden = ArticleInfo.exists(item.id, dbHelper);

			boolean blocked = InfoItem.hasEntries(
					item.id + "", dbHelper);

			if (hidden || blocked)
			{
				continue;
			}

			filtered.add(item);
		}

		// Remove the collected items from the result set.
		for (InfoItem item : filtered)
		{
			articles.remove(item);
		}
	}

	// True when the id appears as a whole number in the root key.
	private boolean keyHoldsArticle(final int articleId)
	{
		// Runs of non-digits act as separators: key "7,15" yields "7" and "15", so ids 7 and 15
		// match while 1 and 5 do not.
		return Arrays.asList(articleKey.split("\\D+")).contains(String.valueOf(articleId));
	}

	/**
	 * Returns what ArticleInfo.findById gives; callers treat null as no stored title or content.
	 */
	final ArticleInfo findArticleLocation(final int articleId)
	{
		final DatabaseHelper dbHelper = DatabaseHelper.getInstance(getContext());
		return ArticleInfo.findById(articleId, dbHelper);
	}

	@Override
	public final boolean canNavigateBack() {
		return false;
	}

	@Override
	public final boolean isContentReady() {

		// 0 means no level was recorded, which falls through to the final return false.
		int currentArticle = activityDelegate.getInt("CURRENT_ARTICLE", 0);

		// The match compares whole ids: with key "12", a current article of 1 or 2 does not match.
		if (articleKey != null && keyHoldsArticle(currentArticle)) {
			return false;
		}

		if (currentArticle > 0) {

			// Moving up one level: the recorded article's parent becomes the current level when it
			// still has children.
			int articleParentId = ArticleDao.getParentId(currentArticle,
					DatabaseHelper.getInstance(getContext()));


			if (articleParentId > 0) {

				ArrayList<InfoItem> articlesWithIdAsACategory =
						ArticleDao.getArticlesByParent(String.valueOf(articleParentId),
								DatabaseHelper.getInstance(getContext()));

				removeHiddenArticles(articlesWithIdAsACategory);

				if (articlesWithIdAsACategory != null && articlesWithIdAsACategory.size() > 0) {
					// Example: current 42 whose parent 10 has children; the list now shows 10's
					// children and CURRENT_ARTICLE becomes 10, so the next back step looks at 10's
					// parent.
					activityDelegate.putInt("CURRENT_ARTICLE", articleParentId);
					listView.setAdapter(new ArticleAdapter(articlesWithIdAsACategory));

					return true;
				}
			} else if (articleKey != null && !keyHoldsArticle(currentArticle)) {
				// No parent: the record is dropped and the root level listed under articleKey is
				// shown again.
				activityDelegate.remove("CURRENT_ARTICLE");

				ArrayList<InfoItem> articlesWithIdAsACategory =
						ArticleDao.getArticlesByParent(articleKey,
								DatabaseHelper.getInstance(getContext()));

				removeHiddenArticles(articlesWithIdAsACategory);
				listView.setAdapter(new ArticleAdapter(articlesWithIdAsACategory));

				return true;
			}

			// The parent has no children left, or there is no articleKey: nothing changes and
			// false is returned.
			return false;
		}
		return false;
	}
}
