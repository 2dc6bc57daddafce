/*
 * Shows the account-binding list and runs three flows from its rows: binding a phone, binding
 * WeChat or QQ through ShareSDK, and logging off from the last row. Phone binding runs showInput,
 * fetchSmsCode, showSmsCodeInput and bindPhone in that order, and the number is kept in the phone
 * field between steps. Social binding starts in bind, which registers this activity as the
 * ShareSDK listener, so onComplete, onError or onCancel clear the spinner; onComplete then sends
 * the platform user id to the server. Each successful binding writes the new value into
 * WRUserInfo.selfInfo(), saves it and refreshes the adapter.
 */
package com.obroria.health.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.umeng.analytics.MobclickAgent;
import com.obroria.common.Validator;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.common.WREnum.SSOPlatform;
import com.obroria.common.WREnum.Sex;
import com.obroria.common.WREnum.WELLPage;
import com.obroria.health.R;
import com.obroria.health.adapter.BindAdapter;
import com.obroria.health.bean.WRUserInfo;
import com.obroria.health.request.BasicRequest;
import com.obroria.health.tools.UMengHelper;

import prirorex.library.utils.StringValidate;

import java.util.HashMap;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 账号绑定页面
 */
public class BindActivity extends BaseActivity implements PlatformActionListener {

    /*********************************************
     * fields
     *********************************************/
    BindAdapter adapter;

    /*********************************************
     * UI fields
     *********************************************/

    @ViewInject(R.id.recycler_view)
    RecyclerView recyclerView;                         //RecyclerView

    /*********************************************
     * user methods / actions and callbacks
     *********************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_common_list);

        // 注册xutils
        x.view().inject(this);

        // 试图初始化
        adapter = new BindAdapter(this);
        // Kept as a Context so the log-off callback can pass the activity to clear() from inside
        // the nested anonymous classes.
        final Context activity = this;
        adapter.setOnItemClickListener(new BindAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view) {
                // Rows carry their position as the view tag, so the tag must be a non-null Integer
                // for this unboxing cast.
                int position = (int)view.getTag();

                // The log-off row is found by being last, whatever the row count, and it acts only
                // after the user confirms the dialog.
                if (position == adapter.getItemCount() - 1) {
                    alert(getString(R.string.warning_log_off), getString(R.string.ok), getString(R.string.cancel),
                            new WRCallBack.OnFinished() {
                        @Override
                        public void OnFinished(Object user_data) {
                            // Clears the stored profile, ends the analytics profile session, then
                            // closes this screen.
                            WRUserInfo.selfInfo().clear(activity);

                            MobclickAgent.onProfileSignOff();

                            finish();
                        }
                    });
                } else {
                    // Rows 0 to 2 are phone, WeChat and QQ; any other row before the last one does
                    // nothing.
                    switch (position) {
                        case 0:
                            showInput();
                            break;
                        case 1:
                            // A platform that is already bound (its id is non-empty) is not bound
                            // again; a successful onComplete fills this field, which makes the row
                            // inert.
                            if (TextUtils.isEmpty(WRUserInfo.selfInfo().wechat)) {
                                bind(SSOPlatform.wechat);
                            }
                            break;
                        case 2:
                            if (TextUtils.isEmpty(WRUserInfo.selfInfo().qq)) {
                                bind(SSOPlatform.qq);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected String getPageName() {
        return WELLPage.bind.toPageName();
    }

    /**
     * The spinner is shown before authorize so it stays up until one of the listener callbacks
     * hides it.
     */
    void bind(SSOPlatform platform) {
        showProgress(null);

        if (platform == SSOPlatform.wechat) {
            Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
            wechat.SSOSetting(false);
            // Setting this activity as the listener sends the authorization result to onComplete,
            // onError or onCancel.
            wechat.setPlatformActionListener(this);
            wechat.authorize();
        } else if (platform == SSOPlatform.qq) {
            Platform qq = ShareSDK.getPlatform (QQ.NAME);
            qq.SSOSetting(false);
            qq.setPlatformActionListener(this);
            qq.authorize();
        }

        // The analytics event is logged when the attempt starts, whatever the outcome.
        UMengHelper.eventForBind(this, platform.toString());
    }

    @Override
    public void onComplete(final Platform platform, int i, HashMap<String, Object> hashMap) {
        if (platform != null) {
            // An authorization that yields no user id is treated as a failed sign-in.
            if (TextUtils.isEmpty(platform.getDb().getUserId())) {
                // Posted with runOnUiThread so the spinner and the error are handled on the main
                // thread, whichever thread delivers this callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();

                        showError(R.string.error_sso_login);
                    }
                });
            } else {
                // Any platform whose name is not QQ's is taken as WeChat, which covers the two
                // platforms that bind can start.
                SSOPlatform ssoValue = SSOPlatform.wechat;
                if (platform.getName().equals(QQ.NAME)) {
                    ssoValue = SSOPlatform.qq;
                }

                final SSOPlatform ssoPlatform = ssoValue;
                final String openType = ssoPlatform.toString();
                final String id = platform.getDb().getUserId();
                final String icon = platform.getDb().getUserIcon();
                final String name = platform.getDb().getUserName();
                String gender = platform.getDb().getUserGender();
                // Only the exact strings "m" and "f" map to a sex; null or any other value, such
                // as "M", stays unknown.
                Sex sexType = WREnum.Sex.unknown;
                if (gender != null) {
                    if ("m".equals(gender)) {
                        sexType = WREnum.Sex.male;
                    } else if ("f".equals(gender)) {
                        sexType = WREnum.Sex.female;
                    }
                }

                final Sex sex = sexType;

                final Context activity = this;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sends the platform identity with the "bind" mode string; the captured
                        // final values tell the callback which profile field to fill.
                        BasicRequest.ssoLogin(activity, "bind", openType, id, icon, name, sex, new WRCallBack.OnRequestFinished() {
                            @Override
                            public void onSuccess(Object user_data) {
                                hideProgress();

                                // Stores the platform id in the matching field, saves the profile,
                                // then refreshes the list so the row shows the binding.
                                if (ssoPlatform == SSOPlatform.wechat) {
                                    WRUserInfo.selfInfo().wechat = id;
                                } else if (ssoPlatform == SSOPlatform.qq) {
                                    WRUserInfo.selfInfo().qq = id;
                                }

                                WRUserInfo.selfInfo().save(BindActivity.this);

                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onFailed(String errorText) {
                                hideProgress();

                                showToast(errorText);
                            }
                        });
                    }
                });
            }
        } else {
            // With a null platform there is no result to read, so only a generic load-error alert
            // is shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    alert(getString(R.string.error_load_data));
                }
            });
        }
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();

                showError(R.string.error_sso_login);
            }
        });
    }

    @Override
    public void onCancel(Platform platform, int i) {
        // Cancelling only removes the spinner and shows no message.
        hideProgress();
    }

    /*********************************************
     * other use methods
     *********************************************/
    String phone;
    /**
     * Asks for the phone number in a dialog; an invalid number reopens the same dialog, so the
     * loop ends only with a valid number or with Cancel, whose null listener just dismisses it.
     */
    void showInput() {
        final EditText phoneInput = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.phone)).setIcon(R.mipmap.ic_launcher).setView(
                phoneInput).setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Stored in the field because fetchSmsCode and bindPhone read it later instead of
                // taking it as an argument.
                phone = phoneInput.getText().toString();

                if (!StringValidate.validatePhone(phone)) {
                    showInput();
                } else {
                    fetchSmsCode();
                }
            }
        });
        builder.show();
    }

    void fetchSmsCode() {
        showProgress(null);
        // Requests a bind-type SMS code for the stored phone; success opens the code dialog, and
        // failure offers a retry that sends the same number again.
        BasicRequest.fetchSmsCode(this, phone, WREnum.SmsCodeType.bind.toString(), new WRCallBack.OnRequestFinished() {
            @Override
            public void onSuccess(Object result) {
                hideProgress();
                showSmsCodeInput();
            }

            @Override
            public void onFailed(String errorText) {
                hideProgress();

                retry(getString(R.string.get_sms_code_failed), new WRCallBack.OnOKCancelCallBack() {
                    @Override
                    public void onOK() {
                        fetchSmsCode();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

    /**
     * Uses the same reopen-on-invalid loop as showInput, with Validator.validateSmsCode checking
     * the code.
     */
    void showSmsCodeInput() {
        final EditText codeInput = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.register_sms_code_tip)).setIcon(R.mipmap.ic_launcher).setView(
                codeInput).setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                String code = codeInput.getText().toString();

                if (!Validator.validateSmsCode(code)) {
                    showSmsCodeInput();
                } else {
                    bindPhone(code);
                }
            }
        });
        builder.show();
    }

    /**
     * Sends the stored phone with the entered code; code is final so the retry closure can resend
     * it unchanged.
     */
    void bindPhone(final String code) {
        showProgress(null);
        final Context activity = this;
        BasicRequest.bindPhone(this, phone, code, new WRCallBack.OnRequestFinished() {
            @Override
            public void onSuccess(Object user_data) {
                hideProgress();

                // The local profile changes only after the server accepts the binding; it is then
                // saved and the list redrawn.
                WRUserInfo.selfInfo().phone = phone;
                WRUserInfo.selfInfo().save(activity);

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(String errorText) {
                hideProgress();

                // The failure text joins two string resources; the server's errorText is not
                // shown.
                String errorInfo = getString(R.string.bind_phone) + getString(R.string.fail);

                retry(errorInfo, new WRCallBack.OnOKCancelCallBack() {
                    @Override
                    public void onOK() {
                        bindPhone(code);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });

    }
}
