/*
 * Generic RecyclerView adapter that keeps items in a list and hands view holder creation and
 * binding to a WRAdapterSource set after construction. Subclasses pass a row layout, call
 * setSource in their constructor and fill getDataArray(). Every row view forwards clicks to one
 * listener and carries its position as a tag.
 */
package com.obroria.health.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

public class CommonAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{
    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view);
    }
    protected int itemLayout;
    public interface WRAdapterSource{
        void onBindViewHolder(RecyclerView.ViewHolder holder, int i);
        RecyclerView.ViewHolder createViewHolder(View v);
    }
    /**
     * Because this is a LinkedList, get(position) walks the list, so binding cost grows with the
     * position.
     */
    protected List<T> dataArray=new LinkedList<>();
    protected WRAdapterSource source;

    protected OnRecyclerViewItemClickListener onItemClickListener=null;
    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener){
        this.onItemClickListener=listener;
    }

    public enum ItemType{
        normal,
        header,
        footer;
    }
    protected Context context;
    /**
     * Paging state for subclasses, which compute the request offset as pageNO*pageSize.
     */
    protected int pageNO;
    protected int pageSize=20;
    protected boolean hasNoMoreData=false;
    public CommonAdapter(Context context,int itemLayout){
        this.context=context;
        this.itemLayout=itemLayout;
    }
    public void setSource(WRAdapterSource s){
        this.source=s;
    }
    public List<T> getDataArray(){
        return  dataArray;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view= LayoutInflater.from(context).inflate(itemLayout,viewGroup,false);
        // Without a source the holder stays null, so setSource has to run before the list asks for
        // views.
        RecyclerView.ViewHolder holder=null;
        if(source!=null){
            holder=source.createViewHolder(view);
        }
        view.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if(source!=null){
            source.onBindViewHolder(holder, i);
        }
        // Set after the delegate binds, so the tag holds the current position whenever onClick
        // reads it.
        holder.itemView.setTag(i);
    }

    @Override
    public int getItemCount() {
        return dataArray.size();
    }

    @Override
    public void onClick(View view) {
        if (onItemClickListener != null)
        {
            onItemClickListener.onItemClick(view);
        }
    }
}
