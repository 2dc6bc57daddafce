// Stand-in for com.dpizarro.pinview.library.PinView (not served here): six one-character boxes.
package com.dpizarro.pinview.library;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Lays out six one-character EditTexts in a row, and typing a character moves focus to the next
 * box. getPinResults joins the boxes' texts, so empty boxes make the result shorter than six.
 */
public class PinView extends LinearLayout {

    private static final int PIN_COUNT = 6;

    private final EditText[] pins = new EditText[PIN_COUNT];

    public PinView(Context context) {
        this(context, null);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < PIN_COUNT; i++) {
            final EditText pin = new EditText(context);
            pin.setGravity(Gravity.CENTER);
            pin.setSingleLine();
            pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            final int next = i + 1;
            pin.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // A typed character moves on to the next box.
                    if (s.length() == 1 && next < PIN_COUNT) {
                        pins[next].requestFocus();
                    }
                }
            });
            pins[i] = pin;
            addView(pin, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public String getPinResults() {
        StringBuilder result = new StringBuilder();
        for (EditText pin : pins) {
            result.append(pin.getText());
        }
        return result.toString();
    }
}
