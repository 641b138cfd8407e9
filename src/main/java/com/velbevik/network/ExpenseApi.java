package com.velbevik.network;

import android.content.Context;

import com.velbevik.api.AuthHeader;
import com.velbevik.config.ApiEndpoints;
import com.velbevik.net.ApiClient;
import com.velbevik.offline.response.ApiResponse;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The expenses of a voyage on the app's server. Runs on the calling thread; the answer's body is
 * in ApiResponse.data.
 */
public final class ExpenseApi {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private ExpenseApi() {
    }

    /** The voyage's expenses with the expense categories and payment modes, as ExpenseSync.importExpenses reads them. */
    public static ApiResponse<String> fetchExpenses(int voyageId, Context context) {
        return ApiClient.execute(new Request.Builder().url(expensesUrl(voyageId))
                .header("Authorization", AuthHeader.create(context))
                .get().build());
    }

    /** Sends a new expense; the server answers {expense:{id}}. */
    public static ApiResponse<String> createExpense(int voyageId, JSONObject expense, Context context) {
        return ApiClient.execute(new Request.Builder().url(expensesUrl(voyageId))
                .header("Authorization", AuthHeader.create(context))
                .post(RequestBody.create(JSON, expense.toString())).build());
    }

    public static ApiResponse<String> updateExpense(int voyageId, int expenseId, JSONObject expense, Context context) {
        return ApiClient.execute(new Request.Builder().url(expensesUrl(voyageId) + "/" + expenseId)
                .header("Authorization", AuthHeader.create(context))
                .put(RequestBody.create(JSON, expense.toString())).build());
    }

    public static ApiResponse<String> deleteExpense(int voyageId, int expenseId, Context context) {
        return ApiClient.execute(new Request.Builder().url(expensesUrl(voyageId) + "/" + expenseId)
                .header("Authorization", AuthHeader.create(context))
                .delete().build());
    }

    /** A fresh download URL for the receipt image of an expense; the URL is the answer's body. */
    public static ApiResponse<String> fetchReceiptUrl(int expenseId, int voyageId, Context context) {
        return ApiClient.execute(new Request.Builder().url(expensesUrl(voyageId) + "/" + expenseId + "/receipt_url")
                .header("Authorization", AuthHeader.create(context))
                .get().build());
    }

    private static String expensesUrl(int voyageId) {
        return ApiEndpoints.baseUrl + "/voyages/" + voyageId + "/expenses";
    }
}
