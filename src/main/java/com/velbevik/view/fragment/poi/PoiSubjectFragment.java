package com.velbevik.view.fragment.poi;

import com.velbevik.offline.datasource.PoiDataSource;
import com.velbevik.offline.datasource.PoiSubjectDataSource;

/**
 * Pager over the POIs of one subject (the "SUBJECT_ID_MTRIP_1" argument) of the selected guide.
 * Its keys carry this class name, so the map overlays read the same stored page position.
 */
public class PoiSubjectFragment extends PoiPagerFragment {

    @Override
    public PoiDataSource getPoiDataSource() {
        return new PoiSubjectDataSource();
    }

    @Override
    protected Class<?> getSubjectClass() {
        return PoiSubjectFragment.class;
    }

    @Override
    protected boolean shouldAutoLocate() {
        return false;
    }
}
