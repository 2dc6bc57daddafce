/*
 * Base class for the app's tab fragments. Subclasses inflate their own layout in onCreateView and
 * then call super, which records the host BaseActivity and its inflater. onViewCreated then
 * injects views and sends a page-view analytics event named by getPageName. A tab switch goes
 * through onTabSelected, which calls the overridable loadData while loadedDataFlag is false.
 */
package com.obroria.health.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.activities.BaseActivity;

import java.util.HashMap;

import org.xutils.x;

public class BaseFragment extends Fragment {
    protected View mRootView = null;
    protected BaseActivity mBaseActivity = null;
    protected ProgressDialog mProgressDialog = null;
    private boolean injected = false;
    protected boolean loadedDataFlag = false;

    protected LayoutInflater layoutInflater;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //基本控件的实例化，子类负责加载自己的布局
        mBaseActivity = (BaseActivity) getActivity();
        // The cast requires the host to be a BaseActivity; returning null is harmless because
        // subclasses return the view they inflated themselves.
        layoutInflater = mBaseActivity.getLayoutInflater();
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!injected) {
            x.view().inject(this, view);

            // The event carries getPageName, so each subclass that overrides it is reported under
            // its own page name.
            HashMap<String, String> params = new HashMap<>();
            params.put("name", getPageName());
            MobclickAgent.onEvent(mBaseActivity, "wellnavigatepage", params);
        }
    }

    public void loading(boolean show, String title) {
        if (show) {
            // Only one dialog exists at a time: a show call while one is open is ignored, even
            // with another title. A null or empty title falls back to R.string.loading.
            if (mProgressDialog == null) {
                if (TextUtils.isEmpty(title)) {
                    title = getString(R.string.loading);
                }
                mProgressDialog = ProgressDialog.show(mBaseActivity, null, title);
            }
        } else if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void setTitle(String title) {
        // getView() is null until onCreateView has returned a view, so call this from
        // onViewCreated or later; a layout without title_text_view is left unchanged.
        TextView titleView = (TextView) getView().findViewById(R.id.title_text_view);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    protected String getPageName() {
        return WREnum.WELLPage.unknown.toPageName();
    }

    /**
     * 授权登录
     *
     * @return 是否已登录
     */
    protected boolean authorLogin() {
        return mBaseActivity.authorLogin();
    }

    public void onTabSelected() {
        if (!loadedDataFlag) {
            loadData();
        }
    }

    protected void loadData() {

    }
}
