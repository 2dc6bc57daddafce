/*
 * Collects feedback text and submits it with BasicRequest.complain. onCreate shows a hint built
 * from the minimum and maximum lengths held in integer resources. onOk sends the text once it
 * reaches the minimum; after a success it shows a dialog whose button closes the screen, and after
 * a failure it offers a retry.
 */
package com.obroria.health.activities;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum.WELLPage;
import com.obroria.health.R;
import com.obroria.health.bean.WRUserInfo;
import com.obroria.health.request.BasicRequest;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 意见反馈页面
 */
public class ComplainActivity extends BaseActivity {

    /*********************************************
     * UI fields
     *********************************************/
    @ViewInject(R.id.edit_text)
    EditText editText;

    @ViewInject(R.id.text_view)
    TextView notifyTextView;
    
    /*********************************************
     * user methods / actions and callbacks
     *********************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置布局
        setContentView(R.layout.activity_compain);

        // 注册xutils
        x.view().inject(this);

        // The notify_complain format takes the minimum and maximum lengths in that order, both
        // read from integer resources.
        String notify = String.format(getString(R.string.notify_complain), getResources().getInteger(R.integer.complain_content_min_length),
                getResources().getInteger(R.integer.complain_content_max_length));

        notifyTextView.setText(notify);
    }

    @Override
    protected String getPageName() {
        return WELLPage.complain.toPageName();
    }

    @Override
    public void onOk() {
        String text = editText.getText().toString();
        int min = getResources().getInteger(R.integer.complain_content_min_length);

        // Text shorter than the minimum is dropped without any message; length counts UTF-16
        // chars, not visible characters.
        if (text.length() < min) {
            return;
        }

        showProgress(R.string.loading_submit);

        if (WRUserInfo.selfInfo().isLogged()) {
            String userId = WRUserInfo.selfInfo().getUserId();
        }

        BasicRequest.complain(this, text, new WRCallBack.OnRequestFinished() {
            @Override
            public void onSuccess(Object user_data) {
                hideProgress();
                alert(getString(R.string.success_complain), getString(R.string.back), null, new WRCallBack.OnFinished() {
                    @Override
                    public void OnFinished(Object user_data) {
                        finish();
                    }
                });
            }
            @Override
            public void onFailed(String errorText) {
                hideProgress();
                // Retry calls onOk again, which rereads the edit text and the minimum, so edits
                // made in the meantime are sent.
                retry(getString(R.string.failed_submit), new WRCallBack.OnOKCancelCallBack() {
                    @Override
                    public void onOK() {
                        onOk();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }

        });
    }
}
