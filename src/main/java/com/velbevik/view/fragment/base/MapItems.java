package com.velbevik.view.fragment.base;

/**
 * The map regions a guide offers (its own box, its cities or city areas), as RegionBounds.loadList
 * lists them.
 */
public final class MapItems {

    private MapItems() {
    }

    /** One region: its map tile, ids, kind, center and the zoom it opens at. */
    public static final class MapItem {
        public final boolean topTen;
        public final String tile;
        public final int id;
        public final int modelId;
        public final boolean isMain;
        public final boolean isCity;
        public final boolean isGuide;
        public final org.mapsforge.a.a.a_2 center;
        public final int minZoom;

        public MapItem(boolean topTen, String tile, int id, int modelId, boolean isMain, boolean isCity, boolean isGuide,
                       org.mapsforge.a.a.a_2 center, int minZoom) {
            this.topTen = topTen;
            this.tile = tile;
            this.id = id;
            this.modelId = modelId;
            this.isMain = isMain;
            this.isCity = isCity;
            this.isGuide = isGuide;
            this.center = center;
            this.minZoom = minZoom;
        }
    }
}
