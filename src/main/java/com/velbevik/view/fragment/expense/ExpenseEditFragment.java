/*
 * Edits one expense in a form. onViewCreated binds the views, attaches click listeners that call
 * back into the show*Picker methods, and starts LoadTask, which fills the form. The picker
 * callbacks write each choice into the expense and into the view's tag, and store the chosen ids
 * in preferences. SaveTask later reads the field texts and those tags back, so the tags are state
 * shared with SaveTask. A picked picture arrives through onActivityResult and gets a receipt name;
 * after a save, uploadPicture sends it to S3. The host is notified through Listener or
 * ExpenseHost, checking the parent fragment before the activity.
 */
package com.velbevik.view.fragment.expense;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.velbevik.Navigator;
import com.velbevik.async.TaskRunner;
import com.velbevik.format.FormatLocales;
import com.velbevik.guide.Currency;
import com.velbevik.expense.Expense;
import com.velbevik.expense.RefItem;
import com.velbevik.offline.FileStorage;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.CursorUtils;
import com.velbevik.tools.FontUtils;
import com.velbevik.tools.S3Helper;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.base.BaseDialogFragment;
import com.velbevik.view.fragment.base.DateDialogs;
import com.runawaytrips.guides.alicante.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

public class ExpenseEditFragment extends BaseMtripFragment implements DateDialogs.DateChangeListener, CurrencyPickerDialog.OnCurrencySelectedListener, SelectionDialog.SelectionListener {

    EditTextMtrip noteField;
    EditTextMtrip vendorField;
    Expense expense;
    ImageViewWithCallBack thumbnail;
    /**
     * Set only by setPicture. SaveTask copies the picture into local storage only when this is
     * non-null, so a receipt loaded with the expense is not copied again.
     */
    Uri pictureUri;
    View coordinatorLayout;
    View waitingView;
    EditTextMtrip amountField;
    /**
     * The tags on these views hold the current choices. dateView's tag is the date in epoch
     * milliseconds, which showDatePicker and SaveTask read.
     */
    TextView currencyButton, dateView, categoryView, paymentMethodView;
    private TextView currencySymbol, paymentMethodIcon;

    /**
     * Created in onCreate with the default locale's medium style. onDateChanged relies on it being
     * set.
     */
    private DateFormat dateFormat;

    /**
     * The path is built from voyageId, pendingFlag and receiptName, so receiptName must be set
     * first. SaveTask writes the picture to this path and uploadPicture reads it from there.
     */
    File getPictureFile(Context ctx) {
        return new File(FileStorage.getInstance(ctx).getExpenseImagePath(expense.voyageId, expense.pendingFlag, expense.receiptName));
    }

    /**
     * If neither the parent fragment nor the activity implements Listener, nothing happens.
     * SaveTask calls this after a save with no receipt, or once the receipt upload has completed.
     */
    public final void finishEditing() {
        if (getParentFragment() instanceof Listener) {
            ((Listener) getParentFragment()).onExpenseSaved();
        } else if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).onExpenseSaved();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not RESULT_OK, and any request code other than 81 or 84, leave the
        // current picture unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 81:
                    // picture picked from the gallery
                    if (data != null) {
                        setPicture(data.getData());
                    }
                    break;
                case 84:
                    // photo taken with the camera
                    setPicture(CursorUtils.getPhotoUri(getContext()));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    }

    /**
     * Clears every view and state reference. A callback that runs after this point must check
     * isActivityGone or null before it touches these fields.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dateFormat = null;
        dateView = null;
        thumbnail = null;
        currencyButton = null;
        paymentMethodIcon = null;
        paymentMethodView = null;
        categoryView = null;
        amountField = null;
        noteField = null;
        vendorField = null;
        expense = null;
        pictureUri = null;
        currencySymbol = null;
        waitingView = null;
        coordinatorLayout = null;
    }

    /**
     * An existing receiptName is kept, so replacing a picture reuses the same file name. Only an
     * expense with no name gets "local_" plus a random UUID and ".jpg".
     */
    private void setPicture(Uri uri) {
        pictureUri = uri;
        if (StringUtils.isEmpty(expense.receiptName))
            expense.receiptName = "local_" + UUID.randomUUID().toString() + ".jpg";

        ImageLoader.loadFromUri(thumbnail, pictureUri, expense.receiptName, getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.expense_edit_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // CurrencyClickListener calls showCurrencyPicker. The date, category, payment and picture
        // listeners are built with this fragment in the same way.
        coordinatorLayout = view.findViewById(R.id.myCoordinatorLayout);

        currencySymbol = view.findViewById(R.id.currencySymbolTV);
        amountField = view.findViewById(R.id.amountET);
        noteField = view.findViewById(R.id.noteET);
        vendorField = view.findViewById(R.id.vendorET);
        currencyButton = view.findViewById(R.id.currencyBtn);
        currencyButton.setOnClickListener(new CurrencyClickListener(this));

        dateView = view.findViewById(R.id.dateTV);

        View changeDate = view.findViewById(R.id.changeDateLL);
        changeDate.setOnClickListener(new DateClickListener(this));

        paymentMethodIcon = view.findViewById(R.id.paymentMethodIconTV);
        paymentMethodIcon.setTypeface(FontUtils.getTypeface(getContext()));
        paymentMethodView = view.findViewById(R.id.paymentMethodTV);

        categoryView = view.findViewById(R.id.expenseCategory);
        view.findViewById(R.id.changeExpenseCategory).setOnClickListener(new CategoryClickListener(this));
        view.findViewById(R.id.changePaymentMethod).setOnClickListener(new PaymentMethodClickListener(this));

        thumbnail = view.findViewById(R.id.thumbnailsImageView);
        // Both load outcomes hide the progress view shown by updateThumbnail.
        thumbnail.setImageCallBack(new ImageCallback() {
            @Override
            public void onLoaded() {
                hideWaiting();
            }

            @Override
            public boolean onFailed() {
                hideWaiting();
                return false;
            }
        });

        waitingView = view.findViewById(R.id.waitingPicturePB);

        view.findViewById(R.id.addAPictureBtn).setOnClickListener(new AddPictureClickListener(this));

        // Loading starts last, after every view is bound, because LoadTask.onResult writes
        // straight into these fields.
        TaskRunner.execute(new LoadTask(this));
    }

    /**
     * Checks for null because an image callback may run after onDestroy has cleared waitingView.
     */
    final void hideWaiting() {
        if (waitingView != null) {
            waitingView.setVisibility(View.GONE);
        }
    }

    /**
     * A null currency is ignored and the previous choice stays. The expense is updated only once
     * it has loaded, but the button tag and the texts are set every time.
     */
    void showCurrency(Currency currency) {
        if (isActivityGone())
            return;

        if (currency != null) {
            if (expense != null)
                expense.currency = currency;
            currencyButton.setTag(currency);
            currencyButton.setText(currency.name);
            currencySymbol.setText(currency.symbol);
        }
    }

    /**
     * key is the view id of the clicked row and picks which field the RefItem fills; any other key
     * does nothing. setError(null) clears a message that SaveTask.canStart may have set.
     */
    void showSelection(int key, RefItem selection) {
        if (selection == null)
            return;

        switch (key) {
            case R.id.changeExpenseCategory:
                if (expense != null)
                    expense.category = selection;
                categoryView.setError(null);
                categoryView.setTag(selection);
                categoryView.setText(selection.translatedName);
                break;
            case R.id.changePaymentMethod:
                if (expense != null)
                    expense.paymentMode = selection;
                paymentMethodView.setError(null);
                paymentMethodView.setTag(selection);
                paymentMethodIcon.setText(selection.symbol);
                paymentMethodView.setText(selection.translatedName);
                break;
        }
    }

    public interface Listener {
        void onExpenseSaved();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The dbId is stored under currencyKey1. LoadTask reads that key name when an expense has no
     * currency.
     */
    @Override
    public final void onCurrencySelected(Currency currency) {
        //remember last currency
        AppPreferences.getInstance(getContext()).putInt("currencyKey1", currency.dbId);
        showCurrency(currency);
    }

    /**
     * Category ids go under currencyKey3 and ids for any other key under currencyKey2. LoadTask
     * reads the same two key names when it creates a new expense.
     */
    @Override
    public final void onSelected(int key, RefItem newSelection) {
        //remember last selection
        if (key == R.id.changeExpenseCategory)
            AppPreferences.getInstance(getContext()).putInt("currencyKey3", newSelection.id);
        else
            AppPreferences.getInstance(getContext()).putInt("currencyKey2", newSelection.id);
        showSelection(key, newSelection);
    }

    @Override
    public final void onDateChanged(long date, boolean showDate) {
        if (isActivityGone())
            return;
        dateView.setTag(date);
        dateView.setText(dateFormat.format(new Date(date)));
    }

    /**
     * Reports failure through listener.onError(-1, ...) rather than throwing. It passes a null
     * exception when there is no receipt name, and the caught exception when building or starting
     * the transfer fails. The object key is
     * user_pictures/<pendingFlag>/voyages/<voyageId>/<receiptName>. For example, pendingFlag 12,
     * voyageId 7 and receiptName local_x.jpg give user_pictures/12/voyages/7/local_x.jpg, the same
     * path SaveTask puts into receiptUrl.
     */
    void uploadPicture(TransferListener listener, Context ctx) {
        try {
            if (expense == null || expense.receiptName == null || expense.receiptName.length() <= 0) {
                listener.onError(-1, null);
            } else {
                ObjectMetadata myObjectMetadata = new ObjectMetadata();
                myObjectMetadata.setContentType("image/jpeg");

                Context context = getContext();
                // the transfer utility is built once and shared
                if (S3Helper.transferUtility == null) {
                    TransferNetworkLossHandler.getInstance(context);
                    S3Helper.transferUtility = TransferUtility.builder()
                            .s3Client(S3Helper.getS3Client(context.getApplicationContext())).context(context).build();
                }
                S3Helper.transferUtility.upload("cdn.travelapp.example",
                        String.format(FormatLocales.locale, "user_pictures/%d/voyages/%d/%s", expense.pendingFlag, expense.voyageId, expense.receiptName),
                        getPictureFile(ctx), myObjectMetadata,
                        null).setTransferListener(listener);
            }
        } catch (Exception e) {
            listener.onError(-1, e);
        }
    }

    /**
     * Uses the same lookup order as finishEditing, for the ExpenseHost callback. LoadTask calls it
     * after it has filled the fields.
     */
    void notifyHostLoaded() {
        if (getParentFragment() instanceof ExpenseHost) {
            ((ExpenseHost) getParentFragment()).onExpenseLoaded();
        } else if (getActivity() instanceof ExpenseHost) {
            ((ExpenseHost) getActivity()).onExpenseLoaded();
        }
    }

    /**
     * Hides the spinner first. If there is a receipt name, it shows the spinner again while
     * ImageLoader.loadImageAt receives the name, receiptUrl and the voyage's picture directory;
     * the thumbnail callback hides it once loading ends. With no receipt name the thumbnail is
     * hidden.
     */
    void updateThumbnail(Expense expense) {
        hideWaiting();
        if (thumbnail == null)
            return;

        if (expense == null || StringUtils.isEmpty(expense.receiptName)) {
            thumbnail.setVisibility(View.GONE);
        } else {
            if (waitingView != null)
                waitingView.setVisibility(View.VISIBLE);
            Context ctx = thumbnail.getContext();
            ImageLoader.loadImageAt(expense.receiptName, expense.receiptUrl, thumbnail,
                    FileStorage.getInstance(ctx).getPictureDir(expense.voyageId, expense.pendingFlag));
        }
    }

    void showCurrencyPicker() {
        CurrencyPickerDialog.show(getChildFragmentManager(), expense != null && expense.currency != null ? expense.currency.dbId : -1);
    }

    /**
     * Reads the date from the view tag, not from the expense, because edits stay in the tag until
     * SaveTask copies them into expense.date.
     */
    void showDatePicker() {
        Object tag = dateView.getTag();
        Navigator.showDatePicker(false, tag != null ? (long) tag : -1, true, -1, -1, false, getChildFragmentManager());
    }

    /**
     * The view id serves as the selection key that comes back through onSelected into
     * showSelection.
     */
    void showCategoryPicker() {
        SelectionDialog.show(R.id.changeExpenseCategory, expense != null && expense.category != null ? expense.category.id : -1, getChildFragmentManager());
    }

    void showPaymentPicker() {
        SelectionDialog.show(R.id.changePaymentMethod, expense != null && expense.paymentMode != null ? expense.paymentMode.id : -1, getChildFragmentManager());
    }

    /**
     * Casts the parent fragment to BaseDialogFragment, so this fragment must be hosted inside one.
     */
    void showAddPicture() {
        Navigator.showAddPictureDialog((BaseDialogFragment) getParentFragment(), getContext());
    }
}
