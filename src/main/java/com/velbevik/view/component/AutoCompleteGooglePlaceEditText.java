/*
 * Compound text field that inflates a layout holding a floating-hint input layout, a text view and
 * a clear button, then adds that layout as a child. Both constructors run initView, which applies
 * optional XML attributes and keeps the clear button hidden until the text is longer than two
 * characters. The button calls an external listener and then empties the text. Text, hint, error
 * and input settings are forwarded to the inner views, and any edit clears the error.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.design.widget.TextInputLayoutM;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velbevik.tools.StringUtils;
import com.runawaytrips.guides.alicante.R;

public class AutoCompleteGooglePlaceEditText extends FrameLayout {

    private View cleanButton;
    private TextInputLayoutM inputLayout;
    public TextView editText;

    /**
     * Optional extra action for the clear button; it runs before the text is emptied.
     */
    View.OnClickListener cleanBtnListener;


    private void initView(Context context, AttributeSet attrs) {

        final View inflated = inflate(context, R.layout.edit_field_mtrip_auto_complete_google_place, null);
        inputLayout = inflated.findViewById(R.id.textFieldTIL);
        editText = inflated.findViewById(R.id.textFieldET);

        // In a layout editor preview, sample text, a red background and a minimum size make the
        // view visible.
        if (this.isInEditMode()) {
            setTextSafe("edit_mode");
            setBackgroundColor(Color.RED);
            setMinimumHeight(60);
            setMinimumWidth(150);
        }

        if (attrs != null) {

            // Attributes are read by index from the ratingAttrs styleable. Each one is applied
            // only when it differs from its default, so unset attributes leave the inflated
            // layout's values in place.
            final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.ratingAttrs, 0, 0);

            //title text
            final int inputType = styledAttrs.getInt(9, 0);
            // The input type is applied only when the attribute is set.
            if (inputType != 0) {
                editText.setInputType(inputType);
            }

            final int gravity = styledAttrs.getInt(3, 0);
            if (gravity != 0) {
                editText.setGravity(gravity);
            }

            final int lines = styledAttrs.getInt(6, -1);
            if (lines >= 0) {
                editText.setLines(lines);
            }

            final int minLines = styledAttrs.getInt(7, -1);
            if (minLines >= 0) {
                editText.setMinLines(minLines);
            }

            final int imeOptions = styledAttrs.getInt(10, 0);
            if (imeOptions != 0) {
                editText.setImeOptions(imeOptions);
            }

            // The separator stays visible unless the attribute is explicitly false.
            final boolean showSeparator = styledAttrs.getBoolean(12, true);
            if (!showSeparator) {
                inflated.findViewById(R.id.separatorIV).setVisibility(View.GONE);
            }

            // White is the default, so an explicit white text color is not applied either.
            final int textColor = styledAttrs.getColor(2, Color.WHITE);
            if (textColor != Color.WHITE) {
                editText.setTextColor(textColor);
            }

            // The hint is always set, to null when the attribute is missing.
            inputLayout.setHint(styledAttrs.getString(4));

            // A length filter is added only for a positive maximum; for example, 30 limits input
            // to 30 characters. It replaces any filters already on the field.
            final int maxLenght = styledAttrs.getInt(8, -1);
            if (maxLenght > 0) {
                editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLenght)});
            }

            inputLayout.setErrorEnabled(styledAttrs.getBoolean(11, false));

            styledAttrs.recycle();
        }

        cleanButton = inflated.findViewById(R.id.cleanTextFieldITV);
        cleanButton.setVisibility(View.INVISIBLE);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public final void afterTextChanged(final Editable s) {
                setError(null);
                // For example, "abc" shows the clear button and "ab" hides it.
                cleanButton.setVisibility((s.length() > 2) ? View.VISIBLE : View.INVISIBLE);
            }
        });

        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                if (cleanBtnListener != null) {
                    cleanBtnListener.onClick(v);
                }
                // The external listener runs first, so it still sees the old text.
                editText.setText("");
            }
        });

        addView(inflated);
    }

    public final void setTextSafe(final String text) {
        if (editText != null) {
            // Clears first and then appends, so blank text leaves the field empty.
            editText.setText("");
            if (!StringUtils.isBlank(text)) {
                editText.append(text);
            }
        }
    }

    public void setError(final String error) {
        inputLayout.setError(error);
    }

    public AutoCompleteGooglePlaceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context, attrs);
    }
    
    public AutoCompleteGooglePlaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initView(context, attrs);
    }
    
    public CharSequence getHint() { return inputLayout.getHint(); }
    public void setHint(final String hint) {
        // The hint goes on the input layout only, and the inner field's own hint is emptied so
        // only the layout's hint shows.
        inputLayout.setHint(hint);
        editText.setHint("");
    }
    
    public CharSequence getText() { return editText.getText(); }
    
    public void setText(final String text) {
        if (editText != null) {
            // Same as setTextSafe, but sets the text directly instead of appending.
            editText.setText("");
            if (!StringUtils.isBlank(text)) {
                editText.setText(text);
            }
        }
    }
    
    public void setEditTextOnClickListener(View.OnClickListener onClickListener) {
        editText.setOnClickListener(onClickListener);
    }

    @Override
    public void setEnabled(boolean b) {
        // Only the inner field and the clear button change state. The container's own enabled flag
        // is left as it was, since super.setEnabled is not called.
        editText.setEnabled(b);
        cleanButton.setEnabled(b);
    }
    
    public void setCleanBtnOnClickListener(View.OnClickListener onClickListener) {
        cleanBtnListener = onClickListener;
    }

    public void setInputType(int inputType) {
        if (editText != null) {
            editText.setInputType(inputType);
        }
    }

    public void setImeOptions(int imeOption) {
        if (editText != null) {
            editText.setImeOptions(imeOption);
        }
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        if (editText != null) {
            editText.setOnEditorActionListener(onEditorActionListener);
        }
    }
}
