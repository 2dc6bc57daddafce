/*
 * Rehab tab: a RecyclerView grid of six spans filled by RehabIndexAdapter, which decides how many
 * spans each position takes. The adapter can also drive a banner, whose autoplay follows onStart
 * and onStop. loadData clears the adapter and fetches again, ending the refresh indicator on
 * success and on failure alike. The first fetch comes from onTabSelected when the view is built.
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
import com.obroria.health.adapter.RehabIndexAdapter;
import com.obroria.health.widget.IndexItemDecorationColumns;
import com.youth.banner.Banner;

import org.xutils.view.annotation.ViewInject;

public class RehabFragment extends BaseFragment {
    @ViewInject(R.id.list_view)
    RecyclerView listView;
    @ViewInject(R.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;

    RehabIndexAdapter adapter = null;

    boolean lowerVersion = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rehab, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.rehab));

        // Made once and kept when the view is created again; each new RecyclerView is given the
        // same adapter. The second constructor argument is passed as null.
        if (adapter == null) {
            adapter = new RehabIndexAdapter(mBaseActivity, null);
        }
        if (lowerVersion) {
            adapter.bindBannerControl((Banner) view.findViewById(R.id.banner_scroll_view));
        }
        // Six spans let positions split a row in halves or thirds: items taking 3 spans sit two
        // per row, and items taking 2 sit three per row.
        final GridLayoutManager manager = new GridLayoutManager(mBaseActivity, 6);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getColumnCount(position);
            }
        });
        listView.setHasFixedSize(true);
        listView.setLayoutManager(manager);
        // The decoration is given 2 columns, not the 6 spans of the layout manager.
        listView.addItemDecoration(new IndexItemDecorationColumns(getResources().getDimensionPixelSize(R.dimen.grid_space), 2, true));
        listView.setAdapter(adapter);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Clearing happens inside loadData, so the first load and every refresh both
                    // start from empty data.
                    loadData();
                }
            });
        }
        onTabSelected();
    }

    @Override
    protected void loadData() {
        adapter.setData(null);
        adapter.fetchData(new WRCallBack.OnRequestFinished() {
            @Override
            public void onSuccess(Object response) {
                // Both outcomes end the refresh indicator, so it never stays spinning after a
                // failed request.
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailed(String error) {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.main_sub_rehab.toPageName();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onViewCreated runs before onStart, so the adapter exists here; the banner autoplays only
        // while the fragment is started.
        if (adapter.getBanner() != null) {
            adapter.getBanner().isAutoPlay(true);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter.getBanner() != null) {
            adapter.getBanner().isAutoPlay(false);
        }
    }


}
