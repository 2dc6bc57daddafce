package com.obroria.health.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import org.xutils.x;

import java.util.List;

import prirorex.library.widget.imagebrowser.adapter.ImageAdapter;

/**
 * One page per image URL, loaded with xUtils like the other images of the app.
 */
public class UILImagePagerAdapter extends ImageAdapter {
    private final Context context;

    public UILImagePagerAdapter(Context context, List<String> imageUrls) {
        super(imageUrls);
        this.context = context;
    }

    @Override
    protected View createImageView(String url) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        x.image().bind(imageView, url);
        return imageView;
    }
}
