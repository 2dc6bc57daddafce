/*
 * Lists the unfinished downloads through DownloadingAdapter. A tap passes the row's view and its
 * position to onDownloadingClick, and a long press goes to itemLongClick. The adapter is built in
 * onCreateView and refreshed in onActivityCreated, once the activity exists. It is unbound in
 * onDestroyView, so the refresh and the unbinding sit on either side of the view's lifetime.
 */
package com.obroria.health.download.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obroria.health.R;
import com.obroria.health.download.adapter.DownloadingAdapter;

/**
 * The unfinished downloads of DownloadActivity: tap starts, pauses or re-queues, long-press deletes.
 */
public class DownloadingFragment extends Fragment {
    private DownloadingAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloading, container, false);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        adapter = new DownloadingAdapter(getActivity(), listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.onDownloadingClick(view, position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.itemLongClick(position);
                // true consumes the long press, so the row's click handler does not also run.
                return true;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts and binds DownloadService; the lists arrive through the binder.
        adapter.refresh();
    }

    @Override
    public void onDestroyView() {
        // adapter was set in onCreateView, so it is not null here; unBinder runs before
        // super.onDestroyView, while the fragment still holds its view.
        adapter.unBinder();
        super.onDestroyView();
    }
}
