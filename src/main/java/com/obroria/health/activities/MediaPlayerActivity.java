/*
 * Plays one downloaded media item that show passes in as a Serializable extra. The item's name
 * becomes both the screen title and the heading, and its detail text is shown below. onCreate must
 * call setContentView before the xUtils injection so that the annotated views exist.
 */
package com.obroria.health.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.WELLApp;
import com.obroria.health.download.bean.MediaInfo;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MediaPlayerActivity extends BaseActivity {

    @ViewInject(R.id.text_view_1)
    TextView titleTextView;

    @ViewInject(R.id.text_view_2)
    TextView descTextView;

    public static void show(Context context, MediaInfo data){
        Intent intent = new Intent();
        intent.setClass(context, MediaPlayerActivity.class);
        intent.putExtra("data", data);
        context.startActivity(intent);
    }

    MediaInfo mediaInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);

        x.view().inject(this);

        // This is null if the activity was started without the "data" extra, and layout would then
        // throw a NullPointerException on mediaInfo.name.
        mediaInfo = (MediaInfo) getIntent().getSerializableExtra("data");
        setCurrent();
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.treat_stage.toPageName();
    }

    void layout(){
        String title = mediaInfo.name;

        setTitle(title);
        titleTextView.setText(title);

        descTextView.setText(mediaInfo.detail);

        String thumbImg = "";
        String videoUrl = mediaInfo.localPath;

        // The player is configured only when the local path is non-empty; otherwise the video view
        // keeps its layout defaults.
        if (! TextUtils.isEmpty(videoUrl)){
            JCVideoPlayerStandard jcVideoPlayerStandard = (JCVideoPlayerStandard) findViewById(R.id.video_view);
            jcVideoPlayerStandard.setLayoutParams(new RelativeLayout.LayoutParams(WELLApp.getWidth(), WELLApp.getHeight_9()));

            // thumbImg is empty here, so the bundled default thumbnail is shown.
            if (thumbImg.isEmpty()){
                jcVideoPlayerStandard.thumbImageView.setImageResource(R.mipmap.well_default_video);
            }

            // Plays the local file in the normal non-fullscreen layout, with the item name as the
            // player title.
            jcVideoPlayerStandard.setUp(videoUrl, JCVideoPlayerStandard.SCREEN_LAYOUT_NORMAL, title);
        }
    }

    protected void setCurrent() {
        layout();
    }
}
