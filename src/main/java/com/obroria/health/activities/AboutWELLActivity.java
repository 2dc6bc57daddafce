/*
 * Shows the app name and version. Behind the logo it hides a server chooser: five taps within ten
 * seconds open a dialog, and the chosen API base URL is written into preferences. Clicks on any
 * other view go to BaseActivity's handling.
 */
package com.obroria.health.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obroria.common.Global;
import com.obroria.common.WREnum;
import com.obroria.common.WRPreferences;
import com.obroria.health.R;
import com.obroria.health.request.NetworkService;

import prirorex.library.utils.Utils;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AboutWELLActivity extends BaseActivity {

    @ViewInject(R.id.text_view)
    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        x.view().inject(this);

        // Produces text in the form "AppName©version".
        String text = String.format("%s©%s", Utils.GetAppName(this), Utils.GetAppVersion(this));
        textView.setText(text);
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.about.toPageName();
    }

    /**
     * iCount holds the logo taps in the current window, and timeTickCount is when that window
     * began.
     */
    int iCount = 0;
    long timeTickCount = 0;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.logo_image_view) {
            // A tap more than 10,000 ms after the window began starts a new window and counts as
            // 1. For example, taps at 0, 2, 4, 6 and 8 s reach 5 on the fifth tap and open the
            // chooser.
            if (System.currentTimeMillis() - timeTickCount > 10 * 1000) {
                timeTickCount = System.currentTimeMillis();
                iCount = 1;
            } else {
                iCount++;
                if (iCount >= 5) {
                    iCount = 0;
                    // The dialog title shows the server that is currently configured.
                    String server = NetworkService.getEntryUrlString(this);
                    String title = "当前服务器\n" + server;
                    String[] items = {"正式服务器", "192.168.1.217", "192.168.1.92"};
                    final AboutWELLActivity activity = this;
                    Global.showSelectorDialog(this, title, items, new Global.OnChooseFinishedListener() {
                        @Override
                        public void onSelect(String item, int position) {
                            // A negative position leaves the stored server unchanged. Each url
                            // entry lines up by index with the label in items.
                            if (position >= 0) {
                                String[] url = {"http://api.server.example:8888/api", "http://192.168.1.217:8888/well", "http://192.168.1.92/mtWell"};
                                WRPreferences pf = new WRPreferences(activity);
                                pf.put(WRPreferences.SERVER, url[position]);
                                showToast(url[position]);
                            }
                        }
                    });
                }
            }
        } else {
            super.onClick(view);
        }
    }
}
