/*
 * Resets the tag selection for the dialog's subject, pass-tour flag and POI through
 * TagQueryHelper, hands loader id 0 and the dialog to the loader manager, then tells the host.
 */
package com.velbevik.view.fragment.choice;

import android.view.View;

import com.velbevik.database.DatabaseHelper;
import com.velbevik.guide.TagQueryHelper;

final class DisplayAllClickListener implements View.OnClickListener {

  private final TagFilterDialog fragment;

  public DisplayAllClickListener(TagFilterDialog fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View view) {
    final TagFilterDialog.TagFragmentHost selectionListener = fragment.findHost();
    // With no host nothing is changed, so the database and list stay as they were.
    if (selectionListener == null) {
      return;
    }
    TagQueryHelper.updateTagSelection(fragment.subjectId, fragment.passTour,fragment.poiForSkipTheLine,DatabaseHelper.getInstance(fragment.getContext()), null);
    fragment.getLoaderManager().restartLoader(0, null, fragment);
    selectionListener.onTagsChanged();
  }
}
