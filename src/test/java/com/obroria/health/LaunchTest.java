/*
 * Robolectric tests of start-up and network plumbing. They cover the launch flow into the four
 * tabs, the fallback server URL, reuse of request threads across launches, the server-driven
 * upgrade check and its version comparison, retry after a failed interface-map fetch, re-login
 * after a failed user check, the query parameters GetFormatUrl adds, and how JsonParser reads
 * responses. Each test drives the app against the test server through helpers inherited from
 * AppTest.
 */
package com.obroria.health;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TabHost;

import com.android.volley.NetworkDispatcher;
import com.obroria.common.Event;
import com.obroria.common.WREnum;
import com.obroria.common.WRPreferences;
import com.obroria.health.activities.BaseActivity;
import com.obroria.health.activities.LaunchActivity;
import com.obroria.health.activities.LoginActivity;
import com.obroria.health.activities.MainTabActivity;
import com.obroria.health.bean.WRUserInfo;
import com.obroria.health.request.NetworkService;
import com.obroria.health.request.UrlType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import cn.pedant.SweetAlert.SweetAlertDialog;
import prirorex.library.network.JsonParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTest {

    @Test
    public void launchOpensTheFourTabsAndChecksTheLoggedInUser() {
        MainTabActivity main = loggedIn("13800000001");
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        assertEquals("[康复, 预防, 发现, 我的]", texts(tabs.getTabWidget()).toString());
        final RecyclerView rehab = (RecyclerView) main.findViewById(R.id.list_view);
        // More than one item means the index has loaded beyond its first row.
        waitFor("rehab index", () -> rehab.getAdapter().getItemCount() > 1);
        assertTrue(WRUserInfo.selfInfo().isLogged());
    }

    @Test
    public void withNoHostSetTheBuiltInServerIsReachedOverHttps() {
        // With no stored host, the entry URL falls back to the built-in https address.
        new WRPreferences(app).put(WRPreferences.SERVER, null);
        assertEquals("https://api.rehab-service.example:8888/service", NetworkService.getEntryUrlString(app));
    }

    @Test
    public void requestsOfASecondLaunchStartNoNewNetworkThreads() {
        launch();
        // Counted after a first launch; a second launch must not add dispatcher threads.
        long before = dispatchers();
        launch();
        assertEquals(before, dispatchers());
    }

    static long dispatchers() {
        // Counts every live Volley NetworkDispatcher thread in the JVM, whatever queue it belongs
        // to.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void launchOffersTheUpgradeTheServerNamesAndDownloadsIt() {
        // The installed 2.2.7 is above the minimum 1.0 and below the latest 2.3.0, so the upgrade
        // is offered rather than forced.
        server.setVersions("1.0", "2.3.0");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor("upgrade offer", () -> shows(dialog(), "发现新版本2.3.0（当前版本2.2.7），是否升级？"));
        // Pressing button2 on the offer must enqueue a DownloadManager request for the apk on the
        // test server and finish the launch screen.
        click(dialog().getWindow().getDecorView(), android.R.id.button2);
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals("http://127.0.0.1:" + server.port() + "/app.apk", shadowOf(request).getUri().toString());
        assertTrue(launch.isFinishing());
        // Even after 3.5 seconds, the finishing launch screen opens no next activity.
        later(3500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void whenTheMapCannotBeFetchedRetryAsksAgainAndCancelGoesOn() throws Exception {
        // Port 0 gets a free port. The socket closes when the try block ends, so connections to
        // that port are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            new WRPreferences(app).put(WRPreferences.SERVER, "http://127.0.0.1:" + closed.getLocalPort() + "/service");
        }
        Robolectric.buildActivity(LaunchActivity.class).setup();
        waitFor("retry", () -> dialog() instanceof SweetAlertDialog && shows(dialog(), "加载数据失败"));
        final Dialog first = dialog();
        // Confirm retries the fetch; the second failure shows a new dialog instance.
        click(first.getWindow().getDecorView(), cn.pedant.SweetAlert.R.id.confirm_button);
        waitFor("second retry", () -> dialog() != first && shows(dialog(), "加载数据失败"));
        // Cancel stops retrying and goes on to the main tabs.
        click(dialog().getWindow().getDecorView(), cn.pedant.SweetAlert.R.id.cancel_button);
        next(MainTabActivity.class);
    }

    @Test
    public void aFailedUserCheckClearsTheUserAndAsksForANewLogin() {
        server.addUser("13900001502", "secret1");
        ActivityController<MainTabActivity> closed = launched();
        login("13900001502");
        // The first session is closed before the token is changed.
        closed.pause().stop().destroy();
        // An expired token is saved so the next launch's user check fails.
        WRUserInfo.selfInfo().token = "expired";
        WRUserInfo.selfInfo().save(app);
        ActivityController<MainTabActivity> first = launched();
        waitFor("relogin", () -> shows(dialog(), "登录已失效"));
        // The user is already cleared while the dialog is still shown.
        assertFalse(WRUserInfo.selfInfo().isLogged());
        click(dialog().getWindow().getDecorView(), cn.pedant.SweetAlert.R.id.confirm_button);
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();
        LoginActivity relogin = next(LoginActivity.class);
        assertTrue(relogin.getIntent().getBooleanExtra("relogin", false));

        // Logged in again on the relogin screen, the session fails a second time.
        login(relogin, "13900001502");
        next(MainTabActivity.class);
        WRUserInfo.selfInfo().token = "expired";
        // Dialogs shown so far are counted so only later ones are examined.
        final int shown = ShadowDialog.getShownDialogs().size();
        // Posting updateSelfInfo runs the user check again with the expired token.
        Event.post(Event.EventType.updateSelfInfo);
        waitFor("second relogin", () -> ShadowDialog.getShownDialogs().size() > shown);
        // Waits one more second after the first new dialog so that any further failed answers also
        // arrive.
        long settled = System.currentTimeMillis() + 1000;
        waitFor("both answers", () -> System.currentTimeMillis() > settled);
        // Of the dialogs shown since the count, exactly one is the re-login dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().skip(shown).filter(d -> shows(d, "登录已失效")).count());
    }

    /** Versions compare number by number: below the minimum forces, below the latest offers, else latest. */
    @Test
    public void checkUpgradeComparesTheVersionWithTheServersMinimumAndLatest() {
        BaseActivity activity = open(BaseActivity.class, new Intent(app, BaseActivity.class));
        // The minimum 1.0 and the latest 2.2.7 give no newer version, so the latest-version
        // callback runs.
        assertEquals("latest", upgrade(activity, "1.0", "2.2.7"));
        // The minimum equals the installed 2.2.7, so it is not forced; the newer 2.2.8 is offered.
        assertTrue(shows((Dialog) upgrade(activity, "2.2.7", "2.2.8"), "发现新版本2.2.8（当前版本2.2.7），是否升级？"));
        // The minimum 2.2.8 is above 2.2.7, so upgrading is forced.
        assertTrue(shows((Dialog) upgrade(activity, "2.2.8", "2.2.9"), "当前版本过低，请升级后使用"));
        // The installed 2.2.7 is older than 2.2.10.
        assertTrue(shows((Dialog) upgrade(activity, "2.2.7", "2.2.10"), "发现新版本2.2.10（当前版本2.2.7），是否升级？"));
        // Compared number by number, 7 < 10, so a minimum of 2.2.10 forces the upgrade; as text,
        // "2.2.10" would sort before "2.2.7".
        assertTrue(shows((Dialog) upgrade(activity, "2.2.10", "2.2.11"), "当前版本过低，请升级后使用"));
    }

    Object upgrade(BaseActivity activity, String min, String max) {
        server.setVersions(min, max);
        final Dialog before = dialog();
        // A one-element array lets the anonymous callback set the result.
        final String[] latest = {null};
        activity.checkUpgrade(null, false, new BaseActivity.CheckUpgradeCallBack() {
            public void onCheckUpgradeFinished(boolean declined) {
            }

            public void onUpgradeFinished() {
            }

            public void onCurrentIsLatestVersion() {
                latest[0] = "latest";
            }
        });
        // Ends on whichever comes first: the latest callback or a new dialog.
        waitFor("upgrade check", () -> latest[0] != null || dialog() != before);
        return latest[0] != null ? latest[0] : dialog();
    }

    @Test
    public void getFormatUrlAddsClientAndUserParametersToGetRequestsOnly() {
        final boolean[] loaded = {false};
        // The interface map is fetched and awaited before any URL is formatted.
        NetworkService.defaultService().fetchInterfaceList(app, true, rsp -> loaded[0] = true);
        waitFor("interface map", () -> loaded[0]);
        String api = "http://127.0.0.1:" + server.port() + "/api/";
        String client = "deviceType=" + WREnum.DeviceType.android.ordinal() + "&clientType=android&version=2.2.7";
        // With no user, only client parameters can be added.
        WRUserInfo.clear(app);
        // Login posts its account and password in the form body, not in the URL.
        assertEquals(api + "userLogin", NetworkService.GetFormatUrl(UrlType.urlUserLogin));
        assertEquals(api + "userGetWell?" + client, NetworkService.GetFormatUrl(UrlType.urlUserGetWell));
        assertEquals(api + "complain", NetworkService.GetFormatUrl(UrlType.urlComplain));
        // No URL is returned for this type.
        assertNull(NetworkService.GetFormatUrl(UrlType.urlPhysioDescriptionUrl));
        WRUserInfo.selfInfo().uuid = "u1502";
        WRUserInfo.selfInfo().token = "t1502";
        // With uuid and token set, user parameters follow the client ones, and %s is left in
        // place.
        assertEquals(api + "userHome?" + client + "&uuid=%s&userId=u1502&token=t1502", NetworkService.GetFormatUrl(UrlType.urlUserHome));
        // Clears the shared self info so the uuid and token set here do not persist.
        WRUserInfo.clear(app);
    }

    @Test
    public void jsonParserTakesTheResultInItsShapeAndOnlyCodeZeroAsSuccess() throws Exception {
        JsonParser ok = new JsonParser("{\"code\":0,\"msg\":\"成功\",\"result\":{\"a\":1},\"extra\":[2]}");
        assertTrue(ok.isSuccess());
        assertEquals(1, ((JSONObject) ok.resultObject).getInt("a"));
        assertEquals(2, ((JSONArray) ok.extraObject).getInt(0));
        assertEquals(3, ((JSONArray) new JsonParser("{\"code\":0,\"result\":[3]}").resultObject).getInt(0));
        // The result keeps its JSON shape: object, array or plain string.
        assertEquals("id", new JsonParser("{\"code\":0,\"result\":\"id\"}").resultObject);
        JsonParser failed = new JsonParser("{\"code\":1,\"msg\":\"密码错误\"}");
        assertFalse(failed.isSuccess());
        assertEquals("密码错误", failed.errorMessage);
        // Null input, non-JSON text and code -1 all give errorCode -1 and the same generic
        // message.
        for (String bad : new String[]{null, "<html>", "{\"code\":-1,\"msg\":\"x\"}"}) {
            JsonParser parser = new JsonParser(bad);
            assertEquals(-1, parser.errorCode);
            assertEquals("由于服务器或者网络原因，加载数据失败，请稍后重试", parser.errorMessage);
        }
    }
}
