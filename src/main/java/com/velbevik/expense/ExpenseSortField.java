/*
 * Lists the expense sort fields, each tied to the string resource for its label.
 */
package com.velbevik.expense;

import com.runawaytrips.guides.alicante.R;

public enum ExpenseSortField
{
    DATE(R.string.Date),
    PAYMENT_METHOD(R.string.Payment_method),
    CURRENCY(R.string.Currency),
    TYPE(R.string.Type);

    public final int textResId;

    ExpenseSortField(int p_textResId)
    {
        textResId = p_textResId;
    }

    /**
     * Searches the constants by label resource; an id that matches none yields DATE rather than
     * null.
     */
    public static ExpenseSortField fromResId(int resId)
    {
        for (final ExpenseSortField s : ExpenseSortField.values())
        {
            if (s.textResId == resId)
            {
                return s;
            }
        }
        return ExpenseSortField.DATE;
    }
}
