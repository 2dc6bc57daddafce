/*
 * Builds one row with a dial for each feedback question and sends the answers when the user
 * confirms. onCreate reads the feedback and rehab id from the intent that show() fills. It then
 * inflates a row per question and has each dial's listener write into the shared values map, keyed
 * by question uuid. onOk checks that the map holds one answer per question, turns the map into a
 * list of key/value maps and submits it with the rehab id; success closes the screen and failure
 * shows the error.
 */
package com.obroria.health.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.triggertrap.seekarc.SeekArc;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.bean.WRProTreatFeedback;
import com.obroria.health.bean.WRProTreatFeedbackQuestion;
import com.obroria.health.request.ProTreatRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ProTreatRehabFeedbackActivity extends BaseActivity {

    @ViewInject(R.id.scrollView)
    LinearLayout scrollView;

    WRProTreatFeedback proTreatFeedback;
    /**
     * Latest answer per question uuid, as a string, written only by the dial listeners; questions
     * sharing a uuid share one entry, and the map's size is what onOk compares with the question
     * count.
     */
    final Map<String, String> values = new HashMap<>();
    String rehabId = "";

    /**
     * The feedback travels as a Serializable extra, and onCreate reads it back under the same
     * "feedback" key.
     */
    public static void show(Context context, String rehabId, WRProTreatFeedback feedback) {
        Intent intent = new Intent();
        intent.setClass(context, ProTreatRehabFeedbackActivity.class);
        intent.putExtra("feedback", feedback);
        intent.putExtra("rehabId", rehabId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_treat_feedback);
        x.view().inject(this);
        WRProTreatFeedback feedback = (WRProTreatFeedback) getIntent().getSerializableExtra("feedback");
        proTreatFeedback = feedback;

        rehabId = getIntent().getStringExtra("rehabId");

        for (int i = 0; i < feedback.questionList.size(); ++i) {
            WRProTreatFeedbackQuestion question = feedback.questionList.get(i);
            View view = getLayoutInflater().inflate(R.layout.ui_feedback_question, null);
            if (view == null) {
                break;
            }

            TextView textView = (TextView) view.findViewById(R.id.text_view);
            SeekArc seekBar = (SeekArc) view.findViewById(R.id.seek_arc);
            // The question rides on the dial's tag, and the listener reads it back from there when
            // progress changes.
            seekBar.setTag(question);
            seekBar.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
                @Override
                public void onProgressChanged(SeekArc seekArc, int i, boolean b) {
                    WRProTreatFeedbackQuestion question = (WRProTreatFeedbackQuestion) seekArc.getTag();
                    // With minValue 1 and maxValue 10, progress 0 records "1" and progress 9
                    // records "10".
                    int value = (i + question.minValue);
                    values.put(question.uuid, value + "");
                }

                @Override
                public void onStartTrackingTouch(SeekArc seekArc) {

                }

                @Override
                public void onStopTrackingTouch(SeekArc seekArc) {

                }
            });
            textView.setText(question.question);
            // Dial progress runs from 0 to maxValue - minValue, and the listener above adds
            // minValue to map it back onto the question's scale.
            seekBar.setMax(question.maxValue - question.minValue);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
            // Inserting at index i keeps the rows in question order, ahead of any views the layout
            // already holds.
            scrollView.addView(view, i);
        }

        // The ok view is made visible only after all question rows are built.
        findViewById(R.id.ok).setVisibility(View.VISIBLE);
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.pro_treat_rehab_feed_back.toPageName();
    }


    @Override
    public void onOk() {
        // An answer exists only for questions whose dial listener has fired, so any missing answer
        // keeps the count short and blocks submission with a warning.
        if (values.size() != proTreatFeedback.questionList.size()) {
            // 问题尚未回答完成
            showToast(R.string.warning_feedback);
        } else {
            // One map per answered question, in the HashMap's iteration order, which need not
            // match question order.
            List<Map<String, String>> allValuesList = new LinkedList<>();
            for (Map.Entry<String, String> entry : values.entrySet()) {
                Map<String, String> item = new HashMap<>();
                // 同时发送两种拼写的键
                item.put("feebackId", entry.getKey());
                item.put("feedbackId", entry.getKey());
                item.put("value", entry.getValue());
                allValuesList.add(item);
            }

            // The progress indicator stays up until either callback hides it; failure leaves the
            // answers in place for another try.
            showProgress(null);
            ProTreatRequest.submitFeedback(this, rehabId, allValuesList, new WRCallBack.OnRequestFinished() {
                @Override
                public void onSuccess(Object param) {
                    hideProgress();
                    finish();
                }

                @Override
                public void onFailed(String errorInfo) {
                    hideProgress();
                    showError(errorInfo);
                }
            });
        }
    }
}
