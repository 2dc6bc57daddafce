/*
 * Static UI helpers and shared constants. The helpers show list dialogs that either write the
 * picked item into a TextView or hand it to a listener, show a date picker that writes a
 * yyyy-MM-dd string, fill EditTexts from an array, and slice date-time strings. Nothing is kept
 * between calls, and dialog results arrive later through their callbacks.
 */
package com.obroria.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.obroria.health.R;

import java.util.Calendar;

public class Global {

    public static final int count_of_page = 30;
    public static final int length_of_verification_code = 4;

    public static final String ShareSDKAppId = "YOUR_SHARESDK_APP_ID";

    public static final int AssessRatio = 100;
    public static final int AssessExcellentRatio = 110;
    public static final int AssessMaxRatio = 120;

    /**
     * For a value laid out in this pattern, getDateString keeps the date part and shortDateString
     * keeps month through minutes.
     */
    public static final String dateFormatString = "yyyy-MM-dd HH:mm:ss";

    public static final int exchange_daily_max_score = 15;

    public static final int question_max_score = 15;

    /**
     * Uses the app dialog style. A tap dismisses the dialog first and then copies the chosen item
     * into destTextView, so passing null only shows the list.
     */
    public static void showSelector(final android.content.Context context,
                                    String title,
                                    final String[] items, final TextView destTextView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppAlertDialogStyle);
        builder.setTitle(title).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (destTextView != null)
                    destTextView.setText(items[which]);
            }
        });
        builder.show();
    }

    public static void showDatePicker(Context context, final TextView textView, String title) {
        Calendar c = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener dateListener =
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // DatePicker months are zero-based, so the month is incremented before it
                        // is padded to two digits; index 2 becomes "03".
                        String month = ++monthOfYear + "";
                        if (monthOfYear >= 10) {
                            month = "" + monthOfYear;
                        } else {
                            month = "0" + monthOfYear;
                        }
                        // Pads the day with a leading dash, so day 5 gives "-05" and the text
                        // reads year-03-05.
                        String day = String.format("-%02d", dayOfMonth);
                        textView.setText(year + "-" + month + day);
                    }
                };

        // The dialog opens on the current date from the device Calendar.
        DatePickerDialog dialog = new DatePickerDialog(context, dateListener, c
                .get(Calendar.YEAR), c.get(Calendar.MONTH), c
                .get(Calendar.DAY_OF_MONTH));

        dialog.setTitle(title);
        dialog.show();
    }

    public interface OnChooseFinishedListener {
        void onSelect(String value, int index);
    }

    public static void showSelectorDialog(final android.content.Context context,
                                          String title,
                                          final String[] items,
                                          final OnChooseFinishedListener listener) {
        // Unlike showSelector, this uses the default dialog theme and reports both the chosen text
        // and its index.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null)
                    listener.onSelect(items[which], which);
            }
        });
        builder.show();
    }

    /**
     * Only ids that resolve to a view consume a datas entry, in order. datas needs at least as
     * many entries as there are found views, and a found view that is not an EditText throws
     * ClassCastException.
     */
    public static void fillEditTextData(Activity activity, int[] ids, String[] datas) {
        int j = 0;
        for (int i : ids) {
            EditText editText = activity.findViewById(i);
            if (editText != null) {
                editText.setText(datas[j++]);
            }
        }
    }

    /**
     * Drops the first five and the last three characters, turning yyyy-MM-dd HH:mm:ss into MM-dd
     * HH:mm. Values shorter than eight characters throw StringIndexOutOfBoundsException.
     */
    public static String shortDateString(String value) {
        return value.substring(5, value.length() - 3);
    }

    /**
     * Keeps at most the first ten characters, the yyyy-MM-dd part; shorter values come back
     * unchanged.
     */
    public static String getDateString(String value) {
        String dateString;
        if (value.length() > 10) {
            dateString = value.substring(0, 10);
        } else {
            dateString = value;
        }
        return dateString;
    }

}
