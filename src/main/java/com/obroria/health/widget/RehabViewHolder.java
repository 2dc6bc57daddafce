/*
 * Shows one slot of a timeline: setData turns a date into a "yyyy-MM-dd" label with a morning or
 * afternoon word and picks an icon plus background, left-line and right-line colours from the
 * slot's State. Build the holder first, since setData reads the stored Context and the views found
 * here.
 */
package com.obroria.health.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroria.health.R;

import java.util.Calendar;
import java.util.Date;

public class RehabViewHolder extends RecyclerView.ViewHolder {
    Context context;
    public View rootView;
    public TextView textView;
    public View lineView;
    public View leftLineView;
    public View rightLineView;
    public ImageView imageView;

    /**
     * Status of a slot; setData maps each value to its own icon and right-line colour.
     */
    public enum State {
        done,
        miss,
        current,
        future
    }

    public RehabViewHolder(Context context, View view) {
        super(view);
        this.context = context;
        rootView = view;
        textView = (TextView) view.findViewById(R.id.text_view);
        lineView = view.findViewById(R.id.line);
        leftLineView = view.findViewById(R.id.left_line_view);
        rightLineView = view.findViewById(R.id.right_line_view);
        imageView = (ImageView) view.findViewById(R.id.image_view);

    }

    public void setData(Date date, State state){
        // A fresh Calendar in the device's default time zone, so the printed date and hour follow
        // local time.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        String tip = context.getResources().getString(R.string.morning);
        // Hours 0 to 11 read as morning and 12 to 23 as afternoon; 11:59 gives the morning string,
        // 14:30 the afternoon one.
        if(c.get(Calendar.HOUR_OF_DAY) >= 12){
            tip = context.getResources().getString(R.string.afternoon);
        }
        // Calendar.MONTH is zero-based, hence the +1: January, stored as 0, prints as 01.
        String s = String.format("%04d-%02d-%02d %s", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), tip);
        textView.setText(s);
        int resid = 0;
        // themeLight is the default background and left-line colour; only future switches both to
        // theme.
        int bgResId = R.color.themeLight;
        int rightLineResId = 0;
        // A null state throws NullPointerException here, as switching on a null enum does.
        switch (state){
            case miss:
                resid = R.mipmap.well_time_state_undo;
                rightLineResId = R.color.theme_orange;
                break;
            case done:
                resid = R.mipmap.well_time_state_done;
                rightLineResId = R.color.font_green;
                break;
            case current:
                resid = R.mipmap.well_time_state_default;
                rightLineResId = R.color.white;
                break;
            case future:
                resid = R.mipmap.well_time_state_lock;
                bgResId = R.color.theme;
                rightLineResId = R.color.themeLight;
                break;
            default:
                break;

        }
        // The left line normally matches the background so it blends in; for current it turns
        // orange instead, marking the present slot.
        int lineResId = bgResId;
        //当前时间点左线显示为橙色
        if(state == State.current){
            lineResId = R.color.font_orange;
        }
        imageView.setImageResource(resid);
        // Resource ids are resolved to colour values because setBackgroundColor takes a colour,
        // not a resource id.
        textView.setBackgroundColor(context.getResources().getColor(bgResId));
        rightLineView.setBackgroundColor(context.getResources().getColor(rightLineResId));
        leftLineView.setBackgroundColor(context.getResources().getColor(lineResId));

    }

}
