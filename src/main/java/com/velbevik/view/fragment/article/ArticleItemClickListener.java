package com.velbevik.view.fragment.article;

import android.view.View;
import android.widget.AdapterView;

/**
 * Handles the click events for the items in the list view.
 *
 */
final class ArticleItemClickListener implements
		AdapterView.OnItemClickListener
{
	// --------------------------------------------------------------------------------------------
	// Members
	// --------------------------------------------------------------------------------------------

	// --------------------------------------------------------------------------------------------
	// Reference to the parent fragment.

	private final ArticleListFragment fragment;

	// --------------------------------------------------------------------------------------------
	// Constructor
	// --------------------------------------------------------------------------------------------

	/**
	 * Instantiates the click listener for the list view items.
	 *
	 * @param fragment
	 *            Reference to the parent fragment class.
	 */
	public ArticleItemClickListener(final ArticleListFragment fragment) {
		this.fragment = fragment;
	}

	// --------------------------------------------------------------------------------------------
	// Event Handlers
	// --------------------------------------------------------------------------------------------

	@Override
	public final void onItemClick(final AdapterView parent, final View view,
								  final int index, final long id)
	{
		// Only the index is forwarded. The row id is ignored, and the fragment reads the item from
		// the adapter itself.
		fragment.onArticleClick(parent, index);
	}
}
