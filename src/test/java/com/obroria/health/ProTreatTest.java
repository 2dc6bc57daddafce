/*
 * Drives the pro-treat flow end to end under Robolectric against the local test server. A
 * rehab-tab card opens the questionnaire index screen, questions are answered through the pain
 * slider and the tappable answers, and submitting sends the answers and opens the plan screen,
 * whose half-day slot rows are checked in, missed, repeated or followed by the next stage. The
 * index field is shared state: questionnaire sets it and submit needs it to deliver the returned
 * intent, so submit only works after questionnaire in the same test. Answers on the server are
 * compared as sorted key=value lists from pairs, and slot states are read from each row's line
 * colour.
 */
package com.obroria.health;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.obroria.common.WRCallBack;
import com.obroria.health.activities.MainTabActivity;
import com.obroria.health.activities.ProTreatQuestionActivity;
import com.obroria.health.activities.ProTreatQuestionIndexActivity;
import com.obroria.health.activities.ProTreatRehabActivity;
import com.obroria.health.activities.ProTreatRehabFeedbackActivity;
import com.obroria.health.activities.ProgressActivity;
import com.obroria.health.activities.ProgressAssessDetailActivity;
import com.obroria.health.adapter.ProgressListAdapter;
import com.obroria.health.bean.WRProTreatRehab;
import com.obroria.health.bean.WRUserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.view.ColumnChartView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

public class ProTreatTest extends AppTest {
    /**
     * Index screen of the current questionnaire. questionnaire sets it, and submit passes the
     * questionnaire's returned intent to it; the tests also check its title, question count and
     * finishing through it.
     */
    ProTreatQuestionIndexActivity index;

    /** A pro-treat card's questionnaire is answered and submitted, the plan opens; the card then opens the plan directly. */
    @Test
    public void questionnaireMakesAPlanThatOpensNextTime() {
        MainTabActivity main = loggedIn("13900001101");
        ProTreatQuestionActivity q = questionnaire(main);
        assertEquals("定制方案-膝骨关节炎", index.getTitle().toString());
        assertTrue(texts(content(index)).contains("3"));
        assertEquals("膝骨关节炎(1/3)", q.getTitle().toString());
        // Slider 8 plus OK moves to question 2; the next OK, with no answer tapped there, must be
        // refused with the choose-an-answer toast.
        answer(q, 8);
        click(content(q), R.id.ok);
        assertEquals("请选择答案", getTextOfLatestToast());
        // Two answers tapped in turn on question 2 leave the later one chosen; the pq2=pa5 sent
        // below confirms this, since the first answer alone gives pa4 in the next test.
        answer(q, "少于6周", "6周到3个月", null);
        assertEquals("膝骨关节炎(3/3)", q.getTitle().toString());
        // A rejecting pair of answers refuses OK with the see-a-doctor toast, and the
        // questionnaire stays on question 3.
        answer(q, "夜间持续疼痛", "发热", null);
        assertEquals("抱歉，您的情况不适合此方案，请及时就医", getTextOfLatestToast());
        // The none-of-the-above answer must clear the boxes ticked before it, so boxes 1 and 3 are
        // unchecked afterwards.
        choose(q, "以上都没有");
        List<CheckBox> boxes = views(content(q), CheckBox.class);
        assertFalse(boxes.get(1).isChecked() || boxes.get(3).isChecked());
        ProTreatRehabActivity plan = submit(q);
        // pa3 is the band of slider value 8, pa5 the later tap on question 2 and pa7 the
        // none-of-the-above answer.
        assertEquals("[pq1=pa3, pq2=pa5, pq3=pa7]", pairs(server.plans("13900001101").get(0).getAsJsonArray("answers"), "questionId", "answerId"));
        assertEquals("骨科-膝骨关节炎", plan.getTitle().toString());
        assertEquals(14, list(plan).getAdapter().getItemCount());
        // Once the plan opens, the index screen is finishing.
        assertTrue(index.isFinishing());

        // With a plan now on the server, the same card opens the plan screen and not the
        // questionnaire.
        openCard(main);
        assertEquals("骨科-膝骨关节炎", next(ProTreatRehabActivity.class).getTitle().toString());
    }

    /** The slider's bands pick the pain answer; giving up asks first, back before any answer just leaves. */
    @Test
    public void painBandsAndGivingUp() {
        ProTreatQuestionActivity q = questionnaire(loggedIn("13900001102"));
        // Two runs that differ only in the slider value show the band boundary: value 3 is sent as
        // pa1, value 4 as pa2; the second run reopens the question screen with the first run's
        // intent.
        for (int value : new int[]{3, 4}) {
            q = value == 3 ? q : open(ProTreatQuestionActivity.class, q.getIntent());
            answer(q, value);
            answer(q, "少于6周", null);
            answer(q, "发热", null);
            // Each submit starts the index screen; taking it here keeps the next run's checks on
            // its own starts.
            started(ProTreatQuestionIndexActivity.class);
        }
        List<String> sent = new ArrayList<>();
        for (JsonElement plan : server.plans("13900001102")) {
            sent.add(pairs(plan.getAsJsonObject().getAsJsonArray("answers"), "questionId", "answerId"));
        }
        assertEquals("[[pq1=pa1, pq2=pa4, pq3=pa10], [pq1=pa2, pq2=pa4, pq3=pa10]]", sent.toString());

        // Back with nothing answered must show no new dialog, so the last dialog is still the one
        // seen before, and the screen finishes at once.
        q = open(ProTreatQuestionActivity.class, q.getIntent());
        Dialog before = dialog();
        backKey(q);
        assertSame(before, dialog());
        assertTrue(q.isFinishing());
        q = open(ProTreatQuestionActivity.class, q.getIntent());
        // After one answer, back asks first and names the number answered; confirming returns to
        // the main tab and finishes the questionnaire.
        answer(q, 0);
        backKey(q);
        AlertDialog ask = (AlertDialog) dialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains("已回答1题，确定放弃吗？"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later(10);
        assertEquals(MainTabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(q.isFinishing());

        // Cancel on the index screen asks its own confirmation before finishing it.
        click(content(index), R.id.cancel);
        ask = (AlertDialog) dialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains("确定放弃定制方案问卷吗？"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later(10);
        assertTrue(index.isFinishing());
    }

    /** Each pain question's answer is the band its own slider shows when OK is pressed. */
    @Test
    public void painAnswerFollowsItsOwnSlider() {
        Intent intent = questionnaire(loggedIn("13900001106")).getIntent();
        JsonArray questions = new Gson().fromJson(intent.getStringExtra("json"), JsonArray.class);
        // A second pain question, left at 0, is answered with its lowest band, not with the first one's.
        questions.get(1).getAsJsonObject().addProperty("specialState", 1);
        // The edited question list goes in as the json extra, so the screen builds its questions
        // from it.
        ProTreatQuestionActivity q = open(ProTreatQuestionActivity.class, new Intent(intent).putExtra("json", questions.toString()));
        answer(q, 8);
        // null presses OK on the second pain question with its slider still at 0; the sent pa4
        // shows it took that slider's lowest band, not the pa3 of the first.
        answer(q, null, "以上都没有", null);
        started(ProTreatQuestionIndexActivity.class);
        assertEquals("[pq1=pa3, pq2=pa4, pq3=pa7]", pairs(server.plans("13900001106").get(0).getAsJsonArray("answers"), "questionId", "answerId"));

        // A pain question that refuses any answer refuses it again on a second press.
        questions.get(0).getAsJsonObject().addProperty("rejectType", 1);
        questions.get(0).getAsJsonObject().addProperty("rejectAnswerCount", 1);
        q = open(ProTreatQuestionActivity.class, new Intent(intent).putExtra("json", questions.toString()));
        // With rejectType 1 and rejectAnswerCount 1, slider 8 is refused; pressing OK again
        // without moving the slider must give the same refusal.
        answer(q, 8);
        assertEquals("抱歉，您的情况不适合此方案，请及时就医", getTextOfLatestToast());
        answer(q, (String) null);
        assertEquals("抱歉，您的情况不适合此方案，请及时就医", getTextOfLatestToast());
    }

    /** Checking in on the current half-day slot opens the feedback, which is sent once every arc is touched. */
    @Test
    public void checkInAndFeedback() {
        RecyclerView list = list(planFor(loggedIn("13900001103")));
        // A new plan's first slot is the current one.
        assertEquals("current", state(row(list, 0)));
        // Tapping the current slot checks in, marks it done, records one check-in date on the
        // server and opens the feedback screen.
        row(list, 0).performClick();
        ProTreatRehabFeedbackActivity feedback = next(ProTreatRehabFeedbackActivity.class);
        assertEquals("done", state(row(list, 0)));
        assertEquals(1, server.plans("13900001103").get(0).getAsJsonArray("checkDate").size());
        List<SeekBar> arcs = views(content(feedback), SeekBar.class);
        assertEquals(2, arcs.size());
        // Only the first arc set: OK must refuse with the answer-all toast until each arc has been
        // touched.
        arcs.get(0).setProgress(6);
        click(content(feedback), R.id.ok);
        assertEquals("请回答全部问题", getTextOfLatestToast());
        arcs.get(1).setProgress(80);
        click(content(feedback), R.id.ok);
        waitFor("feedback sent", feedback::isFinishing);
        JsonArray all = server.feedbacks();
        // The last feedback sent carries each arc's value as set, 6 and 80.
        assertEquals("[fq1=6, fq2=80]", pairs(all.get(all.size() - 1).getAsJsonObject().getAsJsonArray("info"), "feedbackId", "value"));
    }

    /** Slots run from the half day of createTime; a check-in marks its slot done, past ones are missed; only the current one reacts. */
    @Test
    public void slotsAndTheirStates() {
        Calendar half = Calendar.getInstance();
        // Sets the calendar to the start of the current half day, 00:00 before noon or 12:00
        // after; the division below then drops milliseconds, which set does not clear.
        half.set(half.get(Calendar.YEAR), half.get(Calendar.MONTH), half.get(Calendar.DATE), half.get(Calendar.HOUR_OF_DAY) < 12 ? 0 : 12, 0, 0);
        long now = half.getTimeInMillis() / 1000 * 1000, hour = 3600000L;
        WRProTreatRehab rehab = new WRProTreatRehab();
        rehab.count = 6;
        // createTime is 31 hours before the half-day start; its half day begins 36 hours before it
        // in both cases (at midnight, 17:00 two days back rounds to 12:00; at noon, 05:00 the day
        // before rounds to 00:00), so the six slots start at -36, -24, -12, 0, +12 and +24 hours.
        rehab.createTime = new Date(now - 31 * hour);
        rehab.currentTime = new Date();
        // The single check-in at -30 hours falls in the first slot (-36 to -24), so only slot 0 is
        // done, slots 1 and 2 are missed and slot 3, starting now, is current.
        rehab.checkDate = new ArrayList<>(Collections.singletonList(new Date(now - 30 * hour)));
        rehab.stageSet = new ArrayList<>();
        rehab.bannerImageUrl = "";
        RecyclerView list = list(open(ProTreatRehabActivity.class, new Intent(app, ProTreatRehabActivity.class).putExtra("rehab", rehab)));
        String[] states = {"done", "miss", "miss", "current", "future", "future"};
        List<String> rows = new ArrayList<>(), expected = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            Date start = new Date(now + (i - 3) * 12 * hour);
            // Each row reads the slot's date, the morning or afternoon label by its start hour,
            // and its state.
            expected.add(new SimpleDateFormat("yyyy-MM-dd").format(start) + (start.getHours() < 12 ? " 上午 " : " 下午 ") + states[i]);
            rows.add(((TextView) row(list, i).findViewById(R.id.text_view)).getText() + " " + state(row(list, i)));
        }
        assertEquals(expected, rows);
        // Tapping a missed and a future slot must open nothing, so no dialog exists afterwards.
        row(list, 1).performClick();
        row(list, 4).performClick();
        assertNull(dialog());
    }

    /** A plan that has run its course offers to repeat it (slots from now) or to start the next stage's questionnaire. */
    @Test
    public void finishedPlanRepeatsOrGoesOn() throws Exception {
        MainTabActivity main = loggedIn("13900001104");
        planFor(main);
        // Moves the plan's dates 8 days (given in hours) into the past, so every slot has ended
        // and the plan shows its end dialog.
        server.backdatePlans("13900001104", 8 * 24);
        openCard(main);
        RecyclerView list = list(next(ProTreatRehabActivity.class));
        assertEquals("miss", state(row(list, 0)));
        ListView items = ((AlertDialog) dialog()).getListView();
        assertEquals("重复本阶段方案", items.getAdapter().getItem(0));
        // Repeating restarts the slots from now, so the first row turns from missed to current.
        shadowOf(items).performItemClick(0);
        waitFor("repeated plan", () -> "current".equals(state(row(list, 0))));

        server.backdatePlans("13900001104", 8 * 24);
        openCard(main);
        // Keeps the ended plan so it can be reopened below with its stage list removed.
        WRProTreatRehab over = (WRProTreatRehab) next(ProTreatRehabActivity.class).getIntent().getSerializableExtra("rehab");
        items = ((AlertDialog) dialog()).getListView();
        assertEquals("开始新的方案", items.getAdapter().getItem(1));
        // The second item starts the questionnaire of the next stage, identified by its index id.
        shadowOf(items).performItemClick(1);
        assertEquals("p1_1", started(ProTreatQuestionIndexActivity.class).getStringExtra("indexId"));

        // A plan without its stage list starts over from stage 0, which the server answers with the current plan.
        over.stageSet = null;
        open(ProTreatRehabActivity.class, new Intent(app, ProTreatRehabActivity.class).putExtra("rehab", over));
        // Choosing the next stage with no stage list asks for stage 0, whose answer is the current
        // plan, so the plan screen starts again.
        shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(1);
        started(ProTreatRehabActivity.class);
    }

    /** My tests list the assessments (a chart of average percent coloured by result, and a list); my plans open their plan. */
    @Test
    public void progressListsAssessmentsAndPlans() throws Exception {
        MainTabActivity main = loggedIn("13900001105");
        planFor(main);
        // Three earlier runs of the same test; each pair is the stand-up count and squat seconds.
        for (String values : new String[]{"12,66", "6,60", "15,66"}) {
            assess(values.split(","));
        }
        tab(main, 3);
        later(100);
        main.findViewById(R.id.my_assess).performClick();
        StickyListHeadersListView list = (StickyListHeadersListView) next(ProgressActivity.class).findViewById(R.id.list_view);
        // All runs of one test form a single row in the list, which shows the run count.
        waitFor("assessments", () -> list.getAdapter().getCount() == 1);
        later(100);
        assertTrue(texts(list).containsAll(java.util.Arrays.asList("我的测试", "下肢力量测试（已测3次）")));
        shadowOf(list.getWrappedList()).performItemClick(0);
        // Turning the device recreates the detail screen, which still shows the assessments.
        ProgressAssessDetailActivity detail = Robolectric.buildActivity(ProgressAssessDetailActivity.class, started(ProgressAssessDetailActivity.class))
                .setup().recreate().get();
        List<Column> columns = ((ColumnChartView) detail.findViewById(R.id.chart)).getColumnChartData().getColumns();
        // The chart has seven columns; the three runs fill the first three in order and column 3
        // is empty.
        assertEquals(7, columns.size());
        int[] colors = {R.color.assess_result_pass, R.color.assess_result_fail, R.color.assess_result_excellent};
        // Expected average percent and result colour per run, in run order: pass, fail, excellent.
        float[] averages = {105f, 75f, 117.5f};
        RecyclerView rows = (RecyclerView) detail.findViewById(R.id.recycler_view);
        List<String> results = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            assertEquals(averages[i], columns.get(i).getValues().get(0).getValue(), 0.01f);
            assertEquals(app.getColor(colors[i]), columns.get(i).getValues().get(0).getColor());
            results.add(texts(row(rows, i)).get(0));
        }
        assertTrue(columns.get(3).getValues().isEmpty());
        assertEquals("[合格, 失败, 优秀]", results.toString());

        main.findViewById(R.id.my_rehab).performClick();
        StickyListHeadersListView plans = (StickyListHeadersListView) next(ProgressActivity.class).findViewById(R.id.list_view);
        waitFor("plans", () -> plans.getAdapter().getCount() == 1);
        later(100);
        assertTrue(texts(plans).contains("骨科-膝骨关节炎"));
        shadowOf(plans.getWrappedList()).performItemClick(0);
        assertEquals("骨科-膝骨关节炎", next(ProTreatRehabActivity.class).getTitle().toString());
        // Loaded again, the list holds each plan once.
        final boolean[] again = {false};
        ((ProgressListAdapter) plans.getAdapter()).loadData(new WRCallBack.OnRequestFinished() {
            @Override
            public void onSuccess(Object response) {
                again[0] = true;
            }

            @Override
            public void onFailed(String error) {
            }
        });
        waitFor("reload", () -> again[0]);
        assertEquals(1, plans.getAdapter().getCount());
    }

    static RecyclerView list(Activity plan) {
        return (RecyclerView) plan.findViewById(R.id.recycler_view);
    }

    /** Taps the first pro-treat card of the rehab tab and waits until it starts a screen. */
    void openCard(MainTabActivity main) {
        RecyclerView rehab = (RecyclerView) main.findViewById(R.id.list_view);
        waitFor("rehab index", () -> rehab.getAdapter().getItemCount() > 1);
        // Scrolls to the last card so its view is laid out; findViewWithTag only searches attached
        // views.
        rehab.scrollToPosition(rehab.getAdapter().getItemCount() - 1);
        later(50);
        // Drains starts queued earlier, so the wait below sees only the start made by the card.
        while (shadowOf(app).getNextStartedActivity() != null) {
            later(1);
        }
        rehab.findViewWithTag(2000).performClick();
        waitFor("card", () -> shadowOf(app).peekNextStartedActivity() != null);
    }

    /** Opens the questionnaire from the first card (its index screen kept in index). */
    ProTreatQuestionActivity questionnaire(MainTabActivity main) {
        openCard(main);
        index = next(ProTreatQuestionIndexActivity.class);
        click(content(index), R.id.ok);
        return next(ProTreatQuestionActivity.class);
    }

    /** Makes a plan through the first card's questionnaire and opens it. */
    ProTreatRehabActivity planFor(MainTabActivity main) {
        // Slider 0, the first duration answer and none-of-the-above: a set of answers that is
        // never refused, so a plan is made.
        ProTreatQuestionActivity q = questionnaire(main);
        answer(q, 0);
        answer(q, "少于6周", null);
        choose(q, "以上都没有");
        return submit(q);
    }

    /** Presses submit on the last question and hands the result to the index screen, as the system does. */
    ProTreatRehabActivity submit(ProTreatQuestionActivity q) {
        click(content(q), R.id.ok);
        Intent back = started(ProTreatQuestionIndexActivity.class);
        // The questionnaire returns to the index screen by starting it; Robolectric only records
        // that intent, so it is passed to the living index screen by calling its protected
        // onNewIntent through reflection.
        ReflectionHelpers.callInstanceMethod(Activity.class, index, "onNewIntent", ClassParameter.from(Intent.class, back));
        return next(ProTreatRehabActivity.class);
    }

    /** Sets the pain slider and presses ok. */
    static void answer(Activity q, int pain) {
        // The first SeekBar on the screen is taken as the pain slider.
        views(content(q), SeekBar.class).get(0).setProgress(pain);
        click(content(q), R.id.ok);
    }

    /** Taps the answers in turn (null presses ok). */
    static void answer(Activity q, String... answers) {
        for (String answer : answers) {
            if (answer == null) {
                click(content(q), R.id.ok);
            } else {
                choose(q, answer);
            }
        }
    }

    static void choose(Activity q, String answer) {
        for (TextView view : views(content(q), TextView.class)) {
            // Only clickable views count, so a plain label with the same text is skipped; every
            // match is tapped.
            if (view.getText().toString().equals(answer) && view.isClickable()) {
                view.performClick();
            }
        }
    }

    static void backKey(Activity activity) {
        // Down and up are both sent so the activity sees a whole back press; later(10) then runs
        // what it posts, such as a dialog.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        later(10);
    }

    /** Row i of the list, as its adapter makes and binds it. */
    public static View row(RecyclerView list, int i) {
        // A fresh holder is made and bound rather than reading laid-out children, so rows off
        // screen can be checked too.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
        list.getAdapter().bindViewHolder(holder, i);
        return holder.itemView;
    }

    /** The state a slot row shows, read off its right line's colour. */
    String state(View row) {
        int color = ((ColorDrawable) row.findViewById(R.id.right_line_view).getBackground()).getColor();
        // Green is done, orange missed, white current and the light theme colour future; any other
        // colour gives "?".
        return color == app.getColor(R.color.font_green) ? "done" : color == app.getColor(R.color.theme_orange) ? "miss"
                : color == app.getColor(R.color.white) ? "current" : color == app.getColor(R.color.themeLight) ? "future" : "?";
    }

    /** key=value of each object in the array, sorted. */
    static String pairs(JsonArray array, String key, String value) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : array) {
            out.add(e.getAsJsonObject().get(key).getAsString() + "=" + e.getAsJsonObject().get(value).getAsString());
        }
        // Sorting makes the result independent of the order the app sent the items in.
        Collections.sort(out);
        return out.toString();
    }

    /** An earlier run of the leg strength test (a1: stand-ups, squat seconds), posted to the server as the assessment screens do. */
    void assess(String... values) throws Exception {
        // The JSON body is built by hand and sent form-encoded with userId and the URL-encoded
        // data; the server must reply with code 0.
        String user = WRUserInfo.selfInfo().getUserId(), data = "{\"userId\":\"" + user + "\",\"indexId\":\"qa1\",\"info\":[{\"questionId\":\"aq1\",\"value\":\""
                + values[0] + "\"},{\"questionId\":\"aq2\",\"value\":\"" + values[1] + "\"}]}";
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/userAssessSubmit").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        http.getOutputStream().write(("userId=" + user + "&data=" + URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8"));
        assertTrue(new String(http.getInputStream().readAllBytes(), "UTF-8").contains("\"code\":0"));
    }
}
