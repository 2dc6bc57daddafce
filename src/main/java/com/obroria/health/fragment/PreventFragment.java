/*
 * Prevention tab: a RecyclerView grid fed by PreventIndexAdapter, where header positions span a
 * full row and every other item takes one column. The column count comes from resources and is
 * shared by the layout manager and the item decoration. Pull-to-refresh clears the adapter and
 * fetches again. The first load runs through onTabSelected once the view is built, and the
 * adapter's callback only stops the refresh indicator.
 */
package com.obroria.health.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.adapter.PreventIndexAdapter;
import com.obroria.health.widget.IndexItemDecorationColumns;

import org.xutils.view.annotation.ViewInject;

public class PreventFragment extends BaseFragment {
    @ViewInject(R.id.list_view) RecyclerView listView;
    @ViewInject(R.id.swipeRefreshLayout) SwipeRefreshLayout swipeRefreshLayout;

    PreventIndexAdapter adapter = null;

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prevent, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.prevent));
        // The adapter is made once and kept when the view is created again; the new view is set
        // up with it each time.
        if (adapter == null) {
            adapter = new PreventIndexAdapter(mBaseActivity);
        }

        int columns = getResources().getInteger(R.integer.grid_columns);
        final GridLayoutManager manager = new GridLayoutManager(mBaseActivity, columns);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers take all spans and other items one: with grid_columns at 2, a header
                // fills its row and the items after it sit two per row.
                return adapter.isHeader(position) ? manager.getSpanCount() : 1;
            }
        });
        listView.setHasFixedSize(true);
        listView.setLayoutManager(manager);
        // The decoration gets the same column count as the layout manager, so its spacing follows
        // the grid.
        listView.addItemDecoration(new IndexItemDecorationColumns(getResources().getDimensionPixelSize(R.dimen.grid_space), columns));
        listView.setAdapter(adapter);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Data is cleared before the fetch, so the list is empty while the refresh
                    // runs.
                    adapter.setData(null);
                    loadData();
                }
            });
        }
        onTabSelected();
    }

    @Override
    protected void loadData() {
        // The adapter loads its own data; this callback only stops the spinner once the fetch
        // finishes.
        adapter.fetchData(new WRCallBack.OnFinished() {
            @Override
            public void OnFinished(Object response) {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.main_sub_prevent.toPageName();
    }
}
