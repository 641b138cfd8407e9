package com.velbevik.view.fragment.travel.receipt;

import org.json.JSONObject;

/**
 * One receipt of the server's receipt list: its position in that list and its JSON.
 */
public final class ReceiptItem {
    public final int position;
    public final JSONObject data;

    public ReceiptItem(int position, JSONObject data) {
        this.position = position;
        this.data = data != null ? data : new JSONObject();
    }
}
