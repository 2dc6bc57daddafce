/*
 * Validates a TextInputLayout's text after every edit. The supplied Checker judges the content,
 * and the layout shows the fixed error message on failure or clears the error when the check
 * passes.
 */
package com.obroria.common;

import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;

public class WRTextWatcher implements TextWatcher {
    private TextInputLayout mTextInputLayout;
    private String errorInfo;
    private Checker checker;

    public WRTextWatcher(TextInputLayout mTextInputLayout, String errorInfo, @NonNull Checker checker) {
        this.mTextInputLayout = mTextInputLayout;
        this.errorInfo = errorInfo;
        this.checker = checker;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the text from the layout's EditText rather than from the Editable argument, so the
        // check applies to whatever that EditText currently holds.
        if (!checker.check(mTextInputLayout.getEditText().getText().toString())) {
            mTextInputLayout.setErrorEnabled(true);
            mTextInputLayout.setError(errorInfo);
        } else {
            mTextInputLayout.setErrorEnabled(false);
        }
    }

    public interface Checker {
        boolean check(String content);
    }
}
