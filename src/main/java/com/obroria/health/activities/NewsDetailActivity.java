/*
 * Shows one news article in a WebView with JavaScript enabled and lets the user toggle it as a
 * favourite from an action-bar icon. The article arrives from show as a Serializable extra. Its
 * favor field, where 0 means not favourited, decides both the icon and the direction of the
 * request. initMenu may only run once onCreateOptionsMenu has stored the menu, and the request's
 * success callback flips favor and calls it again.
 */
package com.obroria.health.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.bean.WRNews;
import com.obroria.health.request.BasicRequest;
import com.obroria.health.tools.UMengHelper;


public class NewsDetailActivity extends BaseActivity {
    WRNews currentNews;
    public ProgressDialog mProgressDialog;
    Menu menu;
    boolean flag = false;

    public static void show(Context context, WRNews news){
        Intent intent = new Intent();
        intent.setClass(context, NewsDetailActivity.class);
        intent.putExtra("data", news);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentNews = (WRNews) getIntent().getSerializableExtra("data");
        String title = currentNews.title;
        // The title is applied only when non-empty, so an article without one keeps the default
        // title.
        if (! TextUtils.isEmpty(title)){
            setTitle(title);
        }
        setContentView(R.layout.activity_web);

        String url  = currentNews.contentUrl;
        // Nothing is loaded when contentUrl is empty or the layout has no webview.
        if (! TextUtils.isEmpty(url)){
            WebView webView = (WebView) findViewById(R.id.webview);
            if (webView != null) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(url);
            }
        }
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.news_detail.toPageName();
    }

    @Override
    protected void onDestroy() {
        long endTime = SystemClock.elapsedRealtime();
        // Elapsed milliseconds since beginTimeStamp are cast to int before the division, so 125400
        // ms is reported as 125 seconds.
        UMengHelper.eventForArticle(this, currentNews.title, (int) (endTime - beginTimeStamp) / 1000);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        initMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 100) {
            showProgress(null);
            // The boolean asks to add the favourite when favor is 0 and to remove it otherwise;
            // the progress dialog is hidden on both outcomes.
            BasicRequest.operationWithType(this, WREnum.OperationType.favor, WREnum.ContentType.article, currentNews.uuid, (currentNews.favor == 0), new WRCallBack.OnRequestFinished() {
                @Override
                public void onSuccess(Object data) {
                    hideProgress();

                    // Local state changes only after the server confirms: 0 becomes 1, and any
                    // non-zero value becomes 0.
                    currentNews.favor = (currentNews.favor == 0) ? 1 : 0;
                    initMenu();
                }

                @Override
                public void onFailed(String errorText) {
                    hideProgress();
                }
            });
        }
        // The base handler's result is returned for every item, the favourite included.
        return super.onOptionsItemSelected(item);
    }

    void initMenu(){
        // id of the favourite menu item
        int itemId = 100;
        MenuItem item = menu.findItem(itemId);
        // A null result means this is the first call; later calls reuse the item and only swap its
        // icon.
        if (item == null) {
            item = menu.add(0, itemId, 0, null);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        item.setIcon((currentNews.favor == 0) ? R.mipmap.title_icon_like : R.mipmap.title_icon_like_focus);
    }
}
