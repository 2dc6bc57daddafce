/*
 * Shows FAQ entries as rows of question and answer. Entries are fetched in pages from the FAQ list
 * URL and appended to the existing list. loadData sends the request, and parsing and display
 * happen in the reply callback.
 */
package com.obroria.health.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obroria.health.R;
import com.obroria.health.bean.WRFAQ;
import com.obroria.health.request.NetworkService;
import com.obroria.health.request.UrlType;
import com.obroria.health.widget.DefaultStyleViewHolder;

import prirorex.library.network.JsonParser;
import prirorex.library.network.NetworkUtils;

import java.util.List;

public class FAQAdapter extends CommonAdapter<WRFAQ> {
    public FAQAdapter(final Context context){
        super(context,R.layout.item_list_style_sub);
        this.setSource(new WRAdapterSource() {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                WRFAQ faq= FAQAdapter.this.getDataArray().get(position);
                DefaultStyleViewHolder h=(DefaultStyleViewHolder) holder;
                h.textView.setText(faq.getQuestion());
                h.detailTextView.setText(faq.getAnswer());
            }

            @Override
            public RecyclerView.ViewHolder createViewHolder(View v) {
                return new DefaultStyleViewHolder(v);
            }
        });
    }
    public void loadData(){
        NetworkService.defaultService();
        final String format= NetworkService.GetFormatUrl(UrlType.urlGetFAQList);
        // The start index is pageNO*pageSize, so page 1 of 20 starts at 20. pageNO is used as is.
        int start=pageNO*pageSize;
        String url=String.format(format,start, pageSize);

        NetworkUtils.request(this.context,url, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String reply) {
                JsonParser parser=new JsonParser(reply);
                // Replies that fail the parser's success check are dropped without any change.
                if(parser.isSuccess()){
                    String json=parser.resultObject.toString();
                    Gson gson=new Gson();
                    // The TypeToken lets Gson build a List of WRFAQ objects rather than a list of
                    // untyped maps.
                    List<WRFAQ> list=gson.fromJson( json,new TypeToken<List<WRFAQ>>() {}.getType());
                    // New items go after the existing rows, and an empty page triggers no refresh.
                    if(list.size()>0){
                        FAQAdapter.this.getDataArray().addAll(list);
                        FAQAdapter.this.notifyDataSetChanged();
                    }
                }
            }
        });

    }
}
