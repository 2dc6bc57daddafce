/*
 * Base screen that other activities extend: it sets up the up button, can show a web page from
 * intent extras, and reports page start, end and a navigation event to analytics on resume and
 * pause. Subclasses get shared helpers for toasts, alerts, a retry prompt and one progress dialog
 * held in mProgressDialog. Each loader shows that dialog before a request and hides it in the
 * request callback. The upgrade flow runs from checkUpgrade through compareVersions to
 * alertForUpgrade and then upgrade. A press of back on exit-enabled screens only arms mWillExit; a
 * second press within two seconds closes the screen.
 */
package com.obroria.health.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.umeng.analytics.MobclickAgent;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.bean.WRAssessProject;
import com.obroria.health.bean.WRProTreatDisease;
import com.obroria.health.bean.WRTreatDisease;
import com.obroria.health.bean.WRTreatRehab;
import com.obroria.health.bean.WRUserInfo;
import com.obroria.health.request.BasicRequest;
import com.obroria.health.request.NetworkService;
import com.obroria.health.request.ProTreatRequest;
import com.obroria.health.request.UrlType;

import prirorex.library.network.JsonParser;
import prirorex.library.network.NetworkUtils;
import prirorex.library.network.ObjectRequest;
import prirorex.library.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses override getPageName so analytics can tell screens apart. They set
 * shouldShowBackButton and shouldExit before onCreate runs, because onCreate and onKeyDown read
 * them.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds at most one dialog, and is null while none is shown; showProgress will not open a
     * second one over it.
     */
    public ProgressDialog mProgressDialog;

    protected boolean shouldShowBackButton = true;
    /**
     * When true, onKeyDown turns the back key into the two-press exit.
     */
    protected boolean shouldExit = false;

    /**
     * Uses elapsedRealtime, so the value counts time since boot and does not move when the wall
     * clock is changed.
     */
    protected long beginTimeStamp;

    /**
     * Starts BaseActivity itself in web mode; the extra keys "activityType", "url" and "title" are
     * the ones onCreate reads back.
     */
    public static void showWebView(Context context, String strTitle, String strWebUrl) {
        Intent intent = new Intent();
        intent.setClass(context, BaseActivity.class);
        intent.putExtra("activityType", "web");
        intent.putExtra("url", strWebUrl);
        intent.putExtra("title", strTitle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        // Read here during creation, so a change a subclass makes after super.onCreate has no
        // effect on the bar.
        if (shouldShowBackButton) {
            ActionBar bar = getSupportActionBar();
            if (bar != null)
                bar.setDisplayHomeAsUpEnabled(true);
        }

        final String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) setTitle(title);

        final String type = getIntent().getStringExtra("activityType");
        // Matching ignores case, so "Web" also works. Any other type, or none, leaves the content
        // view to the subclass.
        if (type != null && type.equalsIgnoreCase("web")) {
            setContentView(R.layout.activity_web);

            final String url = getIntent().getStringExtra("url");
            // A missing or empty URL leaves the web layout blank; JavaScript is switched on only
            // for a page that is really loaded.
            if (!TextUtils.isEmpty(url)) {
                final WebView web = (WebView) findViewById(R.id.webview);
                if (web != null) {
                    web.getSettings().setJavaScriptEnabled(true);
                    web.loadUrl(url);
                }
            }
        }

        // Set last, after any content view and page load have been started.
        beginTimeStamp = SystemClock.elapsedRealtime();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        final int id = item.getItemId();

        // The up arrow closes this screen instead of going to a parent activity.
        if (id == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Used as the key for both onPageStart and onPageEnd, so an override must give the same name
     * on each call.
     */
    protected String getPageName() {
        return "BaseActivity";
    }

    @Override
    public void onResume() {
        super.onResume();
        // 友盟统计
        String pageName = this.getPageName();

        Log.d("MobclickAgent", pageName);

        // Each resume also logs a "wellnavigatepage" event whose "name" field is the page name.
        MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(this);

        HashMap<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("name", pageName);
        MobclickAgent.onEvent(this, "wellnavigatepage", eventMap);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 友盟统计
        MobclickAgent.onPageEnd(this.getPageName());
        MobclickAgent.onPause(this);
    }

    public void showActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    public void showToast(int id) {

        String errorText = getResources().getString(id);

        Toast info = Toast.makeText(this, errorText, Toast.LENGTH_SHORT);
        info.show();
    }

    public void showError(int id) {
        showToast(id);
    }

    public void showError(String errorText) {
        showToast(errorText);
    }

    public void showToast(String errorText) {
        Toast info = Toast.makeText(this, errorText, Toast.LENGTH_SHORT);
        info.show();
    }

    /**
     * The positive button label falls back to the ok string, and its callback gets null before the
     * dialog closes. A negative button is added only for non-empty cancel text, and it closes
     * without a callback. The dialog is cancelable, so back also closes it without the callback.
     */
    public void alert(String strInfo, String strOKText, String strCancelText,
                      final WRCallBack.OnFinished callBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppAlertDialogStyle);
        builder.setMessage(strInfo).setCancelable(true);

        String strText = strOKText;
        if (TextUtils.isEmpty(strText)) {
            strText = getString(R.string.ok);
        }
        builder.setPositiveButton(strText,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (callBack != null) callBack.OnFinished(null);
                        dialog.cancel();
                    }
                });

        if (!TextUtils.isEmpty(strCancelText)) {
            builder.setNegativeButton(strCancelText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
        }

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A single OK button with no callback.
     */
    public void alert(String strInfo) {
        alert(strInfo, null, null, null);
    }

    /**
     * Pressing the back-labelled button finishes the screen. Closing the dialog with the back key
     * does not, since alert makes it cancelable.
     */
    public void alertForBack(String strInfo) {
        alert(strInfo, getString(R.string.back), null, new WRCallBack.OnFinished() {
            @Override
            public void OnFinished(Object userInfo) {
                BaseActivity.this.finish();
            }
        });
    }

    /**
     * Confirm maps to onOK and cancel maps to onCancel, and each dialog is dismissed right after
     * its callback.
     */
    public void retry(String strInfo, final WRCallBack.OnOKCancelCallBack callBack) {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.error_load_data))
                .setContentText(strInfo)
                .setCancelText(getString(R.string.cancel))
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        if (callBack != null) {
                            callBack.onCancel();
                            sweetAlertDialog.dismiss();
                        }
                    }
                })
                .setConfirmText(getString(R.string.retry))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(final SweetAlertDialog sweetAlertDialog) {
                        if (callBack != null) {
                            callBack.onOK();
                            sweetAlertDialog.dismiss();
                        }
                    }
                }).show();
    }

    /**
     * Safe to call twice; clearing the field lets the next showProgress create a fresh dialog.
     */
    public void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * While a dialog is showing, a new message is ignored. The dialog is indeterminate and not
     * cancelable, so only hideProgress removes it. An empty or null message shows the loading
     * string.
     */
    public void showProgress(String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, "",
                    TextUtils.isEmpty(msg) ? getString(R.string.loading) : msg, true,
                    false);
        }
    }

    public void showProgress(int id) {
        showProgress(getResources().getString(id));
    }

    /**
     * Empty text becomes the generic load error; the progress dialog is closed before the toast.
     */
    public void loadDataError(String errorText) {
        if (TextUtils.isEmpty(errorText)) {
            errorText = getString(R.string.error_load_data);
        }

        hideProgress();
        showToast(errorText);
    }

    // 版本更新
    public interface CheckUpgradeCallBack {
        // 决定不升级的时候， isDecideNotToUpgrade = true
        void onCheckUpgradeFinished(boolean isDecideNotToUpgrade);

        /**
         * Called by upgrade after the download is queued or the browser is opened, only for a
         * non-empty URL.
         */
        void onUpgradeFinished();

        /**
         * Also called when the response does not split into exactly three parts.
         */
        void onCurrentIsLatestVersion();
    }

    /**
     * Compares dotted versions number by number, so 2.2.10 comes after 2.2.9. A missing part counts
     * as 0, and only the digits of a part are read.
     */
    static int compareVersions(String a, String b) {
        // Example: "1.2" against "1.2.0" compares 1=1, 2=2, then 0=0 for the missing part, giving
        // 0. The leading "0" makes a part with no digits, such as "beta", parse as 0. A digit run
        // too long for an int throws NumberFormatException.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < x.length || i < y.length; i++) {
            int p = i < x.length ? Integer.parseInt("0" + x[i].replaceAll("\\D", "")) : 0;
            int q = i < y.length ? Integer.parseInt("0" + y[i].replaceAll("\\D", "")) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    public void checkUpgrade(final WRCallBack.OnRequestFinished onRequestFinished,
                             boolean fetchInterfaceListImmediately, final CheckUpgradeCallBack cb) {
        // A null result means the fetch failed and is reported through
        // onRequestFinished.onFailed(null); any text goes down the version-check path instead.
        NetworkService.defaultService().fetchInterfaceList(this, fetchInterfaceListImmediately,
                new NetworkUtils.NetworkCallBack() {
                    @Override
                    public void requestDidFinished(String resultText) {
                        if (resultText != null) {
                            // 格式: 最低版本|最新版本|下载地址
                            final String[] ary = resultText.split("\\|");

                            if (ary != null && ary.length == 3) {
                                final String minVersion = ary[0];
                                final String maxVersion = ary[1];
                                final String upgradeUrl = ary[2];

                                final String curVersion = Utils.GetAppVersion(BaseActivity.this);
                                // Versions are compared number by number (compareVersions), so
                                // this branch runs only when the installed version is older than
                                // the newest one; an older version than the minimum forces the
                                // upgrade.
                                if (compareVersions(curVersion, maxVersion) < 0) {
                                    // 强制升级
                                    if (compareVersions(curVersion, minVersion) < 0) {
                                        String warn = getString(R.string.warn_low_version);
                                        alertForUpgrade(warn, upgradeUrl, true, cb);
                                    } else {
                                        // Example: current 1.5, minimum 1.0, newest 2.0 gives 1.5
                                        // < 2.0 but not below 1.0, so the optional prompt opens
                                        // with 2.0 and 1.5 formatted into the message.
                                        String warn = String.format(
                                                getString(R.string.warn_to_upgrade), maxVersion,
                                                curVersion);
                                        alertForUpgrade(warn, upgradeUrl, false, cb);
                                    }

                                    // Returning here keeps onCurrentIsLatestVersion from firing
                                    // once a prompt has been shown.
                                    return;
                                }
                            }

                            if (cb != null) {
                                cb.onCurrentIsLatestVersion();
                            }
                        } else {
                            if (onRequestFinished != null) {
                                onRequestFinished.onFailed(null);
                            }
                        }
                    }
                });
    }

    /**
     * The callback first hears false, meaning a prompt is open. The dialog is not cancelable, so
     * the user has to press one of its two buttons. The positive slot carries the cancel label and
     * the negative slot starts the upgrade.
     */
    void alertForUpgrade(String strInfo, final String strUrl, final boolean force,
                         final CheckUpgradeCallBack cb) {
        if (cb != null) {
            cb.onCheckUpgradeFinished(false);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppAlertDialogStyle);
        builder.setMessage(strInfo).setCancelable(false);

        builder.setPositiveButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // 如果被迫升级，则退出本界面
                        dialog.cancel();
                        // A forced upgrade that is declined closes the screen rather than
                        // reporting a decline; an optional one reports true.
                        if (force) {
                            BaseActivity.this.finish();
                        } else if (cb != null) {
                            cb.onCheckUpgradeFinished(true);
                        }
                    }
                });
        builder.setNegativeButton(getString(R.string.upgrade_right_now),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();

                        // The dialog is closed first, then the download starts with the same
                        // callback.
                        BaseActivity.this.upgrade(strUrl, cb);
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    void upgrade(String strUrl, CheckUpgradeCallBack cb) {
        if (!TextUtils.isEmpty(strUrl)) {
            DownloadManager downloadmanager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(strUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.allowScanningByMediaScanner();
            request.setTitle(getString(R.string.app_name));
            request.setDescription(getString(R.string.downloading));
            // The system notification stays visible during the download and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.allowScanningByMediaScanner();
            try {
                downloadmanager.enqueue(request);
            } catch (IllegalArgumentException ex) {
                // 下载管理器不可用时交给浏览器打开
                Intent browserIntent = new Intent();
                browserIntent.setAction(Intent.ACTION_VIEW);
                final Uri newUrl = Uri.parse(strUrl);
                browserIntent.setData(newUrl);
                startActivity(browserIntent);
            }

            // Runs whether the download manager or the browser took the URL; an empty URL skips
            // everything, including this callback.
            if (cb != null) {
                cb.onUpgradeFinished();
            }
        }
    }

    @Override
    public void onClick(View arg0) {
        // The two ids are checked one after the other, and ok goes through onOk so subclasses can
        // replace its default finish.
        if (arg0.getId() == R.id.cancel) {
            finish();
        }

        if (arg0.getId() == R.id.ok) {
            onOk();
        }
    }

    public void onOk() {
        finish();
    }

    /**
     * Progress stays on until the request answers. Each outcome hides it and shows its own toast
     * before it forwards to the caller's callback. The enum's toString() is sent as the code type.
     */
    public void fetchSmsCode(String phoneNumber, WREnum.SmsCodeType type, final WRCallBack.OnRequestFinished callback) {
        this.showProgress(null);
        BasicRequest.fetchSmsCode(this, phoneNumber, type.toString(),
                new WRCallBack.OnRequestFinished() {
                    @Override
                    public void onSuccess(Object userInfo) {
                        hideProgress();
                        showToast(R.string.get_sms_code_success);

                        callback.onSuccess(userInfo);
                    }

                    @Override
                    public void onFailed(String errorText) {
                        hideProgress();
                        showToast(R.string.get_sms_code_failed);

                        callback.onFailed(errorText);
                    }
                }
        );
    }

    public void uploadError() {
        hideProgress();
        showError(R.string.error_request);
    }

    /**
     * Returns false after opening LoginActivity when no user is logged in, so callers can stop
     * what needed a login.
     */
    public boolean authorLogin() {
        boolean result = true;

        final WRUserInfo userInfo = WRUserInfo.selfInfo();
        if (!userInfo.isLogged()) {
            this.showActivity(LoginActivity.class);
            result = false;
        }

        return result;
    }

    public void gotoActivity(Class<?> cls, final Serializable params) {
        Intent intent = new Intent(this, cls);
        // With CLEAR_TOP plus SINGLE_TOP, an instance of the target already in the task has the
        // activities above it removed and gets the intent through onNewIntent instead of being
        // created again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (params != null) {
            // Passed under the "params" key only when given, so the target must handle its
            // absence.
            intent.putExtra("params", params);
        }

        startActivity(intent);
    }

    // 两秒内再按一次返回键才退出
    boolean mWillExit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Without shouldExit, the key goes to default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && shouldExit) {
            // The first press arms the flag and starts the two-second window; a press while it is
            // still armed finishes the screen.
            if (!mWillExit) {
                mWillExit = true;
                showToast(R.string.exit_notify);
                // Each first press starts its own Timer, cancelled once it has run; the reset to
                // false runs on that timer's thread, not the UI thread.
                final Timer tExit = new Timer();
                tExit.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mWillExit = false;
                        tExit.cancel();
                    }
                }, 2000);
            } else {
                finish();
            }

            // The event is consumed in both branches, so the default back action never runs on
            // exit-enabled screens.
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    public void showAssessWithProject(final WRAssessProject item) {
        final BaseActivity baseActivity = this;

        baseActivity.showProgress(R.string.loading_data);

        NetworkService.defaultService();

        final BaseActivity activity = this;

        // The project's uuid fills the questions URL format.
        final String url = String.format(
                NetworkService.GetFormatUrl(UrlType.urlGetAssessProjectQuestions), item.uuid);

        NetworkUtils.request(this, url, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String resultText) {
                baseActivity.hideProgress();

                final JsonParser parser = new JsonParser(resultText);
                // On success the parsed result object is passed on as a JSON string. Otherwise
                // only the progress dialog is closed and nothing else is shown.
                if (parser.isSuccess()) {
                    final String strJsonString = parser.resultObject.toString();
                    AssessQuestionIndexActivity.show(activity, item, strJsonString);
                }
            }
        });
    }

    public void showRehabWithDisease(final WRTreatDisease item, final boolean isTreat) {

        // isTreat picks both the URL format here and the screen type passed to TreatRehabActivity.
        final String format = NetworkService
                .GetFormatUrl(isTreat ? UrlType.urlGetTreatRehab : UrlType.urlGetChroRehab);
        final String strUrl = String.format(format, item.getIndexId());

        this.showProgress(R.string.loading_data);

        final BaseActivity activity = this;

        ObjectRequest<WRTreatRehab> request = new ObjectRequest<WRTreatRehab>(WRTreatRehab.class);

        request.request(this, strUrl, new ObjectRequest.ObjectRequestFinished<WRTreatRehab>() {
            @Override
            public void onFinished(WRTreatRehab data, String errorString) {
                activity.hideProgress();

                // The screen is opened only with a plan; a failed request shows its error.
                if (errorString != null) {
                    activity.showError(errorString);
                    return;
                }
                TreatRehabActivity.show(activity, data, item,
                        isTreat ? TreatRehabActivity.TreatRehabActivityType.treat : TreatRehabActivity.TreatRehabActivityType.prevent);
            }
        });
    }

    public void showRehabWithProTreatDisease(final WRProTreatDisease disease) {
        // Starts the request at list index 0.
        this.requestProTreatRehab(disease, 0);
    }

    public void requestProTreatRehab(final WRProTreatDisease disease, int indexInList) {
        this.showProgress(R.string.loading);

        // The disease fields and indexInList go straight to fetchQuestions. This callback only
        // closes progress on success and shows the error text on failure.
        ProTreatRequest.fetchQuestions(this, disease.diseaseName, disease.specialtyId, disease.indexId, disease.bannerImageUrl, indexInList, new WRCallBack.OnRequestFinished() {
            @Override
            public void onSuccess(Object userInfo) {
                hideProgress();
            }

            @Override
            public void onFailed(String errorText) {
                hideProgress();
                BaseActivity.this.showError(errorText);
            }
        });
    }

}
