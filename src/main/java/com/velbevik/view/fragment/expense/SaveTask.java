/*
 * Checks and saves the edited expense through the WaitingButton task cycle. canStart checks the
 * inputs and marks the first bad field. execute copies the form into the expense, stores any
 * picked picture locally and saves the expense to the database. onResult then either shows an
 * error, uploads the receipt and finishes once the upload completes, or finishes at once. The task
 * reads the fragment's views, tags and expense directly, so LoadTask must have finished before a
 * save.
 */
package com.velbevik.view.fragment.expense;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.google.android.material.snackbar.Snackbar;
import com.velbevik.Navigator;
import com.velbevik.database.DatabaseHelper;
import com.velbevik.database.PictureStore;
import com.velbevik.format.FormatLocales;
import com.velbevik.expense.ExpenseSync;
import com.velbevik.offline.response.ApiResponse;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.util.DateUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.runawaytrips.guides.alicante.R;

import java.io.File;
import java.util.Date;
import java.util.UUID;

final class SaveTask implements WaitingButton.WaitingTask<ApiResponse<Boolean>> {
    final ExpenseEditFragment fragment;

    SaveTask(ExpenseEditFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The checks run in order and stop at the first failure, so only one field shows an error at a
     * time. The amount must parse to at least 1: "0.5" fails, "12" passes, and text that does not
     * parse is caught and marked the same way.
     */
    @Override
    public final boolean canStart() {
        try {
            if (StringUtils.isEmpty(fragment.amountField.getText()) || Double.parseDouble(fragment.amountField.getText().toString()) < 1) {
                fragment.amountField.setError(fragment.getString(R.string.Please_fill_every_fields));
                return false;
            }
        } catch (Exception ex) {
            fragment.amountField.setError(fragment.getString(R.string.Please_fill_every_fields));
            return false;
        }

        // The date tag must be a positive epoch value.
        if (fragment.dateView.getTag() == null || (long) fragment.dateView.getTag() < 1) {
            fragment.dateView.setError(fragment.getString(R.string.Please_fill_every_fields));
            return false;
        }

        // The category needs a positive id, while the payment mode only has to be present.
        if (fragment.expense.category == null || fragment.expense.category.id <= 0) {
            fragment.categoryView.setError(fragment.getString(R.string.Please_fill_every_fields));
            return false;
        }

        if (fragment.expense.paymentMode == null) {
            fragment.paymentMethodView.setError(fragment.getString(R.string.Please_fill_every_fields));
            return false;
        }

        if (fragment.expense.currency == null || !fragment.expense.currency.isValid()) {
            fragment.currencyButton.setError(fragment.getString(R.string.Please_fill_every_fields));
            return false;
        }

        return true;
    }

    @Override
    public final ApiResponse<Boolean> execute() {
        ApiResponse<Boolean> res = new ApiResponse<>();

        try {
            // The field texts and the date tag, as set by onDateChanged, are copied into the
            // expense here.
            fragment.expense.amount = StringUtils.parseDoubleOr(fragment.amountField.getText().toString(), 0);
            fragment.expense.date = new Date((long) fragment.dateView.getTag());
            fragment.expense.updatedAt = DateUtils.getUtcNow();
            fragment.expense.note = fragment.noteField.getText().toString();
            fragment.expense.vendor = fragment.vendorField.getText().toString();

            // voyageId and pendingFlag are filled only when they are not already positive, so an
            // existing expense keeps its own values.
            if (fragment.expense.voyageId <= 0) {
                DatabaseHelper.getInstance(fragment.getContext());
                fragment.expense.voyageId = AppSettings.getVoyageId();
            }

            Context ctx = fragment.getContext();
            if (fragment.expense.pendingFlag <= 0) {
                fragment.expense.pendingFlag = AppPreferences.getInstance(ctx).getAccount(ctx).id;
            }

            // Picture handling runs only for a newly picked Uri that resolves to a path. Otherwise
            // the expense keeps the receiptUrl it was loaded with.
            if (fragment.pictureUri != null && !StringUtils.isEmpty(CursorUtils.getPathFromUri(fragment.pictureUri, fragment.getActivity()))) {

                if (StringUtils.isEmpty(fragment.expense.receiptName))
                    fragment.expense.receiptName = "local_" + UUID.randomUUID().toString() + ".jpg";

                File nameFile = fragment.getPictureFile(ctx);
                // The picture is written only when no file exists yet at the receipt path.
                if (!nameFile.exists()) {
                    PictureStore.saveFromUri(nameFile.getAbsolutePath(), fragment.pictureUri, fragment.getActivity());
                }
                // This URL follows the same user_pictures path that uploadPicture uses as its
                // object key.
                fragment.expense.receiptUrl = String.format(FormatLocales.locale, "https://cdn.travelapp.example/user_pictures/%d/voyages/%d/%s", fragment.expense.pendingFlag, fragment.expense.voyageId, fragment.expense.receiptName);
            }

            // The code is 200 when the database save succeeds and -500 when it fails or throws.
            // onResult checks it through isSuccess.
            res.code = ExpenseSync.saveExpense(fragment.expense, false, DatabaseHelper.getInstance(fragment.getContext())) ? 200 : -500;
        } catch (Exception ex) {
            res.code = -500;
            ErrorLogger.log(ex, true);
        }

        return res;
    }

    /**
     * Returns false in every case.
     */
    @Override
    public final boolean onResult(ApiResponse<Boolean> res) {

        if (fragment.isActivityGone()) {
            return false;
        }

        try {
            if (!res.isSuccess()) {
                Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.An_error_has_occured__please_try_later), Snackbar.LENGTH_SHORT).show();
                return false;
            }

            // When there is a receipt name, the screen stays open until the S3 transfer reaches
            // COMPLETED; other states are ignored. With no receipt name, editing finishes at once.
            if (fragment.expense != null && !StringUtils.isEmpty(fragment.expense.receiptName)) {
                fragment.uploadPicture(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        if (state == TransferState.COMPLETED) {
                            if (!fragment.isActivityGone())
                                fragment.finishEditing();
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        if (fragment.isActivityGone())
                            return;

                        // An exception's message is added to the dialog text. A null exception,
                        // which uploadPicture passes when there is no receipt name, gets a
                        // snackbar instead.
                        if (ex != null) {
                            BaseMtripActivity act = (BaseMtripActivity) fragment.getActivity();
                            Navigator.showMessage(fragment.getString(R.string.An_error_has_occured__please_try_later) + "\n" + ex.getMessage(), act);
                        } else {
                            Snackbar.make(fragment.coordinatorLayout, fragment.getString(R.string.An_error_has_occured__please_try_later), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }, fragment.getContext());
            } else
                fragment.finishEditing();
        } catch (
                Exception ex) {
            ((BaseMtripActivity) fragment.getActivity()).showErrorMessage(R.string.An_error_has_occured__please_try_later);
            ErrorLogger.log(ex, false);
        }
        return false;
    }

    @Override
    public final void onStart() {
    }
}
