/*
 * Runs as a single JUnit test on the shared AppTest setup, with Robolectric's native graphics so
 * that drawing produces real pixels; screenshot is a static helper that takes any activity.
 */
package com.obroria.health;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;

import com.obroria.health.activities.MainTabActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README: mvn -q test -Dtest=StartApp): launches the app against the server stand-in,
 * waits for the main tabs with the rehab index loaded, prints the screen and saves target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        final MainTabActivity main = launch();
        final RecyclerView rehab = (RecyclerView) main.findViewById(R.id.list_view);
        // The null check lets the wait run even before an adapter is set.
        waitFor("rehab index", () -> rehab.getAdapter() != null && rehab.getAdapter().getItemCount() > 1);
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        System.out.println("Activity: " + main.getClass().getSimpleName());
        System.out.println("Tabs: " + texts(tabs.getTabWidget()));
        System.out.println("Shown: " + texts(tabs.getCurrentView()));
        screenshot(main, "target/screen.png");
        System.out.println("Screenshot: target/screen.png");
    }

    static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
