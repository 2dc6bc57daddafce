/*
 * Resets a forgotten password by one of two routes, chosen with a two-way segment control that
 * swaps which inputs are visible. The phone route uses an SMS code and a new password entered
 * twice; the email route uses an email address. Each input gets a watcher that checks its text
 * against the matching Validator rule. Tapping the code link validates the phone, requests a code
 * and, on success, starts a one-second countdown driven by a Handler that keeps the link disabled
 * until it reaches zero. The confirm button validates the fields for the current mode and sends
 * them to BasicRequest.resetPassword, offering a retry on failure.
 */
package com.obroria.health.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obroria.common.Validator;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.common.WRTextWatcher;
import com.obroria.health.R;
import com.obroria.health.request.BasicRequest;

import prirorex.library.widget.SegmentControl;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class GetPasswordActivity extends BaseActivity {

    @ViewInject(R.id.phoneEditorWrapper)
    TextInputLayout phoneInputLayout;
    @ViewInject(R.id.codeEditorWrapper)
    TextInputLayout codeInputLayout;
    @ViewInject(R.id.sms_code_view)
    View smsCodeView;

    @ViewInject(R.id.emailEditorWrapper)
    TextInputLayout emailInputLayout;

    @ViewInject(R.id.passwordEditorWrapper)
    TextInputLayout passwordInputLayout;
    @ViewInject(R.id.validatePasswordEditorWrapper)
    TextInputLayout validatePasswordInputLayout;
    @ViewInject(R.id.segment_control)
    SegmentControl segmentControl;
    /**
     * Bound to the same view as requestCodeTextView below.
     */
    @ViewInject(R.id.text_view_code)
    TextView codeNotify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_password);
        x.view().inject(this);
        phoneInputLayout.getEditText().addTextChangedListener(new WRTextWatcher(phoneInputLayout,
                getString(R.string.register_phone_tip), new WRTextWatcher.Checker() {
            @Override
            public boolean check(String string) {
                return Validator.validatePhone(string);
            }
        }));

        codeInputLayout.getEditText().addTextChangedListener(new WRTextWatcher(codeInputLayout,
                getString(R.string.register_sms_code_tip), new WRTextWatcher.Checker() {
            @Override
            public boolean check(String string) {
                return Validator.validateSmsCode(string);
            }
        }));

        emailInputLayout.getEditText().addTextChangedListener(new WRTextWatcher(emailInputLayout,
                getString(R.string.register_email_tip), new WRTextWatcher.Checker() {
            @Override
            public boolean check(String string) {
                return Validator.validateEmail(string);
            }
        }));

        passwordInputLayout.getEditText().addTextChangedListener(new WRTextWatcher(passwordInputLayout,
                getString(R.string.register_password_tip), new WRTextWatcher.Checker() {
            @Override
            public boolean check(String string) {
                return Validator.validatePassword(string);
            }
        }));

        // The confirmation field uses the same password rule and tip; whether it matches the first
        // password is only checked in resetPassword.
        validatePasswordInputLayout.getEditText().addTextChangedListener(new WRTextWatcher(validatePasswordInputLayout,
                getString(R.string.register_password_tip), new WRTextWatcher.Checker() {
            @Override
            public boolean check(String string) {
                return Validator.validatePassword(string);
            }
        }));

        segmentControl.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
            @Override
            public void onSegmentControlClick(int index) {
                // Index 0 is the phone mode, which shows the code, password and confirmation
                // inputs; any other index hides them and shows the email input. The phone input
                // stays visible in both modes.
                int visibility = index == 0 ? View.VISIBLE : View.GONE;
                codeInputLayout.setVisibility(visibility);
                smsCodeView.setVisibility(visibility);
                passwordInputLayout.setVisibility(visibility);
                validatePasswordInputLayout.setVisibility(visibility);
                emailInputLayout.setVisibility(index > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.get_password.toPageName();
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_ok) {
            resetPassword();
        } else if (v.getId() == R.id.text_view_code) {
            // A code can be requested only for a phone that passes validation. The error shown is
            // the phone tip.
            String phone = phoneInputLayout.getEditText().getText().toString();
            if (!Validator.validatePhone(phone)) {
                phoneInputLayout.setErrorEnabled(true);
                phoneInputLayout.setError(getString(R.string.register_phone_tip));
                return;
            }
            phoneInputLayout.setErrorEnabled(false);
            // Only a successful request starts the countdown; a failure leaves the link as it was.
            fetchSmsCode(phone, WREnum.SmsCodeType.password, new WRCallBack.OnRequestFinished() {
                @Override
                public void onSuccess(Object data) {
                    startCodeTimer();
                }

                @Override
                public void onFailed(String errorText) {

                }
            });
        }
    }

    /**
     * Seconds left on the code countdown, counted down on the main thread by postDelayTask.
     */
    int timerTickCount = 0;

    /**
     * Disabling the link keeps it from being tapped again, so a second countdown cannot start
     * while one is running.
     */
    void startCodeTimer() {
        timerTickCount = getResources().getInteger(R.integer.sms_code_time);
        postDelayTask();
        requestCodeTextView.setEnabled(false);
    }

    @ViewInject(R.id.text_view_code)
    TextView requestCodeTextView;

    /**
     * Each run decrements the count and shows it, then schedules the next run one second later
     * while the count is above zero. With a resource value of 60, the link shows "59s" one second
     * after the request and "1s" after 59 seconds. After 60 seconds it goes back to the get-code
     * text and is enabled again.
     */
    void postDelayTask() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                timerTickCount--;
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

    /**
     * Created with the activity on the main thread, so its delayed runnables touch views on that
     * thread.
     */
    final Handler handler = new Handler();

    @Override
    protected void onDestroy() {
        // Drops the pending countdown tick, so no tick outlives the screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Rereads all fields on each call, so a retry after a failure sends whatever is typed at that
     * moment.
     */
    private void resetPassword() {
        String phone = phoneInputLayout.getEditText().getText().toString();
        String code = codeInputLayout.getEditText().getText().toString();
        String email = emailInputLayout.getEditText().getText().toString();
        String password = passwordInputLayout.getEditText().getText().toString();
        String validatePassword = validatePasswordInputLayout.getEditText().getText().toString();
        if (segmentControl.getCurrentIndex() == 0) {//phone
            // An invalid field ends the call with no message here; only a password mismatch sets
            // an error.
            if (!Validator.validatePhone(phone) || !Validator.validateSmsCode(code)
                    || !Validator.validatePassword(password)
                    || !Validator.validatePassword(validatePassword)) {
                return;
            }
            if (!TextUtils.equals(password, validatePassword)) {
                validatePasswordInputLayout.setErrorEnabled(true);
                validatePasswordInputLayout.setError(getString(R.string.error_password_not_equal));
                return;
            }
            validatePasswordInputLayout.setErrorEnabled(false);
        } else {//email
            // In email mode the phone is sent as empty, while the code and password are still read
            // from their hidden inputs.
            phone = "";
            if (!Validator.validateEmail(email)) {
                return;
            }
        }
        // The progress indicator is hidden in both callbacks before anything else is shown.
        showProgress(null);
        BasicRequest.resetPassword(this, phone, code, email, password, new WRCallBack.OnRequestFinished() {
            @Override
            public void onSuccess(Object data) {
                hideProgress();
                alertForBack(getString(R.string.success_reset_password));
            }

            @Override
            public void onFailed(String errorText) {
                hideProgress();
                // Choosing OK repeats the whole reset, validation included; cancel does nothing.
                retry(errorText, new WRCallBack.OnOKCancelCallBack() {
                    @Override
                    public void onOK() {
                        resetPassword();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }
}
