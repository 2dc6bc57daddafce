/*
 * Lists the articles of one discovery category in an endlessly loading vertical list, with an
 * options-menu shortcut to the FAQ screen. show passes the category in if there is one. When
 * present, it sets the title, and the time spent is reported for it on destroy. NewsListAdapter
 * loads batches through fetchData, which onCreate calls once and the recycler view calls again
 * whenever it asks for more.
 */
package com.obroria.health.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.adapter.NewsListAdapter;
import com.obroria.health.bean.DiscoveryIndexData;
import com.obroria.health.tools.UMengHelper;


import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class NewsListActivity extends BaseActivity {
    DiscoveryIndexData.Category category = null;

    public static void show(Context context, DiscoveryIndexData.Category category){
        Intent intent = new Intent(context, NewsListActivity.class);
        // A null category is allowed: no extra is added, and the screen then shows no category
        // title and reports no time.
        if (category != null)
            intent.putExtra("category", category);

        context.startActivity(intent);
    }

    @ViewInject(R.id.recycler_view)
    UltimateRecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);

        // Injection must follow setContentView so that recyclerView can be found in the inflated
        // layout.
        x.view().inject(this);

        category = (DiscoveryIndexData.Category)getIntent().getSerializableExtra("category");

        if (category != null)
            setTitle(category.name);

        recyclerView.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        final NewsListAdapter adapter = new NewsListAdapter(this, category);
        recyclerView.setAdapter(adapter);

        // Each load-more request asks the adapter for another batch; the count and position
        // arguments are not used.
        recyclerView.setOnLoadMoreListener(new UltimateRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore(int itemsCount, int maxLastVisiblePosition) {
                adapter.fetchData();
            }
        });
        // Turns load-more on so that scrolling reaches the listener above.
        recyclerView.reenableLoadmore();

        // Fetches the first batch now; later batches come from scrolling.
        adapter.fetchData();
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.discovery_category.toPageName();
    }

    @Override
    protected void onDestroy() {
        long endTime = SystemClock.elapsedRealtime();
        // Milliseconds since beginTimeStamp are cast to int and then divided by 1000, so 61999 ms
        // is reported as 61 seconds; nothing is sent without a category.
        if (category != null)
            UMengHelper.eventForArticleCategory(this, category.name, (int) (endTime - beginTimeStamp) / 1000);
        super.onDestroy();
    }

    /**
     * Adds the FAQ item (id 1) handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.main_well_faq);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        switch (item.getItemId()) {
            case 1:
                // Item 1 opens FAQActivity and reports the selection as handled; any other id goes
                // to the base class.
                showActivity(FAQActivity.class);
                flag = true;
                break;

            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;
    }

}
