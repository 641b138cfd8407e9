package com.velbevik.dao.model.item;

/**
 * A filter card of the map's card strip. type is the filter type the card selects (its label comes
 * from FilterRepository.getLabel); cards carry their CardItem as the card view's tag.
 */
public class CardItem {
    public final int type;

    public CardItem(int type) {
        this.type = type;
    }
}
