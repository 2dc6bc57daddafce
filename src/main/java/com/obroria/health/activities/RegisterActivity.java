/*
 * Registers a new account either by phone with an SMS code or by email, chosen with a segment
 * control. onCreate attaches a validating text watcher to each input and lets the segment index
 * decide which fields show. Clicks request the SMS code, which starts a one-second countdown on
 * the request view; they also toggle the invite-code pins, clear the fields, or call register(),
 * which checks the inputs and sends the request. A phone sign-up then logs in automatically and
 * opens the main tabs, while an email sign-up shows a success alert and closes.
 */
package com.obroria.health.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dpizarro.pinview.library.PinView;
import com.obroria.common.Event;
import com.obroria.common.Validator;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.common.WRTextWatcher;
import com.obroria.health.R;
import com.obroria.health.request.BasicRequest;

import prirorex.library.widget.SegmentControl;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class RegisterActivity extends BaseActivity {

    @ViewInject(R.id.segment_control)
    SegmentControl segmentControl;

    @ViewInject(R.id.phoneEditorWrapper)
    TextInputLayout phoneInputLayout;

    @ViewInject(R.id.codeEditorWrapper)
    TextInputLayout codeInputLayout;

    @ViewInject(R.id.emailEditorWrapper)
    TextInputLayout emailInputLayout;

    @ViewInject(R.id.passwordEditorWrapper)
    TextInputLayout passwordInputLayout;

    @ViewInject(R.id.validatePasswordEditorWrapper)
    TextInputLayout validatePasswordInputLayout;

    @ViewInject(R.id.text_view_code)
    TextView requestCodeTextView;

    @ViewInject(R.id.code_input_view)
    PinView pinView;

    @ViewInject(R.id.sms_code_view)
    View smsCodeView;

    @ViewInject(R.id.text_view_code)
    TextView codeNotify;

    @ViewInject(R.id.text_view_invite)
    TextView inviteTextView;

    @ViewInject(R.id.cb_agree)
    CheckBox agreeCheckBox;

    /**
     * Runs the SMS countdown ticks on the main thread; onDestroy removes whatever is still
     * pending.
     */
    final Handler handler = new Handler();
    /**
     * Seconds left in the countdown, decremented once by each posted tick.
     */
    int timerTickCount;

    String inviteCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        x.view().inject(this);
        // Each watcher gets its layout, the tip to show and a checker; both password fields use
        // the same rule and tip, and their equality is checked only in register().
        phoneInputLayout.getEditText().addTextChangedListener(new WRTextWatcher(phoneInputLayout, getString(R.string.register_phone_tip), new WRTextWatcher.Checker() {
            @Override
            public boolean check(String string) {
                return Validator.validatePhone(string);
            }
        }));
        codeInputLayout.getEditText().addTextChangedListener(new WRTextWatcher(codeInputLayout, getString(R.string.register_sms_code_tip), new WRTextWatcher.Checker() {
            @Override
            public boolean check(String string) {
                return Validator.validateSmsCode(string);
            }
        }));
        emailInputLayout.getEditText().addTextChangedListener(new WRTextWatcher(emailInputLayout, getString(R.string.register_email_tip), new WRTextWatcher.Checker() {
            @Override
            public boolean check(String string) {
                return Validator.validateEmail(string);
            }
        }));
        passwordInputLayout.getEditText().addTextChangedListener(new WRTextWatcher(passwordInputLayout, getString(R.string.register_password_tip), new WRTextWatcher.Checker() {
            @Override
            public boolean check(String string) {
                return Validator.validatePassword(string);
            }
        }));
        validatePasswordInputLayout.getEditText().addTextChangedListener(new WRTextWatcher(validatePasswordInputLayout, getString(R.string.register_password_tip), new WRTextWatcher.Checker() {
            @Override
            public boolean check(String string) {
                return Validator.validatePassword(string);
            }
        }));

        segmentControl.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
            @Override
            public void onSegmentControlClick(int index) {
                updateSubViews(index);
            }
        });

        // Applies the starting segment, so the visible fields match the control before any click.
        updateSubViews(segmentControl.getCurrentIndex());
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.register.toPageName();
    }

    /**
     * Index 0 is phone mode: the SMS row, code field and invite link show and the email field
     * hides, while any other index swaps that. The pin view is only ever hidden here, never shown;
     * it comes back only through the invite link, so switching back to phone mode leaves it
     * closed.
     */
    void updateSubViews(int index) {
        int visible = View.VISIBLE;
        if (index != 0) {
            visible = View.GONE;
        }

        smsCodeView.setVisibility(visible);
        codeInputLayout.setVisibility(visible);
        inviteTextView.setVisibility(visible);
        if (pinView.getVisibility() == View.VISIBLE) {
            pinView.setVisibility(visible);
        }

        if (index > 0) {
            visible = View.VISIBLE;
        } else {
            visible = View.GONE;
        }
        emailInputLayout.setVisibility(visible);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Registration needs the agreement box ticked; otherwise a toast explains and nothing is
        // sent.
        if (view.getId() == R.id.btn_ok) {
            if (agreeCheckBox.isChecked()){
                register();
            }else {
                showToast(getString(R.string.error_agreement));
            }
        } else if (view.getId() != R.id.tv_agreement) {
            if (view.getId() == R.id.btn_reset) {
                // Reset clears the five text fields; pins already entered in the invite view are
                // kept.
                phoneInputLayout.getEditText().setText("");
                codeInputLayout.getEditText().setText("");
                emailInputLayout.getEditText().setText("");
                passwordInputLayout.getEditText().setText("");
                validatePasswordInputLayout.getEditText().setText("");
            } else if (view.getId() == R.id.text_view_code) {
                String phone = phoneInputLayout.getEditText().getText().toString();
                // The phone is checked before an SMS code is requested, and an invalid one shows
                // the phone tip on its layout. Only a successful request starts the countdown, and
                // a failed one changes nothing here.
                if (!Validator.validatePhone(phone)) {
                    phoneInputLayout.setError(getString(R.string.register_phone_tip));
                } else {
                    this.fetchSmsCode(phone, WREnum.SmsCodeType.register, new WRCallBack.OnRequestFinished() {
                        @Override
                        public void onSuccess(Object param) {
                            startCodeTimer();
                        }

                        @Override
                        public void onFailed(String errorInfo) {

                        }
                    });
                }


            } else if (view.getId() == R.id.text_view_invite) {

                // The invite link toggles the pin view between shown and gone.
                int visible = pinView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                pinView.setVisibility(visible);
            }
        }
    }

    /**
     * Reads every field fresh on each call, so the retry path can call it again and pick up edits.
     * Validation failures return before the progress indicator appears, with no message of their
     * own.
     */
    private void register() {
        final String phoneNumber = phoneInputLayout.getEditText().getText().toString();
        String smsCode = codeInputLayout.getEditText().getText().toString();
        final String email = emailInputLayout.getEditText().getText().toString();
        final String password = passwordInputLayout.getEditText().getText().toString();
        final String passwordValidate = validatePasswordInputLayout.getEditText().getText().toString();

        // Spaces are stripped from the pin result before counting: "12 34 56" becomes "123456" and
        // passes, while five digits fail. An empty code skips the check and is still sent.
        String inviteCode = pinView.getPinResults().replaceAll(" ", "");

        if (inviteCode.length() > 0){// 有输入邀请码
            // 检验非法
            if (inviteCode.length() != 6){
                showToast(R.string.error_invite_code);
                return;
            }
        }

        // Phone mode needs a valid phone and SMS code, email mode only a valid email; the other
        // mode's fields are ignored.
        boolean valid = segmentControl.getCurrentIndex() == 0 ? (Validator.validatePhone(phoneNumber) && Validator.validateSmsCode(smsCode)) : Validator.validateEmail(email);
        if (!valid) {
            return;
        }

        valid = Validator.validatePassword(password) && Validator.validatePassword(passwordValidate);
        if (!valid) {
            return;
        }

        // Both passwords already meet the rule; they must also be identical, or the method returns
        // silently.
        if (!TextUtils.equals(password, passwordValidate)) {
            return;
        }

        showProgress(null);
        // Only the active mode's identifier is sent and the other stays an empty string, while the
        // SMS code is passed in both modes.
        String phone = "";
        String mail = "";
        if (segmentControl.getCurrentIndex() == 0) {
            phone = phoneNumber;
        } else {
            mail = email;
        }

        BasicRequest.register(this, phone, mail, password, smsCode, inviteCode, new WRCallBack.OnRequestFinished() {
            @Override
            public void onSuccess(Object param) {
                // 自动登录
                if (segmentControl.getCurrentIndex() == 0) {
                    // The progress indicator stays up through the login, which hides it in either
                    // outcome.
                    autoLogin(phoneNumber, password);
                } else {
                    // 注册成功
                    hideProgress();
                    alert(getString(R.string.success_register), null, null, new WRCallBack.OnFinished() {
                        @Override
                        public void OnFinished(Object param) {
                            finish();
                        }
                    });
                }
            }

            @Override
            public void onFailed(String errorInfo) {
                hideProgress();
                // An empty server message falls back to a generic registration error.
                if (TextUtils.isEmpty(errorInfo)) {
                    errorInfo = getString(R.string.error_register);
                }

                retry(errorInfo, new WRCallBack.OnOKCancelCallBack() {
                    @Override
                    public void onOK() {
                        // OK reruns the whole check and request with the current field values.
                        register();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });

    }

    void startCodeTimer() {
        // The start value comes from an integer resource; a value of 60, for example, shows 59s
        // down to 0s, one per second, before the label resets.
        timerTickCount = getResources().getInteger(R.integer.sms_code_time);
        postDelayTask();
        // Disabling the view keeps a second tap from starting another countdown while one is
        // running.
        requestCodeTextView.setEnabled(false);
    }

    void postDelayTask() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each tick schedules the next only while time remains, so at most one tick is
                // ever pending.
                --timerTickCount;
                requestCodeTextView.setText(timerTickCount + "s");
                if (timerTickCount > 0) {
                    postDelayTask();
                } else {
                    requestCodeTextView.setText(getString(R.string.get_sms_code));
                    requestCodeTextView.setEnabled(true);
                }
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending countdown tick, so no tick outlives the screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Logs in with the phone and password just registered. Success posts an updateSelfInfo event,
     * closes this screen and opens the main tab screen; failure only shows the error and leaves
     * the user here with the account already created.
     */
    void autoLogin(String phoneNumber, String password) {
        BasicRequest.login(this, phoneNumber, password, new WRCallBack.OnRequestFinished() {
            @Override
            public void onSuccess(Object param) {
                hideProgress();
                Event.post(Event.EventType.updateSelfInfo);
                finish();
                showActivity(MainTabActivity.class);
            }

            @Override
            public void onFailed(String errorInfo) {
                hideProgress();
                showToast(errorInfo);
            }
        });
    }
}
