/*
 * Walks the user through the static questionnaire one question at a time. Each question shows its
 * text, a target value, an optional video and a slider, and onOk records the slider value before
 * moving to the next question. Answers build up in totalAnswers as questionId/value maps in
 * question order. After the last question, a logged-in user's answers are submitted and advice is
 * fetched. Control then returns to AssessQuestionIndexActivity with the results. The caller must
 * set the static questionnaire before calling show.
 */
package com.obroria.health.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.bean.PreventIndexData;
import com.obroria.health.bean.WRAssessProject;
import com.obroria.health.bean.WRAssessQuestion;
import com.obroria.health.bean.WRAssessQuestionnaire;
import com.obroria.health.bean.WRUserInfo;
import com.obroria.health.request.AssessRequest;
import com.obroria.health.tools.UMengHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AssessQuestionActivity extends BaseActivity {

    /**
     * currentValue of -1 means the current question has no answer yet.
     */
    protected int currentIndex = 0;
    protected int currentValue = -1;
    protected String indexId = "";

    /**
     * Shared statically rather than passed as an extra; AssessQuestionIndexActivity sets it just
     * before launching this screen.
     */
    public static WRAssessQuestionnaire questionnaire = null;

    public static void show(Context context, String indexUuid, WRAssessProject project) {
        Intent intent = new Intent();
        intent.putExtra("indexId", indexUuid);
        intent.putExtra("data", project);
        intent.setClass(context, AssessQuestionActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assess_question);

        indexId = getIntent().getStringExtra("indexId");
        assessProject = (WRAssessProject) getIntent().getSerializableExtra("data");

        x.view().inject(this);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Every slider move updates the value label and becomes the pending answer.
                updateValue(i);
                currentValue = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        videoView.setMediaController(new MediaController(this));
        layoutWithQuestion(currentIndex);
    }

    void layoutWithQuestion(int i) {
        // Stops the previous question's video before the next question is laid out.
        videoView.stopPlayback();

        currentIndex = i;
        WRAssessQuestion question = questionnaire.records.get(i);
        // For example, index 2 of 10 questions gives "text(3/10)".
        String title = String.format(Locale.getDefault(), "%s(%d/%d)", question.question, currentIndex + 1, questionnaire.records.size());
        setTitle(title);
        // The index only moves forward, so the button switches to the submit label once and stays
        // that way.
        if (currentIndex == questionnaire.records.size() -1) {
            submitButton.setText(getResources().getString(R.string.submit));
        }

        descTextView.setText(question.detail);
        String destText = getString(R.string.assess_dest) + question.value + " " + question.unit;
        destTextView.setText(destText);
        // The maximum is scaled by the flow_value resource. For example, value 30 with flow_value
        // 15 gives 450/10 = 45, using integer division.
        seekBar.setMax(question.value * getResources().getInteger(R.integer.flow_value) / 10);
        seekBar.setProgress(0);
        updateValue(0);
        // The reset to 0 reaches the listener too; the question stays unanswered until the user moves the slider.
        currentValue = -1;
        if (!TextUtils.isEmpty(question.videoUrl)) {
            videoView.setVideoURI(Uri.parse(question.videoUrl));
            videoView.seekTo(100);
            videoView.requestFocus();
            videoView.start();
        }
        beginTime = SystemClock.elapsedRealtime();
    }

    WRAssessProject assessProject;

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.assess_question.toPageName();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean stop = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (videoView != null) {
                videoView.pause();
            }
            shouldDrop();
            stop = true;
        }
        return stop;
    }

    @Override
    public void onOk() {
        if (currentValue < 0) {
            showToast(R.string.no_answer);
            return;
        }

        WRAssessQuestion question = questionnaire.records.get(currentIndex);

        HashMap<String, String> dict = null;
        // Reuses the entry at this index when one exists, otherwise appends a new one. Pressing OK
        // again on the last question therefore overwrites its answer instead of adding a
        // duplicate.
        if (currentIndex >= totalAnswers.size()) {
            dict = new HashMap<>();
            totalAnswers.add(dict);
        } else {
            dict = totalAnswers.get(currentIndex);
        }
        dict.put("questionId", question.uuid);
        dict.put("value", "" + currentValue);

        if (currentIndex < questionnaire.records.size() - 1) {
            layoutWithQuestion(currentIndex + 1);
        } else {
            // 用户登录 则提交
            WRUserInfo userInfo = WRUserInfo.selfInfo();
            // When the user is not logged in, nothing happens after the last question.
            if (userInfo.isLogged()) {
                submitUserData();
            }
        }
    }

    final LinkedList<HashMap<String, String>> totalAnswers = new LinkedList<>();

    void submitUserData() {
        showProgress(null);
        final AssessQuestionActivity activity = this;
        // The two requests run in a chain: a failed advice fetch still opens the results with null
        // advice, but a failed submit only shows the error and keeps the user on this screen.
        AssessRequest.userSubmitAssessValues(this, indexId, totalAnswers, new WRCallBack.OnRequestFinished() {
            @Override
            public void onSuccess(Object data) {
                AssessRequest.fetchAdvice(activity, assessProject.uuid, new WRCallBack.OnRequestFinished() {
                    @Override
                    public void onSuccess(Object data) {
                        hideProgress();
                        PreventIndexData.Training advice = (PreventIndexData.Training) data;
                        showAssessResultWithPrevention(advice);
                    }

                    @Override
                    public void onFailed(String errorText) {
                        hideProgress();
                        showAssessResultWithPrevention(null);
                    }
                });
            }

            @Override
            public void onFailed(String errorText) {
                hideProgress();
                showToast(errorText);
            }
        });
    }

    void showAssessResultWithPrevention(PreventIndexData.Training advice) {
        Intent intent = new Intent(this, AssessQuestionIndexActivity.class);
        // The index screen is below this one in the stack. CLEAR_TOP with SINGLE_TOP removes this
        // screen and delivers the intent to that existing instance through onNewIntent, not to a
        // new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("totalAnswers", totalAnswers);
        intent.putExtra("data", advice);
        startActivity(intent);
    }

    @ViewInject(R.id.text_view_desc)
    TextView descTextView;
    @ViewInject(R.id.text_view_dest)
    TextView destTextView;
    @ViewInject(R.id.text_view_value)
    TextView valueTextView;

    @ViewInject(R.id.video_view)
    VideoView videoView;

    @ViewInject(R.id.seek_bar)
    SeekBar seekBar;

    @ViewInject(R.id.ok)
    Button submitButton;

    void updateValue(int progress) {
        WRAssessQuestion question = questionnaire.records.get(currentIndex);
        // For example, progress 12 with unit "kg" shows "12kg".
        valueTextView.setText(progress + question.unit);
    }

    void shouldDrop() {
        alert(getString(R.string.warning_drop_assess), null, getString(R.string.cancel), new WRCallBack.OnFinished() {
            @Override
            public void OnFinished(Object data) {
                // Whole seconds since the index screen set AssessTimeStamp. The event records the
                // 1-based question where the user dropped out.
                int timer = (int) (SystemClock.elapsedRealtime() - UMengHelper.AssessTimeStamp) / 1000;
                UMengHelper.eventForAssess(AssessQuestionActivity.this, assessProject.projectname, currentIndex + 1, false, timer);
                finish();
            }
        });
    }

    long beginTime;
}
