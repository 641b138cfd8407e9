/*
 * Parses a JSON array string into ReceiptItems, passing each element's index and object. Null or
 * empty input, invalid JSON or an empty array give an empty list, and an exception partway keeps
 * the items built so far.
 */
package com.velbevik.calendar;

import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.travel.receipt.ReceiptItem;

import java.util.ArrayList;

public final class ReceiptJsonParser
{
    public static ArrayList<ReceiptItem> parseReceipts(String receiptResponse)
    {
        final ArrayList<ReceiptItem> results = new ArrayList<>();
        if (StringUtils.isEmpty(receiptResponse))
        {
            return results;
        }

        try
        {
            final org.json.JSONArray response = new org.json.JSONArray(receiptResponse);
            if (response.length() == 0)
            {
                return results;
            }

            for (int j = 0; j < response.length(); j++)
            {
                // optJSONObject yields null for an element that is not an object, and that null is
                // handed on to ReceiptItem.
                final ReceiptItem rec = new ReceiptItem(j, response.optJSONObject(j));
                results.add(rec);
            }
        }
        catch (Exception ignore)
        {
            ErrorLogger.log(ignore, false);
        }

        return results;
    }
}
