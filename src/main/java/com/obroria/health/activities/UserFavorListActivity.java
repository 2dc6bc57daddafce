/*
 * Shows the user's favorites in a vertical list whose adapter, UserFavorListAdapter, does its own
 * loading. onCreate sets up the list and calls fetchData at once. fetchData shows a progress
 * indicator while the adapter loads and, on failure, offers a retry that runs fetchData again.
 */
package com.obroria.health.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.adapter.UserFavorListAdapter;
import com.obroria.health.widget.SimpleDividerItemDecoration;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class UserFavorListActivity extends BaseActivity {

    /**
     * Starts this screen from any Context; the intent carries no extras.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, UserFavorListActivity.class);
        context.startActivity(intent);
    }

    @ViewInject(R.id.recycler_view)
    RecyclerView recyclerView;
    UserFavorListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favor_list);
        // Injection must run before recyclerView is used below.
        x.view().inject(this);
        adapter = new UserFavorListAdapter(this);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        fetchData();
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.favor_list.toPageName();
    }

    public void fetchData() {
        // Both outcomes hide this progress indicator, so each fetch ends with it cleared.
        showProgress(null);
        adapter.fetchData(new WRCallBack.OnRequestFinished() {
            @Override
            public void onSuccess(Object result) {
                hideProgress();
            }

            @Override
            public void onFailed(String error) {
                hideProgress();
                // Retrying repeats the whole fetch, progress indicator included. Cancelling leaves
                // the list as it is.
                retry(getString(R.string.error_load_data), new WRCallBack.OnOKCancelCallBack() {
                    @Override
                    public void onOK() {
                        fetchData();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

}
