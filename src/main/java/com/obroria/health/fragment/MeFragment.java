/*
 * "Me" tab: a sticky-header list whose header shows the user's avatar and name, plus shortcuts to
 * assessments, rehab progress, reminders and favorites. One shared click listener routes each
 * header view. Every action first calls authorLogin, which returns whether the user is logged in.
 * The fragment listens on the default EventBus between onViewCreated and onDestroyView, and
 * redraws the header on an updateSelfInfo event. updateSelfInfo also runs once when the view is
 * built, and taps on list items go to MeAdapter.
 */
package com.obroria.health.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.obroria.common.Event;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.activities.AlarmActivity;
import com.obroria.health.activities.ProgressActivity;
import com.obroria.health.activities.UserBasicInfoActivity;
import com.obroria.health.activities.UserFavorListActivity;
import com.obroria.health.adapter.MeAdapter;
import com.obroria.health.bean.WRUserInfo;
import com.obroria.health.tools.UMengHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.xutils.view.annotation.ViewInject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MeFragment extends BaseFragment {
    SimpleDraweeView headImageView;
    TextView nameTextView;
    TextView logOffView;
    @ViewInject(R.id.list_view)
    StickyListHeadersListView stickyList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.me));
        // Paired with unregister in onDestroyView, so a view made again registers once.
        EventBus.getDefault().register(this);

        // Inflated without a parent and added as a list header, so it scrolls with the list; the
        // header fields below are looked up in it, not in the fragment's view.
        View header = mBaseActivity.getLayoutInflater().inflate(R.layout.ui_me_header, null);
        stickyList.addHeaderView(header);

        headImageView = (SimpleDraweeView) header.findViewById(R.id.image_view);
        nameTextView = (TextView) header.findViewById(R.id.text_view);

        headImageView.setOnClickListener(onClickListener);
        nameTextView.setOnClickListener(onClickListener);
        logOffView = (TextView) header.findViewById(R.id.log_off);
        // INVISIBLE hides the view but keeps its space in the header layout.
        logOffView.setVisibility(View.INVISIBLE);

        header.findViewById(R.id.my_assess).setOnClickListener(onClickListener);
        header.findViewById(R.id.my_rehab).setOnClickListener(onClickListener);
        header.findViewById(R.id.my_notify).setOnClickListener(onClickListener);
        header.findViewById(R.id.my_favor).setOnClickListener(onClickListener);


        // A new adapter is made for each new view and also serves as the item click listener.
        MeAdapter adapter = new MeAdapter(mBaseActivity);
        stickyList.setAdapter(adapter);
        stickyList.setOnItemClickListener(adapter);


        adapter.notifyDataSetChanged();

        updateSelfInfo();
    }

    final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Context context = mBaseActivity;
            // Logging off needs a logged-in user and a confirmed alert; confirming clears the
            // stored user info and signs off the Umeng profile.
            if (v == logOffView || v.getId() == R.id.ok) {
                if (MeFragment.this.authorLogin()) {
                    mBaseActivity.alert(getString(R.string.warning_log_off), getString(R.string.ok), getString(R.string.cancel), new WRCallBack.OnFinished() {
                        @Override
                        public void OnFinished(Object response) {
                            WRUserInfo.selfInfo();
                            WRUserInfo.clear(context);
                            MobclickAgent.onProfileSignOff();
                        }
                    });
                }
            } else if (v == nameTextView || v == headImageView) {
                // Tapping the avatar or the name opens the basic info screen, but only for a
                // logged-in user.
                if (MeFragment.this.authorLogin()) {
                    mBaseActivity.showActivity(UserBasicInfoActivity.class);
                }
            } else if (v.getId() == R.id.my_assess) {
                if (MeFragment.this.authorLogin()) {
                    // The assess, rehab and favor shortcuts each record a Umeng "me" event under
                    // their own key before opening their screen; the reminders shortcut opens
                    // without an event.
                    UMengHelper.eventForMe(context, "progress");
                    ProgressActivity.show(context, WREnum.ProgressType.assess);
                }
            } else if (v.getId() == R.id.my_rehab) {
                if (MeFragment.this.authorLogin()) {
                    UMengHelper.eventForMe(context, "rehab");
                    ProgressActivity.show(context, WREnum.ProgressType.rehab);
                }
            } else if (v.getId() == R.id.my_favor) {
                if (MeFragment.this.authorLogin()) {
                    UMengHelper.eventForMe(context, "favor");
                    UserFavorListActivity.show(context);
                }
            } else if (v.getId() == R.id.my_notify) {
                if (MeFragment.this.authorLogin()) {
                    AlarmActivity.show(context);
                }
            }
        }
    };

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.me.toPageName();
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super.onDestroyView so no event reaches this fragment's old view
        // during teardown.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe
    public void onEventMainThread(Event event) {
        // Event types other than updateSelfInfo are ignored.
        switch (event.type) {
            case updateSelfInfo:
                updateSelfInfo();
                break;
            default:
                break;
        }
    }


    void updateSelfInfo() {
        WRUserInfo user = WRUserInfo.selfInfo();
        // A logged-in user without a head image URL keeps whatever image the view already shows. A
        // logged-out user gets an empty URI and the click-to-login text.
        if (user.isLogged()) {
            if (!TextUtils.isEmpty(user.headImageUrl)) {
                headImageView.setImageURI(Uri.parse(user.headImageUrl));
            }
            nameTextView.setText(user.name);
        } else {
            headImageView.setImageURI(Uri.EMPTY);
            nameTextView.setText(getResources().getString(R.string.click_login));
        }
    }

}
