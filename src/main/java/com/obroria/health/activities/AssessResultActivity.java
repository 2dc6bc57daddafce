/*
 * Shows assessment results as a list. It reads the questionnaire, the answer maps, the project
 * name and the advice from intent extras. It then pairs each question with its recorded answer and
 * adds one row per pair to AssessResultAdapter. At the end it reports completion and the elapsed
 * seconds to the analytics helper.
 */
package com.obroria.health.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.adapter.AssessResultAdapter;
import com.obroria.health.bean.PreventIndexData;
import com.obroria.health.bean.WRAssessQuestion;
import com.obroria.health.bean.WRAssessQuestionnaire;
import com.obroria.health.tools.UMengHelper;
import com.obroria.health.widget.SimpleDividerItemDecoration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AssessResultActivity extends BaseActivity {
    /**
     * totalAnswers is a serializable list of maps holding "questionId" and "value", as built by
     * AssessQuestionActivity.
     */
    public static void show(Context context, Serializable totalAnswers, Serializable questionnaire, String projectName, Serializable data) {
        Intent intent = new Intent();
        intent.setClass(context, AssessResultActivity.class);
        intent.putExtra("questionnaire", questionnaire);
        intent.putExtra("totalAnswers", totalAnswers);
        intent.putExtra("projectName", projectName);
        intent.putExtra("data", data);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_list);
        x.view().inject(this);

        List<HashMap<String, String>> totalAnswers = (List<HashMap<String, String>>) getIntent().getSerializableExtra("totalAnswers");
        WRAssessQuestionnaire questionnaire = (WRAssessQuestionnaire) getIntent().getSerializableExtra("questionnaire");
        String projectName = getIntent().getStringExtra("projectName");
        PreventIndexData.Training data = (PreventIndexData.Training) getIntent().getSerializableExtra("data");

        setTitle(projectName + " " + getString(R.string.assess_value));

        AssessResultAdapter adapter = new AssessResultAdapter(this, projectName, data);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this, false));

        if (questionnaire != null && totalAnswers != null) {
            // Rows follow questionnaire order, and questions without an answer are skipped. For
            // example, answers for q1 and q3 give rows for q1 and q3 only.
            for (WRAssessQuestion question : questionnaire.records) {
                String value = null;
                for (HashMap<String, String> answer : totalAnswers) {
                    if (answer.get("questionId").equalsIgnoreCase(question.uuid)) {
                        value = answer.get("value");
                        break;
                    }
                    // Resetting value on each mismatch means value stays non-null only when the
                    // loop broke out on a match.
                    value = null;
                }

                if (value != null) {
                    // Values are written from an int in AssessQuestionActivity, so they parse back
                    // into numbers.
                    int quesValue = Integer.parseInt(value);
                    adapter.addData(question.question, question.value, quesValue, question.unit);
                }
            }
            adapter.notifyDataSetChanged();
        }

        // Whole seconds since the index screen started the clock. The question count is reported
        // as the steps completed, or 0 without a questionnaire.
        int timer = (int) ((SystemClock.elapsedRealtime() - UMengHelper.AssessTimeStamp) / 1000);
        UMengHelper.eventForAssess(this, projectName, questionnaire != null ? questionnaire.records.size() : 0, true, timer);
    }

    @ViewInject(R.id.recycler_view)
    RecyclerView recyclerView;

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.assess_result.toPageName();
    }
}
