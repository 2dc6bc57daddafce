/*
 * Introduces an assessment. It parses the questionnaire JSON passed in, shows the project banner,
 * name and question count, and starts the timer used for analytics. onOk hands the questionnaire
 * to AssessQuestionActivity through that class's static field and launches it. When answering
 * ends, the question screen returns here through onNewIntent with answers and advice. This
 * activity forwards them to AssessResultActivity and closes itself.
 */
package com.obroria.health.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.bean.PreventIndexData;
import com.obroria.health.bean.WRAssessProject;
import com.obroria.health.bean.WRAssessQuestionnaire;
import com.obroria.health.tools.UMengHelper;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AssessQuestionIndexActivity extends BaseActivity {

    public static void show(Context context, WRAssessProject assessProject, String jsonResponse) {
        Intent intent = new Intent();
        intent.setClass(context, AssessQuestionIndexActivity.class);
        intent.putExtra("json", jsonResponse);
        intent.putExtra("data", assessProject);
        context.startActivity(intent);
    }

    String contentJson;
    WRAssessQuestionnaire questionnaire;
    WRAssessProject assessProject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assess_question_index);
        x.view().inject(this);

        String json = getIntent().getStringExtra("json");
        contentJson = json;

        assessProject = (WRAssessProject) getIntent().getSerializableExtra("data");

        // The project and a non-empty JSON string are both needed; without them nothing is laid
        // out and no timing starts.
        if (assessProject != null && !TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            questionnaire = gson.fromJson(contentJson, WRAssessQuestionnaire.class);
            if (questionnaire != null) {
                layout(assessProject.projectname);
            }

            bannerImageView.setImageURI(Uri.parse(assessProject.imageUrl));

            // Starts the clock that the question and result screens use for elapsed seconds. It
            // reports step 0, not finished, with duration 1.
            UMengHelper.AssessTimeStamp = SystemClock.elapsedRealtime();
            UMengHelper.eventForAssess(this, assessProject.projectname, 0, false, 1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // 答题结束后由答题页带着结果返回
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP & intent.getFlags();
        if (flags != 0) {
            PreventIndexData.Training data = (PreventIndexData.Training) intent.getSerializableExtra("data");

            // questionnaire is the same object the question screen used, so the questionIds in the
            // answers match its records.
            AssessResultActivity.show(this, intent.getSerializableExtra("totalAnswers"), questionnaire, assessProject.projectname, data);
            finish();
        }
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.about.toPageName();
    }

    @ViewInject(R.id.image_view_banner)
    SimpleDraweeView bannerImageView;

    @ViewInject(R.id.assess_content_text_view)
    TextView assessContentTextView;

    @ViewInject(R.id.assess_count_text_view)
    TextView assessCountTextView;

    void layout(String projectName) {
        setTitle(getResources().getString(R.string.main_well_assess) + "-" + projectName);
        assessContentTextView.setText(projectName);
        // Shows how many questions the assessment has.
        assessCountTextView.setText(questionnaire.records.size() + "");
    }

    @Override
    public void onOk() {
        AssessQuestionActivity.questionnaire = questionnaire;
        AssessQuestionActivity.show(this, questionnaire.indexId, assessProject);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean stop = false;
        // Back asks for confirmation before closing, and returns true so the default back handling
        // does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            shouldDrop();
            stop = true;
        }
        return stop;
    }

    void shouldDrop() {
        alert(getString(R.string.warning_drop_assess), null, getString(R.string.cancel), new WRCallBack.OnFinished() {
            @Override
            public void OnFinished(Object data) {
                finish();
            }
        });
    }
}
