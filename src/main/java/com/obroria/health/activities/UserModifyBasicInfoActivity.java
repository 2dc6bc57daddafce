/*
 * Edits the signed-in user's name, sex, city, birthday, height and weight on a private copy of
 * WRUserInfo.selfInfo(), and keeps a BMI field current. Selector dialogs fill sex, height and
 * weight; height and weight picks are copied into the copy at once so BMI can be recomputed. On
 * OK, request copies all fields in and sends them only if the JSON differs from the stored info.
 * After a successful save it stores the copy and posts updateSelfInfo so the profile list
 * refreshes.
 */
package com.obroria.health.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.obroria.common.Event;
import com.obroria.common.Global;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.bean.WRUserInfo;
import com.obroria.health.request.BasicRequest;

import prirorex.library.utils.Utils;

import java.util.Locale;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class UserModifyBasicInfoActivity extends BaseActivity {

    @ViewInject(R.id.edt_name)
    EditText nameEditText;
    @ViewInject(R.id.edt_sex)
    EditText sexEditText;
    @ViewInject(R.id.edt_city)
    EditText cityEditText;
    @ViewInject(R.id.edt_birth_day)
    EditText birthDayEditText;
    @ViewInject(R.id.edt_height)
    EditText heightEditText;
    @ViewInject(R.id.edt_weight)
    EditText weightEditText;
    @ViewInject(R.id.edt_bmi)
    EditText bmiEditText;

    /**
     * Copy that this screen edits. selfInfo() stays unchanged until a save succeeds, so the two
     * can be compared.
     */
    WRUserInfo userInfo;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_basic_info);
        x.view().inject(this);
        // The JSON round trip yields a separate object, so field edits don't reach the shared
        // info.
        Gson gson = new Gson();
        String json = gson.toJson(WRUserInfo.selfInfo());
        userInfo = gson.fromJson(json, WRUserInfo.class);
        setUserInfo(userInfo);
        updateBmi();
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.user_basic_modify.toPageName();
    }

    @Override
    public void onClick(View view) {
        if (view == birthDayEditText) {
            Global.showDatePicker(this, birthDayEditText, getString(R.string.choose_birthday));
        } else if (view == sexEditText) {
            String[] items = getResources().getStringArray(R.array.sex);
            Global.showSelectorDialog(this, getString(R.string.choose_sex), items, new Global.OnChooseFinishedListener() {
                @Override
                public void onSelect(String item, int position) {
                    sexEditText.setText(item);
                }
            });
        } else if (view == heightEditText) {
            // Builds one entry per whole number in the resource range, end included; a range of
            // 150 to 152 would give "150", "151" and "152".
            int start = getResources().getInteger(R.integer.height_start);
            int end = getResources().getInteger(R.integer.height_end);
            String[] items = new String[end - start + 1];
            for (int i = start; i <= end; ++i) {
                items[i - start] = i + "";
            }
            Global.showSelectorDialog(this, getString(R.string.choose_height), items, new Global.OnChooseFinishedListener() {
                @Override
                public void onSelect(String item, int position) {
                    heightEditText.setText(item);
                    // Copies the pick into userInfo first, because updateBmi reads userInfo, not
                    // the text fields.
                    updateHeightAndWeight();
                    updateBmi();
                }
            });
        } else if (view == weightEditText) {
            int start = getResources().getInteger(R.integer.weight_start);
            int end = getResources().getInteger(R.integer.weight_end);
            String[] items = new String[end - start + 1];
            for (int i = start; i <= end; ++i) {
                items[i - start] = i + "";
            }
            Global.showSelectorDialog(this, getString(R.string.choose_weight), items, new Global.OnChooseFinishedListener() {
                @Override
                public void onSelect(String item, int position) {
                    weightEditText.setText(item);
                    // Same order as for height: copy the pick into userInfo, then recompute BMI.
                    updateHeightAndWeight();
                    updateBmi();
                }
            });
        } else if (view == cityEditText) {
            // the city field has no selector
        } else {
            // Clicks on any other view are passed to BaseActivity.
            super.onClick(view);
        }
    }

    void setUserInfo(@NonNull WRUserInfo userInfo) {
        if (!TextUtils.isEmpty(userInfo.name)) {
            nameEditText.setText(userInfo.name);
        }
        // userInfo.sex is used as an ordinal into WREnum.Sex; request turns the chosen text back
        // into an ordinal with sexFromString.
        sexEditText.setText(WREnum.sexToString(this, WREnum.Sex.values()[userInfo.sex]));
        if (!TextUtils.isEmpty(userInfo.birthday)) {
            String birthDay;
            birthDay = userInfo.birthday;
            // Only the first 10 characters are shown, the same as in the profile list.
            if (birthDay != null && birthDay.length() > 10) {
                birthDay = birthDay.substring(0, 10);
            }
            birthDayEditText.setText(birthDay);
        }
        if (!TextUtils.isEmpty(userInfo.city)) {
            cityEditText.setText(userInfo.city);
        }
        // Height and weight are always written, so a stored 0 shows as "0".
        heightEditText.setText(userInfo.height + "");
        weightEditText.setText(userInfo.weight + "");
    }

    @Override
    public void onOk() {
        request();
    }

    void request() {
        userInfo.name = nameEditText.getEditableText().toString();
        String sex = sexEditText.getEditableText().toString();
        if (!TextUtils.isEmpty(sex)) {
            // An empty field keeps the current sex.
            userInfo.sex = WREnum.sexFromString(this, sex).ordinal();
        }
        userInfo.city = cityEditText.getEditableText().toString();
        userInfo.birthday = birthDayEditText.getText().toString();
        // Empty height or weight fields leave the copied values as they were.
        updateHeightAndWeight();

        Gson gson = new Gson();
        String newUserInfo = gson.toJson(userInfo);
        String selfUserInfo = gson.toJson(WRUserInfo.selfInfo());
        // When nothing changed, no request is sent. The comparison is exact, so an edit that only
        // changes letter case is sent.
        if (newUserInfo.equals(selfUserInfo)) {
            showToast(R.string.error_load_data);
        } else {
            showProgress(null);
            final UserModifyBasicInfoActivity activity = this;
            BasicRequest.modifySelfBasicInfo(this, userInfo, new WRCallBack.OnRequestFinished() {
                @Override
                public void onSuccess(Object result) {
                    hideProgress();
                    alertForBack(getString(R.string.success_modify_self_info));
                    // Makes the edited copy the stored info before posting the event, so the
                    // profile list rebinds with the new values.
                    WRUserInfo.initWithUserInfo(userInfo, activity);
                    Event.post(Event.EventType.updateSelfInfo);
                }

                @Override
                public void onFailed(String error) {
                    hideProgress();
                    // Retrying calls request again, which re-reads every field.
                    retry(error, new WRCallBack.OnOKCancelCallBack() {
                        @Override
                        public void onOK() {
                            request();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            });
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException on text that is not a whole number; the
     * selectors only insert whole numbers.
     */
    void updateHeightAndWeight() {
        String height = heightEditText.getEditableText().toString();
        if (!TextUtils.isEmpty(height)) {
            userInfo.height = Integer.parseInt(height);
        }

        String weight = weightEditText.getEditableText().toString();
        if (!TextUtils.isEmpty(weight)) {
            userInfo.weight = Integer.parseInt(weight);
        }
    }

    /**
     * Uses the same format as the BMI row of the profile list: two decimals, plus the description
     * in parentheses only when bmi is above zero.
     */
    void updateBmi() {
        float bmi = Utils.calculateBmi(userInfo.height, userInfo.weight);
        String bmiDesc = Utils.bmiDesc(this, bmi);
        String text = String.format(Locale.getDefault(), "%.2f", bmi);
        if (bmi > 0) {
            text += String.format(Locale.getDefault(), "(%s)", bmiDesc);
        }
        bmiEditText.setText(text);
    }

}
