package com.velbevik.view.fragment.map;

import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.base.BaseDialogFragment;

/**
 * Dialog holding a map child; a WaitingGPSFragment child reports the GPS status to it, and the
 * subclass passes it on to the map.
 */
public abstract class BaseMapDialogFragment extends BaseDialogFragment implements WaitingGPSFragment.GpsCallback {
}
