/*
 * Shows the introduction to a questionnaire (its name, question count and banner) and starts it on
 * OK by turning the parsed questions back into JSON for ProTreatQuestionActivity. The
 * questionnaire also comes back here: a finished submission arrives through onNewIntent with the
 * rehab plan JSON, which this screen opens in ProTreatRehabActivity before closing. Leaving by
 * back or cancel asks for confirmation first.
 */
package com.obroria.health.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.bean.WRProTreatQuestion;
import com.obroria.health.tools.UMengHelper;

import java.lang.reflect.Type;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ProTreatQuestionIndexActivity extends BaseActivity {
	@ViewInject(R.id.assess_content_text_view)
	TextView contentTextView;
	@ViewInject(R.id.assess_count_text_view)
	TextView countTextView;
	@ViewInject(R.id.image_view_banner)
	SimpleDraweeView bannerImageView;
	protected String name;
	protected String indexId;
	protected String specialtyId;
	protected String diseaseId;
	protected String bannerImageUrl;
	/**
	 * Null when the "json" extra is empty or parses to null; layout is then skipped.
	 */
	protected List<WRProTreatQuestion> questionArray = null;

	public static void show(Context context, String name, String indexId, String specialtyId, String diseaseId, String banner, String json) {
		Intent intent = new Intent();
		intent.setClass(context, ProTreatQuestionIndexActivity.class);
		intent.putExtra("json", json);
		intent.putExtra("specialtyId", specialtyId);
		intent.putExtra("diseaseId", diseaseId);
		intent.putExtra("name", name);
		intent.putExtra("indexId", indexId);
		intent.putExtra("bannerImageUrl", banner);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assess_question_index);
		x.view().inject(this);
		String json = getIntent().getStringExtra("json");
		if (!TextUtils.isEmpty(json)) {
			name = getIntent().getStringExtra("name");
			indexId = getIntent().getStringExtra("indexId");
			specialtyId = getIntent().getStringExtra("specialtyId");
			diseaseId = getIntent().getStringExtra("diseaseId");
			bannerImageUrl = getIntent().getStringExtra("bannerImageUrl");
			Gson gson = new Gson();
			Type type = new TypeToken<List<WRProTreatQuestion>>() {
			}.getType();
			questionArray = gson.fromJson(json, type);
			if (questionArray != null) {
				layout(name);
			}
		}
		// Records when the session began and logs its start with zero answers, whether or not the
		// questions parsed.
		UMengHelper.ProTreatTimeStamp = SystemClock.elapsedRealtime();
		UMengHelper.eventForProTreat(this,name,0,false);
	}

	@Override
	protected String getPageName() {
		return WREnum.WELLPage.pro_treat_question_index.toPageName();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the return from a finished questionnaire carries CLEAR_TOP; that intent holds the
		// plan JSON, which is opened before this screen finishes.
		if ((Intent.FLAG_ACTIVITY_CLEAR_TOP & intent.getFlags()) != 0) {
			String proTreatRehabJson = intent.getStringExtra("proTreatRehabJson");
			ProTreatRehabActivity.show(this, proTreatRehabJson);
			this.finish();
		}
	}

	void layout(String name) {
		setTitle(getResources().getString(R.string.main_well_pro_treat) + "-" + name);
		contentTextView.setText(name);
		// Needs questionArray to be non-null, which onCreate checks before calling.
		countTextView.setText("" + questionArray.size());
		bannerImageView.setImageURI(Uri.parse(bannerImageUrl));
	}

	@Override
	public void onOk() {
		// The list goes back to JSON because the question screen takes it as a string extra.
		Gson gson = new Gson();
		String json = gson.toJson(questionArray);
		ProTreatQuestionActivity.show(this, json, name, indexId, specialtyId, diseaseId);
	}

	@Override
	public void onClick(final View view) {
		if (view.getId() == R.id.cancel) {
			shouldDrop();
		} else {
			super.onClick(view);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r;
		// Back asks before leaving; any other key is reported as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			shouldDrop();
			r = true;
		} else {
			r = false;
		}
		return r;
	}

	void shouldDrop() {
		// Closes only when the user confirms; cancel keeps the screen open.
		alert(getString(R.string.warning_drop_pro_treat), null, getString(R.string.cancel), new WRCallBack.OnFinished() {
			@Override
			public void OnFinished(Object data) {
				ProTreatQuestionIndexActivity.this.finish();
			}
		});
	}
}
