/*
 * A shared click listener that does nothing; JournalMapFragment sets it on its root view.
 */
package com.velbevik.view.fragment.map.filter;

import android.view.View;

final class JournalNoOpClickListener implements View.OnClickListener {
  public static final JournalNoOpClickListener sharedListener = new JournalNoOpClickListener();

  public JournalNoOpClickListener() {
  }

  public final void onClick(View v) {
  }
}
