/*
 * Shows assessment results as one progress row per measured item, followed by a single footer row
 * with the overall verdict. Callers add rows with addData, and each row compares the user's value
 * with a target. getResult combines all rows into the verdict that the footer shows. Binding runs
 * through an anonymous WRAdapterSource that branches on getItemViewType: positions inside the data
 * become progress rows, and the one extra position from getItemCount becomes the footer. When a
 * Training object was passed in, the footer button opens a rehab screen for it.
 */
package com.obroria.health.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obroria.common.Global;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.activities.BaseActivity;
import com.obroria.health.bean.PreventIndexData;
import com.obroria.health.widget.AssessResultViewHolder;
import com.obroria.health.widget.DefaultStyleViewHolder;

import java.util.Locale;

public class AssessResultAdapter extends CommonAdapter<Object>{
    String projectName;
    /**
     * One assessment row: a target value, the user's value, a title and a unit label that both
     * values share.
     */
    class AssessResult{
        public String title;
        public int value;
        public int userValue;
        public String unit;
        public AssessResult(){}
        /**
         * A value below target fails. Otherwise the user value, as an integer percent of the
         * target, decides excellent. Example: target 50 and user 60 give 60*100/50 = 120, which is
         * compared with Global.AssessExcellentRatio. A user value of 49 fails before any percent
         * is taken.
         */
        public WREnum.AssessResult getResult(){
            WREnum.AssessResult r=WREnum.AssessResult.pass;
            if(userValue<value){
                r= WREnum.AssessResult.fail;
            } else if (userValue*100/value>=Global.AssessExcellentRatio) {
                r= WREnum.AssessResult.excellent;
            }
            return r;
        }
    }
    /**
     * Optional. When null, this code never makes the footer button visible.
     */
    PreventIndexData.Training data;
    public AssessResultAdapter(final Context context, String projectName, PreventIndexData.Training data){
        super(context,R.layout.item_list_assess_result);
        this.data=data;
        this.projectName=projectName;
        this.setSource(new WRAdapterSource() {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                int type=getItemViewType(position);
                if(type==ItemType.normal.ordinal()){
                    AssessResult record= (AssessResult) getDataArray().get(position);
                    AssessResultViewHolder h= (AssessResultViewHolder) holder;
                    WREnum.AssessResult r=record.getResult();
                    // Percent of target, scaled so that Global.AssessMaxRatio percent maps to 100.
                    // Multiplying before dividing keeps integer precision. Example: if that ratio
                    // were 200, user 60 against target 50 gives 600000/10000 = 60.
                    int value=record.userValue*100*100/(record.value*Global.AssessMaxRatio);
                    h.progressBar.setProgress(value);
                    h.progressBar.setDefaultColor(0xffffffff,false);
                    int color=r.getColor(context);
                    h.progressBar.setProgressColor(color,false);
                    h.textView.setText(record.title);
                    String string=String.format(Locale.getDefault(),"%s: %d %s\n%s: %d %s",
                            context.getString(R.string.assess_dest),record.value,record.unit,
                            context.getString(R.string.assess_value),record.userValue,record.unit);
                    h.detailTextView.setText(string);
                }else {
                    DefaultStyleViewHolder h = (DefaultStyleViewHolder) holder;
                    WREnum.AssessResult r = getResult();
                    h.textView.setText(r.description(context));
                    h.textView.setTextColor(r.getColor(context));
                    String detail;
                    if (r == WREnum.AssessResult.fail) {
                        detail = context.getString(R.string.assess_result_failed);
                    } else {
                        detail = context.getString(R.string.assess_result_success);
                    }
                    // projectName is passed twice, so both placeholders the chosen string may hold
                    // are filled.
                    detail = String.format(Locale.getDefault(), detail, projectName,projectName);
                    h.detailTextView.setText(detail);
                    h.detailTextView.setTextColor(r.getColor(context));
                    if(AssessResultAdapter.this.data!=null) {
                        Button button = (Button) h.rootView.findViewById(R.id.ok);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // This cast requires the adapter to be built with a BaseActivity
                                // context.
                                BaseActivity activity = (BaseActivity) context;
                                activity.showRehabWithDisease(AssessResultAdapter.this.data,false);
                            }
                        });
                        button.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public RecyclerView.ViewHolder createViewHolder(View v) {
                return new AssessResultViewHolder(v);
            }
        });
    }

    /**
     * Overall verdict: fail as soon as any record is below its target, otherwise excellent when
     * the average percent reaches 110, else pass.
     */
    WREnum.AssessResult getResult(){
        // Each record's percent is truncated before averaging. Example: records 60/50 and 50/50
        // give 120 + 100 = 220, averaged to 110. A failing record stops the loop with only a
        // partial sum, and that sum is then ignored.
        WREnum.AssessResult r=WREnum.AssessResult.pass;
        int percentage=0;
        for(int i=0;i<getDataArray().size();i++){
            AssessResult record= (AssessResult) getDataArray().get(i);
            percentage+=record.userValue*100/record.value;
            if(record.userValue<record.value){
                r= WREnum.AssessResult.fail;
                break;
            }
        }
        // Guards against dividing by zero for an empty list, in which case percentage stays 0.
        if(getDataArray().size()>0){
            percentage/=getDataArray().size();
        }
        if(r!= WREnum.AssessResult.fail&&percentage>=Global.AssessExcellentRatio){
            r= WREnum.AssessResult.excellent;
        }
        return r;
    }

    @Override
    public int getItemViewType(int position) {
        // The one position past the data, added by getItemCount, is the footer.
        if(position>=getDataArray().size()){
            return ItemType.footer.ordinal();
        }
        return ItemType.normal.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Normal rows use the base inflation of item_list_assess_result through the source. The
        // footer uses its own layout and holder and gets no row click listener.
        if(i== ItemType.normal.ordinal()){
            return super.onCreateViewHolder(viewGroup,i);
        }
        View view= LayoutInflater.from(context).inflate(R.layout.ui_footer_assess_result,viewGroup,false);
        return new DefaultStyleViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return super.getItemCount()+1;
    }


    /**
     * Appends one row without notifying the adapter, so rows added after display need a notify
     * call from the caller.
     */
    public void addData(String title,int value,int userValue,String unit){
        AssessResult r=new AssessResult();
        r.title=title;
        r.value=value;
        r.userValue=userValue;
        r.unit=unit;
        getDataArray().add(r);

    }

}
