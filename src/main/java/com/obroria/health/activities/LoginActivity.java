/*
 * Signs the user in with a phone number or email and a password, or through WeChat or QQ
 * authorization from ShareSDK. Clicks that start a login disable the login and platform buttons,
 * and every outcome re-enables them. Account and password checks happen before any request is
 * sent. The last account is stored in "login" preferences and prefilled next time. A successful
 * login posts an update event, closes the screen and, when opened as a relogin, opens
 * MainTabActivity; platform callbacks are moved onto the UI thread before touching views.
 */
package com.obroria.health.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.obroria.common.Event;
import com.obroria.common.Validator;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.common.WRPreferences;
import com.obroria.health.R;
import com.obroria.health.request.BasicRequest;

import java.util.HashMap;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LoginActivity extends BaseActivity implements PlatformActionListener {

    private static final String TAG = "LoginActivity";

    /**
     * The relogin flag travels in the intent and decides in onLoginSuccess whether the main tab
     * screen is opened after login.
     */
    public static void show(Context context, boolean relogin) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("relogin", relogin);
        context.startActivity(intent);
    }

    @ViewInject(R.id.register_view)
    View registerView;

    @ViewInject(R.id.login_view)
    View loginView;

    /**
     * Read from the intent in onCreate; defaults to false when absent.
     */
    boolean reloginFlag = false;
    @ViewInject(R.id.accountEditorWrapper)
    TextInputLayout accountEditorWrapper;

    @ViewInject(R.id.passwordEditorWrapper)
    TextInputLayout passwordEditorWrapper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        reloginFlag = getIntent().getBooleanExtra("relogin", false);
        x.view().inject(this);
        passwordEditorWrapper.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Fires on the keyboard's custom login action or on a hardware Enter, which
                // arrives as IME_NULL; other actions are left to the default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        // A private preferences file named "login" holds the last account, written by
        // attemptLogin.
        SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
        // A null or empty stored value leaves the account field blank.
        String lastAccount = sp.getString("lastAccount", null);
        if (!TextUtils.isEmpty(lastAccount)) {
            accountEditorWrapper.getEditText().setText(lastAccount);
        }
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.login.toPageName();
    }

    private void attemptLogin() {
        String account = accountEditorWrapper.getEditText().getText().toString();
        String password = passwordEditorWrapper.getEditText().getText().toString();
        // Accepts the account if it passes either the phone rule or the email rule. A blank-space
        // error marks the field without showing a message. Controls are re-enabled because a click
        // may have disabled them.
        if (!Validator.validatePhone(account) && !Validator.validateEmail(account)) {
            accountEditorWrapper.setError(" ");
            setControlsEnabled(true);
        } else if (TextUtils.isEmpty(password)) {
            passwordEditorWrapper.setError(" ");
            setControlsEnabled(true);
        } else {
            accountEditorWrapper.setError(null);
            passwordEditorWrapper.setError(null);
            SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
            // The account and the login flag are stored before the request is sent, so they are
            // saved even if the login fails.
            sp.edit().putString("lastAccount", account).apply();
            WRPreferences preferences = new WRPreferences(this);
            preferences.put(WRPreferences.LOGIN_FLAG, true);
            showProgress(null);
            // The password is sent as typed; only emptiness was checked.
            BasicRequest.login(this, account, password, new WRCallBack.OnRequestFinished() {
                @Override
                public void onSuccess(Object data) {
                    hideProgress();
                    setControlsEnabled(true);
                    onLoginSuccess();
                }

                @Override
                public void onFailed(String error) {
                    hideProgress();
                    setControlsEnabled(true);
                    showToast(error);

                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.login_now) {
            registerView.setVisibility(View.GONE);
            loginView.setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.btn_find_password) {
            showActivity(GetPasswordActivity.class);
        } else if (view.getId() == R.id.btn_register) {
            showActivity(RegisterActivity.class);
        } else if (view.getId() == R.id.ok) {
            setControlsEnabled(false);
            attemptLogin();
        } else if (view.getId() == R.id.wechat) {
            setControlsEnabled(false);
            Platform weChat = ShareSDK.getPlatform(Wechat.NAME);
            weChat.SSOSetting(false);
            weChat.setPlatformActionListener(this);
            // The result arrives through onComplete, onError or onCancel of this activity.
            weChat.authorize();
        } else if (view.getId() == R.id.qq) {
            setControlsEnabled(false);
            Platform qq = ShareSDK.getPlatform(QQ.NAME);
            qq.SSOSetting(false);
            qq.setPlatformActionListener(this);
            qq.authorize();
        }
    }

    @Override
    public void onComplete(final Platform pf, int i, HashMap<String, Object> data) {
        final LoginActivity activity = LoginActivity.this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any platform other than QQ is treated as WeChat.
                WREnum.SSOPlatform sso = WREnum.SSOPlatform.wechat;
                if (pf.getName().equals(QQ.NAME)) {
                    sso = WREnum.SSOPlatform.qq;
                }
                String openType = sso.toString();
                String id = pf.getDb().getUserId();
                String icon = pf.getDb().getUserIcon();
                String name = pf.getDb().getUserName();
                String gender = pf.getDb().getUserGender();
                WREnum.Sex sexType = WREnum.Sex.unknown;
                // Gender "m" maps to male, "f" to female, and null or any other value to unknown.
                if (gender != null) {
                    if ("m".equals(gender)) {
                        sexType = WREnum.Sex.male;
                    } else if ("f".equals(gender)) {
                        sexType = WREnum.Sex.female;
                    }
                }
                WREnum.Sex sex = sexType;
                // Without a user id from the platform, the SSO login error is shown and no request
                // is made.
                if (TextUtils.isEmpty(id)) {
                    showError(R.string.error_sso_login);
                } else {
                    showProgress(null);
                    BasicRequest.ssoLogin(activity, "login", openType, id, icon, name, sex, new WRCallBack.OnRequestFinished(){
                        @Override
                        public void onSuccess(Object data) {
                            hideProgress();
                            onLoginSuccess();
                        }

                        @Override
                        public void onFailed(String error) {
                            hideProgress();
                            showToast(error);
                        }
                    });
                }
                // Runs as soon as the request is sent, so the buttons are usable again while the
                // server login is still pending.
                setControlsEnabled(true);
            }
        });
    }

    @Override
    public void onError(Platform pf, int i, Throwable throwable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showError(R.string.error_sso_login);
                setControlsEnabled(true);
            }
        });
    }

    @Override
    public void onCancel(Platform pf, int i) {
        // A cancelled authorization just gives the buttons back.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setControlsEnabled(true);
            }
        });
    }

    /**
     * Each call looks up the three buttons again by id, so they must exist in the layout.
     */
    void setControlsEnabled(boolean enabled) {
        findViewById(R.id.wechat).setEnabled(enabled);
        findViewById(R.id.qq).setEnabled(enabled);
        findViewById(R.id.ok).setEnabled(enabled);
    }


    /**
     * Finishes this screen first; with the relogin flag set, the main tab screen is then opened.
     * Both login paths end here.
     */
    void onLoginSuccess() {
        Event.post(Event.EventType.updateSelfInfo);
        LoginActivity.this.finish();
        if (reloginFlag) {
            showActivity(MainTabActivity.class);
        }
    }
}
