/*
 * Fills a CommonAdapter grid with pro-treatment diseases. The constructor installs a
 * WRAdapterSource that builds DefaultStyleViewHolders and binds each disease's name, image and
 * state. loadData fetches a page from the server and decodes its disease array with Gson. It then
 * appends the entries whose state is Common or later and redraws the list.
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
import com.obroria.health.bean.WRProTreatDisease;
import com.obroria.health.request.NetworkService;
import com.obroria.health.request.UrlType;
import com.obroria.health.widget.DefaultStyleViewHolder;

import prirorex.library.network.JsonParser;
import prirorex.library.network.NetworkUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProTreatDiseaseListAdapter extends CommonAdapter<WRProTreatDisease> {

    public ProTreatDiseaseListAdapter(Context context) {
        super(context, R.layout.item_grid_protreat_disease);

        // Holder creation and binding come from this source rather than from overridden adapter
        // methods.
        CommonAdapter.WRAdapterSource source = new CommonAdapter.WRAdapterSource() {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
                WRProTreatDisease data = getDataArray().get(position);
                DefaultStyleViewHolder holder = (DefaultStyleViewHolder) viewHolder;
                holder.textView.setText(data.diseaseName);

                // A disease in the Comming state shows the detail text in place of its name. All
                // other states show the name and hide the detail.
                boolean isComming = data.state == WRProTreatDisease.State.Comming.ordinal();
                holder.textView.setVisibility(isComming ? View.INVISIBLE : View.VISIBLE);
                holder.detailTextView.setVisibility(isComming ? View.VISIBLE : View.INVISIBLE);
                SimpleDraweeView drawView = (SimpleDraweeView) holder.imageView;
                drawView.setImageURI(Uri.parse(data.imageUrl));
            }

            @Override
            public RecyclerView.ViewHolder createViewHolder(View view) {
                return new DefaultStyleViewHolder(view);
            }
        };


        this.setSource(source);
    }

    public void loadData() {
        NetworkService.defaultService();
        String url = NetworkService.GetFormatUrl(UrlType.urlGetProTreatSpecialtyList);
        // Offset is counted in items; for example, pageNO 1 with pageSize 20 requests from item
        // 20. The URL template takes the offset, then the size.
        int offset = this.pageNO * this.pageSize;
        url = String.format(url, offset, this.pageSize);

        NetworkUtils.request(context, url, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String string) {
                JsonParser parser = new JsonParser(string);
                // A response that fails JsonParser's success check, or lacks a disease array,
                // leaves the list unchanged.
                if (parser.isSuccess()) {
                    JSONObject json = (JSONObject) parser.resultObject;
                    JSONArray array = json.optJSONArray("disease");
                    if (array != null) {
                        String text = array.toString();
                        Gson gson = new Gson();
                        List<WRProTreatDisease> list = gson.fromJson(text, new TypeToken<List<WRProTreatDisease>>() {
                        }.getType());
                        if (list.size() > 0) {
                            for (WRProTreatDisease disease : list) {
                                // Compares the stored int state with enum ordinals, so the
                                // server's numbering must follow the State declaration order.
                                // States ordered before Common are dropped.
                                if (disease.state >= WRProTreatDisease.State.Common.ordinal()) {
                                    getDataArray().add(disease);
                                }
                            }
                            // Redraws whenever the page had entries, even if the filter dropped
                            // all of them.
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }
}
