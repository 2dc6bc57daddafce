/*
 * Shows a rehabilitation plan: a title, a banner, one tappable video thumbnail per stage, and a
 * list filled by ProTreatRehabAdapter. The plan arrives as a serialized object in the "rehab"
 * extra, or as JSON that the string variant of show parses first. When the adapter reports the
 * plan as over time, a dialog offers two choices. Repeating asks the server for a refreshed plan,
 * and starting anew builds a request for a new plan. Time spent on the screen is logged when it is
 * destroyed.
 */
package com.obroria.health.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obroria.common.Global;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.adapter.ProTreatRehabAdapter;
import com.obroria.health.bean.WRProTreatDisease;
import com.obroria.health.bean.WRProTreatRehab;
import com.obroria.health.bean.WRTreatRehabStage;
import com.obroria.health.request.ProTreatRequest;
import com.obroria.health.tools.UMengHelper;
import com.obroria.health.widget.SimpleDividerItemDecoration;

import prirorex.library.widget.FullyLinearLayoutManager;

import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ProTreatRehabActivity extends BaseActivity {
	@ViewInject(R.id.recycler_view)
	RecyclerView recyclerView;
	ProTreatRehabAdapter adapter;
	@ViewInject(R.id.image_view_banner)
	SimpleDraweeView bannerImageView;
	@ViewInject(R.id.linear_video_thumb)
	LinearLayout videoThumbLayout;
	/**
	 * Null when the extra is missing; onCreate then builds nothing, and onDestroy skips logging.
	 */
	WRProTreatRehab proTreatRehab;

	public static void show(Context context, WRProTreatRehab proTreatRehab) {
		Intent intent = new Intent();
		intent.setClass(context, ProTreatRehabActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("rehab", proTreatRehab);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * Dates in the JSON are read with the pattern "yyyy-MM-dd HH:mm:ss", and the parsed plan then
	 * goes through the serializable variant.
	 */
	public static void show(Context context, String proTreatRehabJson) {
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		WRProTreatRehab treatRehab = gson.fromJson(proTreatRehabJson, WRProTreatRehab.class);
		show(context, treatRehab);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pro_treat_rehab);
		x.view().inject(this);
		recyclerView.setLayoutManager(new FullyLinearLayoutManager(this));
		proTreatRehab = (WRProTreatRehab) getIntent().getSerializableExtra("rehab");
		if (proTreatRehab != null) {
			setTitle(proTreatRehab.specialtyName + "-" + proTreatRehab.diseaseName);
			bannerImageView.setImageURI(Uri.parse(proTreatRehab.bannerImageUrl));
			List<WRTreatRehabStage> list = proTreatRehab.stageSet;
			if (list != null && list.size() > 0) {
				// Marks the last stage so its thumbnail also gets a right margin.
				int index = 0;
				for (WRTreatRehabStage stage : list) {
					addVideoThumb(stage, index == 0, index == list.size() - 1);
					index++;
				}
			}
			adapter = new ProTreatRehabAdapter(this, proTreatRehab);
			recyclerView.setHasFixedSize(true);
			LinearLayoutManager llm = new LinearLayoutManager(this);
			llm.setOrientation(LinearLayoutManager.VERTICAL);
			recyclerView.setLayoutManager(llm);
			recyclerView.setLayoutManager(llm);
			recyclerView.setAdapter(adapter);
			recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
			if (adapter.isOverTime()) {
				// The dialog choices come from one string resource split at "-"; the first choice
				// repeats the plan, the second starts a new one, and any other does nothing.
				String[] items = getString(R.string.items).split("-");
				String title = getString(R.string.congratulation);
				Global.showSelectorDialog(this, title, items, new Global.OnChooseFinishedListener() {
					@Override
					public void onSelect(String item, int position) {
						if (position == 0) {
							repeatRehab();
						} else if (position == 1) {
							createNewRehab();
						}
					}
				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (proTreatRehab != null) {
			// The elapsed milliseconds since beginTimeStamp are cast to int and then divided by
			// 1000, so 90,500 ms logs 90 seconds.
			UMengHelper.eventForProTreatRehab(this,proTreatRehab.diseaseName, (int) (SystemClock.elapsedRealtime()-beginTimeStamp)/1000);
		}
		super.onDestroy();
	}

	final View.OnClickListener videoThumbClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			WRTreatRehabStage stage = (WRTreatRehabStage) v.getTag();
			// The stage in the tag is looked up in stageSet, and the stage screen opens at that
			// position; indexOf compares by equals.
			TreatStageActivity.show(ProTreatRehabActivity.this, proTreatRehab.stageSet, proTreatRehab.stageSet.indexOf(stage));
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}

	@Override
	protected String getPageName() {
		return WREnum.WELLPage.pro_treat_rehab.toPageName();
	}

	void addVideoThumb(WRTreatRehabStage stage, boolean isFirstObject, boolean isLastObject) {
		View videoThumb = getLayoutInflater().inflate(R.layout.ui_video_thumb, null);
		videoThumb.setTag(stage);
		int videoScrollHeight = (int) getResources().getDimension(R.dimen.video_scroll_view_height);
		int margin = (int) getResources().getDimension(R.dimen.padding);
		// Each thumbnail is 2 pixels shorter than the strip's height and gets the padding as its
		// left and top margins; only the last also gets a right margin.
		videoScrollHeight -= 2;
		int width = (int) getResources().getDimension(R.dimen.image_video_small_thumb_width);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, videoScrollHeight);
		lp.setMargins(margin, margin, isLastObject ? margin : 0, 0);
		videoThumb.setLayoutParams(lp);
		SimpleDraweeView imageView = (SimpleDraweeView) videoThumb.findViewById(R.id.image_view);
		TextView textView = (TextView) videoThumb.findViewById(R.id.text_view);
		videoThumbLayout.addView(videoThumb);
		imageView.setImageURI(Uri.parse(stage.getMtWellVideoInfo().getThumbnailUrl()));
		textView.setText(stage.getMtWellVideoInfo().getVideoName());
		videoThumb.setOnClickListener(videoThumbClickListener);
	}

	void repeatRehab() {
		showProgress(R.string.loading);
		// On success the new plan replaces the old one both here and in the adapter. On failure a
		// retry dialog calls this method again, and cancel leaves the screen as it is.
		ProTreatRequest.repeatProTreatRehab(this, proTreatRehab.indexId, new WRCallBack.OnRequestFinished() {
			@Override
			public void onSuccess(Object data) {
				hideProgress();
				proTreatRehab = (WRProTreatRehab) data;
				adapter.setProTreatRehab(proTreatRehab);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailed(String errorText) {
				hideProgress();
				retry(getString(R.string.error_request), new WRCallBack.OnOKCancelCallBack() {
					@Override
					public void onOK() {
						repeatRehab();
					}

					@Override
					public void onCancel() {

					}
				});
			}
		});
	}

	/**
	 * Starts a new plan for the same disease by copying the plan's disease id, name, specialty and
	 * banner into a disease object, which goes with a stage number to requestProTreatRehab.
	 */
	void createNewRehab() {
		WRProTreatDisease disease=new WRProTreatDisease();
		disease.indexId=proTreatRehab.diseaseId;
		disease.diseaseName=proTreatRehab.diseaseName;
		disease.specialtyId=proTreatRehab.specialtyId;
		disease.bannerImageUrl=proTreatRehab.bannerImageUrl;
		// The new plan starts at the first stage's number plus one, for example stage 2 gives 3;
		// with no stages (or no stage list) it starts at 0.
		int stage=0;
		if(proTreatRehab.stageSet!=null&&proTreatRehab.stageSet.size()>0){
			WRTreatRehabStage rehabStage=proTreatRehab.stageSet.get(0);
			stage=rehabStage.getStage()+1;
		}
		requestProTreatRehab(disease, stage);
	}
}
