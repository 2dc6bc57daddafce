/*
 * Robolectric tests of offline video downloads. A user adds a video from the stage screen, and one
 * DownloadService instance queues it as a Downloader keyed by url. The test server streams the
 * bytes, and the download screen's two list fragments show, pause, resume, fail and delete the
 * rows. WRDB holds MediaInfo rows (flag true once finished) and DownloadInfo range rows while a
 * transfer is open. Started-service intents are not run on their own: binder() drains them into
 * the single service that running() creates, and queued() calls binder(), so polling it also
 * delivers pending starts. Tests set server.videoGate to hold video transfers open, then complete
 * it with an HTTP status to end them.
 */
package com.obroria.health;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obroria.common.WRDB;
import com.obroria.health.activities.DownloadActivity;
import com.obroria.health.activities.MainTabActivity;
import com.obroria.health.activities.MediaPlayerActivity;
import com.obroria.health.activities.TreatRehabActivity;
import com.obroria.health.activities.TreatStageActivity;
import com.obroria.health.download.adapter.DownloadingAdapter;
import com.obroria.health.download.bean.DownloadInfo;
import com.obroria.health.download.bean.LoadInfo;
import com.obroria.health.download.bean.MediaInfo;
import com.obroria.health.download.service.DownloadService;
import com.obroria.health.download.service.Downloader;
import com.obroria.health.download.util.CommonUtil;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Offline video downloads and playback and the rules they rest on. */
public class DownloadTest extends AppTest {
    /**
     * Built once by running() and shared by every later start. JUnit makes a new instance for each
     * test, so it is null at the start of each.
     */
    private ServiceController<DownloadService> service;
    /**
     * The object onBind returned when the service was created. It is also registered with the
     * shadow application, so components that bind to DownloadService get this same binder.
     */
    private DownloadService.DownloadBinder binder;
    /**
     * Start-id counter: each delivered intent gets the next id, 1, 2, 3 and so on.
     */
    private int starts;

    /** A new install on a device (download dir as LaunchActivity makes it): storage mounted, no download rows or list handler, a working network. */
    @Before
    public void device() throws Exception {
        // Set before the download directory is made, and reset here so tests that remove or
        // unmount storage do not leak that state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CommonUtil.initDownloadDir(app);
        // Both tables are emptied so each test begins with no saved videos and no open ranges.
        WRDB.getDb().delete(MediaInfo.class);
        WRDB.getDb().delete(DownloadInfo.class);
        // The list handler is static on Downloader; clearing it keeps a handler set by an earlier
        // test from receiving messages.
        Downloader.setHandler(null);
        // With no gate, video transfers run straight through.
        server.videoGate = null;
    }

    @Test
    public void downloadsAStageVideoAfterTheWarningAndRefusesItTwice() throws Exception {
        // No wifi network has been set yet, so the download menu is expected to show the warning
        // dialog before adding.
        TreatStageActivity stage = stage(loggedIn("13900001401"));
        shadowOf(stage).clickMenuItem(R.id.action_download);
        View warning = dialog().getWindow().getDecorView();
        assertTrue(texts(warning).containsAll(Arrays.asList("注意!", app.getString(R.string.download_wraning))));
        click(warning, cn.pedant.SweetAlert.R.id.confirm_button);
        assertEquals(app.getString(R.string.success_add_download), ShadowToast.getTextOfLatestToast());
        // The add exists only as a started-service intent until binder() delivers it and the
        // transfer begins.
        binder();
        waitFor("download", () -> WRDB.getDownloadData(true).size() == 1);
        MediaInfo video = WRDB.getDownloadData(true).get(0);
        // fileSize 8192 matches the number of bytes the server sends for this video.
        assertEquals("v1 颈部放松 保持肩部放松 8192", video.uuid + " " + video.name + " " + video.detail + " " + video.fileSize);
        // The saved file must equal, byte for byte, what the server returns for the same url.
        assertArrayEquals(served(video.url), Files.readAllBytes(new File(video.localPath).toPath()));
        // The range row is deleted once the transfer completes.
        assertNull(WRDB.getDb().findById(DownloadInfo.class, video.url));

        // With wifi connected and the video already saved, the second click must give the
        // already-added toast and start no service.
        onWifi();
        shadowOf(stage).clickMenuItem(R.id.action_download);
        assertEquals("已添加离线缓存", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void managesDownloadsInTheTwoLists() throws Exception {
        MainTabActivity main = loggedIn("13900001402");
        onWifi();
        // Holds the first transfer open so the second video has to wait behind it.
        server.videoGate = new CompletableFuture<>();
        TreatStageActivity stage = stage(main);
        shadowOf(stage).clickMenuItem(R.id.action_download);
        waitFor("first running", () -> queued(1) && downloader(0).isDownloading());
        String remote = binder().getMediaInfos().get(0).url;
        DownloadInfo task = WRDB.getDb().findById(DownloadInfo.class, remote);
        // One range covers the whole 8192-byte video: start 0, inclusive end 8191.
        assertEquals("0-8191", task.startPos + "-" + task.endPos);
        // The stage is opened again, and its player still points at the remote url because nothing
        // is saved locally yet.
        assertEquals(remote, ((JCVideoPlayer) stage(main).findViewById(R.id.video_view)).url);
        // right_button moves the stage to another video, which becomes the second queued download.
        click(stage.findViewById(android.R.id.content), R.id.right_button);
        shadowOf(stage).clickMenuItem(R.id.action_download);
        // Only one transfer runs at a time, so the second stays INIT while the first is
        // downloading.
        waitFor("second queued", () -> queued(2) && downloader(1).getState() == Downloader.INIT);
        // ShadowStatFs uses 4096-byte blocks: 2621440 blocks is 10 GB total and 1310720 available
        // blocks is 5 GB. That gives the memory text and a bar at 50.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2621440, 1310720, 1310720);

        DownloadActivity downloads = downloads(main);
        View screen = downloads.findViewById(android.R.id.content);
        assertEquals("总大小：10.0GB可用空间：5.0GB", text(screen, R.id.txt_memory));
        assertEquals(50, ((ProgressBar) downloads.findViewById(R.id.bar_memory)).getProgress());
        click(screen, R.id.downloading);
        final ListView list = list(downloads, "downloading");
        waitFor("rows", () -> list.getChildCount() == 2);
        assertEquals("未完成 (2)", text(screen, R.id.downloading));
        // 8192 bytes is about 0.0078 MB, which the row shows as 0.01M.
        assertEquals("[颈部放松, 正在下载, 0.0M/0.01M]", texts(list.getChildAt(0)).toString());
        assertEquals("[腰背伸展, 等待中, 0.0M/0.01M]", texts(list.getChildAt(1)).toString());
        // The first tap pauses the waiting row and the second puts it back to waiting.
        assertEquals("[已暂停, 等待中...]", Arrays.asList(tap(list, 1), tap(list, 1)).toString());
        // Pausing the running row frees the slot, so the waiting second video starts.
        assertEquals("已暂停", tap(list, 0));
        assertTrue(downloader(1).isDownloading());
        assertEquals("正在下载", state(list, 1));

        // A 503 ends both transfers as failed.
        server.videoGate.complete(503);
        waitFor("both failed", () -> state(list, 0).startsWith("下载失败") && state(list, 1).startsWith("下载失败"));
        // A fresh gate holds the retried transfer open again.
        server.videoGate = new CompletableFuture<>();
        assertEquals("正在下载", tap(list, 0));
        // The delete dialog for row 1 is opened now and stays open while row 0 finishes.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        server.videoGate.complete(200);
        // The finished video leaves the unfinished list, leaving only the failed row.
        waitFor("first done", () -> list.getCount() == 1);
        assertEquals("未完成 (1)", text(screen, R.id.downloading));
        final ListView done = list(downloads, "downloadComplete");
        assertEquals(1, done.getCount());

        // The path is captured before the delete so the file's removal can be checked.
        String file = WRDB.getDownloadData(false).get(0).localPath;
        // Confirming deletes the row whose dialog opened earlier, together with its database row
        // and its file.
        confirm();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("删除成功"));
        assertEquals(0, list.getCount());
        assertEquals(Collections.emptyList(), WRDB.getDownloadData(false));
        assertFalse(new File(file).exists());

        click(screen, R.id.download_complete);
        waitFor("finished row", () -> done.getChildCount() == 1);
        assertEquals("[颈部放松, 点击播放, 0.01M]", texts(done.getChildAt(0)).toString());
        file = WRDB.getDownloadData(true).get(0).localPath;
        // Deleting the only finished video drops the count from the tab label.
        longPress(done, 0);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(app.getString(R.string.delete_success)));
        assertEquals("已完成", text(screen, R.id.download_complete));
        assertEquals(Collections.emptyList(), WRDB.getDownloadData(true));
        assertFalse(new File(file).exists());
    }

    @Test
    public void playsAFinishedVideoOffline() throws Exception {
        MainTabActivity main = loggedIn("13900001403");
        onWifi();
        shadowOf(stage(main)).clickMenuItem(R.id.action_download);
        binder();
        waitFor("download", () -> WRDB.getDownloadData(true).size() == 1);
        String local = WRDB.getDownloadData(true).get(0).localPath;

        final ListView done = list(downloads(main), "downloadComplete");
        waitFor("finished row", () -> done.getChildCount() == 1);
        // Clicking the finished row opens the player.
        done.performItemClick(done.getChildAt(0), 0, 0);
        MediaPlayerActivity player = next(MediaPlayerActivity.class);
        assertEquals("颈部放松", text(player.getWindow().getDecorView(), R.id.text_view_1));
        // After the download, both the player and the stage screen play the local file.
        assertEquals(local, ((JCVideoPlayer) player.findViewById(R.id.video_view)).url);
        assertEquals(local, ((JCVideoPlayer) stage(main).findViewById(R.id.video_view)).url);
    }

    /** A service started again finds the unfinished video in the database and fetches only the range it lacks. */
    @Test
    public void restartedServiceResumesTheSavedTaskFromItsRange() throws Exception {
        String url = "http://127.0.0.1:" + server.port() + "/video/r1.mp4";
        // done is already finished and has another url, so only open is restored as a task.
        MediaInfo open = media("r1", url, false), done = media("r0", url + "0", true);
        open.save();
        done.save();
        // Range 0..8191 with 4096 bytes complete records the first half as already fetched.
        WRDB.getDb().saveOrUpdate(new DownloadInfo(0, 0, 8191, 4096, url, false));
        // The file is pre-sized to 8192 zero bytes, as a partly written file would be.
        new RandomAccessFile(open.localPath, "rw").setLength(8192);

        // A plain start with no added video, so the task can only come from the database.
        running(new Intent(app, DownloadService.class));
        waitFor("tasks", () -> queued(1));
        assertEquals("r1", binder().getMediaInfos().get(0).uuid);
        LoadInfo progress = downloader(0).getDownloaderInfors();
        // The saved row gives a size of 8192 and 4096 bytes complete.
        assertEquals("8192 4096", progress.getFileSize() + " " + progress.getComplete());
        binder().startDownload(binder().getMediaInfos().get(0));
        waitFor("resumed", () -> WRDB.getDownloadData(true).size() == 2);

        // Only bytes 4096..8191 are fetched and written. The first 4096 stay zero from setLength,
        // so the expected content is the served bytes with that half zeroed.
        byte[] kept = served(url);
        Arrays.fill(kept, 0, 4096, (byte) 0);
        assertArrayEquals(kept, Files.readAllBytes(new File(open.localPath).toPath()));
        // Complete reaches 8192: the 4096 saved plus the 4096 fetched.
        assertEquals(8192, progress.getComplete());
        assertNull(WRDB.getDb().findById(DownloadInfo.class, url));
    }

    /** Without a list on screen, the service queues a video added during a download and starts it when that one ends. */
    @Test
    public void queueStartsTheNextDownloadWhenOneEnds() throws Exception {
        server.videoGate = new CompletableFuture<>();
        add("q1");
        waitFor("first running", () -> queued(1) && downloader(0).isDownloading());
        add("q2");
        waitFor("second queued", () -> queued(2));
        assertEquals(Downloader.INIT, downloader(1).getState());
        server.videoGate.complete(200);
        waitFor("both done", () -> WRDB.getDownloadData(true).size() == 2);
        // Once both have finished, the binder's unfinished list is empty.
        assertEquals(Collections.emptyList(), binder().getMediaInfos());
    }

    /** Recreated (as on rotation), the screen keeps the two lists the manager restored and adds none. */
    @Test
    public void aRecreatedScreenKeepsItsTwoLists() {
        running(new Intent(app, DownloadService.class));
        // recreate() destroys the activity and rebuilds it from saved state, so the fragment
        // manager restores both fragments.
        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().recreate().get();
        assertEquals(2, downloads.getSupportFragmentManager().getFragments().size());
        // The activity's getter returns the restored fragment, not a second new one.
        assertSame(downloads.getSupportFragmentManager().findFragmentByTag("downloadComplete"), downloads.getDownloadComplete());
    }

    /** A row whose download ends while its delete dialog is open is still deleted on confirm. */
    @Test
    public void deletesARowThatFinishedWhileItsDialogWasOpen() throws Exception {
        MainTabActivity main = loggedIn("13900001404");
        server.videoGate = new CompletableFuture<>();
        add("d1");
        waitFor("running", () -> queued(1) && downloader(0).isDownloading());
        DownloadActivity downloads = downloads(main);
        click(downloads.findViewById(android.R.id.content), R.id.downloading);
        final ListView list = list(downloads, "downloading");
        waitFor("row", () -> list.getChildCount() == 1);
        // The delete dialog opens while the video is still downloading.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        server.videoGate.complete(200);
        // The finished video leaves the unfinished list while the dialog is still shown.
        waitFor("done", () -> list.getCount() == 0);
        confirm();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("删除成功"));
        // The finished list is empty too, so confirm removed the now-finished video.
        assertEquals(Collections.emptyList(), WRDB.getDownloadData(true));
    }

    /** A video whose size request fails stores no part, so a later start asks again, and its download reports the failure once. */
    @Test
    public void aVideoWithoutASizeStoresNoPartAndFailsOnce() throws Exception {
        String url = "http://127.0.0.1:" + server.port() + "/missing/m1.mp4";
        MediaInfo media = media("m1", url, false);
        // Constructing a Downloader for a url whose size cannot be fetched must leave no range
        // row.
        Downloader downloader = new Downloader(url, media.localPath, 1, app, media);
        assertNull(WRDB.getDb().findById(DownloadInfo.class, url));
        List<Integer> messages = new ArrayList<>();
        // Records each message's what as it reaches the main looper.
        Downloader.setHandler(new Handler(Looper.getMainLooper(), m -> messages.add(m.what)));
        // Runs the thread inline with endPos -1.
        downloader.new MyThread(new DownloadInfo(0, 0, -1, 0, url, false)).run();
        later(0);
        // Exactly one error message is delivered.
        assertEquals(Collections.singletonList(DownloadingAdapter.MSG_UPDATE_ERROR), messages);
    }

    /** Storage gone when a saved task is started: that task is marked failed. */
    @Test
    public void startingWithoutStorageMarksTheTaskFailed() throws Exception {
        String url = "http://127.0.0.1:" + server.port() + "/video/s1.mp4";
        media("s1", url, false).save();
        WRDB.getDb().saveOrUpdate(new DownloadInfo(0, 0, 8191, 0, url, false));
        running(new Intent(app, DownloadService.class));
        waitFor("tasks", () -> queued(1));
        // Storage disappears after the task is queued, before it is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        binder().startDownload(binder().getMediaInfos().get(0));
        assertEquals("内存卡不存在，无法离线下载", ShadowToast.getTextOfLatestToast());
        // The toast is shown and the downloader is left in ERROR.
        assertEquals(Downloader.ERROR, downloader(0).getState());
    }

    /** A service created without storage stops itself and is destroyed without a crash. */
    @Test
    public void serviceWithoutStorageIsDestroyedCleanly() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The service is created with storage unmounted, then destroyed; no exception may escape.
        Robolectric.buildService(DownloadService.class).create().destroy();
        assertEquals("内存卡不存在，无法离线下载", ShadowToast.getTextOfLatestToast());
    }

    /** The file type is the extension of the url's last path segment, .mp4 when it has none. */
    @Test
    public void filePathTakesTheTypeFromTheUrlPath() {
        // The query string is ignored and the type comes from v1.mp4.
        assertEquals(new File(CommonUtil.getDownloadDir(), "v1.mp4").getPath(), CommonUtil.createPath("v1", "http://127.0.0.1:8080/video/v1.mp4?t=1"));
        // The last segment has no extension, so .mp4 is used.
        assertEquals(new File(CommonUtil.getDownloadDir(), "v2.mp4").getPath(), CommonUtil.createPath("v2", "http://127.0.0.1:8080/video/v2"));
    }

    /** Opens the first stage of the first quick-relief plan from the rehab tab. */
    private TreatStageActivity stage(MainTabActivity main) {
        final RecyclerView rehab = (RecyclerView) main.findViewById(R.id.list_view);
        // The row tagged 1000 exists only after the rehab index is bound, so the test waits for it
        // before clicking.
        waitFor("rehab index", () -> rehab.findViewWithTag(1000) != null);
        rehab.findViewWithTag(1000).performClick();
        TreatRehabActivity plan = next(TreatRehabActivity.class);
        ((LinearLayout) plan.findViewById(R.id.linear_video_thumb)).getChildAt(0).performClick();
        return next(TreatStageActivity.class);
    }

    /** The Me tab's download row (row 2, under the header). */
    private DownloadActivity downloads(MainTabActivity main) {
        ((StickyListHeadersListView) tab(main, 3).findViewById(R.id.list_view)).getWrappedList().performItemClick(null, 2, 2);
        return next(DownloadActivity.class);
    }

    /**
     * Each fragment is found by its tag, "downloading" or "downloadComplete", and holds its own
     * list_view.
     */
    private static ListView list(DownloadActivity downloads, String tag) {
        return (ListView) downloads.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.list_view);
    }

    /**
     * getChildAt counts attached children, so row is a position among the rows on screen.
     */
    private static String state(ListView list, int row) {
        return text(list.getChildAt(row), R.id.download_state);
    }

    private static String tap(ListView list, int row) {
        // Position and id are both passed as row, and the state is read after later(0).
        list.performItemClick(list.getChildAt(row), row, row);
        later(0);
        return state(list, row);
    }

    /** Long-presses the row and confirms the delete. */
    private static void longPress(ListView list, int row) {
        // Calls the long-click listener directly, with position and id both set to row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        confirm();
    }

    private static void confirm() {
        // Presses the confirm button of the dialog shown most recently.
        click(dialog().getWindow().getDecorView(), cn.pedant.SweetAlert.R.id.confirm_button);
        later(100);
    }

    private void onWifi() {
        // Reports a connected wifi network through the shadow ConnectivityManager.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    private static MediaInfo media(String uuid, String url, boolean flag) {
        MediaInfo media = new MediaInfo();
        media.uuid = uuid;
        media.url = url;
        // Builds the same path CommonUtil.createPath gives for an .mp4 url: the uuid plus .mp4 in
        // the download directory.
        media.localPath = new File(CommonUtil.getDownloadDir(), uuid + ".mp4").getPath();
        // True marks a finished video, the kind getDownloadData(true) returns.
        media.flag = flag;
        return media;
    }

    private void add(String uuid) {
        // The intent is only recorded; the next binder() or queued() call delivers it.
        app.startService(new Intent(DownloadService.ADD_DOWNLOADER).setClass(app, DownloadService.class).putExtra(
                DownloadService.MEDIA_INFO, media(uuid, "http://127.0.0.1:" + server.port() + "/video/" + uuid + ".mp4", false)));
    }

    private static byte[] served(String url) throws Exception {
        // Fetches the whole body again from the server to use as the expected file content.
        return new URL(url).openStream().readAllBytes();
    }

    private boolean queued(int count) {
        Map<String, Downloader> downloaders = binder().getDownloaders();
        // The map is null before the service holds any task.
        return downloaders != null && downloaders.size() == count;
    }

    private Downloader downloader(int index) {
        // Looks up the downloader by the url of the index-th media info, so index follows
        // getMediaInfos order.
        return binder().getDownloaders().get(binder().getMediaInfos().get(index).url);
    }

    /** Runs the services the app started as the system does (one DownloadService, created once, given each start); returns its binder. */
    private DownloadService.DownloadBinder binder() {
        Intent intent;
        // Drains every recorded start into the one service, each with a new start id.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            running(intent).withIntent(intent).startCommand(0, ++starts);
        }
        return binder;
    }

    private ServiceController<DownloadService> running(Intent intent) {
        // The intent is used only when the first call creates the service; later calls return the
        // same controller.
        if (service == null) {
            service = Robolectric.buildService(DownloadService.class, intent).create();
            binder = (DownloadService.DownloadBinder) service.get().onBind(intent);
            // Makes bindService from app components return this binder.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), binder);
        }
        return service;
    }
}
