package com.obroria.health;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.obroria.common.WRPreferences;
import com.obroria.health.activities.LaunchActivity;
import com.obroria.health.activities.LoginActivity;
import com.obroria.health.bean.WRUserInfo;
import com.obroria.health.activities.MainTabActivity;
import com.obroria.server.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start and every job test: the server stand-in, the HostServer setting,
 * the native library folder that Fresco's SoLoader reads, and helpers that drive the screens as a
 * user does while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.RealTabHost.class, AppTest.RealTabSpec.class})
public abstract class AppTest {
    protected static StubServer server;
    protected Application app;

    @Before
    public void host() throws Exception {
        if (server == null) {
            server = new StubServer(0);
            server.start();
        }
        server.setVersions("1.0", "1.0");
        // As in a new process, no screen of an earlier test still takes the app's events.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        app = RuntimeEnvironment.getApplication();
        File lib = new File(app.getCacheDir(), "lib");
        lib.mkdirs();
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
        // The host's media players play any source (the treatment music, the stage videos) for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        new WRPreferences(app).put(WRPreferences.SERVER, "http://127.0.0.1:" + server.port() + "/service");
    }

    /**
     * Runs the main looper, its clock going on with the real one, until the condition holds
     * (network replies come on other threads).
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            later(20);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets delayed posts (timers, the ad's 3 s) run. */
    public static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until an activity of the class is started by the app, and brings it up. */
    public <T extends Activity> T next(final Class<T> cls) {
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }

    /** Waits until the app starts an activity of the class (passing over others it started first) and returns its intent. */
    public Intent started(final Class<? extends Activity> cls) {
        final Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName(), () -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                ComponentName component = intent.getComponent();
                if (component != null && component.getClassName().equals(cls.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Launches the app as the launcher does and returns the main tabs. */
    public MainTabActivity launch() {
        return launched().get();
    }

    /** Launches the app as the launcher does; returns the main tabs' controller, to close them. */
    public ActivityController<MainTabActivity> launched() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        return Robolectric.buildActivity(MainTabActivity.class, started(MainTabActivity.class)).setup();
    }

    /**
     * Launches the app and logs in a new account of the server from the login screen, as a user
     * does; returns the main tabs.
     */
    public MainTabActivity loggedIn(String phone) {
        MainTabActivity main = launch();
        server.addUser(phone, "secret1");
        login(phone);
        return main;
    }

    /** Logs in the server account from the login screen (again, if logged in) and waits for its user info. */
    public void login(String phone) {
        login(open(LoginActivity.class, new Intent(app, LoginActivity.class)), phone);
    }

    /** Logs in the server account on this login screen and waits for its user info. */
    public static void login(LoginActivity login, String phone) {
        final WRUserInfo before = WRUserInfo.selfInfo();
        View root = login.findViewById(android.R.id.content);
        click(root, R.id.login_now);
        ((TextInputLayout) root.findViewById(R.id.accountEditorWrapper)).getEditText().setText(phone);
        ((TextInputLayout) root.findViewById(R.id.passwordEditorWrapper)).getEditText().setText("secret1");
        click(root, R.id.ok);
        waitFor("login", () -> WRUserInfo.selfInfo() != before && WRUserInfo.selfInfo().isLogged());
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View root, int id) {
        View view = root.findViewById(id);
        if (!view.performClick() && view.getParent() instanceof View) {
            ((View) view.getParent()).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Whether the dialog is showing with the text. */
    public static boolean shows(Dialog dialog, String text) {
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
    }

    /** The activity's content view. */
    public static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** Switches the main tabs to the tab at index (3: Me) as a user does and returns its content. */
    public static View tab(MainTabActivity main, int index) {
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        click(tabs.getTabWidget().getChildTabViewAt(index), R.id.image_button);
        return main.findViewById(new int[]{R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4}[index]);
    }

    /**
     * Shows the fragment in the main tabs' container, then makes its view anew while the fragment
     * is kept, as when it is detached and attached again; returns the new view.
     */
    public static View viewAgain(MainTabActivity main, int container, android.app.Fragment fragment) {
        main.getFragmentManager().beginTransaction().add(container, fragment).commitNow();
        main.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        main.getFragmentManager().beginTransaction().attach(fragment).commitNow();
        return fragment.getView();
    }

    /** Scrolls the list to the position and returns its row. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        later(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the TextView with the id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every view of the class under view (itself included), in tree order. */
    public static <T extends View> List<T> views(View view, Class<T> cls) {
        List<T> out = new ArrayList<>();
        if (cls.isInstance(view)) {
            out.add(cls.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) view).getChildAt(i), cls));
        }
        return out;
    }

    /** Every text shown on the screen under root, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Lets TabHost run its own code, as on a device: Robolectric's shadow calls the tab listener
     * again for the tab that is already current, which MainTabActivity's listener would loop on.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
