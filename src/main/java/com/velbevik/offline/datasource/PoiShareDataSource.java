package com.velbevik.offline.datasource;

import java.util.List;

/**
 * A POI of a shared voyage: by its key, or by its share id when it has one.
 */
public class PoiShareDataSource extends PoiDataSource {

    private final int poiId;
    private final int sharePoiId;

    public PoiShareDataSource(int poiId, int sharePoiId) {
        this.poiId = poiId;
        this.sharePoiId = sharePoiId;
    }

    /** The voyage's place may be one the user made (an accommodation he added). */
    @Override
    protected boolean withPrivatePlaces(int subjectId) {
        return true;
    }

    @Override
    protected void addConditions(StringBuilder where, List<String> args, Object extra) {
        if (sharePoiId > 0) {
            where.append(" AND (ZPOI.Z_PK=? OR ZPOI.ZIDSHARE=?) ");
            args.add(String.valueOf(poiId));
            args.add(String.valueOf(sharePoiId));
        } else {
            where.append(" AND ZPOI.Z_PK=? ");
            args.add(String.valueOf(poiId));
        }
    }
}
