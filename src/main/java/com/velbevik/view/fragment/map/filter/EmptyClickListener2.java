/*
 * A shared click listener that does nothing; PoiMapFragment2 sets it on its root view.
 */
package com.velbevik.view.fragment.map.filter;

import android.view.View;

final class EmptyClickListener2 implements View.OnClickListener {
  public static final EmptyClickListener2 sharedListener = new EmptyClickListener2();

  public EmptyClickListener2() {
  }

  public final void onClick(View v) {
  }
}
