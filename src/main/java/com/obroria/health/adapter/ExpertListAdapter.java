/*
 * Shows experts as rows of name and job title. It loads them page by page from the expert list URL
 * and appends each non-empty page to the current list. loadData only builds and sends one request;
 * rows arrive in the asynchronous reply.
 */
package com.obroria.health.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obroria.health.R;
import com.obroria.health.bean.WRExpert;
import com.obroria.health.request.NetworkService;
import com.obroria.health.request.UrlType;
import com.obroria.health.widget.DefaultStyleViewHolder;

import prirorex.library.network.JsonParser;
import prirorex.library.network.NetworkUtils;

import java.util.List;

public class ExpertListAdapter  extends CommonAdapter<WRExpert>{
    public ExpertListAdapter(final Context context){
        super(context,R.layout.item_list_expert);
        this.setSource(new WRAdapterSource() {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                WRExpert expert= ExpertListAdapter.this.getDataArray().get(position);
                DefaultStyleViewHolder h=(DefaultStyleViewHolder) holder;
                h.textView.setText(expert.name);
                h.detailTextView.setText(expert.jobTitle);
            }

            @Override
            public RecyclerView.ViewHolder createViewHolder(View v) {
                return new DefaultStyleViewHolder(v);
            }
        });
    }
    public void loadData(){
        NetworkService.defaultService();
        final String format= NetworkService.GetFormatUrl(UrlType.urlGetExpertList);
        // The offset is pageNO pages of pageSize, so pageNO 2 with 20 per page asks from 40.
        // pageNO is read as is and not advanced here.
        int start=pageNO*pageSize;
        String url=String.format(format,start, pageSize);

        NetworkUtils.request(this.context,url, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String reply) {
                JsonParser parser=new JsonParser(reply);
                // A reply that fails the parser's success check leaves the list untouched.
                if(parser.isSuccess()){
                    String json=parser.resultObject.toString();
                    Gson gson=new Gson();
                    // The anonymous TypeToken subclass keeps the List<WRExpert> element type for
                    // Gson to build.
                    List<WRExpert> list=gson.fromJson( json,new TypeToken<List<WRExpert>>() {}.getType());
                    // Rows are appended rather than replaced, and the adapter is notified only
                    // when the page had items.
                    if(list.size()>0){
                        ExpertListAdapter.this.getDataArray().addAll(list);
                        ExpertListAdapter.this.notifyDataSetChanged();
                    }
                }
            }
        });

    }
}
