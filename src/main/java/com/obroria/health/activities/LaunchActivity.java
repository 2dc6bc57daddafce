/*
 * Runs at start-up: sets up image loading, the download directory, the saved user, analytics
 * sign-in and sharing, shows the app name and version, then checks for an upgrade. Depending on
 * the check's callback it either finishes or moves on to continueSystem. continueSystem opens
 * MainTabActivity, first showing an ad image for three seconds when an ad URL is available. A load
 * failure offers a retry of the upgrade check or, on cancel, goes straight on.
 */
package com.obroria.health.activities;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.umeng.analytics.MobclickAgent;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.bean.WRUserInfo;
import com.obroria.health.download.util.CommonUtil;
import com.obroria.health.request.NetworkService;
import com.obroria.health.request.UrlType;

import prirorex.library.utils.Utils;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LaunchActivity extends BaseActivity implements WRCallBack.OnRequestFinished {

    @ViewInject(R.id.text_view)
    TextView infoTextView;

    @ViewInject(R.id.ad_image_view)
    ImageView adImageView;

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.launch.toPageName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fresco is set up before the layout is inflated and before any image is loaded.
        Fresco.initialize(this);
        CommonUtil.initDownloadDir(this);
        setContentView(R.layout.activity_launch);
        x.view().inject(this);
        // The saved user must be restored before the logged-in check below reads it.
        WRUserInfo.restore(this);

        if (WRUserInfo.selfInfo().isLogged()) {
            MobclickAgent.onProfileSignIn(WRUserInfo.selfInfo().getUserId());
        }

        ShareSDK.initSDK(this, "YOUR_SHARESDK_APP_KEY");

        // Formats as the app name and version separated by one space.
        String text = String.format("%s %s", Utils.GetAppName(this), Utils.GetAppVersion(this));
        infoTextView.setText(text);

        checkUpgrade(this, true, checkUpgradeCallBack);

    }


    void continueSystem() {
        boolean useAD = false;
        String adURL = NetworkService.GetFormatUrl(UrlType.urlAd);
        if (!TextUtils.isEmpty(adURL)) {
            Uri uri = Uri.parse(adURL);
            useAD = uri != null;
        }

        // With an ad, the launch screen stays for 3000 ms before moving on with a fade; without
        // one, it moves on at once.
        if (useAD) {
            adImageView.setVisibility(View.VISIBLE);
            x.image().bind(adImageView, adURL);
            adImageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showActivity(MainTabActivity.class);
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }, 3000);
        } else {
            showActivity(MainTabActivity.class);
            finish();
        }
    }

    final CheckUpgradeCallBack checkUpgradeCallBack = new CheckUpgradeCallBack() {
        @Override
        public void onCurrentIsLatestVersion() {
            continueSystem();
        }

        // Non-final results do not move on.
        @Override
        public void onCheckUpgradeFinished(boolean isFinally) {
            if (isFinally) {
                continueSystem();
            }
        }

        @Override
        public void onUpgradeFinished() {
            // After an upgrade the launch screen closes without opening the main screen.
            finish();
        }
    };

    @Override
    public void onSuccess(Object data) {

    }

    @Override
    public void onFailed(String errorText) {
        retry(getString(R.string.error_load_data), new WRCallBack.OnOKCancelCallBack() {
            @Override
            public void onOK() {
                checkUpgrade(LaunchActivity.this, true, checkUpgradeCallBack);
            }

            @Override
            public void onCancel() {
                continueSystem();
            }
        });
    }


}
