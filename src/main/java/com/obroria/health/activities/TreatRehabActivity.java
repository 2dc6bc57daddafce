/*
 * Shows one treatment or prevention item handed over in the launching intent: its title, banner,
 * description, a row of stage video thumbnails, links to related news and looping background music
 * from the app's assets. show() packs the item, its companion data and the type's ordinal into the
 * intent, and onCreate unpacks them. The type then decides which description views, which like
 * button and which menu items appear. Tapping a thumbnail opens TreatStageActivity at that stage,
 * and the like button sends a favor request and redraws its icon only on success. onDestroy stops
 * the player and reports the seconds spent on the page.
 */
package com.obroria.health.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.bean.WRNews;
import com.obroria.health.bean.WRTreatDisease;
import com.obroria.health.bean.WRTreatRehab;
import com.obroria.health.bean.WRTreatRehabStage;
import com.obroria.health.request.BasicRequest;
import com.obroria.health.tools.UMengHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class TreatRehabActivity extends BaseActivity
{
    @ViewInject(R.id.image_view_banner)
    SimpleDraweeView bannerImageView;

    @ViewInject(R.id.text_view_desc)
    TextView descTextView;

    @ViewInject(R.id.like_text_view)
    TextView likeTextView;

    @ViewInject(R.id.know_more_text_view)
    TextView knowMoreTextView;

    @ViewInject(R.id.linear_video_thumb)
    LinearLayout videoThumbLayout;

    @ViewInject(R.id.root_view)
    LinearLayout rootView;


    /**
     * Mirrors whether the item is currently favored; it starts from rehab.getFavor() > 0 and flips
     * only after a successful request in onClick.
     */
    boolean likeFlag = false;
    /**
     * True while the background music is silenced by volume; the player keeps running either way.
     */
    boolean muteFlag = false;

    WRTreatRehab rehab = null;
    /**
     * Companion object from the "data" extra; its index id is what the like request sends.
     */
    WRTreatDisease data;

    Menu menu;
    MediaPlayer mediaPlayer;

    private static final String TAG = "Rehab";

    /**
     * Stores the type as its ordinal, which onCreate maps back through values(), so both sides
     * rely on the same constant order. data must be a WRTreatDisease, because onCreate casts it to
     * that.
     */
    public static void show(Context context, WRTreatRehab rehab, Serializable data, TreatRehabActivityType type) {
        Intent intent = new Intent();
        intent.setClass(context, TreatRehabActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("rehab", rehab);
        bundle.putSerializable("data", data);
        bundle.putInt("type", type.ordinal());
        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    TreatRehabActivityType type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_treat_rehab);

        x.view().inject(this);

        // Everything below, including creating the music player, happens only when the "rehab"
        // extra is present.
        rehab = (WRTreatRehab) getIntent().getSerializableExtra("rehab");

        if (rehab != null) {
            data = (WRTreatDisease) getIntent().getSerializableExtra("data");

            // Any positive favor count counts as liked: 3 means liked and 0 means not liked.
            likeFlag = (rehab.getFavor() > 0);

            setTitle(rehab.getName());

            updateFavor(likeFlag);

            String imgUrl = rehab.getBannerImageUrl();
            if (!TextUtils.isEmpty(imgUrl))
                bannerImageView.setImageURI(Uri.parse(imgUrl));

            descTextView.setText(rehab.getText());

            // A missing "type" extra falls back to treat.
            int ordinal = getIntent().getIntExtra("type", TreatRehabActivityType.treat.ordinal());
            type = TreatRehabActivityType.values()[ordinal];

            // Prevent pages drop the description heading and its divider.
            if (type == TreatRehabActivityType.prevent) {
                findViewById(R.id.desc_title_text_view).setVisibility(View.GONE);
                findViewById(R.id.view_divider).setVisibility(View.GONE);
            }

            // Only treat pages show the like button.
            likeTextView.setVisibility(type == TreatRehabActivityType.treat ? View.VISIBLE : View.GONE);

            List<WRTreatRehabStage> list = rehab.getStageSet();

            // Only the first thumbnail gets isFirstObject true, so it alone sits flush at the
            // start of the row.
            if (list != null && list.size() > 0) {
                int index = 0;

                for (WRTreatRehabStage stage : list) {
                    addVideoThumb(stage, index == 0);

                    index++;
                }
            }
            // Loads bg.mp3 from assets, loops it and starts it straight away, because prepare() is
            // synchronous. On IOException the trace is printed and the page goes on without music,
            // but the player object still exists for onDestroy and the mute item.
            mediaPlayer = new MediaPlayer();
            try {
                AssetFileDescriptor afd = getAssets().openFd("bg.mp3");  //音乐文件名称
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed as soon as setDataSource has taken its file
                // descriptor, offset and length.
                afd.close();
                mediaPlayer.setLooping(true);  //循环播放
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The "know more" heading shows only when there is at least one related news item.
            knowMoreTextView.setVisibility(rehab.getRelate().isEmpty() ? View.GONE : View.VISIBLE);

            int padding = getResources().getDimensionPixelSize(R.dimen.padding);
            int index = 0;

            for (WRNews item : rehab.getRelate()) {
                TextView textView = new TextView(this);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_light_size));
                textView.setText(" -" + item.title);
                // Only the last link gets bottom padding, set to twice the normal padding. With 3
                // items, index 2 gets padding*2 at the bottom and indexes 0 and 1 get 0.
                textView.setPadding(padding, padding, padding, index == rehab.getRelate().size() - 1 ? padding * 2 : 0);
                textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                textView.getPaint().setAntiAlias(true);
                textView.setLines(1);
                textView.setClickable(true);
                // The WRNews item rides on the view tag, so the click handler reads it back from
                // the view it was given.
                textView.setTag(item);
                textView.setTextColor(getResources().getColor(R.color.theme));

                textView.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        WRNews news = (WRNews) v.getTag();

                        NewsDetailActivity.show(TreatRehabActivity.this, news);
                    }
                });

                rootView.addView(textView);

                index++;
            }
        }
    }

    @Override
    protected String getPageName() {
        // The page name follows the type: prevent maps to prevent_disease and treat maps to
        // treat_disease_rehab.
        return type.toPage().toPageName();
    }

    @Override
    protected void onDestroy() {
        mediaPlayer.stop();
        mediaPlayer.release();

        // The cast applies to the millisecond difference, and the integer division then drops the
        // remainder: 65,400 ms gives 65 seconds.
        int time = (int) (SystemClock.elapsedRealtime() - beginTimeStamp) / 1000;

        // The reported event matches the type, and the item name and the seconds go with it.
        if (type == TreatRehabActivityType.prevent) {
            UMengHelper.eventForPrevent(this, rehab.getName(), time);
        } else {
            UMengHelper.eventForTreat(this, rehab.getName(), time);
        }

        super.onDestroy();
    }

    public enum TreatRehabActivityType {
        treat, prevent;

        /**
         * Maps the type to its analytics page; every constant other than prevent lands on
         * treat_disease_rehab.
         */
        public WREnum.WELLPage toPage() {
            WREnum.WELLPage page = WREnum.WELLPage.treat_disease_rehab;

            switch (this) {
                case prevent:
                    page = WREnum.WELLPage.prevent_disease;
                    break;
                default:
                    page = WREnum.WELLPage.treat_disease_rehab;
                    break;
            }

            return page;
        }

    }

    /**
     * Finds the tapped stage's position with indexOf on the same stage list the thumbnails were
     * built from. It then opens TreatStageActivity with the whole list, starting at that position.
     */
    final View.OnClickListener videoThumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            WRTreatRehabStage stage = (WRTreatRehabStage) view.getTag();

            TreatStageActivity.show(TreatRehabActivity.this, rehab.getStageSet(), rehab.getStageSet().indexOf(stage));
        }
    };

    /**
     * Inflates one thumbnail for a stage and tags it with the stage so the shared click listener
     * can find its position. It then appends the thumbnail to videoThumbLayout.
     */
    void addVideoThumb(WRTreatRehabStage stage, boolean isFirstObject) {
        View view = getLayoutInflater().inflate(R.layout.ui_video_thumb, null);

        view.setTag(stage);

        int padding = (int) getResources().getDimension(R.dimen.small_padding);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // A left margin goes only between thumbnails, so the row starts at the edge.
        if (!isFirstObject) {
            params.setMargins(padding, 0, 0, 0);
        }

        view.setLayoutParams(params);

        SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.image_view);
        TextView textView = (TextView) view.findViewById(R.id.text_view);

        videoThumbLayout.addView(view);

        // The thumbnail image and caption both come from the stage's video info.
        imageView.setImageURI(Uri.parse(stage.getMtWellVideoInfo().getThumbnailUrl()));
        textView.setText(stage.getMtWellVideoInfo().getVideoName());

        view.setOnClickListener(videoThumbClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_treat_rehab, menu);

        // Treat pages keep share and lose notify; any other type keeps notify and loses share.
        if (type != TreatRehabActivityType.treat) {
            menu.removeItem(R.id.action_share);
        } else {
            menu.removeItem(R.id.action_notify);
        }

        this.menu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean result = true;
        int id = item.getItemId();

        switch (id) {
            case R.id.action_notify:
                showActivity(AlarmActivity.class);
                break;

            case R.id.action_share:
                OnekeyShare oks = new OnekeyShare();
                //关闭sso授权
                oks.disableSSOWhenAuthorize();
                // title标题，印象笔记、邮箱、信息、微信、人人网和QQ空间使用
                oks.setTitle(getString(R.string.main_well_pro_treat) + "-" + rehab.getName());
                // titleUrl是标题的网络链接，仅在人人网和QQ空间使用
                oks.setTitleUrl(rehab.getShareUrl());
                // text是分享文本，所有平台都需要这个字段
                oks.setText(getString(R.string.share_text_treat));
                // url仅在微信（包括好友和朋友圈）中使用
                oks.setUrl(rehab.getShareUrl());
                // imageUrl是图片的网络路径，新浪微博、人人网、QQ空间和Linked-In支持此字段
                oks.setImageUrl("http://share.example/images/logo.png");
                // site是分享此内容的网站名称，仅在QQ空间使用
                oks.setSite(getString(R.string.app_name));
                // siteUrl是分享此内容的网站地址，仅在QQ空间使用
                oks.setSiteUrl(rehab.getShareUrl());

                // 启动分享GUI
                oks.show(this);

                // After the share dialog opens, a favor operation with ContentType.none is sent
                // for the common disease id, and its result is only logged.
                BasicRequest.operationWithType(this, WREnum.OperationType.favor, WREnum.ContentType.none, rehab.getCommonDiseaseId(), true, new WRCallBack.OnRequestFinished() {
                    @Override
                    public void onSuccess(Object result) {
                        Log.d(TAG, "onSuccess: share");
                    }

                    @Override
                    public void onFailed(String errorText) {
                        Log.d(TAG, "onFailed: share");
                    }
                });

                break;

            case R.id.action_music:

                // Toggles the volume between 1 and 0 and swaps the icon. From unmuted, the volume
                // goes to 0, muteFlag becomes true and the "off" icon shows.
                if (mediaPlayer != null) {
                    if (muteFlag)
                        mediaPlayer.setVolume(1, 1);
                    else
                        mediaPlayer.setVolume(0, 0);

                    muteFlag = !muteFlag;

                    item.setIcon(muteFlag ? R.mipmap.well_icon_music_off : R.mipmap.well_icon_music);
                }

                break;
            default:
                // Other items, including Home/Up, go to the base class.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        if (v == likeTextView) {
            // Requests the opposite of the current state. The local flag and icon change only in
            // onSuccess, so a failed request leaves the button as it was and shows an error.
            BasicRequest.operationWithType(this, WREnum.OperationType.favor, WREnum.ContentType.treat, data.getIndexId(), !likeFlag, new WRCallBack.OnRequestFinished() {
                @Override
                public void onSuccess(Object result) {
                    likeFlag = !likeFlag;

                    updateFavor(likeFlag);
                }

                @Override
                public void onFailed(String errorText) {
                    showError(R.string.error_request);
                }
            });
        }
    }

    /**
     * Picks the filled or the plain like icon. setBounds is needed because setCompoundDrawables
     * draws with the drawable's own bounds, which stay empty until set.
     */
    void updateFavor(boolean likeFlag) {
        Drawable drawable = getResources().getDrawable(likeFlag ? R.mipmap.title_icon_like_focus : R.mipmap.title_icon_like);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        likeTextView.setCompoundDrawables(drawable, null, null, null);
    }
}
