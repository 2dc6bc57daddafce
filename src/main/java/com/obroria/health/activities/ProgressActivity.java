/*
 * Shows a sticky-header progress list for one ProgressType, which is passed by ordinal through the
 * intent. onCreate turns the ordinal back into the enum and gives the list view an adapter built
 * for that type, which also handles item clicks. It then asks the adapter to load its data.
 */
package com.obroria.health.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.adapter.ProgressListAdapter;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ProgressActivity extends BaseActivity {

    @ViewInject(R.id.recycler_view)
    RecyclerView recyclerView;

    public static void show(Context context, WREnum.ProgressType type) {
        Intent intent = new Intent(context, ProgressActivity.class);
        // The ordinal is sent instead of the enum, so its meaning depends on the order of the
        // ProgressType constants.
        intent.putExtra("type", type.ordinal());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int typeValue = getIntent().getIntExtra("type", WREnum.ProgressType.all.ordinal());
        // An ordinal past the end falls back to index 0 instead of throwing on the array lookup
        // below; a missing extra gives the ordinal of all.
        if (typeValue >= WREnum.ProgressType.values().length) {
            typeValue = 0;
        }

        WREnum.ProgressType type = WREnum.ProgressType.values()[typeValue];

        setContentView(R.layout.activity_me);

        x.view().inject(this);
        ProgressListAdapter adapter = new ProgressListAdapter(this, type);
        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        // Both outcomes only hide the progress indicator; a failed load shows nothing further
        // here.
        adapter.loadData(new WRCallBack.OnRequestFinished() {
            @Override
            public void onSuccess(Object param) {
                hideProgress();
            }

            @Override
            public void onFailed(String param) {
                hideProgress();
            }
        });


    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.my_assess.toPageName();
    }
}
