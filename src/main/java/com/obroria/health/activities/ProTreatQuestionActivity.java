/*
 * Runs a questionnaire one question at a time from a JSON list of questions passed in the intent,
 * then submits all the answers. loadQuestion rebuilds the answer area for the question at
 * currentIndex, and the click listeners it installs fill currentAnswers. onOk turns that list into
 * one "|"-joined string in userAnswers; for a pain question it uses the slider's band instead. It
 * then loads the next question or, after the last, sends each question id with its answer string
 * through ProTreatRequest. On success it returns to ProTreatQuestionIndexActivity, which passes
 * the result on to the rehab screen.
 */
package com.obroria.health.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.bean.WRProTreat;
import com.obroria.health.bean.WRProTreatAnswer;
import com.obroria.health.bean.WRProTreatQuestion;
import com.obroria.health.request.ProTreatRequest;
import com.obroria.health.tools.UMengHelper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ProTreatQuestionActivity extends BaseActivity {
	@ViewInject(R.id.ok)
	Button submitButton;
	@ViewInject(R.id.text_view)
	TextView titleTextView;
	@ViewInject(R.id.question_linear_view)
	LinearLayout questionsLinearLayout;
	protected String diseaseName;
	protected String indexId;
	protected String specialtyId;
	protected String diseaseId;
	/**
	 * Parsed once in onCreate; it stays null when the "json" extra is empty or parses to null, and
	 * then no question is loaded.
	 */
	protected List<WRProTreatQuestion> questionArray = null;
	/**
	 * Position of the question on screen; loadQuestion sets it and onOk reads it.
	 */
	protected int currentIndex = 0;
	/**
	 * One "|"-joined answer string per confirmed question, read by position when the whole set is
	 * submitted.
	 */
	protected List<String> userAnswers = new LinkedList<>();
	/**
	 * Ids of the answers selected for the question on screen; cleared each time a question loads.
	 */
	protected List<String> currentAnswers = new LinkedList<>();
	/**
	 * Latest slider progress for a pain question, put into a band in onOk.
	 */
	int painValue = 0;

	/**
	 * Starts the questionnaire; json must be a JSON array of questions, as produced by
	 * ProTreatQuestionIndexActivity.onOk.
	 */
	public static void show(Context context, String json, String diseaseName, String indexId, String specialtyId, String diseaseId) {
		Intent intent = new Intent();
		intent.setClass(context, ProTreatQuestionActivity.class);
		intent.putExtra("json", json);
		intent.putExtra("diseaseName", diseaseName);
		intent.putExtra("indexId", indexId);
		intent.putExtra("specialtyId", specialtyId);
		intent.putExtra("diseaseId", diseaseId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pro_treat_question);
		x.view().inject(this);
		String json = getIntent().getStringExtra("json");
		if (!TextUtils.isEmpty(json)) {
			diseaseName = getIntent().getStringExtra("diseaseName");
			indexId = getIntent().getStringExtra("indexId");
			specialtyId = getIntent().getStringExtra("specialtyId");
			diseaseId = getIntent().getStringExtra("diseaseId");
			Gson gson = new Gson();
			Type type = new TypeToken<List<WRProTreatQuestion>>() {
			}.getType();
			questionArray = gson.fromJson(json, type);
			if (questionArray != null) {
				loadQuestion(currentIndex);
			}

		}
	}

	@Override
	protected String getPageName() {
		return WREnum.WELLPage.pro_treat_question.toPageName();
	}

	void loadQuestion(final int index) {
		// The title shows the position, so the first of 5 questions reads "name(1/5)".
		String title = String.format("%s(%d/%d)", diseaseName, index + 1, questionArray.size());
		setTitle(title);
		// Only the last question relabels the OK button as submit.
		if (index == questionArray.size() - 1) {
			submitButton.setText(getResources().getString(R.string.submit));
		}
		currentIndex = index;
		currentAnswers.clear();
		final WRProTreatQuestion question = questionArray.get(currentIndex);
		titleTextView.setText(question.question);
		int viewCount = questionsLinearLayout.getChildCount();
		// Keeps the first child of the container and drops the answer views of the previous
		// question.
		questionsLinearLayout.removeViews(1, viewCount - 1);
		// A pain question gets a slider instead of choices; its answer is picked in onOk from the
		// slider value.
		if (question.specialState == WREnum.ProTreatQuestionSpecialType.pain.ordinal()) {
			View view = getLayoutInflater().inflate(R.layout.ui_pain_question, null);
			SeekBar seekBar = (SeekBar) view.findViewById(R.id.value_seek_bar);
			final TextView valueTextView = (TextView) view.findViewById(R.id.value_text_view);
			// The fresh slider stands at 0, so the previous pain question's value must not carry over.
			painValue = 0;
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					painValue = progress;
					valueTextView.setText("" + painValue);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			questionsLinearLayout.addView(view);
		} else {
			int margin = (int) getResources().getDimension(R.dimen.offset);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(margin, margin, margin, 0);
			// All single-choice buttons share one RadioGroup, so checking one unchecks the others;
			// the group is added to the container once, after the loop.
			RadioGroup group = null;
			for (final WRProTreatAnswer answer : question.answers) {
				CheckBox checkBox;
				RadioButton radioButton;
				View view = null;
				if (question.answerType == WRProTreat.QuestionType.SingleSelection.ordinal()) {
					radioButton = new RadioButton(this);
					radioButton.setText(answer.answer);
					view = radioButton;
					if (group == null) {
						group = new RadioGroup(this);
					}
					group.addView(radioButton);
				} else if (question.answerType == WRProTreat.QuestionType.MultiSelection.ordinal()) {
					checkBox = new CheckBox(this);
					checkBox.setText(answer.answer);
					view = checkBox;
				}
				view.setLayoutParams(layoutParams);
				// The tag carries the answer, so click handling and exclusive-answer clearing can
				// read its id and type from the view.
				view.setTag(answer);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WRProTreatAnswer treatAnswer = (WRProTreatAnswer) v.getTag();
						String answerIndexId = answer.indexId;
						// A checkbox click toggles its id in currentAnswers, in step with the
						// checkbox's new checked state.
						if (v instanceof CheckBox) {
							CheckBox c = (CheckBox) v;
							if (currentAnswers.contains(answerIndexId)) {
								currentAnswers.remove(answerIndexId);
							} else {
								currentAnswers.add(answerIndexId);
							}
							if (c.isChecked()) {
								// Checking an exclusive answer unchecks every other checkbox and
								// removes its id, so it stands alone; checking an ordinary answer
								// unchecks only the exclusive ones. The loop finds the checkboxes
								// because they are direct children of the container.
								if(treatAnswer.type == WREnum.ProTreatAnswerType.exclusive.ordinal()){
									for (int j = 0; j < questionsLinearLayout.getChildCount(); j++) {
										View childView = questionsLinearLayout.getChildAt(j);
										if (childView instanceof CheckBox && childView != c) {
											((CheckBox) childView).setChecked(false);
											currentAnswers.remove(((WRProTreatAnswer) childView.getTag()).indexId);
										}
									}
								}else{
									for (int j = 0; j < questionsLinearLayout.getChildCount(); j++) {
										View childView = questionsLinearLayout.getChildAt(j);
										if (childView instanceof CheckBox && childView != c) {
											WRProTreatAnswer otherAnswer=(WRProTreatAnswer)childView.getTag();
											if(otherAnswer.type==WREnum.ProTreatAnswerType.exclusive.ordinal()){
												((CheckBox) childView).setChecked(false);
												currentAnswers.remove(otherAnswer.indexId);
											}
										}
									}
								}
							}
						} else if (v instanceof RadioButton) {
							// A radio answer replaces whatever was selected; clicking the one
							// already selected changes nothing.
							if (!currentAnswers.contains(answerIndexId)) {
								currentAnswers.clear();
								currentAnswers.add(answerIndexId);
							}
						}
					}
				});
				// Checkboxes go straight into the container; radio buttons are already inside the
				// group.
				if (group == null) {
					questionsLinearLayout.addView(view);
				}
			}
			if (group != null) {
				questionsLinearLayout.addView(group);
			}
		}
	}

	@Override
	public void onOk() {
		WRProTreatQuestion question = questionArray.get(currentIndex);
		if (question.specialState == WREnum.ProTreatQuestionSpecialType.pain.ordinal()) {
			// Slider bands: 0 to 3 gives the first answer, 4 to 7 the second, above 7 the third; a
			// value of 5 picks answers.get(1).
			int index = 0;
			int painLevel = painValue;
			if (painLevel >= 4 && painLevel <= 7) {
				index = 1;
			} else if (painLevel > 7) {
				index = 2;
			}
			WRProTreatAnswer answer = question.answers.get(index);
			// A pain question has one answer, the slider's current band, however often OK is pressed.
			currentAnswers.clear();
			currentAnswers.add(answer.indexId);
		}
		// With nothing selected, the user stays on the question and sees a hint.
		if (currentAnswers.size() == 0) {
			showToast(getResources().getString(R.string.no_answer));
		} else {
			// A question with rejectType YES refuses the selection once its size reaches
			// rejectAnswerCount; with a count of 2, any two checked answers are refused and the
			// user stays on the question.
			if (question.rejectType == WRProTreat.QuestionRejectType.YES.ordinal()
					&& currentAnswers.size() >= question.rejectAnswerCount) {
				showToast(getResources().getString(R.string.pro_treat_sorry));
			} else {
				// An answer already recorded at this position is removed before the new one is
				// appended.
				if (userAnswers.size() > currentIndex) {
					userAnswers.remove(currentIndex);
				}
				// Several ids join as "a|b"; a single id stays as it is.
				String answer = TextUtils.join("|", currentAnswers.toArray());
				userAnswers.add(answer);
				if (currentIndex != questionArray.size() - 1) {
					loadQuestion(currentIndex + 1);
				} else {
					// userAnswers holds one entry per question here, so each question id pairs
					// with the answer string at the same position.
					List<Map<String, String>> values = new LinkedList<>();
					for (int index = 0; index < questionArray.size(); index++) {
						WRProTreatQuestion q = questionArray.get(index);
						String questionId = q.indexId;
						String answerId = userAnswers.get(index);
						Map<String, String> map = new HashMap<>();
						map.put("questionId", questionId);
						map.put("answerId", answerId);
						values.add(map);
					}
					showProgress(R.string.loading_pro_treat_rehab);
					final Context context = this;
					ProTreatRequest.submitAnswers(this, indexId, diseaseId, specialtyId, values, new WRCallBack.OnRequestFinished() {
						@Override
						public void onSuccess(Object data) {
							hideProgress();
							String json = (String) data;
							// CLEAR_TOP with SINGLE_TOP removes this screen and hands the result
							// to the existing index screen through its onNewIntent, which opens
							// the rehab plan.
							Intent intent = new Intent(context, ProTreatQuestionIndexActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("proTreatRehabJson", json);
							startActivity(intent);
						}

						@Override
						public void onFailed(String errorText) {
							hideProgress();
							showError(errorText);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean r;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			alertForDrop();
			r = true;
		} else {
			r = super.onKeyUp(keyCode, event);
		}
		return r;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r;
		if (item.getItemId() == android.R.id.home) {
			alertForDrop();
			r = true;
		} else {
			r = super.onOptionsItemSelected(item);
		}
		return r;
	}

	/**
	 * Asks before discarding answers, showing the count of recorded answers in the message.
	 * Confirming goes to the main tab, closes this screen and logs the abandoned questionnaire
	 * with that count.
	 */
	void alertForDrop() {
		// With no recorded answers there is nothing to give up, so the back key and the home button
		// just close the screen.
		if (userAnswers.size() > 0) {
			String message = String.format(getResources().getString(R.string.pro_treat_answer_give_up), userAnswers.size());
			final Context context = this;
			alert(message, null, getString(R.string.cancel), new WRCallBack.OnFinished() {
				@Override
				public void OnFinished(Object data) {
					gotoActivity(MainTabActivity.class, null);
					ProTreatQuestionActivity.this.finish();
					// The shared timestamp is reset before the dropout event is logged.
					UMengHelper.ProTreatTimeStamp = SystemClock.elapsedRealtime();
					UMengHelper.eventForProTreat(context, diseaseName, userAnswers.size(), false);
				}
			});
		} else {
			finish();
		}
	}
}
