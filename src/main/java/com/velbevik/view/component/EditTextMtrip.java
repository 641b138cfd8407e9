/*
 * Wraps an AppCompatEditText inside a TextInputLayoutM with a clear button, built from a layout
 * that subclasses can swap through getLayout. initView inflates that layout, copies the XML
 * attributes onto the field, and wires three listeners that share editText and cleanButton. Typing
 * clears any error and toggles the button, a focus change toggles it, and a click on it empties
 * the field. Most public methods forward to the inner field or to the input layout; several of
 * them tolerate a null editText.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.design.widget.TextInputLayoutM;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.velbevik.config.ResourceIds;
import com.velbevik.tools.ViewUtils;
import com.velbevik.tools.StringUtils;
import com.runawaytrips.guides.alicante.R;

public class EditTextMtrip extends FrameLayout {

    private TextInputLayoutM inputLayout;
    /**
     * The inner field; assigned only in initView, which both constructors call.
     */
    AppCompatEditText editText;
    /**
     * Shown only while the field has focus and holds more than two characters.
     */
    View cleanButton;
    /**
     * Optional caller action, run before the clean button empties the field.
     */
    View.OnClickListener cleanClickListener;

    private void initView(final Context context, AttributeSet attrs) {
        // Inflated without a parent and attached by addView at the end, after every listener is in
        // place.
        final View root = inflate(context, getLayout(), null);
        inputLayout = (TextInputLayoutM) root.findViewById(R.id.textFieldTIL);
        editText = (AppCompatEditText) root.findViewById(R.id.textFieldET);
        // In the layout editor, a red box with a minimum size makes the view easy to spot.
        if (isInEditMode()) {
            setBackgroundColor(Color.RED);
            setMinimumHeight(60);
            setMinimumWidth(150);
        }
        if (attrs!=null) {
            // Attributes are read by index from the ratingAttrs styleable. Each default means "not
            // set", so the field keeps its own value.
            TypedArray mTypedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ratingAttrs, 0, 0);
            // The input type is applied only when the attribute is set, so the field keeps its own
            // otherwise.
            if (mTypedArray.hasValue(9)) editText.setInputType(mTypedArray.getInt(9, InputType.TYPE_NULL));
            int gravity = mTypedArray.getInt(3, 0);
            // A gravity of zero counts as unset.
            if (gravity!=0) editText.setGravity(gravity);
            int lines = mTypedArray.getInt(6,-1);
            // Negative line counts count as unset; zero is applied.
            if (lines>=0) editText.setLines(lines);
            int minLines = mTypedArray.getInt(7,-1);
            if (minLines>=0) editText.setMinLines(minLines);
            int maxLines = mTypedArray.getInt(5,-1);
            if (maxLines >=0) editText.setMaxLines(maxLines);
            int imeOptions = mTypedArray.getInt(10,EditorInfo.IME_NULL);
            if (imeOptions!= EditorInfo.IME_NULL) editText.setImeOptions(imeOptions);
            boolean showSeparator = mTypedArray.getBoolean(12, true);
            // The separator is hidden only when the attribute is explicitly false.
            if (!showSeparator)
            root.findViewById(R.id.separatorIV).setVisibility(View.GONE);
            int textColor = mTypedArray.getColor(2, Color.WHITE);
          // White serves as the "unset" marker, so an explicit white text color is not applied and
          // the field keeps its default.
          if (textColor!= Color.WHITE) editText.setTextColor(textColor);
            // The hint is placed on the input layout rather than on the inner field.
            inputLayout.setHint(mTypedArray.getString(4));
            int maxlength = mTypedArray.getInt(8, -1);
            InputFilter filterArray;
            // A length of zero or less adds no filter; a length of 20 keeps at most 20 characters.
            if (maxlength > 0) {
                filterArray = new InputFilter.LengthFilter(maxlength);
                editText.setFilters(new InputFilter[]{filterArray});
            }
            inputLayout.setErrorEnabled(mTypedArray.getBoolean(11, false));
            mTypedArray.recycle();
        }
        cleanButton = root.findViewById(R.id.cleanTextFieldITV);
        // Starts hidden, since the field is empty and unfocused.
        cleanButton.setVisibility(View.INVISIBLE);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public final void afterTextChanged(Editable editable) {
                // Any edit clears an error that was shown earlier.
                setErrorEnabled(false);
                setError(null);
                // The button needs focus and at least three characters: "ab" hides it, "abc" shows
                // it.
                boolean hasText = editText.hasFocus() && editable.length()>2;
                cleanButton.setVisibility(hasText ? View.VISIBLE : View.INVISIBLE);
            }
        });
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener runs before the text is cleared, so it can still read the
                // old text.
                if (cleanClickListener!=null){
                    cleanClickListener.onClick(v);
                }
                // Clearing fires afterTextChanged, which hides the button because the length drops
                // to zero.
                editText.setText("");
                // The keyboard is shown again so the user can type straight away.
                ViewUtils.showKeyboard(editText);
            }
        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (cleanButton != null) {
                    // Applies the same three-character rule as hasValidText, so focusing a short
                    // text keeps the button hidden.
                    if (hasFocus && hasValidText()) {
                        cleanButton.setVisibility(View.VISIBLE);
                        return;
                    }
                    cleanButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        addView(root);
    }

    public void setErrorEnabled(boolean enable) {
        inputLayout.setErrorEnabled(enable);
    }

    public void setError(String error) {
        inputLayout.setError(error);
    }

    public final boolean hasValidText() {
        // More than two characters counts as valid; a null field or null text counts as invalid.
        return editText != null && getText()!=null && getText().toString().length()>2;
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setText(String text) {
        if (editText != null) {
            // Clearing first means a null or empty argument leaves the field blank rather than
            // unchanged.
            editText.setText("");
            if (!StringUtils.isEmpty(text))
                editText.setText(text);
        }
    }

    /**
     * Same as setText: the field is cleared first, so null or empty text leaves it blank.
     */
    public final void setTextSafe(String text) {
        setText(text);
    }

    public final void setValue(String text) {
        setText(text);
    }

    public EditTextMtrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public EditTextMtrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public final void appendText(String text) {
        if (editText != null) {
            editText.setText("");
            // Same as setText, except the new text is added with append on the emptied field.
            if (!StringUtils.isEmpty(text))
                editText.append(text);
        }
    }

    public void setEditTextOnClickListener(OnClickListener listener) {
        editText.setOnClickListener(listener);
    }

    public EditText getEditText() {
        return editText;
    }

    public EditText getTextFieldET() {
        return editText;
    }

    public final boolean isTextEmpty() {
        return (editText == null || getText()==null || StringUtils.isEmpty(getText().toString()));
    }

    public void setHint(String hint) {
        inputLayout.setHint(hint);
        // Clearing the inner field's hint leaves the input layout's hint as the only one shown.
        editText.setHint("");
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner field and the clean button change state; this frame's own enabled flag is
        // left as it was.
        editText.setEnabled(enabled);
        cleanButton.setEnabled(enabled);
    }

    public final void addTextWatcher(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public final void removeTextWatcher(TextWatcher watcher) {
        editText.removeTextChangedListener(watcher);
    }
    /**
     * A replacement layout must contain textFieldTIL, textFieldET and cleanTextFieldITV, plus
     * separatorIV when showSeparator is false.
     */
    protected int getLayout() {
        return R.layout.edit_field_mtrip;
    }

    public void setCleanBtnOnClickListener(OnClickListener listener) {
        this.cleanClickListener = listener;
    }

    public final void clearText() {
        if (editText!=null) editText.setText("");
    }

    public void setInputType(int inputType) {
        if (editText!=null) editText.setInputType(inputType);
    }

    public void setImeOptions(int actionCustomOptionAction) {
        if (editText!=null)editText.setImeOptions(actionCustomOptionAction);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
     if (editText!=null) editText.setOnEditorActionListener(listener);
    }
}
