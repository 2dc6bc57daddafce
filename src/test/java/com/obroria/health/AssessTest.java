/*
 * Drives the prevention tab, a prevention plan and the strength assessment through the app's own
 * screens. Each test starts from the host's launch() or loggedIn() and talks to the stub server.
 * The preventTab helper waits for the index reply, which comes on another thread, before tap can
 * click its rows. The result helper skips the server: it builds a questionnaire from JSON and
 * opens the result screen with made-up answers, so each grading edge can be set exactly.
 */
package com.obroria.health;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obroria.common.Global;
import com.obroria.health.activities.AlarmActivity;
import com.obroria.health.activities.AssessQuestionActivity;
import com.obroria.health.activities.AssessQuestionIndexActivity;
import com.obroria.health.activities.AssessResultActivity;
import com.obroria.health.activities.LoginActivity;
import com.obroria.health.activities.MainTabActivity;
import com.obroria.health.activities.TreatRehabActivity;
import com.obroria.health.bean.WRAssessQuestionnaire;
import com.obroria.health.bean.WRUserInfo;
import com.obroria.health.fragment.PreventFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** Prevention tab, prevention plan and strength assessment. */
public class AssessTest extends AppTest {

    @Test
    public void preventTabListsProjectsAndTrainingsAndAsksLoggedOutUsersToLogIn() {
        // With no saved user, the rows that need an account send the user to the login screen.
        WRUserInfo.clear(app);
        RecyclerView list = preventTab(launch());
        // texts keeps only visible, non-empty TextViews in tree order, so this checks both the six
        // titles and their order.
        assertEquals("[肌力测试, 下肢力量, 平衡能力, 慢病预防, 跌倒预防, 久坐预防]", texts(list).toString());
        // next waits for the login screen and passes over any other activities started before it.
        tap(list, 1);
        next(LoginActivity.class);
        tap(list, 5);
        next(LoginActivity.class);
    }

    @Test
    public void preventPlanShowsWithoutLikeAndOffersTheReminder() {
        // Row 4 is the fall prevention plan. Each test logs in its own phone number, so no test
        // sees another's server account.
        tap(preventTab(loggedIn("13900001201")), 4);
        TreatRehabActivity plan = next(TreatRehabActivity.class);
        assertEquals("跌倒预防训练", plan.getTitle().toString());
        assertEquals(View.GONE, plan.findViewById(R.id.like_text_view).getVisibility());
        assertEquals(View.GONE, plan.findViewById(R.id.desc_title_text_view).getVisibility());
        assertTrue(texts(plan.findViewById(R.id.root_view)).contains("增强腿部力量，提高平衡能力。"));
        // A RoboMenu lets the test call the activity's menu callbacks directly and see which items
        // it adds, without an action bar.
        Menu menu = new RoboMenu(plan);
        plan.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.action_share));
        // Selecting the reminder item must start the alarm screen; otherwise started fails after
        // its 20 s timeout.
        plan.onOptionsItemSelected(menu.findItem(R.id.action_notify));
        started(AlarmActivity.class);
    }

    @Test
    public void assessmentAnswersAreSubmittedGradedAndLeadToTheAdvisedPlan() throws Exception {
        tap(preventTab(loggedIn("13900001202")), 1);
        // The index is kept as a controller because the app starts it again after submitting.
        // newIntent below then hands that intent to the same instance.
        ActivityController<AssessQuestionIndexActivity> index =
                Robolectric.buildActivity(AssessQuestionIndexActivity.class, started(AssessQuestionIndexActivity.class)).setup();
        View root = index.get().findViewById(android.R.id.content);
        assertEquals("肌力测试-下肢力量测试", index.get().getTitle().toString());
        assertEquals("2", ((TextView) root.findViewById(R.id.assess_count_text_view)).getText().toString());
        click(root, R.id.ok);

        AssessQuestionActivity question = next(AssessQuestionActivity.class);
        root = question.findViewById(android.R.id.content);
        SeekBar bar = (SeekBar) root.findViewById(R.id.seek_bar);
        assertEquals("30秒坐站测试(1/2)", question.getTitle().toString());
        // The slider's maximum is 1.2 times the first question's target of 12 times, in integer
        // division: 12 * 12 / 10 = 14.
        assertEquals(12 * 12 / 10, bar.getMax());
        // The video path ends with the question's id, aq1.
        assertTrue(shadowOf((VideoView) root.findViewById(R.id.video_view)).getVideoURIString().endsWith("/video/aq1.mp4"));
        bar.setProgress(10);
        click(root, R.id.ok);
        assertEquals("靠墙静蹲(2/2)", question.getTitle().toString());
        // On the last question the button reads submit instead of next.
        assertEquals("提交", ((TextView) root.findViewById(R.id.ok)).getText().toString());
        // The slider is back at 0, but the new question is not answered until it moves.
        click(root, R.id.ok);
        assertEquals("请选择答案", getTextOfLatestToast());
        assertEquals("靠墙静蹲(2/2)", question.getTitle().toString());
        bar.setProgress(66);
        click(root, R.id.ok);

        // Delivering the restarted index's intent lets that instance go on to the result screen,
        // which next then waits for.
        index.newIntent(started(AssessQuestionIndexActivity.class));
        AssessResultActivity result = next(AssessResultActivity.class);
        // The whole is graded as failed because the first answer, 10, is below its target of 12.
        // The grading test below shows the same: any failed answer makes the whole fail.
        assertEquals("[30秒坐站测试, 目标值: 12 次\n测试结果: 10 次, 靠墙静蹲, 目标值: 60 秒\n测试结果: 66 秒, 失败, "
                + "您的下肢力量测试测试未达标，建议按预防方案进行训练。, 开始训练]", texts(list(result)).toString());
        // Reads back what the app sent by asking the stub server directly. The "\\A" delimiter
        // makes the scanner return the whole reply as one token.
        String reply = new Scanner(new URL("http://127.0.0.1:" + server.port() + "/service/api/userGetWellAssInfo?projectId=a1&userId="
                + WRUserInfo.selfInfo().getUserId()).openStream(), "UTF-8").useDelimiter("\\A").next();
        HashMap<String, String> sent = new HashMap<>();
        // The first result's info array holds one object per answer, each with a questionId and a
        // value.
        for (JsonElement e : new Gson().fromJson(reply, JsonObject.class).getAsJsonArray("result").get(0).getAsJsonObject().getAsJsonArray("info")) {
            sent.put(e.getAsJsonObject().get("questionId").getAsString(), e.getAsJsonObject().get("value").getAsString());
        }
        assertEquals("{aq1=10, aq2=66}", sent.toString());

        // The button under a failed result opens the advised prevention plan.
        click(list(result), R.id.ok);
        assertEquals("跌倒预防训练", next(TreatRehabActivity.class).getTitle().toString());
    }

    /** Each answer against its target: fail below AssessRatio, excellent from AssessExcellentRatio, full ring at AssessMaxRatio. */
    @Test
    public void resultGradesEachAnswerAndTheWholeAgainstTheRatios() {
        // The expected progress values below assume the ratios put the pass mark at 50, excellent
        // at 55 and the full ring at 60. The ring then shows value * 100 / 60, so 49 gives 81.
        int target = 50, excellent = target * Global.AssessExcellentRatio / 100, max = target * Global.AssessMaxRatio / 100;
        // This gives one answer just below pass, one just below excellent and one exactly at
        // excellent.
        RecyclerView list = list(result(target * Global.AssessRatio / 100 - 1, excellent - 1, excellent));
        assertRow(list, 0, "fail", 49 * 100 / 60, R.color.assess_result_fail);
        assertRow(list, 1, "pass", 54 * 100 / 60, R.color.assess_result_pass);
        assertRow(list, 2, "excellent", 55 * 100 / 60, R.color.assess_result_excellent);
        // The summary row comes after the three answer rows, at position 3.
        assertEquals("[失败, 您的测试测试未达标，建议按预防方案进行训练。]", texts(row(list, 3)).toString());

        // Both answers pass, so the whole passes.
        assertEquals("[合格, 恭喜您，测试测试已达标，请继续保持！]", texts(row(list(result(target, excellent)), 2)).toString());
        list = list(result(excellent, max));
        // An answer at the full-ring value gives progress 100. Together with an excellent first
        // answer, the whole is excellent.
        assertRow(list, 1, "excellent", 100, R.color.assess_result_excellent);
        assertEquals("[优秀, 恭喜您，测试测试已达标，请继续保持！]", texts(row(list, 2)).toString());
        // With no answers, nothing fails, so the only row is a passing summary.
        assertEquals("[合格, 恭喜您，测试测试已达标，请继续保持！]", texts(row(list(result()), 0)).toString());
        // Opened without a questionnaire, the screen shows the same empty result.
        AssessResultActivity none = open(AssessResultActivity.class, new Intent(app, AssessResultActivity.class).putExtra("projectName", "测试"));
        assertEquals("[合格, 恭喜您，测试测试已达标，请继续保持！]", texts(row(list(none), 0)).toString());
    }

    @Test
    public void preventTabShowsInItsViewMadeAgain() {
        // viewAgain throws away the first view and builds a new one. The new list must get its own
        // layout manager, or it shows nothing.
        final RecyclerView list = (RecyclerView) viewAgain(launch(), R.id.tab2, new PreventFragment()).findViewById(R.id.list_view);
        assertNotNull(list.getLayoutManager());
        // This waits on the adapter's count rather than on laid-out rows, since the fragment is
        // not reached through the tab.
        waitFor("prevent index", () -> list.getAdapter().getItemCount() == 6);
    }

    /** Opens the result screen for questions of target 50 answered with the values. */
    AssessResultActivity result(int... values) {
        StringBuilder records = new StringBuilder();
        LinkedList<HashMap<String, String>> answers = new LinkedList<>();
        // Every question gets the target 50 and the id q0, q1 and so on. Each answer refers to its
        // question by that id.
        for (int i = 0; i < values.length; i++) {
            records.append(i == 0 ? "" : ",").append("{uuid:q").append(i).append(",question:Q").append(i).append(",unit:次,value:50}");
            HashMap<String, String> answer = new HashMap<>();
            answer.put("questionId", "q" + i);
            answer.put("value", "" + values[i]);
            answers.add(answer);
        }
        // Gson reads the unquoted keys and values here because its fromJson parses leniently.
        WRAssessQuestionnaire questionnaire = new Gson().fromJson("{records:[" + records + "]}", WRAssessQuestionnaire.class);
        // The answers go in as a LinkedList of HashMaps, both serializable, under the extra key
        // the result screen reads.
        return open(AssessResultActivity.class, new Intent(app, AssessResultActivity.class).putExtra("questionnaire", questionnaire)
                .putExtra("totalAnswers", answers).putExtra("projectName", "测试"));
    }

    void assertRow(RecyclerView list, int position, String grade, int progress, int color) {
        View bar = row(list, position).findViewById(R.id.bar);
        // progress and progressColor are private fields of the ring view, read by reflection. The
        // grade name in each message tells which row failed.
        assertEquals(grade + " progress", progress, (int) ReflectionHelpers.getField(bar, "progress"));
        assertEquals(grade + " colour", app.getResources().getColor(color), (int) ReflectionHelpers.getField(bar, "progressColor"));
    }

    static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Running the looper for 100 ms lets the list lay out rows that were posted after the
        // screen was created.
        later(100);
        return list;
    }

    static RecyclerView preventTab(MainTabActivity main) {
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        // This clicks the tab view itself rather than going through tab(). Completion is then
        // judged by the six laid-out rows, which appear only once the index reply has been bound.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.tab2).findViewById(R.id.list_view);
        waitFor("prevent index", () -> list.getChildCount() == 6);
        return list;
    }

    static void tap(RecyclerView list, int position) {
        // Running the looper briefly after the click lets the row's handler record the activity it
        // starts.
        row(list, position).performClick();
        later(20);
    }
}
