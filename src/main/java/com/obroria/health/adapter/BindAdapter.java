/*
 * Lists account binding rows for phone, WeChat and QQ, plus a final log-off row. Row text and the
 * bound indicator are computed from WRUserInfo.selfInfo() at bind time, so a rebind reflects the
 * current login state. Every row, including the footer, forwards clicks to one listener, and the
 * row position is stored in the view's tag for that listener to read.
 */
package com.obroria.health.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obroria.health.R;
import com.obroria.health.bean.WRUserInfo;
import com.obroria.health.widget.BindViewHolder;

public class BindAdapter extends RecyclerView.Adapter<BindViewHolder> implements View.OnClickListener{
    /**
     * Filled in the constructor in the same order as iconResIdArray: index 0 is phone, 1 is
     * WeChat, 2 is QQ.
     */
    String[] itemTitles=null;
    final int[] iconResIdArray={R.mipmap.phone,R.mipmap.wechat,R.mipmap.qq};
    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view);
    }

    protected OnRecyclerViewItemClickListener onItemClickListener=null;
    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener){
        this.onItemClickListener=listener;
    }
    /**
     * The ordinals serve as view type ids: normal is 0 and footer is 1.
     */
    public enum ItemType{
        normal,
        footer;
    }
    protected Context context;
    protected int pageNO;
    protected int pageSize=20;
    protected boolean hasNoMoreData=false;

    public BindAdapter(Context context) {
        this.context=context;
        this.itemTitles=new String[3];
        itemTitles[0]=context.getString(R.string.bind_phone);
        itemTitles[1]=context.getString(R.string.bind_wechat);
        itemTitles[2]=context.getString(R.string.bind_qq);
    }

    @Override
    public BindViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Both layouts are wrapped in BindViewHolder, so the log-off layout has to provide the
        // textView the footer branch sets.
        View view= LayoutInflater.from(context).inflate(i==ItemType.normal.ordinal() ? R.layout.item_list_bind:R.layout.item_list_log_off,viewGroup,false);
        BindViewHolder holder=new BindViewHolder(view);
        view.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(BindViewHolder holder, int i) {
        int type=getItemViewType(i);
        if(type==ItemType.normal.ordinal()){
            String title=itemTitles[i];
            String phone= WRUserInfo.selfInfo().phone;
            // For the phone row, a stored number replaces the label even when the user is not
            // logged in.
            if(!TextUtils.isEmpty(phone)&&i==0){
                title=phone;
            }
            holder.imageView.setImageResource(iconResIdArray[i]);
            // The indicator stays hidden unless the user is logged in and the matching account
            // field is non-empty.
            int visibility= View.GONE;
            if(WRUserInfo.selfInfo().isLogged()) {
                switch (i){
                    case 0:
                        if(!TextUtils.isEmpty(WRUserInfo.selfInfo().phone)) {
                            visibility =View.VISIBLE;
                        }
                        break;

                    case 1:
                        if(!TextUtils.isEmpty(WRUserInfo.selfInfo().wechat)){
                            visibility=View.VISIBLE;
                            // Prefixes the label with the already string to mark the account as
                            // bound.
                            title=context.getString(R.string.already)+title;
                        }
                        break;
                    case 2:
                        if(!TextUtils.isEmpty(WRUserInfo.selfInfo().qq)){
                            visibility=View.VISIBLE;
                            title=context.getString(R.string.already)+title;
                        }
                        break;
                }
            }
            holder.indicator.setVisibility(visibility);
            holder.textView.setText(title);
        }else {
            holder.textView.setText(context.getString(R.string.login_off));
            holder.textView.setTextColor(context.getResources().getColor(R.color.theme));
            holder.textView.setGravity(Gravity.CENTER);
        }
        // The position tag lets the click listener tell the rows apart; tag 3 is the log-off row.
        holder.itemView.setTag(i);
    }

    @Override
    public int getItemCount() {
        // Three fixed rows plus the log-off footer gives 4.
        return itemTitles.length+1;
    }

    @Override
    public int getItemViewType(int position) {
        if(position>=itemTitles.length){
            return ItemType.footer.ordinal();
        }
        return ItemType.normal.ordinal();
    }

    @Override
    public void onClick(View view) {
        if (onItemClickListener != null)
        {
            onItemClickListener.onItemClick(view);
        }
    }
}
