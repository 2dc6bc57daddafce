/*
 * Steps through a list of rehab stages one at a time, starting at the index passed to show().
 * setCurrent changes the stage: it updates the index, the left and right buttons and the analytics
 * event, then layout() fills the title, description, video player and a row of image thumbnails.
 * The video plays from a finished local download when the database has one. Tapping any thumbnail
 * opens a full-screen browser over that stage's images. The download menu item and the
 * storage-permission result for request 99 both ask for confirmation when not on Wi-Fi, then hand
 * a MediaInfo for the current stage to DownloadService.
 */
package com.obroria.health.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.obroria.common.WRDB;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.WELLApp;
import com.obroria.health.adapter.UILImagePagerAdapter;
import com.obroria.health.bean.WRTreatRehabStage;
import com.obroria.health.bean.WRTreatRehabStageVideo;
import com.obroria.health.bean.WRTreatRehabStageVideoTherbligImage;
import com.obroria.health.download.bean.MediaInfo;
import com.obroria.health.download.service.DownloadService;
import com.obroria.health.download.util.CommonUtil;
import com.obroria.health.tools.UMengHelper;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import prirorex.library.widget.imagebrowser.ImageBrowser;
import prirorex.library.widget.imagebrowser.adapter.ImageAdapter;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class TreatStageActivity extends BaseActivity {
    @ViewInject(R.id.center_title_text_view)
    TextView centerTitleTextView;

    @ViewInject(R.id.text_view_1)
    TextView titleTextView;

    @ViewInject(R.id.text_view_2)
    TextView descTextView;

    @ViewInject(R.id.linear_thumb)
    LinearLayout imageLinearLayout;

    @ViewInject(R.id.left_button)
    Button leftButton;

    @ViewInject(R.id.right_button)
    Button rightButton;
    /**
     * Rebuilt each time the image browser opens.
     */
    ImageAdapter adapter;
    /**
     * Shared by navigation, the thumbnail listener and downloadVideo, which all read the stage at
     * this position.
     */
    int currentStageIndex = 0;
    protected List<WRTreatRehabStage> stageList = null;
    /**
     * Holds the current stage's image URLs; layout refills it and showImageBrowser pages through
     * it.
     */
    List<String> imageUrls = new LinkedList<String>();

    public static void show(Context context, List<WRTreatRehabStage> list, int beginIndex) {
        Intent intent = new Intent();
        intent.setClass(context, TreatStageActivity.class);

        // Because of the cast, the passed list must be a Serializable implementation, or this line
        // throws ClassCastException.
        intent.putExtra("stageList", (Serializable) list);
        intent.putExtra("index", beginIndex);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stage);

        x.view().inject(this);

        stageList = (List<WRTreatRehabStage>) getIntent().getSerializableExtra("stageList");

        // A missing "index" extra starts at the first stage.
        currentStageIndex = getIntent().getIntExtra("index", 0);

        // Going through setCurrent, rather than calling layout directly, also sets the button
        // states and logs the first stage.
        setCurrent(currentStageIndex);

    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.treat_stage.toPageName();
    }

    @Override
    public void onClick(View view) {
        // Each click moves one stage. setCurrent disables the button at either end, which keeps
        // the index within 0 to size-1.
        switch (view.getId()) {
            case R.id.left_button:
                setCurrent(currentStageIndex - 1);
                break;

            case R.id.right_button:
                setCurrent(currentStageIndex + 1);
                break;

            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_stage, menu);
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
            case R.id.action_download:
                // When not on Wi-Fi the user must confirm first, and cancel only dismisses the
                // dialog. On Wi-Fi the download is queued at once.
                if (!WELLApp.isWifiConnected(this)) {
                    SweetAlertDialog alertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("注意!")
                            .setContentText(getString(R.string.download_wraning))
                            .setConfirmText(getString(R.string.ok))
                            .setCancelText(getString(R.string.cancel))
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            }).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();

                                    downloadVideo();
                                }
                            });
                    alertDialog.setCancelable(true);

                    alertDialog.show();
                } else {
                    downloadVideo();
                }

                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    View.OnClickListener videoThumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any thumbnail opens the browser over all of the stage's images. The analytics event
            // records the stage name, not the tapped image.
            WRTreatRehabStage stage = stageList.get(currentStageIndex);
            showImageBrowser();
            WRTreatRehabStageVideoTherbligImage tag = (WRTreatRehabStageVideoTherbligImage) v.getTag();
            UMengHelper.eventForVideoImage(TreatStageActivity.this, stage.getName());
        }
    };

    /**
     * Rebuilds the stage-specific part of the screen; it runs each time setCurrent changes the
     * stage.
     */
    void layout(WRTreatRehabStage stage) {
        String title = stage.getMtWellVideoInfo().getVideoName();

        setTitle(title);

        // The header number is 1-based: index 0 with the title "Warm-up" reads "1. Warm-up".
        centerTitleTextView.setText("" + (currentStageIndex + 1) + ". " + title);
        titleTextView.setText(title);
        descTextView.setText(stage.getMtWellVideoInfo().getDetail());


        try {
            JCVideoPlayerStandard jcVideoPlayerStandard = (JCVideoPlayerStandard) findViewById(R.id.video_view);
            jcVideoPlayerStandard.setLayoutParams(new RelativeLayout.LayoutParams(WELLApp.getWidth(), WELLApp.getHeight_9()));

            // The default thumbnail is set first, so it shows until a stage thumbnail loads and
            // stays when there is no URL.
            jcVideoPlayerStandard.thumbImageView.setImageResource(R.mipmap.well_default_video);

            // Looks up a finished download's MediaInfo by remote URL and plays its local path when
            // one exists. On a DbException the remote URL is set up instead, and the image row
            // below is still built.
            String videoUrl = "";
            // Prefer the locally downloaded copy of the video if there is one
            List<MediaInfo> list = WRDB.getDb().selector(MediaInfo.class).where("url", "=", stage.getMtWellVideoInfo().getVideoUrl()).and("flag", "=", true).findAll();
            // If several finished downloads share the URL, the first row returned wins.
            if (list != null && list.size() > 0) {
                videoUrl = list.get(0).localPath;
            } else {
                videoUrl = stage.getMtWellVideoInfo().getVideoUrl();
            }
            // An empty URL is set up too, so the player shows only the default thumbnail, with no
            // earlier stage's video behind it.
            jcVideoPlayerStandard.setUp(videoUrl, JCVideoPlayerStandard.SCREEN_LAYOUT_NORMAL, title);
            if (TextUtils.isEmpty(videoUrl)) {
            } else {
                Log.d("videoUrl", videoUrl);

                String thumbnailUrl = stage.getMtWellVideoInfo().getThumbnailUrl();
                // An empty thumbnail URL keeps the default image.
                if (thumbnailUrl.isEmpty()) {
                    jcVideoPlayerStandard.thumbImageView.setImageResource(R.mipmap.well_default_video);
                } else {
                    x.image().bind(jcVideoPlayerStandard.thumbImageView, thumbnailUrl);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
            ((JCVideoPlayerStandard) findViewById(R.id.video_view)).setUp(stage.getMtWellVideoInfo().getVideoUrl(), JCVideoPlayerStandard.SCREEN_LAYOUT_NORMAL, title);
        }

        int padding = (int) getResources().getDimension(R.dimen.padding);
        int thumbWidth = (int) getResources().getDimension(R.dimen.image_video_small_thumb_width);
        int thumbHeight = (int) getResources().getDimension(R.dimen.image_video_small_thumb_height);
        int count = 0;

        // Both must be cleared because layout runs on every stage change. Without this, the
        // previous stage's thumbnails and URLs would stay in the row and in the browser.
        imageLinearLayout.removeAllViews();
        imageUrls.clear();

        for (WRTreatRehabStageVideoTherbligImage image : stage.getMtWellVideoInfo().getImages()) {

            ImageView imageView = new ImageView(this);
            imageView.setClickable(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbWidth, thumbHeight);
            // A margin goes only between thumbnails, with none before the first.
            if (count > 0) {
                params.setMargins(padding, 0, 0, 0);
            }
            imageView.setLayoutParams(params);

            // The tag carries the image object to the shared click listener.
            imageView.setTag(image);
            count++;

            x.image().bind(imageView, image.getImageUrl());

            imageView.setOnClickListener(videoThumbClickListener);
            imageLinearLayout.addView(imageView);
            // imageUrls keeps the same order as the thumbnail row.
            imageUrls.add(image.getImageUrl());
        }
    }

    /**
     * Builds a fresh adapter over imageUrls each time the browser opens. The save button is hidden
     * and a tap closes the browser.
     */
    private void showImageBrowser() {
        adapter = new UILImagePagerAdapter(this, imageUrls);
        final ImageBrowser imageBrowser = new ImageBrowser(this);
        imageBrowser.setShowSaveBtn(false);
        imageBrowser.setImageAdapter(adapter);
        imageBrowser.setTapDismiss(true);
        imageBrowser.show();

    }

    /**
     * The only place the stage changes. Left is enabled for index > 0 and right for index <
     * size-1: with 3 stages, index 0 enables only right and index 2 only left. The index must lie
     * inside the list, because get(index) is called directly.
     */
    protected void setCurrent(int index) {
        currentStageIndex = index;

        leftButton.setEnabled(index > 0 && stageList.size() > 0);
        rightButton.setEnabled(index < (stageList.size() - 1));

        WRTreatRehabStage stage = stageList.get(index);

        setTitle(stage.getMtWellVideoInfo().getVideoName());

        layout(stage);

        // Every stage shown, including the first, logs its video name.
        UMengHelper.eventForStage(this, stage.getMtWellVideoInfo().getVideoName());
    }

    /**
     * Asks for write-storage permission only when it is not already held, using request code 99;
     * the follow-up runs in onRequestPermissionsResult through doNext.
     */
    void download() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        doNext(requestCode, grantResults);
    }

    /**
     * Acts only on request 99. An empty result array, as when the request is interrupted, counts
     * as denied and shows a toast.
     */
    private void doNext(int requestCode, int[] grantResults) {
        if (requestCode == 99) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The same Wi-Fi confirmation as the download menu item, shown as an error-style
                // dialog.
                if (!WELLApp.isWifiConnected(this)) {

                    SweetAlertDialog alertDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("WRANING!")
                            .setContentText(getString(R.string.download_wraning))
                            .setConfirmText(getString(R.string.ok))
                            .setCancelText(getString(R.string.cancel))
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            }).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();

                                    downloadVideo();
                                }
                            });
                    alertDialog.setCancelable(true);

                    alertDialog.show();
                } else {
                    downloadVideo();
                }
            } else {
                showToast(R.string.error_write_external_storage);
            }
        }
    }

    /**
     * Builds a MediaInfo for the current stage's video and sends it to DownloadService with
     * ADD_DOWNLOADER. When exist() reports the entry already present, only a toast shows.
     */
    private void downloadVideo() {
        WRTreatRehabStage stage = stageList.get(currentStageIndex);
        WRTreatRehabStageVideo videoInfo = stage.getMtWellVideoInfo();

        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.uuid = videoInfo.uuid;
        mediaInfo.name = videoInfo.videoName;
        mediaInfo.detail = videoInfo.detail;
        mediaInfo.url = videoInfo.getVideoUrl();
        mediaInfo.fileSize = 0;
        // The local file is named by the video's uuid: uuid "a1" becomes a1.mp4 in the download
        // directory.
        mediaInfo.localPath = new File(CommonUtil.getDownloadDir(), mediaInfo.uuid + ".mp4").getAbsolutePath();
        // False marks the download as unfinished. layout plays only rows whose flag is true, so a
        // queued download is not used for playback until its flag is set.
        mediaInfo.flag = false;

        if (mediaInfo.exist()) {
            showToast("已添加离线缓存");
        } else {
            Intent intent = new Intent(this, DownloadService.class);
            intent.setAction(DownloadService.ADD_DOWNLOADER);
            intent.putExtra(DownloadService.MEDIA_INFO, mediaInfo);
            startService(intent);

            showToast(R.string.success_add_download);
        }
    }
}
