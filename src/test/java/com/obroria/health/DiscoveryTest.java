/*
 * Checks the discovery tab, article lists and pages, favourites, the FAQ and the expert screens
 * against the stub server, as a user reaches them. Helpers chain the waits each screen needs:
 * discovery waits for the tab's four items, category opens one, and articles waits for its first
 * page. Favourite state is checked on both sides: the menu icon in the app, and the user's record
 * fetched from the stub server. Tests that change shared state, such as the network service's URL
 * table or the session token, put it back before asserting.
 */
package com.obroria.health;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.obroria.health.activities.ExpertDetailActivity;
import com.obroria.health.activities.ExpertListActivity;
import com.obroria.health.activities.FAQActivity;
import com.obroria.health.activities.MainTabActivity;
import com.obroria.health.activities.NewsDetailActivity;
import com.obroria.health.activities.NewsListActivity;
import com.obroria.health.activities.TreatRehabActivity;
import com.obroria.health.activities.UserFavorListActivity;
import com.obroria.health.adapter.DiscoveryIndexAdapter;
import com.obroria.health.bean.WRTreatDisease;
import com.obroria.health.bean.WRUserInfo;
import com.obroria.health.fragment.DiscoveryFragment;
import com.obroria.health.request.NetworkService;
import com.obroria.health.request.UrlType;
import com.youth.banner.Banner;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The discovery tab, articles, favourites, FAQ and experts. */
public class DiscoveryTest extends AppTest {

    /** The action bar's menu, as the app built it. */
    static Menu menu(Activity activity) {
        // The action bar menu is built by posted work, so the looper runs first. The first
        // ActionMenuView in the window is then taken as the bar's menu.
        later(50);
        return views(activity.getWindow().getDecorView(), ActionMenuView.class).get(0).getMenu();
    }

    String favors(String phone) {
        // This is the user's favourites list as the stub server stores it, as JSON text.
        return server.user(phone).getAsJsonArray("favors").toString();
    }

    static RecyclerView discovery(MainTabActivity main) {
        final RecyclerView list = (RecyclerView) tab(main, 2).findViewById(R.id.list_view);
        // The four items are the banner, the header and two categories.
        waitFor("discovery", () -> list.getAdapter().getItemCount() == 4);
        return list;
    }

    /** Opens the discovery tab and the category in the row. */
    NewsListActivity category(MainTabActivity main, int position) {
        row(discovery(main), position).performClick();
        return next(NewsListActivity.class);
    }

    static RecyclerView articles(NewsListActivity news) {
        // The scrolling list lives in the mRecyclerView field of the UltimateRecyclerView wrapper.
        final RecyclerView rows = ((UltimateRecyclerView) news.findViewById(R.id.recycler_view)).mRecyclerView;
        waitFor("articles", () -> rows.getAdapter().getItemCount() > 0);
        return rows;
    }

    @Test
    public void discoveryShowsBannerAndCategories() {
        RecyclerView list = discovery(launch());
        assertEquals("[●○, 文章分类, 康复知识, 健康生活]", texts(list).toString());
        // The banner scroll view's first child is its pager; clicking its first page opens that
        // banner's article.
        ViewGroup pager = (ViewGroup) ((ViewGroup) row(list, 0).findViewById(R.id.banner_scroll_view)).getChildAt(0);
        pager.getChildAt(0).performClick();
        assertEquals("久坐族的护腰指南", next(NewsDetailActivity.class).getTitle());
        row(list, 3).performClick();
        assertEquals("健康生活", next(NewsListActivity.class).getTitle());
    }

    @Test
    public void categoriesShowInTheTabsViewMadeAgain() {
        // The fragment is added to the third tab's container and its view made again. The new list
        // must still get a layout manager and its four items.
        final RecyclerView list = (RecyclerView) viewAgain(launch(), R.id.tab3, new DiscoveryFragment()).findViewById(R.id.list_view);
        assertNotNull(list.getLayoutManager());
        waitFor("discovery", () -> list.getAdapter().getItemCount() == 4);
    }

    /** A failed index, with the banner bound outside the list, leaves no rows. */
    @Test
    public void aFailedIndexLeavesNoRowsBesideAnOutsideBanner() {
        // Launching lets the app create its default network service before its URL table is read.
        launch();
        Map<String, String> urls = ReflectionHelpers.getField(NetworkService.defaultService(), "mInterfacesCollection");
        // put returns the URL it replaces. The real URL is put back after the reply, so later
        // tests in the same process reach the real index.
        String url = urls.put(UrlType.urlDiscoveryIndex.key(), "http://127.0.0.1:" + server.port() + "/service/api/none");
        DiscoveryIndexAdapter adapter = new DiscoveryIndexAdapter(app);
        adapter.bindBannerControl(new Banner(app));
        final boolean[] done = {false};
        // The callback runs after the failed reply has been handled, so the waiting below ends
        // only then.
        adapter.fetchData(response -> done[0] = true);
        waitFor("reply", () -> done[0]);
        urls.put(UrlType.urlDiscoveryIndex.key(), url);
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void articlesPageByTwentyAndOpen() {
        NewsListActivity news = category(launch(), 2);
        assertEquals("康复知识", news.getTitle());
        final RecyclerView rows = articles(news);
        // The first page holds 20 articles. Scrolling to its last row, 19, makes the list ask for
        // the next page.
        assertEquals(20, rows.getAdapter().getItemCount());
        row(rows, 19);
        waitFor("next page", () -> rows.getAdapter().getItemCount() > 20);
        HashSet<String> titles = new HashSet<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            titles.add(texts(row(rows, i)).get(0));
        }
        // All 25 titles are distinct, so the second page added five new articles and repeated none
        // of the first page.
        assertEquals(25, titles.size());
        assertEquals("[康复知识第21讲, 康复训练要循序渐进（第21讲）。, 2024-05-01]", texts(row(rows, 20)).toString());
        row(rows, 24).performClick();
        NewsDetailActivity detail = next(NewsDetailActivity.class);
        assertEquals("康复知识第25讲", detail.getTitle());
        String url = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/article/cat1-25"));
    }

    static int icon(Menu menu) {
        // Item 100 is the favourite action. Its icon's resource id shows whether the article is
        // marked.
        return shadowOf(menu.findItem(100).getIcon()).getCreatedFromResId();
    }

    @Test
    public void articleIsMarkedAndUnmarkedFromItsMenu() {
        WRUserInfo.clear(app);
        NewsListActivity news = category(launch(), 3);
        row(articles(news), 1).performClick();
        final Menu menu = menu(next(NewsDetailActivity.class));
        assertEquals(R.mipmap.title_icon_like, icon(menu));
        // Logged out, the favourite action shows a dialog and changes nothing. The test waits
        // until that dialog closes, then checks the icon again.
        menu.performIdentifierAction(100, 0);
        waitFor("refusal", () -> !dialog().isShowing());
        assertEquals(R.mipmap.title_icon_like, icon(menu));

        server.addUser("13900001301", "secret1");
        // Logging in on a separate login screen leaves the article screen and its menu in place,
        // and the same menu is used next.
        login("13900001301");
        menu.performIdentifierAction(100, 0);
        waitFor("favour", () -> icon(menu) == R.mipmap.title_icon_like_focus);
        // The server stores each favourite as its type and id joined by a colon.
        assertEquals("[\"article:n2\"]", favors("13900001301"));
        menu.performIdentifierAction(100, 0);
        waitFor("unfavour", () -> icon(menu) == R.mipmap.title_icon_like);
        assertEquals("[]", favors("13900001301"));
    }

    /** Marks a favourite of the logged-in user on the server, as another device of the user would. */
    void favour(String item) throws Exception {
        // item carries the content type followed by its own uuid parameter, so each call sets
        // both.
        URL url = new URL("http://127.0.0.1:" + server.port() + "/service/api/userOp?type=favor&opType=add&contentType=" + item
                + "&userId=" + WRUserInfo.selfInfo().getUserId());
        assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
    }

    @Test
    public void favouritesSplitIntoTreatmentsAndArticles() throws Exception {
        MainTabActivity main = loggedIn("13900001302");
        favour("treat&uuid=t1");
        favour("article&uuid=n2");
        click(tab(main, 3), R.id.my_favor);
        UserFavorListActivity favor = next(UserFavorListActivity.class);
        final RecyclerView rows = (RecyclerView) favor.findViewById(R.id.recycler_view);
        waitFor("favourites", () -> rows.getAdapter().getItemCount() == 2);
        // The treatment favourite comes before the article, each showing its own fields.
        assertEquals("[颈椎病, 颈部酸痛、僵硬]", texts(row(rows, 0)).toString());
        assertEquals("[选对枕头护颈椎, 枕头高度以一拳为宜。, 2024-05-03]", texts(row(rows, 1)).toString());
        row(rows, 1).performClick();
        assertEquals("选对枕头护颈椎", next(NewsDetailActivity.class).getTitle());
        row(rows, 0).performClick();
        final Intent[] started = new Intent[1];
        // The treatment's start is read directly from the started list, so its intent and the
        // treatment passed as "data" can be checked.
        waitFor("treatment", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(TreatRehabActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("t1", ((WRTreatDisease) started[0].getSerializableExtra("data")).getIndexId());
    }

    @Test
    public void favouritesLoadAgainAfterAFailure() throws Exception {
        MainTabActivity main = loggedIn("13900001303");
        favour("article&uuid=n1");
        String token = WRUserInfo.selfInfo().token;
        // With a token the server rejects, loading the favourites fails and a retry dialog
        // appears. The progress dialog must be gone by then.
        WRUserInfo.selfInfo().token = "expired";
        click(tab(main, 3), R.id.my_favor);
        UserFavorListActivity favor = next(UserFavorListActivity.class);
        waitFor("retry", () -> dialog() instanceof SweetAlertDialog && dialog().isShowing());
        assertNull(favor.mProgressDialog);
        WRUserInfo.selfInfo().token = token;
        // The real token is restored before confirming, so the retry succeeds.
        click(dialog().getWindow().getDecorView(), cn.pedant.SweetAlert.R.id.confirm_button);
        final RecyclerView rows = (RecyclerView) favor.findViewById(R.id.recycler_view);
        waitFor("favourites", () -> rows.getAdapter().getItemCount() == 1);
        assertNull(favor.mProgressDialog);
        // Loading again must replace the rows rather than add to them, so the count stays 1.
        favor.fetchData();
        waitFor("reload", () -> favor.mProgressDialog == null);
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void faqOpensFromTheArticleListMenu() {
        NewsListActivity news = category(launch(), 2);
        articles(news);
        Menu menu = menu(news);
        // Item 1 of the article list's menu is the FAQ.
        assertEquals("常见问题", menu.findItem(1).getTitle());
        menu.performIdentifierAction(1, 0);
        final RecyclerView rows = (RecyclerView) next(FAQActivity.class).findViewById(R.id.recycler_view);
        waitFor("faq", () -> rows.getAdapter().getItemCount() == 2);
        assertEquals("[训练时感到疼痛怎么办？, 轻微酸痛属正常；疼痛明显加重时请停止训练并咨询医生。]", texts(row(rows, 0)).toString());
    }

    @Test
    public void expertsOpenFromTheMeTab() {
        MainTabActivity main = launch();
        ListView rows = ((StickyListHeadersListView) tab(main, 3).findViewById(R.id.list_view)).getWrappedList();
        for (int i = 0; i < rows.getCount(); i++) {
            // The Me list's row views are built from its adapter to find the experts row by its
            // text, since positions depend on its sticky headers.
            if (texts(rows.getAdapter().getView(i, null, rows)).contains("专家团队")) {
                rows.performItemClick(null, i, i);
            }
        }
        ExpertListActivity experts = next(ExpertListActivity.class);
        assertEquals("专家团队", experts.getTitle());
        final RecyclerView list = (RecyclerView) experts.findViewById(R.id.recycler_view);
        waitFor("experts", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("[王医生, 主任医师]", texts(row(list, 0)).toString());
        row(list, 0).performClick();
        ExpertDetailActivity detail = next(ExpertDetailActivity.class);
        assertEquals("王医生-简介", detail.getTitle());
        // The detail screen shows the expert's name and introduction.
        assertEquals("[王医生, 从事骨科康复二十年。]", texts(detail.findViewById(android.R.id.content)).toString());
    }
}
