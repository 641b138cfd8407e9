package com.velbevik.dao.model.item;

/**
 * A filter card of the map's card strip. type is the filter type the card selects (its label comes
 * from FilterRepository.getLabel) and selected whether the user picked it; cards carry their
 * CardItem as the card view's tag.
 */
public class CardItem {
    public final int type;
    public boolean selected;

    public CardItem(int type) {
        this.type = type;
    }
}
