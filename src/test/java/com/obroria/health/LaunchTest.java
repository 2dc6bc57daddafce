package com.obroria.health;

import android.support.v7.widget.RecyclerView;
import android.widget.TabHost;

import com.obroria.health.activities.MainTabActivity;
import com.obroria.health.bean.WRUserInfo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTest {

    @Test
    public void launchOpensTheFourTabsAndChecksTheLoggedInUser() {
        MainTabActivity main = loggedIn("13800000001");
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        assertEquals("[康复, 预防, 发现, 我的]", texts(tabs.getTabWidget()).toString());
        final RecyclerView rehab = (RecyclerView) main.findViewById(R.id.list_view);
        waitFor("rehab index", () -> rehab.getAdapter().getItemCount() > 1);
        assertTrue(WRUserInfo.selfInfo().isLogged());
    }
}
