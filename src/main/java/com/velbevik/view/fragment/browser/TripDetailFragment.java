package com.velbevik.view.fragment.browser;

import com.velbevik.view.fragment.poi.PoiSubjectFragment;

/**
 * The place pages inside choice/TripDialogFragment: the pager over the POIs of the subject given
 * under "SUBJECT_ID_MTRIP_1" (PoiSubjectFragment), with the dialog's arguments as they are.
 */
public class TripDetailFragment extends PoiSubjectFragment {
}
