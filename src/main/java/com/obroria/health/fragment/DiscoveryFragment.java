/*
 * Discovery tab: a RecyclerView grid with pull-to-refresh, filled by a DiscoveryIndexAdapter that
 * fetches its own data. The column count comes from resources, and the adapter decides how many
 * columns each position spans. When lowerVersion is true, a layout with a banner is inflated and
 * that banner is bound to the adapter. Banner autoplay is switched on in onStart and off in
 * onStop.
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
import com.obroria.health.adapter.DiscoveryIndexAdapter;
import com.obroria.health.widget.IndexItemDecorationColumns;
import com.youth.banner.Banner;

import org.xutils.view.annotation.ViewInject;

public class DiscoveryFragment extends BaseFragment {
    @ViewInject(R.id.list_view) RecyclerView listView;
    @ViewInject(R.id.swipeRefreshLayout) SwipeRefreshLayout swipeRefreshLayout;


    DiscoveryIndexAdapter adapter = null;

    boolean lowerVersion = false;

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated before the super call, whose null return is discarded; super is
        // still needed because it sets mBaseActivity, which onViewCreated uses.
        View view = inflater.inflate(lowerVersion ? R.layout.fragment_rehab_with_banner : R.layout.fragment_rehab, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.discovery));

        // The adapter is made only once and kept if the view is created again; the new view is
        // set up with it each time.
        if (adapter == null) {
            adapter = new DiscoveryIndexAdapter(mBaseActivity);
        }
        if (lowerVersion) {
            adapter.bindBannerControl((Banner) view.findViewById(R.id.banner_scroll_view));
        }
        int columns = getResources().getInteger(R.integer.grid_columns);
        final GridLayoutManager manager = new GridLayoutManager(mBaseActivity, columns);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Each position takes as many spans as adapter.getColumnCount returns; a value
                // equal to columns fills a whole row.
                return adapter.getColumnCount(position);
            }
        });
        listView.setHasFixedSize(true);
        listView.setLayoutManager(manager);
        listView.addItemDecoration(new IndexItemDecorationColumns(getResources().getDimensionPixelSize(R.dimen.grid_space), columns, true));
        listView.setAdapter(adapter);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull clears the adapter before fetching again; the spinner is turned off
                    // by the callback in loadData.
                    adapter.setData(null);
                    loadData();
                }
            });
        }
        // Starts the first load through the base class, which skips it while loadedDataFlag is
        // set.
        onTabSelected();
    }

    @Override
    protected void loadData() {
        // The callback only ends the refresh indicator; the adapter fills itself with the fetched
        // data.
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
        return WREnum.WELLPage.main_sub_discovery.toPageName();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is created in onViewCreated, which runs before onStart, so it exists here;
        // autoplay runs only while the fragment is started.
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
