/*
 * Holds one expense, built either empty or from a server JSON object, and writes itself back to
 * JSON with toJson. Each direction runs inside a single try, so the first failure stops the
 * remaining fields: fields handled before it keep their values and later ones stay at their
 * defaults. The caller passes in the date formatters; none are held here.
 */
package com.velbevik.expense;

import com.velbevik.guide.Currency;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Expense
{
    public Date date;
    public int serverId;
    public int voyageId;
    public int pendingFlag;
    public int id;
    public String uid;
    public double amount;
    public Currency currency;
    public String note;
    public RefItem category;
    public RefItem paymentMode;
    public String receiptUrl;
    public String receiptName;
    public String vendor;
    public boolean synced;
    public String idLocal;
    public Date updatedAt;
    public boolean deleted = false;


    public Expense ()
    {

    }
    
    public Expense(org.json.JSONObject item, SimpleDateFormat df, SimpleDateFormat sdfUpdate, int tripId, int pendingFlag)
    {
        // A missing number comes back as 0 from optInt and as NaN from optDouble, and a missing
        // string as empty text. A date that df cannot parse throws here, which leaves updatedAt
        // and idLocal unset.
        try
        {
            voyageId = tripId;
            this.pendingFlag = pendingFlag;
            serverId = item.optInt("id");
            amount = item.optDouble("amount");
            currency = new Currency(item.optInt("currency_id"));
            note = StringUtils.nullToEmpty(item.optString("note"));
            // The presigned_url value is kept in receiptUrl, and toJson writes it back under the
            // key receipt.
            receiptUrl = StringUtils.nullToEmpty(item.optString("presigned_url"));
            receiptName = StringUtils.nullToEmpty(item.optString("receipt_name"));
            vendor = StringUtils.nullToEmpty(item.optString("vendor"));
            category = new RefItem(item.optInt("voyage_expense_category_id"));
            paymentMode = new RefItem(item.optInt("voyage_expense_payment_mode_id"));
            if (df != null)
            {
                date = df.parse(item.optString("date"));
            }
            if (sdfUpdate != null)
            {
                updatedAt = sdfUpdate.parse(item.optString("updated_at"));
            }
            idLocal = StringUtils.nullToEmpty(item.optString("id_local"));
        }
        catch (Exception e)
        {
            ErrorLogger.log(e, false);
        }
    }
    
    public final org.json.JSONObject toJson(SimpleDateFormat df)
    {
        // Text fields are added only when non-empty, and the reference fields only when non-null.
        // If amount is NaN, the put throws and an empty object is returned.
        org.json.JSONObject item = new org.json.JSONObject();
        try
        {
            item.put("amount", amount);
            if (currency != null)
            {
                item.put("currency_id", currency.dbId);
            }
            if (!StringUtils.isEmpty(note))
            {
                item.put("note", note);
            }
            if (!StringUtils.isEmpty(receiptUrl))
            {
                item.put("receipt", receiptUrl);
            }
            if (!StringUtils.isEmpty(receiptName))
            {
                item.put("receipt_name", receiptName);
            }
            if (!StringUtils.isEmpty(vendor))
            {
                item.put("vendor", vendor);
            }
            if (category != null)
            {
                item.put("voyage_expense_category_id", category.id);
            }
            if (paymentMode != null)
            {
                item.put("voyage_expense_payment_mode_id", paymentMode.id);
            }
            // id_local is always written, but a null idLocal makes put remove the key instead.
            item.put("id_local", idLocal);
            if (date != null)
            {
                // Needs df whenever date is set; a null df throws here after the other fields are
                // already in.
                item.put("date", df.format(date));
            }
        }
        catch (Exception e)
        {
            ErrorLogger.log(e, false);
        }
        return item;
    }
}
