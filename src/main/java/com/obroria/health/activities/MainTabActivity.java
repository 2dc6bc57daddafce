/*
 * Hosts the app's four-tab home screen and checks the logged-in session with the server once a
 * push registration id is known. onCreate registers with EventBus and initialises Fresco. It then
 * either waits for the push SDK to deliver a registration id or uses the existing one, and
 * userHome sends the id stored in WRPreferences to the server. It builds one indicator view per
 * entry in tabTags and routes both indicator taps and TabHost changes into setTabSelectIndex,
 * which restyles the indicators, switches the tab and logs the choice. A failed session check
 * clears the user and forces a return to login, and updateSelfInfo events rerun the check.
 */
package com.obroria.health.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.obroria.common.Event;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.common.WRPreferences;
import com.obroria.health.R;
import com.obroria.health.bean.WRUserInfo;
import com.obroria.health.fragment.BaseFragment;
import com.obroria.health.fragment.DiscoveryFragment;
import com.obroria.health.fragment.MeFragment;
import com.obroria.health.fragment.PreventFragment;
import com.obroria.health.fragment.RehabFragment;
import com.obroria.health.request.BasicRequest;
import com.obroria.health.tools.UMengHelper;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainTabActivity extends BaseActivity  {
    /**
     * Action string of the broadcast that onDestroy sends.
     */
    public static final String STOP_SERVICE = "stopService";

    /**
     * Indicator views in tab order, so entry i belongs to tabTags[i]; setTabSelectIndex walks this
     * list to restyle every tab.
     */
    protected List<View> mTabViewList = new LinkedList<>();

    protected TabHost mTabHost = null;

    /**
     * tabTags, tabIds and the selector and title arrays in onCreate are parallel: index i of each
     * describes the same tab, so a new tab needs an entry in all of them.
     */
    final String[] tabTags = new String[]{"main_tab_rehab", "main_tab_prevent", "main_tab_discovery", "main_tab_me"};
    final int[] tabIds = new int[]{R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4};
    /**
     * Cache of one fragment per tab, filled lazily by getFragmentAtIndex.
     */
    final BaseFragment[] fragments = new BaseFragment[]{null, null, null, null};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so any use of these flags in the base class's onCreate
        // already sees the values for this screen.
        shouldExit = true;
        shouldShowBackButton = false;
        // Registered before anything else; onDestroy unregisters, and onEventMainThread receives
        // events from here on.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);

        Fresco.initialize(this);

        setContentView(R.layout.activity_main_tab);

        PushAgent mPushAgent = PushAgent.getInstance(this);
        String uuid = mPushAgent.getRegistrationId();

        // An empty id means the push SDK has none yet, so userHome is deferred to the registration
        // callback. Otherwise userHome runs at once with whatever PUSH_UUID the preferences
        // already hold.
        if (TextUtils.isEmpty(uuid)){
            final MainTabActivity activity = this;
            mPushAgent.enable(new IUmengRegisterCallback() {
                @Override
                public void onRegistered(final String registrationId) {

                    // Posting to the content view runs the storing and userHome on the UI thread,
                    // which the error dialog shown by userHome needs.
                    MainTabActivity.this.findViewById(android.R.id.content).post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("device_token", registrationId);
                            WRPreferences pf = new WRPreferences(activity);
                            // Stored before userHome because userHome reads the id back from
                            // preferences rather than taking it as an argument.
                            pf.put(WRPreferences.PUSH_UUID, registrationId);

                            userHome();
                        }
                    });
                }
            });
        }else{
            mPushAgent.enable();
            userHome();
        }




        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before addTab when the TabHost is found with findViewById.
        mTabHost.setup();

        int[] selectors = new int[]{R.drawable.selector_main_tab_rehab, R.drawable.selector_main_tab_prevent,
                R.drawable.selector_main_tab_disovery, R.drawable.selector_main_tab_me};
        String[] titles = new String[]{getString(R.string.rehab), getString(R.string.prevent), getString(R.string.discovery), getString(R.string.me)};
        for (int i = 0; i < selectors.length; i++) {
            View tabView = LayoutInflater.from(this).inflate(R.layout.ui_tab_item, null);
            tabView.setTag(tabTags[i]);
            mTabViewList.add(tabView);

            ImageButton button = (ImageButton) tabView.findViewById(R.id.image_button);
            // The tab index kept as the button's tag lets the shared listener shape below recover
            // which tab was tapped.
            button.setTag(i);
            TextView textView = (TextView) tabView.findViewById(R.id.title_text_view);
            button.setTag(i);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    setTabSelectIndex(index);
                }
            });

            button.setImageDrawable(getResources().getDrawable(selectors[i]));
            textView.setText(titles[i]);

            // The custom indicator view replaces the default label, and the tab's content is the
            // view whose id is at the same index in tabIds.
            mTabHost.addTab(mTabHost.newTabSpec(tabTags[i])
                    .setIndicator(tabView)
                    .setContent(tabIds[i]));
        }

        final String[] tabTagArray = tabTags;
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                // Maps the tag that TabHost reports back to its index, ignoring case; an unknown
                // tag leaves the selection unchanged.
                for (int i = 0; i < tabTagArray.length; i++) {
                    if (tabTagArray[i].equalsIgnoreCase(tabId)) {
                        setTabSelectIndex(i);
                        break;
                    }
                }
            }
        });

        // Styles the indicators for the first tab and logs it; TabHost already shows tab 0 after
        // the first addTab.
        setTabSelectIndex(0);
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.main.toPageName();
    }

    /**
     * The index must be 0–3. Marks the chosen indicator selected and colours its title with the
     * theme colour, and colours every other title grey. When the tab really changes, setCurrentTab
     * fires the change listener, which calls back here with the same index. That inner
     * setCurrentTab returns early because the tab is already current, so the recursion stops after
     * one level.
     */
    void setTabSelectIndex(int index) {
        for (int i = 0; i < mTabViewList.size(); i++) {
            View tabView = mTabViewList.get(i);
            boolean isSelected = (i == index);
            ImageButton imageButton = (ImageButton) tabView.findViewById(R.id.image_button);
            imageButton.setSelected(isSelected);
            TextView textView = (TextView) tabView.findViewById(R.id.title_text_view);
            int colorId = isSelected ? R.color.theme : R.color.font_gray;
            textView.setTextColor(getResources().getColor(colorId));
        }

        mTabHost.setCurrentTab(index);
        UMengHelper.eventForMain(this, index);
    }

    /**
     * fragments[index] is read before the switch, so only 0–3 are valid and any other index throws
     * ArrayIndexOutOfBoundsException. Each fragment is created on first request and the same
     * instance is returned afterwards.
     */
    BaseFragment getFragmentAtIndex(int index) {
        BaseFragment fragment = fragments[index];
        if (fragment == null) {
            switch (index) {
                case 0:
                    fragment = new RehabFragment();
                    break;
                case 1:
                    fragment = new PreventFragment();
                    break;
                case 2:
                    fragment = new DiscoveryFragment();
                    break;
                default:
                    fragment = new MeFragment();
                    break;
            }
            fragments[index] = fragment;
        }
        return fragment;
    }

    /**
     * Runs only for a logged-in user and sends the stored push id, or an empty string if none is
     * stored.
     */
    void userHome(){
        if (WRUserInfo.selfInfo().isLogged()) {
            WRPreferences preferences = new WRPreferences(this);
            String PushUUID = preferences.getString(WRPreferences.PUSH_UUID, "");

            final MainTabActivity activity = this;
            BasicRequest.userHome(this, PushUUID, new WRCallBack.OnRequestFinished() {
                @Override
                public void onSuccess(Object data) {

                }

                @Override
                public void onFailed(String errorText) {
                    // The session is cleared before the dialog appears, so it is gone however the
                    // screen is left.
                    WRUserInfo.clear(activity);

                    SweetAlertDialog confirmDialog = new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.error_validate))
                            .setContentText(getString(R.string.need_login))
                            .setConfirmText(getString(R.string.relogin))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    // finish() only schedules teardown, so activity is still a
                                    // usable context for starting LoginActivity next.
                                    finish();
                                    LoginActivity.show(activity, true);
                                }
                            });

                    // Not cancelable, so the relogin button is the only way to dismiss it.
                    confirmDialog.setCancelable(false);
                    confirmDialog.show();
                }
            });
        }
    }


    @Override
    protected void onDestroy() {
        // The broadcast goes out before unregistering from EventBus and before the base teardown.
        Intent intent = new Intent(STOP_SERVICE);
        sendBroadcast(intent);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEventMainThread(Event event) {
        // Only updateSelfInfo rechecks the session; every other event type is ignored.
        switch (event.type) {
            case updateSelfInfo:
                userHome();
                break;
        }
    }
}
