/*
 * Drives the rehab tab and the screens it opens through the shared AppTest helpers; each test
 * signs in with its own phone number before it acts. The helpers reach the index list by adapter
 * position: 0 is the banner, 1 the 快速缓解 header, 2 the row of quick-relief cards, then the 定制方案
 * header and its rows. index must run before card or tapBanner, since those read view holders that
 * exist only once the list has laid out those positions. openNeckPlan chains them to reach the
 * first quick-relief plan, which four of the tests then inspect.
 */
package com.obroria.health;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obroria.health.activities.AssessQuestionIndexActivity;
import com.obroria.health.activities.LoginActivity;
import com.obroria.health.activities.MainTabActivity;
import com.obroria.health.activities.NewsDetailActivity;
import com.obroria.health.activities.ProTreatQuestionIndexActivity;
import com.obroria.health.activities.TreatRehabActivity;
import com.obroria.health.activities.TreatStageActivity;
import com.obroria.health.activities.UserFavorListActivity;
import com.obroria.health.adapter.RehabIndexAdapter;
import com.obroria.health.bean.RehabIndexData;
import com.obroria.health.bean.WRAssessProject;
import com.obroria.health.bean.WRNews;
import com.obroria.health.bean.WRTreatRehab;
import com.obroria.health.bean.WRUserInfo;
import com.obroria.health.fragment.RehabFragment;
import com.obroria.health.widget.TreatBannerViewHolder;
import com.youth.banner.Banner;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rehab tab: index, banner actions, a quick-relief plan with like and share, its stages. */
public class RehabTest extends AppTest {

    /**
     * Waits for more than one item and more than two laid-out children, so the view holders at
     * positions 0 to 2 exist when card or tapBanner look them up; before that
     * findViewHolderForAdapterPosition gives null and their field reads would throw.
     */
    RecyclerView index(MainTabActivity main) {
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.list_view);
        waitFor("rehab index", () -> list.getAdapter().getItemCount() > 1 && list.getChildCount() > 2);
        return list;
    }

    static View card(RecyclerView list, int i) {
        // Child i of the card row at position 2, in the order shown: 0 is 颈椎病, 1 腰痛, 2 the 敬请期待
        // card, 3 肩周炎.
        return ((TreatBannerViewHolder) list.findViewHolderForAdapterPosition(2)).scrollContentView.getChildAt(i);
    }

    /** Shows banner page i and taps it. */
    static void tapBanner(RecyclerView list, int i) {
        // The banner's first child is taken as its ViewPager.
        Banner banner = ((TreatBannerViewHolder) list.findViewHolderForAdapterPosition(0)).banner;
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        do {    // again if auto-play moved on meanwhile
            // false jumps to the page without the smooth-scroll animation; the page is checked
            // again after 50 ms.
            pager.setCurrentItem(i, false);
            later(50);
        } while (pager.getCurrentItem() != i);
        // The pager keeps neighbouring pages as children too, so the shown page is the one whose
        // left edge equals the pager's scroll offset.
        for (int c = 0; c < pager.getChildCount(); c++) {
            if (pager.getChildAt(c).getLeft() == pager.getScrollX()) {
                pager.getChildAt(c).performClick();
                return;
            }
        }
        throw new AssertionError("banner page " + i + " not shown");
    }

    TreatRehabActivity openNeckPlan(String phone) {
        RecyclerView list = index(loggedIn(phone));
        card(list, 0).performClick();
        return next(TreatRehabActivity.class);
    }

    /**
     * Five banner dots with the first filled, then the second filled after four seconds, show that
     * the banner pages on by itself.
     */
    @Test
    public void indexShowsBannerQuickReliefAndProTreatAndRefreshes() {
        RecyclerView list = index(loggedIn("13900001001"));
        assertEquals("[●○○○○]", texts(list.getChildAt(0)).toString());
        assertEquals("[快速缓解]", texts(list.getChildAt(1)).toString());
        // The third card, 敬请期待, is the coming-soon card tapped below.
        assertEquals("[颈椎病, 腰痛, 敬请期待, 肩周炎]", texts(list.getChildAt(2)).toString());
        later(4000);
        assertEquals("[○●○○○]", texts(list.getChildAt(0)).toString());
        // Position 5 lies below the first screen; scrolling binds the 定制方案 header at 3 and its two
        // rows at 4 and 5.
        list.scrollToPosition(5);
        later(50);
        assertEquals("[定制方案][膝骨关节炎][腰椎间盘突出]", texts(list.findViewHolderForAdapterPosition(3).itemView) + ""
                + texts(list.findViewHolderForAdapterPosition(4).itemView) + texts(list.findViewHolderForAdapterPosition(5).itemView));

        // A card whose state is not 0 (coming soon) opens nothing.
        list.scrollToPosition(0);
        later(50);
        // Keeping the current dialog lets the check below tell whether tapping the card showed a
        // new one.
        Dialog before = dialog();
        card(list, 2).performClick();
        later(50);
        assertSame(before, dialog());
        assertNull(shadowOf(app).getNextStartedActivity());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) ((View) list.getParent()).findViewById(R.id.swipeRefreshLayout);
        // setRefreshing(true) only shows the spinner and never calls the listener, so the listener
        // is read from the private mListener field and called as a swipe would.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The adapter is emptied at once, before the reload answers, then fills back to six rows:
        // banner, two headers, the card row and two 定制方案 rows.
        assertEquals(0, list.getAdapter().getItemCount());
        waitFor("refresh", () -> !swipe.isRefreshing());
        assertEquals(6, list.getAdapter().getItemCount());
    }

    /**
     * Builds the RehabFragment's view again in tab1 through viewAgain and checks that the new list
     * gets a layout manager and all six rows.
     */
    @Test
    public void indexShowsInTheTabsViewMadeAgain() {
        final RecyclerView list = (RecyclerView) viewAgain(launch(), R.id.tab1, new RehabFragment()).findViewById(R.id.list_view);
        assertNotNull(list.getLayoutManager());
        waitFor("rehab index", () -> list.getAdapter().getItemCount() == 6);
    }

    @Test
    public void quickReliefPlanShowsItsContentAndMusic() {
        TreatRehabActivity plan = openNeckPlan("13900001002");
        assertEquals("颈椎病缓解方案", plan.getTitle().toString());
        View root = plan.findViewById(R.id.root_view);
        assertEquals("[收藏, 颈部放松, 腰背伸展, 方案说明, 每天练习两次，可缓解颈部疼痛。, 了解更多,  -久坐族的护腰指南,  -选对枕头护颈椎]",
                texts(root).toString());
        // The player is read from the activity's private mediaPlayer field; it is already playing
        // when the plan opens.
        MediaPlayer music = ReflectionHelpers.getField(plan, "mediaPlayer");
        assertTrue(music.isPlaying());
        // The music menu item sets the left volume to 0, and a second tap sets it back to 1.
        shadowOf(plan).clickMenuItem(R.id.action_music);
        assertEquals(0f, shadowOf(music).getLeftVolume(), 0);
        shadowOf(plan).clickMenuItem(R.id.action_music);
        assertEquals(1f, shadowOf(music).getLeftVolume(), 0);

        ((ViewGroup) root).getChildAt(((ViewGroup) root).getChildCount() - 1).performClick();
        assertEquals("选对枕头护颈椎", ((WRNews) started(NewsDetailActivity.class).getSerializableExtra("data")).title);
        // Closing the screen releases the player.
        ReflectionHelpers.callInstanceMethod(Activity.class, plan, "performDestroy");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test
    public void likeAddsThePlanToTheFavouritesAndUndoRemovesIt() {
        TreatRehabActivity plan = openNeckPlan("13900001003");
        TextView like = (TextView) plan.findViewById(R.id.like_text_view);
        // The icon is told by the resource id it was made from: title_icon_like before the like,
        // title_icon_like_focus after.
        assertEquals(R.mipmap.title_icon_like, icon(like));
        like.performClick();
        waitFor("like", () -> icon(like) == R.mipmap.title_icon_like_focus);
        // The server's record for the user names the plan as treat:t1, and the favourites screen
        // shows its two texts.
        assertTrue(server.user("13900001003").toString().contains("treat:t1"));
        assertEquals("[颈椎病, 颈部酸痛、僵硬]", favourites().toString());

        // A second tap on the same view undoes the like, both on the server and in the favourites
        // list.
        like.performClick();
        waitFor("undo", () -> icon(like) == R.mipmap.title_icon_like);
        assertFalse(server.user("13900001003").toString().contains("treat:t1"));
        assertTrue(favourites().isEmpty());
    }

    /**
     * Index 0 of getCompoundDrawables is the left drawable; Robolectric records the resource id it
     * was created from.
     */
    static int icon(TextView view) {
        return shadowOf(view.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /** The texts of my favourites list once it has loaded. */
    List<String> favourites() {
        // Opens a new favourites screen on each call, waits until its dialog is hidden, then gives
        // the list 50 ms to lay out before reading its texts.
        RecyclerView list = (RecyclerView) open(UserFavorListActivity.class, new Intent()).findViewById(R.id.recycler_view);
        waitFor("favourites", () -> !dialog().isShowing());
        later(50);
        return texts(list);
    }

    @Test
    public void shareHandsTheTextAndLinkToTheShareSheet() {
        TreatRehabActivity plan = openNeckPlan("13900001004");
        // The share menu item starts a chooser that carries the intent to send in EXTRA_INTENT.
        shadowOf(plan).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject is 定制方案- followed by the plan name, and the text ends with the article path.
        assertEquals("定制方案-颈椎病缓解方案", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("我正在用WELL做康复训练") && text.endsWith("/article/n1"));
    }

    @Test
    public void stageShowsVideoAndStepImagesAndPagesThroughTheStages() {
        TreatRehabActivity plan = openNeckPlan("13900001005");
        ((ViewGroup) plan.findViewById(R.id.linear_video_thumb)).getChildAt(1).performClick();
        TreatStageActivity stage = next(TreatStageActivity.class);
        View root = stage.findViewById(android.R.id.content);
        View left = root.findViewById(R.id.left_button), right = root.findViewById(R.id.right_button);
        assertEquals("[腰背伸展, 2. 腰背伸展, 腰背伸展, 动作缓慢, 上一节, 下一节]", texts(root).toString());
        // On the last of the two stages, left (上一节) is enabled and right (下一节) disabled; moving to
        // stage 1 flips both.
        assertTrue(left.isEnabled() && !right.isEnabled());
        click(root, R.id.left_button);
        assertEquals("1. 颈部放松", ((TextView) root.findViewById(R.id.center_title_text_view)).getText().toString());
        assertTrue(!left.isEnabled() && right.isEnabled());

        JCVideoPlayerStandard video = (JCVideoPlayerStandard) root.findViewById(R.id.video_view);
        assertTrue(video.url, video.url.endsWith("/video/v1.mp4"));
        ViewGroup images = (ViewGroup) root.findViewById(R.id.linear_thumb);
        assertEquals(2, images.getChildCount());
        // Tapping the second step image opens a dialog whose pager holds both images, not only the
        // tapped one.
        images.getChildAt(1).performClick();
        assertTrue(dialog().isShowing());
        assertEquals(2, ((ViewPager) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0)).getAdapter().getCount());
        dialog().dismiss();

        video.startButton.performClick();
        if (dialog().isShowing()) {     // the player's own not-on-Wi-Fi question
            // button1 is the dialog's positive button, which goes on to play.
            click(dialog().getWindow().getDecorView(), android.R.id.button1);
        }
        // The player prepares the remote video (the host has no surface to render it on).
        assertEquals(JCVideoPlayer.CURRENT_STATE_PREPARING, video.currentState);
    }

    @Test
    public void eachBannerTypeOpensWhatItNamesAndAsksForLogin() {
        RecyclerView list = index(loggedIn("13900001006"));
        // Pages 0 to 3 open four different screens, each checked by the extra it receives: the
        // plan, the diseaseId, the assessment project and the article.
        tapBanner(list, 0);
        assertEquals("颈椎病缓解方案", ((WRTreatRehab) started(TreatRehabActivity.class).getSerializableExtra("rehab")).getName());
        tapBanner(list, 1);
        assertEquals("p1", started(ProTreatQuestionIndexActivity.class).getStringExtra("diseaseId"));
        tapBanner(list, 2);
        assertEquals("a1", ((WRAssessProject) started(AssessQuestionIndexActivity.class).getSerializableExtra("data")).uuid);
        tapBanner(list, 3);
        assertEquals("n1", ((WRNews) started(NewsDetailActivity.class).getSerializableExtra("data")).uuid);
        // A treatment whose plan the server does not have shows the error and opens no plan screen.
        tapBanner(list, 4);
        waitFor("error", () -> "康复方案不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the signed-in user cleared, both a banner page and a quick-relief card lead to the
        // login screen.
        WRUserInfo.clear(app);
        tapBanner(list, 0);
        started(LoginActivity.class);
        card(list, 0).performClick();
        started(LoginActivity.class);
    }

    @Test
    public void indexRowsAndSpansFollowTheBannerPlace() {
        // Gson parses leniently, so the unquoted keys are read; the data is one banner item, two
        // treat entries and three proTreat entries.
        RehabIndexData data = new Gson().fromJson("{banner:[{type:3}],treat:[{},{}],proTreat:[{},{},{}]}", RehabIndexData.class);
        // inList keeps the banner as its own first row; outside is handed a Banner made outside
        // the list through bindBannerControl.
        RehabIndexAdapter inList = new RehabIndexAdapter(app, null), outside = new RehabIndexAdapter(app, null);
        outside.bindBannerControl(new Banner(app));
        inList.setData(data);
        outside.setData(data);
        // Read as type/columns: banner 0, header 1, a single type-2 row holding both treat
        // entries, header 1, then one type-3 row at 3 columns per proTreat entry; binding the
        // banner outside drops the 0 row and shifts the rest up by one.
        assertEquals("[0/6, 1/6, 2/6, 1/6, 3/3, 3/3, 3/3]", rows(inList));
        assertEquals("[1/6, 2/6, 1/6, 3/3, 3/3, 3/3]", rows(outside));
    }

    /**
     * Describes each position as viewType/columnCount, in adapter order.
     */
    static String rows(RehabIndexAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(adapter.getItemViewType(i) + "/" + adapter.getColumnCount(i));
        }
        return rows.toString();
    }
}
