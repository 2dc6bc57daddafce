/*
 * A FrameLayout video thumbnail exposing its image and caption: create inflates ui_video_thumb,
 * and onFinishInflate then binds the two child views, so both fields are null until inflation has
 * finished.
 */
package com.obroria.health.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroria.health.R;

/**
 * 视频列表缩略视图
 */
public class VideoThumbView extends FrameLayout{
    public ImageView imageView;
    public TextView textView;

    public static VideoThumbView create(Context context, ViewGroup root){
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns root itself whenever root is non-null, so the
        // cast yields the new VideoThumbView only when root is null.
        VideoThumbView view = (VideoThumbView) inflater.inflate(R.layout.ui_video_thumb,  root, true);
        return view;
    }
    public VideoThumbView(Context context) {
        super(context);
    }

    /**
     * This and the three-argument constructor are the forms LayoutInflater calls when building the
     * view from XML.
     */
    public VideoThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = (ImageView) findViewById(R.id.image_view);
        textView = (TextView) findViewById(R.id.text_view);
    }

}
