/*
 * Shows the finished downloads in a list backed by DownloadCompleteAdapter, which is given the
 * activity, this fragment and the ListView. A tap passes the row's item from the adapter's data
 * list to MediaPlayerActivity.show, and a long press goes to the adapter's itemLongClick. The list
 * reloads on every onResume and whenever update is called from outside. update checks for a null
 * adapter because it can run before onCreateView has built one.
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
import com.obroria.health.activities.MediaPlayerActivity;
import com.obroria.health.download.adapter.DownloadCompleteAdapter;

/**
 * The finished downloads of DownloadActivity: tap plays the video, long-press deletes it.
 */
public class DownloadCompleteFragment extends Fragment {
    private DownloadCompleteAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_complete, container, false);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        adapter = new DownloadCompleteAdapter(getActivity(), this, listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes getDataList directly, so the list view must have no header rows
                // and the data list must be in the order the adapter shows.
                MediaPlayerActivity.show(getActivity(), adapter.getDataList().get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.itemLongClick(position);
                // Returning true consumes the long press, so the item click listener does not fire
                // for it as well.
                return true;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.reload();
    }

    /**
     * Called when a download finishes, so the new video shows in the list.
     */
    public void update() {
        if (adapter != null) {
            adapter.reload();
        }
    }
}
