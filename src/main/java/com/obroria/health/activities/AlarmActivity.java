/*
 * Lets the user switch daily reminders on and pick how many, from one to four, at fixed hours. The
 * switch and the radio group only update the views and currentAlarmCount through setAlarmCount.
 * Nothing is stored or scheduled until the save button calls makeAlarm. makeAlarm stores the
 * count, cancels all four possible alarms, schedules the chosen ones as repeating AlarmReceiver
 * broadcasts and closes the screen. On open, the stored count restores the switch and the radio
 * selection.
 */
package com.obroria.health.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.obroria.common.WREnum;
import com.obroria.common.WRPreferences;
import com.obroria.health.R;
import com.obroria.health.broadcast.AlarmReceiver;
import com.obroria.health.tools.UMengHelper;

import java.util.Calendar;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AlarmActivity extends BaseActivity {

    public static void show(Context context) {
        Intent intent = new Intent(context, AlarmActivity.class);
        context.startActivity(intent);
    }

    @ViewInject(R.id.switch_control)
    Switch switchControl;

    @ViewInject(R.id.ok)
    Button saveButton;

    @ViewInject(R.id.radio_group)
    RadioGroup radioGroup;

    @ViewInject(R.id.time_panel)
    LinearLayout timePanel;

    @ViewInject(R.id.text_view_1)
    TextView timeTextView1;
    @ViewInject(R.id.text_view_2)
    TextView timeTextView2;
    @ViewInject(R.id.text_view_3)
    TextView timeTextView3;
    @ViewInject(R.id.text_view_4)
    TextView timeTextView4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        x.view().inject(this);

        switchControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching off gives count 0 and hides the panels. Switching on sets count 1,
                // then checks the first radio; if that changes its state, the radio listener
                // applies count 1 again.
                setAlarmCount(switchControl.isChecked() ? 1 : 0);
                saveButton.setVisibility(View.VISIBLE);

                if (switchControl.isChecked()) {
                    RadioButton button = (RadioButton) findViewById(R.id.radio_1);
                    button.setChecked(true);
                }
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Maps the checked id to its 1-based position, so radio_3 gives 3. Any id not in
                // the list gives 0.
                int[] ids = new int[]{R.id.radio_1, R.id.radio_2, R.id.radio_3, R.id.radio_4};
                int count = 0;
                for (int index = 0; index < ids.length; index ++) {
                    if (i == ids[index]) {
                        count = index + 1;
                        break;
                    }
                }

                setAlarmCount(count);
                saveButton.setVisibility(View.VISIBLE);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                makeAlarm(currentAlarmCount);
            }
        });

        WRPreferences pf = new WRPreferences(this);
        // A stored count of 2 checks the switch, then checks radio_2, whose listener calls
        // setAlarmCount(2) again and shows the save button. ids is indexed with count - 1, so the
        // stored count is expected to be between 0 and 4.
        int alarmCount = pf.getInt(WRPreferences.ALARM_COUNT, 0);
        if (alarmCount > 0) {
            switchControl.setChecked(true);
        }
        setAlarmCount(alarmCount);
        if (alarmCount > 0) {
            int[] ids = new int[]{R.id.radio_1, R.id.radio_2, R.id.radio_3, R.id.radio_4};
            RadioButton button = (RadioButton) findViewById(ids[alarmCount - 1]);
            button.setChecked(true);
        }
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.alarm.toPageName();
    }

    int currentAlarmCount = 0;

    void setAlarmCount(int count) {
        // The radio group follows the switch, and the time panel follows the count. Each of the
        // four labels shows when its index is below count, so count 2 shows labels 1 and 2.
        radioGroup.setVisibility(switchControl.isChecked() ? View.VISIBLE : View.GONE);

        timePanel.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

        View[] views = {timeTextView1, timeTextView2, timeTextView3, timeTextView4};
        for (int start = 0; start < views.length; start ++) {
            View view = views[start];
            view.setVisibility(start < count ? View.VISIBLE : View.GONE);
        }

        currentAlarmCount = count;
        // Every count change is reported to the analytics helper, including the restore done in
        // onCreate.
        UMengHelper.eventForAlarm(this, count);
    }

    /**
     * 86,400,000 ms, which fits in an int.
     */
    private static final int INTERVAL = 24 * 60 * 60 * 1000;// 24h

    void makeAlarm(int alarmCount) {
        WRPreferences pf = new WRPreferences(this);
        pf.put(WRPreferences.ALARM_COUNT, alarmCount);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Slot n fires at hours[n]:05, and a count of n uses the first n hours, so 2 means
            // 12:05 and 13:05. The hour also serves as the PendingIntent request code, so each
            // slot has its own alarm.
            int[] hours = new int[]{12, 13, 16, 23};
            //先取消之前的服务
            for (int start = 0; start < hours.length; start ++) {
                Intent intent = new Intent(this, AlarmReceiver.class);
                // All four slots are cancelled whatever the new count is, so lowering the count
                // removes alarms that are no longer wanted. Cancelling matches on the same intent
                // and request code used when scheduling.
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, hours[start], intent, 0);
                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent);
                }
            }
            //设置新的服务，重复24小时
            for (int start = 0; start < alarmCount; start ++) {
                Intent intent = new Intent(this, AlarmReceiver.class);
                // FLAG_UPDATE_CURRENT reuses the slot's existing PendingIntent and updates it
                // instead of creating a second one.
                PendingIntent sender = PendingIntent.getBroadcast(this, hours[start], intent, PendingIntent.FLAG_UPDATE_CURRENT);
                //设置闹钟时间
                Calendar calendar = Calendar.getInstance();
                // For example, saving at 14:00 with count 2 puts 12:05 and 13:05 in the past, so
                // both start tomorrow.
                calendar.set(Calendar.HOUR_OF_DAY, hours[start]);
                calendar.set(Calendar.MINUTE, 5);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // An hour already past today starts tomorrow, so saving does not fire it at once.
                if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                //设置重复闹钟
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), INTERVAL, sender);
            }
        }
        // The screen closes after saving even when the count is 0 or no AlarmManager was
        // available.
        finish();
    }
}
