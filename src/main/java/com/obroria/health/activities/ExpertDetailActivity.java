/*
 * Shows one expert's name and description, decoded with Gson from the JSON string in the "json"
 * intent extra, and titles the screen with the expert's name.
 */
package com.obroria.health.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.bean.WRExpert;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ExpertDetailActivity extends BaseActivity {
    @ViewInject(R.id.name_text_view)
    TextView nameTextView;
    @ViewInject(R.id.detail_text_view)
    TextView detailTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_detail);
        x.view().inject(this);
        // With a missing or empty extra nothing is decoded, and the views and title keep their
        // layout defaults.
        String json = getIntent().getStringExtra("json");
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            WRExpert expert = gson.fromJson(json, WRExpert.class);
            nameTextView.setText(expert.name);
            detailTextView.setText(expert.description);
            // For a name "X", the title reads "X-" followed by the introduction string.
            setTitle(expert.name + "-" + getString(R.string.introduction));
        }
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.expert_detail.toPageName();
    }
}
