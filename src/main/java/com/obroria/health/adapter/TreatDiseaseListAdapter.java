/*
 * Shows a grid of treat diseases, each cell with a name and an image loaded from its URL. loadData
 * asks the server for one page of diseases for a body code. It appends the decoded list to the
 * adapter's data, using the pageNO and pageSize fields inherited from CommonAdapter.
 */
package com.obroria.health.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obroria.health.R;
import com.obroria.health.bean.WRTreatDisease;
import com.obroria.health.request.NetworkService;
import com.obroria.health.request.UrlType;
import com.obroria.health.widget.DefaultStyleViewHolder;

import prirorex.library.network.JsonParser;
import prirorex.library.network.NetworkUtils;

import java.util.List;

public class TreatDiseaseListAdapter extends CommonAdapter<WRTreatDisease> {

    public TreatDiseaseListAdapter(Context context) {
        super(context, R.layout.item_grid_style_1);

        setSource(new WRAdapterSource() {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                WRTreatDisease obj = getDataArray().get(position);
                DefaultStyleViewHolder vh = (DefaultStyleViewHolder) holder;
                vh.textView.setText(obj.getDiseaseName());

                SimpleDraweeView drawView = (SimpleDraweeView) vh.imageView;
                drawView.setImageURI(Uri.parse(obj.getImageUrl()));
            }

            @Override
            public RecyclerView.ViewHolder createViewHolder(View itemView) {
                return new DefaultStyleViewHolder(itemView);
            }
        });
    }

    public void loadData(String code) {
        NetworkService.defaultService();

        String format = NetworkService.GetFormatUrl(UrlType.urlGetTreatDiseaseList);

        // This is the offset of the page's first record; pageNO 2 with pageSize 20 asks for
        // records from 40 on. This method reads pageNO but does not advance it.
        int begin = pageNO * pageSize;
        // The format receives the body code, the offset and the page size, in that order.
        String url = String.format(format, code, begin, pageSize);

        NetworkUtils.request(context, url, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String responseString) {
                JsonParser parser = new JsonParser(responseString);
                // A failed response changes nothing and is not reported to any caller.
                if (parser.isSuccess()) {
                    String content = parser.resultObject.toString();

                    Gson gson = new Gson();
                    List<WRTreatDisease> list = gson.fromJson(content, new TypeToken<List<WRTreatDisease>>(){}.getType());
                    // Rows are appended, so a caller switching to another code must clear the data
                    // first; an empty page skips the refresh.
                    if (list.size() > 0) {
                        getDataArray().addAll(list);
                        notifyDataSetChanged();
                    }
                }
            }
        });
    }
}
