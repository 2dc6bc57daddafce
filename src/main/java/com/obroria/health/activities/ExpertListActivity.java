/*
 * Lists experts in a vertical RecyclerView with dividers. The list is fed by an ExpertListAdapter
 * that loads its own data, and tapping a row opens ExpertDetailActivity for that expert. The
 * adapter is fully wired up before loadData is called.
 */
package com.obroria.health.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.adapter.CommonAdapter;
import com.obroria.health.adapter.ExpertListAdapter;
import com.obroria.health.bean.WRExpert;
import com.obroria.health.widget.SimpleDividerItemDecoration;

import prirorex.library.utils.Utils;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ExpertListActivity extends BaseActivity {

    @ViewInject(R.id.recycler_view)
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_list);
        x.view().inject(this);

        final ExpertListAdapter adapter = new ExpertListAdapter(this);
        adapter.setOnItemClickListener(new CommonAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view) {
                // Relies on the adapter having tagged each row view with its Integer position,
                // which then indexes the adapter's current data array.
                int pos = ((Integer) view.getTag()).intValue();
                WRExpert obj = adapter.getDataArray().get(pos);
                // ExpertDetailActivity expects the expert as JSON in its "json" extra.
                Utils.show(ExpertListActivity.this, obj, ExpertDetailActivity.class);
            }
        });
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        // Loading starts only after the layout manager, adapter and decoration are attached, so
        // rows can appear as soon as data arrives.
        adapter.loadData();
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.expert_list.toPageName();
    }
}
