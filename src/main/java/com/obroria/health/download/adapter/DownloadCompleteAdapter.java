/*
 * Backs the list of finished downloads. reload queries the database for MediaInfo rows whose flag
 * column is true, replaces the in-memory list, refreshes the rows and posts a message. The handler
 * for that message switches between the list and an empty hint and writes the count into the
 * completed tab's radio button. itemLongClick asks for confirmation, deletes the local file and
 * the database rows matched by URL, checks by uuid whether the row is gone, and reloads on
 * success. The context must be an Activity holding that button.
 */
package com.obroria.health.download.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.obroria.common.WRDB;
import com.obroria.health.R;
import com.obroria.health.download.bean.MediaInfo;
import com.obroria.health.download.fragment.DownloadCompleteFragment;

import java.io.File;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class DownloadCompleteAdapter extends BaseAdapter {

    private static final int MSG_UPDATE_COUNT = 0;
    private Context context;
    private ListView listView;
    private final List<MediaInfo> mInfos = new LinkedList<>();
    private DownloadCompleteFragment fragment;
    private View mTxtNullHint;
    /**
     * Built with no looper argument, so it binds to the constructing thread's looper, and the view
     * changes in handleMessage run on that thread.
     */
    private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_COUNT:
                        // The cast requires context to be an Activity, and the button is looked up
                        // again on every message.
                        RadioButton completeButton = (RadioButton) ((Activity) context).findViewById(R.id.download_complete);
                        // An empty list shows the hint and the bare label. Otherwise the count is
                        // appended: with 3 items the label gets "  (3)".
                        if (getDataList().size() <= 0) {
                            listView.setVisibility(View.GONE);
                            mTxtNullHint.setVisibility(View.VISIBLE);
                            completeButton.setText("已完成");
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            mTxtNullHint.setVisibility(View.GONE);
                            completeButton.setText("已完成  (" + getDataList().size() + ")");
                        }
                        break;
                }
            }
    };

    public DownloadCompleteAdapter(Context context, DownloadCompleteFragment fragment,
                                   ListView listView) {
        super();
        this.context = context;
        this.fragment = fragment;
        this.listView = listView;
        // The hint is found through the list's parent, so the ListView must already sit in a
        // ViewGroup that contains download_null_hint.
        mTxtNullHint = ((ViewGroup) listView.getParent()).findViewById(R.id.download_null_hint);
    }

    public List<MediaInfo> getDataList() {
        return mInfos;
    }

    @Override
    public int getCount() {
        return mInfos.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself as an Integer, not the MediaInfo at it. Row data is read
        // through getDataList().
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup arg2) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder in the tag that the ViewHolder constructor
        // set.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.ui_download_complete, null);
            holder = new ViewHolder(view);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Guards against indexing an empty list. A row from a non-empty list is always filled.
        if (mInfos.size() > 0) {
            MediaInfo im = mInfos.get(position);
            holder.name.setText(im.name);
            holder.state.setText("点击播放");
            holder.progress.setText(getProgressStr(im.fileSize));
        }
        return view;
    }

    /**
     * Converts bytes to megabytes at two decimals. For 1572864 bytes: 1.5, formatted "1.50",
     * parsed back to 1.5, giving "1.5M". The parse drops trailing zeros.
     */
    public String getProgressStr(long byteSize) {

        float max = byteSize * 1.0f;
        max = max / 1024 / 1024;
        DecimalFormat df = new DecimalFormat("0.00");
        String maxString = df.format(max);

        double ui_maxprogress = Double.parseDouble(maxString);
        StringBuilder progress = new StringBuilder();
        progress.append(ui_maxprogress);
        progress.append("M");
        return progress.toString();
    }

    private class ViewHolder {

        public TextView name;
        public ImageButton btnDelete;
        public TextView progress;
        public TextView state;

        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.download_name);
            state = (TextView) view.findViewById(R.id.download_state);
            // The colour is set once per inflated row, because holders are only created for new
            // views.
            state.setTextColor(0xFFA5D501);
            progress = (TextView) view.findViewById(R.id.download_progress);
            view.setTag(this);
        }
    }

    /**
     * A null query result leaves the current list as it is, but the views and the count are still
     * refreshed. A thrown exception is printed and the refresh is skipped.
     */
    public void reload() {
        try {
            // Only rows with flag set to true count as completed downloads.
            List<MediaInfo> list = WRDB.getDb().selector(MediaInfo.class).where("flag","=",true).findAll();
            if (list != null) {
                mInfos.clear();
                mInfos.addAll(list);
            }
            this.notifyDataSetChanged();
            mHandler.sendEmptyMessage(MSG_UPDATE_COUNT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void itemLongClick(final int position) {
        // The row is read when the dialog opens, since the list may be reloaded before the user
        // confirms.
        final MediaInfo info = mInfos.get(position);
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE);
        sweetAlertDialog.setTitleText(context.getString(R.string.delete_wraning));
        sweetAlertDialog.setConfirmText(context.getString(R.string.ok));
        sweetAlertDialog.setCancelText(context.getString(R.string.cancel));
        sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });
        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(final SweetAlertDialog sDialog) {
                // A missing path or a directory is skipped, and the result of delete is not
                // checked.
                File targetFile = new File(info.localPath);
                if (targetFile.exists() && targetFile.isFile()) {
                    targetFile.delete();
                }
                try {

                    WhereBuilder whereBuilder = WhereBuilder.b();
                    // Removes every row that shares this URL, not only the row with this uuid.
                    whereBuilder.and("url", "=", info.url);
                    WRDB.getDb().delete(MediaInfo.class, whereBuilder);
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    try {
                                sDialog.showCancelButton(false);
                        // Success is judged by looking the row up by uuid. This runs in finally,
                        // so it runs even if the delete threw.
                        if (WRDB.getDb().findById(MediaInfo.class, info.uuid) == null) {
                            sDialog.setTitleText(context.getString(R.string.delete_success))
                                    .setConfirmText("OK")
                                    .setConfirmClickListener(null)
                                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                            // reload then rebuilds mInfos from the database, so the list follows
                            // the database state rather than this removal.
                            mInfos.remove(info);
                            reload();
                        } else {
                            sDialog.setTitleText(context.getString(R.string.delete_failure))
                                    .setConfirmText("OK")
                                    .setConfirmClickListener(null)
                                    .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                        }
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Nothing is deleted until the user confirms. Cancel only dismisses the dialog.
        sweetAlertDialog.show();
    }
}
