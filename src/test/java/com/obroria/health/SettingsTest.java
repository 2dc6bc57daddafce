/*
 * Exercises the Me tab's settings rows and the screens behind them, reaching each through row,
 * which finds a list entry by its string resource. The reminder test changes the default time zone
 * and checks the AlarmManager schedule that alarms() reads back; the @After method restores the
 * zone so later tests see the original. The upgrade, complaint and agreement tests go through the
 * AppTest server, whose versions they set and whose stored complaints and pages they read.
 */
package com.obroria.health;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.obroria.common.WRPreferences;
import com.obroria.health.activities.AboutWELLActivity;
import com.obroria.health.activities.AlarmActivity;
import com.obroria.health.activities.BaseActivity;
import com.obroria.health.activities.ComplainActivity;
import com.obroria.health.activities.LaunchActivity;
import com.obroria.health.activities.MainTabActivity;
import com.obroria.health.bean.WRUserInfo;
import com.obroria.health.broadcast.AlarmReceiver;
import com.obroria.health.request.NetworkService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab's reminders, upgrade check, complaint, about screen and agreement. */
public class SettingsTest extends AppTest {

    /** Taps the Me tab's list row that shows the text. */
    void row(MainTabActivity main, int text) {
        // getWrappedList gives the plain ListView inside the sticky-header list, whose adapter and
        // item clicks the search uses.
        ListView rows = ((StickyListHeadersListView) tab(main, 3).findViewById(R.id.list_view)).getWrappedList();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is built afresh through the adapter with no recycled view, so rows off
            // screen are searched too.
            View row = rows.getAdapter().getView(i, null, rows);
            if (texts(row).contains(app.getString(text))) {
                // performItemClick fires the list's item click listener as a tap would; later(0)
                // runs before returning.
                rows.performItemClick(row, i, rows.getItemIdAtPosition(i));
                later(0);
                return;
            }
        }
        throw new AssertionError("no row " + app.getString(text));
    }

    /**
     * JUnit makes a new instance for each test, so this holds the default zone from before that
     * test ran.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void zone() {
        TimeZone.setDefault(zone);
    }

    /** Each scheduled alarm as "HH:mm:ss.SSS@requestCode", checked to repeat daily into AlarmReceiver from its next time, within a day. */
    List<String> alarms() {
        List<String> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            ShadowPendingIntent operation = shadowOf(alarm.operation);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(DateUtils.DAY_IN_MILLIS, alarm.interval);
            assertEquals(AlarmReceiver.class.getName(), operation.getSavedIntent().getComponent().getClassName());
            // A trigger after now but within a day means a time already past today must have moved
            // to tomorrow.
            long now = System.currentTimeMillis();
            assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + DateUtils.DAY_IN_MILLIS);
            // SimpleDateFormat takes the default zone when made, so times read in the zone the
            // test set; the request code follows the @.
            out.add(new SimpleDateFormat("HH:mm:ss.SSS").format(alarm.triggerAtTime) + "@" + operation.getRequestCode());
        }
        // Zero-padded HH:mm text sorts in time order, so the list can be compared with a fixed
        // expected order.
        Collections.sort(out);
        return out;
    }

    @Test
    public void remindersAreSetAtTheirHoursAndCancelled() {
        // The local time is 14:00: the reminders at 12:05 and 13:05 start tomorrow, the others today.
        long day = DateUtils.DAY_IN_MILLIS, offset = (14 * DateUtils.HOUR_IN_MILLIS - System.currentTimeMillis() % day + day) % day;
        // offset is what must be added to the UTC time of day to read 14:00, folded into ±12 h: at
        // 09:30 UTC it is (14 − 9.5 + 24) mod 24 = 4.5 h, giving UTC+4:30; at 20:00 UTC it is 18
        // h, more than 12 h, so it becomes −6 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "14:00"));
        MainTabActivity main = loggedIn("13900001501");
        click(tab(main, 3), R.id.my_notify);
        AlarmActivity alarm = next(AlarmActivity.class);
        View root = alarm.findViewById(android.R.id.content);
        // Switching reminders on preselects radio_1; radio_4 gives four times, and each alarm's
        // request code is its hour.
        click(root, R.id.switch_control);
        assertTrue(((RadioButton) root.findViewById(R.id.radio_1)).isChecked());
        click(root, R.id.radio_4);
        assertTrue(texts(root).containsAll(Arrays.asList("12:05", "13:05", "16:05", "23:05")));
        click(root, R.id.ok);
        assertTrue(alarm.isFinishing());
        // alarmCount in WRPreferences records the four reminders.
        assertEquals(4, new WRPreferences(app).getInt("alarmCount", 0));
        assertEquals(Arrays.asList("12:05:00.000@12", "13:05:00.000@13", "16:05:00.000@16", "23:05:00.000@23"), alarms());

        // Reopening shows radio_4 still chosen; dropping to one reminder cancels the other three
        // alarms and leaves 12:05.
        click(tab(main, 3), R.id.my_notify);
        root = next(AlarmActivity.class).findViewById(android.R.id.content);
        assertTrue(((RadioButton) root.findViewById(R.id.radio_4)).isChecked());
        click(root, R.id.radio_1);
        assertFalse(texts(root).contains("13:05"));
        click(root, R.id.ok);
        assertEquals(Arrays.asList("12:05:00.000@12"), alarms());

        // Turning the switch off removes the last alarm and stores 0; the default of -1 shows the
        // key was written, not missing.
        click(tab(main, 3), R.id.my_notify);
        root = next(AlarmActivity.class).findViewById(android.R.id.content);
        click(root, R.id.switch_control);
        assertFalse(texts(root).contains("12:05"));
        click(root, R.id.ok);
        assertEquals(Collections.emptyList(), alarms());
        assertEquals(0, new WRPreferences(app).getInt("alarmCount", -1));
    }

    @Test
    public void aReminderPostsTheNotificationThatOpensTheApp() throws Exception {
        loggedIn("13900001503");
        String id = WRUserInfo.selfInfo().getUserId();
        // A new process: the user is kept only in the preferences, and no interface list is fetched.
        ReflectionHelpers.setStaticField(WRUserInfo.class, "self", ReflectionHelpers.callConstructor(WRUserInfo.class));
        ReflectionHelpers.setStaticField(NetworkService.class, "shareObject", null);
        // An explicit broadcast to AlarmReceiver is the intent the scheduled alarms carry; the
        // notification is then read back by id 1.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        later(0);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("WELL", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("该做康复训练了", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Sending the content intent starts LaunchActivity, which goes on to the main tabs; the
        // user id there matches the one from before the reset, and the Me tab no longer offers
        // 点击登录.
        notification.contentIntent.send();
        next(LaunchActivity.class);
        MainTabActivity main = next(MainTabActivity.class);
        assertEquals(id, WRUserInfo.selfInfo().getUserId());
        assertFalse(texts(tab(main, 3)).contains("点击登录"));
    }

    @Test
    public void theUpgradeCheckSaysLatestOrForcesTheUpgradeBelowTheMinimum() {
        final MainTabActivity main = launch();
        row(main, R.string.well_upgrade);
        waitFor("latest version", () -> shows(dialog(), "已是最新版本"));
        // mProgressDialog is null again once the check has answered.
        assertNull(main.mProgressDialog);

        // The server now names versions above the app's 2.2.7; confirming the forced-upgrade
        // dialog finishes the main screen.
        server.setVersions("2.2.8", "2.3.0");
        row(main, R.string.well_upgrade);
        waitFor("forced upgrade", () -> shows(dialog(), "当前版本过低，请升级后使用"));
        click(dialog().getWindow().getDecorView(), android.R.id.button1);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aComplaintShorterThanTheMinimumIsRefusedAndASentOneKept() {
        MainTabActivity main = launch();
        row(main, R.string.improve_well);
        ComplainActivity complain = next(ComplainActivity.class);
        View root = complain.findViewById(android.R.id.content);
        assertTrue(texts(root).contains("请输入10-200字的意见或建议"));
        // 希望增加更多动作1 is nine characters, one short of the 10 the hint asks for, so ok starts no
        // request and no progress dialog.
        type(root, R.id.edit_text, "希望增加更多动作1");
        click(root, R.id.ok);
        assertNull(complain.mProgressDialog);
        // 希望增加更多动作15 is exactly ten characters and is sent; the server keeps only that text.
        type(root, R.id.edit_text, "希望增加更多动作15");
        click(root, R.id.ok);
        waitFor("thanks", () -> shows(dialog(), "感谢您的反馈"));
        assertTrue(server.complaints().contains("希望增加更多动作15"));
        assertFalse(server.complaints().contains("希望增加更多动作1"));
        // Confirming the thanks dialog closes the complaint screen.
        click(dialog().getWindow().getDecorView(), android.R.id.button1);
        assertTrue(complain.isFinishing());
    }

    /** Choosing a server only saves it: no request goes to the fixed addresses the selector names. */
    @Test
    public void aboutShowsTheVersionAndFiveTapsWithinTenSecondsOpenTheServerSwitch() throws Exception {
        MainTabActivity main = launch();
        row(main, R.string.about_well);
        View root = next(AboutWELLActivity.class).findViewById(android.R.id.content);
        // The about screen shows only the version line, 2.2.7.
        assertEquals(Arrays.asList("WELL©2.2.7"), texts(root));
        // host is the saved server before any choice; the selector's title shows it.
        String host = new WRPreferences(app).getString("HostServer", null);
        Dialog none = dialog();
        // Four taps, a wait of just over ten seconds, then four more: none opens the selector,
        // since the first four fall outside the ten-second window and the second four are one
        // short.
        for (int i = 0; i < 4; i++) {
            click(root, R.id.logo_image_view);
        }
        Thread.sleep(10100);
        for (int i = 0; i < 4; i++) {
            click(root, R.id.logo_image_view);
        }
        assertSame(none, dialog());
        // The fifth tap within the window opens the server list as an AlertDialog.
        click(root, R.id.logo_image_view);
        AlertDialog servers = (AlertDialog) dialog();
        assertNotSame(none, servers);
        ShadowAlertDialog selector = shadowOf(servers);
        assertEquals("当前服务器\n" + host, selector.getTitle().toString());
        // Item 1 is the second server; choosing it writes its address to HostServer at once.
        selector.clickOnItem(1);
        assertEquals("http://192.168.1.217:8888/well", new WRPreferences(app).getString("HostServer", null));
    }

    @Test
    public void theAgreementRowOpensTheAgreementTheServerServes() throws Exception {
        MainTabActivity main = launch();
        row(main, R.string.well_protocol);
        // The agreement opens in a BaseActivity with a WebView; Robolectric's WebView loads
        // nothing, so the last requested URL is checked and the page is fetched directly.
        BaseActivity web = next(BaseActivity.class);
        assertEquals("用户协议", web.getTitle().toString());
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url.startsWith("http://127.0.0.1:" + server.port() + "/agreement"));
        // A plain URL connection reads the page from the local test server to check its text.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("未经您的同意不会提供给第三方"));
        }
    }
}
