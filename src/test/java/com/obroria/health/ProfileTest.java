/*
 * Exercises the profile screens against the local test server: the Me tab, the basic info screen
 * and its editor, the common disease selector, and the avatar and disease-photo pickers. Accounts
 * are set up through the app's login helpers, or changed by seed, which calls the server's API
 * directly as another client would; results are checked both in the screens' texts and in the user
 * the server stores. Picking an image is simulated by answering the started GET_CONTENT request
 * with a generated JPEG file, and uploaded sizes are read back from the returned URLs.
 */
package com.obroria.health;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.DraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obroria.health.activities.CommonDiseaseSelectorActivity;
import com.obroria.health.activities.MainTabActivity;
import com.obroria.health.activities.UserBasicInfoActivity;
import com.obroria.health.activities.UserModifyBasicInfoActivity;
import com.obroria.health.bean.CommonDisease;
import com.obroria.health.bean.WRUserInfo;
import com.obroria.health.fragment.MeFragment;

import prirorex.library.utils.Utils;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import prirorex.library.widget.imagebrowser.ImageBrowser;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile jobs, on a screen tall enough for all its rows. */
@Config(qualifiers = "h1600dp")
public class ProfileTest extends AppTest {

    @Test
    public void profileShowsTheUsersDataBmiAndCommonDiseases() throws Exception {
        MainTabActivity main = launch();
        server.addUser("13900000901", "secret1");
        // Seeds the basic data and, with %7C as an encoded '|', the two diseases d11 and d22
        // before logging in.
        seed("13900000901", "userModifyBasicInfo?name=wang&sex=2&birthDay=1980-05-06%2008:00:00&height=170&weight=80");
        seed("13900000901", "userOp?type=userCommonDisease&opType=add&uuid=d11%7Cd22");
        login("13900000901");
        home();
        // BMI 80 / 1.70² = 27.68, graded overweight; the disease row has nine cells, the two
        // seeded names first and + in the other seven.
        assertEquals("[头像, 昵称, wang, 性别, 女, 出生日期, 1980-05-06, 身高, 170, 体重, 80, BMI, 27.68(超重), 常见疾病, "
                + "颈椎病, 糖尿病, +, +, +, +, +, +, +, 疾病照片]", texts(list(profile(main))).toString());
    }

    /** The Me tab's view made again (the fragment kept) shows the user who logs in next. */
    @Test
    public void meViewMadeAgainShowsTheUserWhoLogsIn() {
        // Clearing the stored user makes the header show the login prompt; the same header view
        // must then show the phone after login without being made again.
        WRUserInfo.clear(app);
        ListView rows = ((StickyListHeadersListView) viewAgain(launch(), R.id.tab4, new MeFragment()).findViewById(R.id.list_view)).getWrappedList();
        View header = rows.getAdapter().getView(0, null, rows);
        assertEquals("点击登录", text(header, R.id.text_view));
        server.addUser("13900000907", "secret1");
        login("13900000907");
        later(50);
        assertEquals("13900000907", text(header, R.id.text_view));
    }

    @Test
    public void avatarIsPickedScaledUploadedAndShown() throws Exception {
        MainTabActivity main = loggedIn("13900000902");
        UserBasicInfoActivity info = profile(main);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(list(info), R.id.image_view);
        pick(info, image(800, 600));
        waitFor("new head", () -> WRUserInfo.selfInfo().headImageUrl.contains("/files/"));
        String url = WRUserInfo.selfInfo().headImageUrl;
        // The server stores the URL with its host replaced by $HOST, while the app's copy carries
        // the real host.
        assertEquals(server.user("13900000902").get("headImageUrl").getAsString(), url.replaceAll("^http://[^/]*", "\\$HOST"));
        // The picked 800x600 image is uploaded as 320x320.
        assertEquals("320x320", size(url));
        later(100);
        assertTrue(shows(list(info).findViewById(R.id.image_view), url));
        // The new avatar must show both on the profile list and on the Me tab.
        assertTrue(shows(main.findViewById(R.id.tab4).findViewById(R.id.image_view), url));
    }

    @Test
    public void basicInfoIsEditedSavedAndReturnedByTheNextLogin() throws Exception {
        MainTabActivity main = loggedIn("13900000903");
        UserBasicInfoActivity info = profile(main);
        View root = editor(info).findViewById(android.R.id.content);
        type(root, R.id.edt_name, "小李");
        type(root, R.id.edt_city, "杭州");
        click(root, R.id.edt_sex);
        // Sex item 1 is saved as 1 and shown as 男.
        choose(1);
        click(root, R.id.edt_birth_day);
        DatePickerDialog date = (DatePickerDialog) dialog();
        // Month 2 is zero-based, so the saved date is 1985-03-09.
        date.updateDate(1985, 2, 9);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(root, R.id.edt_height);
        // The height list starts at 100, so item 75 is 175; the weight list starts at 30, so item
        // 40 is 70; 70 / 1.75² = 22.86, normal.
        choose(75);
        click(root, R.id.edt_weight);
        choose(40);
        assertEquals("22.86(正常)", text(root, R.id.edt_bmi));
        click(root, R.id.ok);
        // Waits for the result alert; ProgressDialog is itself an AlertDialog, so it is excluded.
        waitFor("saved", () -> dialog() instanceof AlertDialog && !(dialog() instanceof ProgressDialog) && dialog().isShowing());
        assertEquals("个人资料修改成功", shadowOf((AlertDialog) dialog()).getMessage().toString());
        String saved = "小李 1 1985-03-09 杭州 175 70", names = "name sex birthday city height weight";
        assertEquals(saved, fields(server.user("13900000903"), names));
        assertEquals("[头像, 昵称, 小李, 性别, 男, 出生日期, 1985-03-09, 身高, 175, 体重, 70, BMI, 22.86(正常)]",
                texts(list(info)).subList(0, 13).toString());
        login("13900000903");
        assertEquals(saved, fields(new Gson().toJsonTree(WRUserInfo.selfInfo()).getAsJsonObject(), names));
    }

    @Test
    public void basicInfoSendsOnlyChangedFieldsAndOffersTheHeightAndWeightRanges() throws Exception {
        View root = editor(profile(loggedIn("13900000904"))).findViewById(android.R.id.content);
        // With no height or weight the BMI shows 0.00.
        assertEquals("0.00", text(root, R.id.edt_bmi));
        // Saving before any change gives the load-failure toast.
        click(root, R.id.ok);
        assertEquals("加载数据失败", ShadowToast.getTextOfLatestToast());
        click(root, R.id.edt_height);
        // Heights run from 100 to 220, 121 choices; weights from 30 to 150, 121 choices.
        assertEquals("121 100 220", range());
        choose(120);
        click(root, R.id.edt_weight);
        assertEquals("121 30 150", range());
        choose(0);
        // Height item 120 is 220 and weight item 0 is 30, so 30 / 2.2² = 6.20, underweight.
        assertEquals("6.20(偏瘦)", text(root, R.id.edt_bmi));
        // Changed on the server meanwhile: the app sends only what the user changed, so these stay.
        seed("13900000904", "userModifyBasicInfo?name=srv&city=hz&sex=2");
        click(root, R.id.ok);
        waitFor("saved", () -> server.user("13900000904").get("height").getAsInt() == 220);
        assertEquals("srv hz 2 30", fields(server.user("13900000904"), "name city sex weight"));
    }

    @Test
    public void bmiAndItsGrades() {
        assertEquals(22.86f, Utils.calculateBmi(175, 70), 0.01f);
        // A zero height or weight gives 0 rather than a division result.
        assertEquals(0f, Utils.calculateBmi(0, 70) + Utils.calculateBmi(170, 0), 0f);
        StringBuilder grades = new StringBuilder();
        // Values on each side of the 18.5, 24 and 28 boundaries, each boundary itself counting as
        // the upper grade.
        for (float bmi : new float[]{18.49f, 18.5f, 23.99f, 24f, 27.99f, 28f}) {
            grades.append(Utils.bmiDesc(app, bmi)).append(' ');
        }
        assertEquals("偏瘦 正常 正常 超重 超重 肥胖 ", grades.toString());
    }

    @Test
    public void commonDiseasesAtMostSixAreSavedAndReturnedByUserHome() throws Exception {
        MainTabActivity main = loggedIn("13900000905");
        home();
        String[] seven = {"颈椎病", "腰椎间盘突出", "肩周炎", "膝骨关节炎", "高血压", "糖尿病", "冠心病"};
        List<String> six = new ArrayList<>(Arrays.asList(seven));
        six.remove("肩周炎");
        Activity selector = selector(profile(main));
        save(selector, seven);
        // Seven ticked: saving is refused with the at-most-six toast and the selector stays open.
        assertEquals("最多选择6项", ShadowToast.getTextOfLatestToast());
        assertFalse(selector.isFinishing());
        // Unticking one leaves six, which are saved; the server holds their ids sorted.
        save(selector, "肩周炎");
        waitFor("saved", selector::isFinishing);
        assertEquals("[\"d11\",\"d12\",\"d14\",\"d21\",\"d22\",\"d23\"]", server.user("13900000905").get("diseaseIds").toString());
        login("13900000905");
        home();
        UserBasicInfoActivity info = profile(main);
        // After a new login and userHome, the nine cells show the six names followed by three +.
        assertEquals(six.toString().replace("]", ", +, +, +]"), diseases(info));
        // Nothing chosen: the server drops them all.
        selector = selector(info);
        // Tapping the six ticked names unticks them all.
        save(selector, six.toArray(new String[0]));
        waitFor("cleared", selector::isFinishing);
        assertEquals("[]", server.user("13900000905").get("diseaseIds").toString());
        assertEquals("[+, +, +, +, +, +, +, +, +]", diseases(info));
    }

    /** A disease outside every category keeps its own row, also in a recycled view. */
    @Test
    public void diseaseOutsideTheCategoriesKeepsItsOwnRow() {
        MainTabActivity main = loggedIn("13900000907");
        home();
        // Adds, on the client only, a disease whose parent d3 is not among the categories.
        WRUserInfo.selfInfo().getCommonDiseases().add(new Gson().fromJson("{id:d31,name:骨质疏松,parentId:d3,userStatus:no}", CommonDisease.class));
        Activity selector = selector(profile(main));
        BaseAdapter adapter = ReflectionHelpers.getField(selector, "adapter");
        ListView list = ((StickyListHeadersListView) selector.findViewById(R.id.list_view)).getWrappedList();
        // The last row is fetched by recycling the first row's view, so a reused view must still
        // show the added disease.
        CheckBox row = (CheckBox) adapter.getView(adapter.getCount() - 1, adapter.getView(0, null, list), list);
        assertEquals("骨质疏松", row.getText().toString());
        row.performClick();
        CommonDisease last = (CommonDisease) adapter.getItem(adapter.getCount() - 1);
        // Ticking it changes only that disease; the first one stays unticked.
        assertEquals("d31 yes", last.id + " " + last.userStatus);
        assertEquals("no", ((CommonDisease) adapter.getItem(0)).userStatus);
    }

    @Test
    public void diseasePhotoIsUploadedAndViewedInTheBrowser() throws Exception {
        UserBasicInfoActivity info = profile(loggedIn("13900000906"));
        home();
        // Adapter position 18 is the disease photo cell.
        list(info).findViewHolderForAdapterPosition(18).itemView.performClick();
        // The picker asks for the storage permission first; the user allows it.
        ShadowActivity.PermissionsRequest asked = shadowOf(info).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        info.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        pick(info, image(800, 600));
        waitFor("photo", () -> WRUserInfo.selfInfo().getDiseasePhotos().size() == 1);
        String url = WRUserInfo.selfInfo().getDiseasePhotos().get(0);
        assertEquals(1, server.user("13900000906").getAsJsonArray("photos").size());
        // The picked 800x600 photo is uploaded as 640x480.
        assertEquals("640x480", size(url));
        later(100);
        View cell = list(info).findViewHolderForAdapterPosition(18).itemView;
        assertTrue(shows(cell.findViewById(R.id.image_view), url));
        cell.performClick();
        assertTrue(dialog() instanceof ImageBrowser && dialog().isShowing());
        // The browser opens with one page, one per photo.
        assertEquals(1, ((ViewPager) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0)).getAdapter().getCount());
        // A later userHome (here after a new avatar) keeps one copy of each photo.
        CommonDisease before = WRUserInfo.selfInfo().getCommonDiseases().get(0);
        click(list(info), R.id.image_view);
        pick(info, image(100, 100));
        waitFor("userHome", () -> WRUserInfo.selfInfo().getCommonDiseases().get(0) != before);
        // The photo list still holds one entry after that reload.
        assertEquals(1, WRUserInfo.selfInfo().getDiseasePhotos().size());
    }

    /** Opens the profile from the name on the Me tab. */
    UserBasicInfoActivity profile(MainTabActivity main) {
        // Tab index 3 is the Me tab; its name text opens the profile.
        click(tab(main, 3), R.id.text_view);
        return next(UserBasicInfoActivity.class);
    }

    UserModifyBasicInfoActivity editor(UserBasicInfoActivity info) {
        shadowOf(info).clickMenuItem(100);
        return next(UserModifyBasicInfoActivity.class);
    }

    Activity selector(UserBasicInfoActivity info) {
        // Taps the first + cell, which opens the selector.
        withText(list(info), "+").performClick();
        return next(CommonDiseaseSelectorActivity.class);
    }

    static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    static void home() {
        // The disease list is empty until userHome has answered.
        waitFor("userHome", () -> !WRUserInfo.selfInfo().getCommonDiseases().isEmpty());
    }

    static String diseases(Activity info) {
        List<String> texts = texts(list(info));
        // The disease cells are the texts between the disease heading and the photo heading.
        return texts.subList(texts.indexOf("常见疾病") + 1, texts.indexOf("疾病照片")).toString();
    }

    /** Ticks or unticks the diseases and saves. */
    static void save(Activity selector, String... names) {
        for (String name : names) {
            withText(selector.findViewById(android.R.id.content), name).performClick();
        }
        // Menu item 100 saves the selection.
        shadowOf(selector).clickMenuItem(100);
    }

    static String fields(JsonObject object, String names) {
        StringBuilder out = new StringBuilder();
        for (String name : names.split(" ")) {
            out.append(out.length() > 0 ? " " : "").append(object.get(name).getAsString());
        }
        return out.toString();
    }

    /** Count, first and last choice of the list dialog. */
    static String range() {
        // Reads the list dialog that is open now, as the height or weight picker.
        ListView items = ((AlertDialog) dialog()).getListView();
        return items.getCount() + " " + items.getItemAtPosition(0) + " " + items.getItemAtPosition(items.getCount() - 1);
    }

    static void choose(int item) {
        shadowOf((AlertDialog) dialog()).clickOnItem(item);
        // later(0) runs what the click posts, such as the BMI update.
        later(0);
    }

    static View withText(View view, String text) {
        for (TextView found : views(view, TextView.class)) {
            if (text.equals(found.getText().toString())) {
                return found;
            }
        }
        // Null when no view has that exact text.
        return null;
    }

    static boolean shows(View drawee, String url) {
        // Matches the uri field in the controller's description; the trailing comma stops a longer
        // URL from matching.
        return ((DraweeView<?>) drawee).getController().toString().contains("uri=" + url + ",");
    }

    /** Changes the account on the server itself, as another client would. */
    static void seed(String phone, String api) throws IOException {
        // userId is appended with &, so the api string must already hold a query.
        new URL("http://127.0.0.1:" + server.port() + "/service/api/" + api + "&userId="
                + server.user(phone).get("uuid").getAsString()).openStream().close();
    }

    static File image(int width, int height) throws IOException {
        File file = File.createTempFile("pick", ".jpg");
        // Writes a blank RGB JPEG of the given size to a temporary file.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    static String size(String url) throws IOException {
        BufferedImage image = ImageIO.read(new URL(url));
        return image.getWidth() + "x" + image.getHeight();
    }

    /** Answers the gallery the picker started with the image file. */
    static void pick(Activity activity, File image) {
        // The picker must have started a GET_CONTENT request for a result; the file's URI is
        // returned to it as RESULT_OK.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }
}
