/*
 * Shows the FAQ entries in a vertical RecyclerView whose FAQAdapter loads its own data, and
 * records when that load was started.
 */
package com.obroria.health.activities;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.adapter.FAQAdapter;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class FAQActivity extends BaseActivity {
    @ViewInject(R.id.recycler_view)
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        x.view().inject(this);
        FAQAdapter adapter = new FAQAdapter(this);
        // Fixed size lets the list skip re-measuring itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        adapter.loadData();
        // Taken from the clock that counts since boot, so later differences against it are not
        // affected by wall-clock changes.
        beginTimeStamp = SystemClock.elapsedRealtime();
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.faq.toPageName();
    }

    /**
     * Set in onCreate right after loadData is called.
     */
    long beginTimeStamp;

}
