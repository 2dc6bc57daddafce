/*
 * Shows a treatment's rehabilitation plan as a list of twelve-hour slots and lets the user check
 * in on the slot that holds the present time. The constructor rounds the plan's creation time down
 * to midnight or noon and builds count + 1 slot boundaries, so row i spans boundaries i and i + 1
 * while getItemCount returns count. Binding and clicks both pass a row's two boundaries to
 * getState, which compares them with the recorded check-in times and the device clock. A click on
 * the current slot posts a check-in, records it locally, refreshes the rows and then loads
 * feedback questions to open the feedback screen. The context must be a BaseActivity, since clicks
 * and requests cast it to one for the progress indicator.
 */
package com.obroria.health.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obroria.common.WRCallBack;
import com.obroria.health.R;
import com.obroria.health.activities.BaseActivity;
import com.obroria.health.activities.ProTreatRehabFeedbackActivity;
import com.obroria.health.bean.WRProTreat;
import com.obroria.health.bean.WRProTreatFeedback;
import com.obroria.health.bean.WRProTreatRehab;
import com.obroria.health.request.ProTreatRequest;
import com.obroria.health.widget.RehabViewHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 专病治疗康复项目服务的适配器。
 * @see WRProTreatRehab
 */
public class ProTreatRehabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    protected Context context;
    /**
     * Supplies createTime and count for the slots, the check-in times read by getState and the ids
     * sent in requests; check-ins made here are appended to its checkDate list.
     */
    protected WRProTreatRehab proTreatRehab;
    /**
     * Slot boundaries twelve hours apart in ascending order, holding count + 1 entries so the last
     * row still has an end.
     */
    protected List<Date> futureDateList = new LinkedList<Date>();

    public ProTreatRehabAdapter(Context context, WRProTreatRehab proTreatRehab) {
        this.context = context;
        this.proTreatRehab = proTreatRehab;

        // 计算基准时间，小于12点的为0点，不小于12点的为12点
        Date startDate = proTreatRehab.createTime;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Example: a creation time of 15:40 gives hour 15, so the base becomes 12:00 of the same
        // day; 09:10 would become 00:00.
        if (hour < 12) hour = 0; else hour = 12;
        // Writing the time out with minutes and seconds fixed at zero and parsing it back drops
        // the minutes, seconds and milliseconds of createTime.
        String dateString = String.format(Locale.getDefault(),
                "%04d-%02d-%02d %02d:00:00",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                hour
        );
        startDate = getDateFromString(dateString);
        // 计算出未来所有的日期
        futureDateList.add(startDate);
        // Adds count boundaries after the start, giving count + 1 in all.
        for (int i = 0; i < proTreatRehab.count; i ++) {
            calendar.setTime(startDate);
            // Each boundary is measured from the start, not from the previous one, and the lenient
            // Calendar carries hours past 23 into later days. Example with base 12:00 and count 3:
            // i = 0 sets hour 24 (00:00 next day), i = 1 sets 36 (12:00 next day), i = 2 sets 48
            // (00:00 two days on).
            calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) + (i + 1) * 12);
            futureDateList.add(calendar.getTime());
        }
    }

    /**
     * 更新数据
     * @param proTreatRehab 要更新的数据
     */
    public void setProTreatRehab(WRProTreatRehab proTreatRehab) {
        // The slot boundaries are worked out again from the new createTime and count.
        this.proTreatRehab = proTreatRehab;
        // Only the list built by the temporary adapter's constructor is kept; the adapter itself
        // is not used further.
        futureDateList = new ProTreatRehabAdapter(context, proTreatRehab).futureDateList;
    }

    /**
     * True once the plan's currentTime is past the end of the last slot. This reads
     * proTreatRehab.currentTime, while getState uses the device clock.
     */
    public boolean isOverTime() {
        return proTreatRehab.currentTime.after(futureDateList.get(futureDateList.size() - 1));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_list_protreat_rehab, parent, false);
        RecyclerView.ViewHolder viewHolder = new RehabViewHolder(context , rootView);
        // The adapter handles every row click itself; onBindViewHolder stores the row position as
        // the view's tag for onClick to read.
        rootView.setOnClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RehabViewHolder rehabViewHolder = (RehabViewHolder) holder;
        Date preDate = futureDateList.get(position);
        // position + 1 is always in range because the list holds one more entry than getItemCount
        // returns.
        Date nextDate = futureDateList.get(position + 1);

        RehabViewHolder.State state = getState(preDate, nextDate);
        rehabViewHolder.setData(preDate, state);

        // The tag is set on every bind, so a recycled view reports its current position when
        // clicked.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        // One row per slot; the extra boundary in futureDateList only closes the last slot.
        return proTreatRehab.count;
    }

    @Override
    public void onClick(View v) {
        final int position = (int) v.getTag();
        Date preDate = futureDateList.get(position);
        Date nextDate = futureDateList.get(position + 1);
        // The state is worked out again at click time, so a slot that has ended since it was bound
        // no longer starts a check-in.
        RehabViewHolder.State state = getState(preDate, nextDate);
        final BaseActivity baseActivity = (BaseActivity) context;
        // Only the slot containing the present time can be checked in; done, missed and future
        // rows ignore clicks.
        if (state == RehabViewHolder.State.current) {
            baseActivity.showProgress(null);
            checkRehab();
        }
    }

    void checkRehab() {
        // The check-in is always sent with the UnFinish state.
        WRProTreat.FinishedState state = WRProTreat.FinishedState.UnFinish;
        final BaseActivity baseActivity = (BaseActivity) context;
        baseActivity.showProgress(null);
        ProTreatRequest.checkRehab(context, proTreatRehab.indexId, state, new WRCallBack.OnRequestFinished() {

            @Override
            public void onSuccess(Object object) {
                // The local record uses the device time, so getState finds it inside the current
                // slot and the row turns to done on the refresh below without a reload.
                proTreatRehab.checkDate.add(new Date());
                notifyDataSetChanged();
                // The progress indicator stays up until the feedback request finishes too; both of
                // its outcomes hide it.
                ProTreatRequest.fetchFeedbackQuestions(context, proTreatRehab.diseaseId, new WRCallBack.OnRequestFinished() {
                    @Override
                    public void onSuccess(Object object) {
                        baseActivity.hideProgress();
                        ProTreatRehabFeedbackActivity.show(context, proTreatRehab.indexId, (WRProTreatFeedback) object);
                    }

                    @Override
                    public void onFailed(String errorText) {
                        baseActivity.hideProgress();
                    }
                });
            }

            @Override
            public void onFailed(String errorText) {
                // A failed check-in leaves checkDate and the rows unchanged.
                baseActivity.hideProgress();
            }
        });
    }

    /**
     * 将字符串转为日期。
     * @param dateString 指定的日期字符串
     * @return 解析后得到的日期
     */
    Date getDateFromString(String dateString) {
        // Parses in the device's default time zone, the same zone Calendar.getInstance used to
        // split createTime. On a parse error the stack trace is printed and null is returned.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = format.parse(dateString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 根据日期获取表格的状态。
     * @param preDate 时间区间的首个时刻
     * @param nextDate 时间区间的末尾时刻
     * @return 该日期对应的表格状态。
     */
    RehabViewHolder.State getState(Date preDate, Date nextDate) {
        // Starts as current, which stays only when the slot has no check-in and now lies inside
        // it.
        RehabViewHolder.State state = RehabViewHolder.State.current;
        boolean isChecked = false;
        for (Date date : proTreatRehab.checkDate) {
            // Both ends are inclusive, so a check-in exactly on a shared boundary counts for both
            // neighbouring slots.
            if (date.compareTo(preDate) >= 0 && date.compareTo(nextDate) <= 0) {
                isChecked = true;
                break;
            }
        }

        if (isChecked) {
            state = RehabViewHolder.State.done;
        } else {
            Date date = new Date();
            // Example for a slot from 12:00 to 00:00 with no check-in: 00:30 after it gives miss,
            // 11:00 before it gives future and 18:00 leaves current.
            if (date.compareTo(nextDate) > 0)
                state = RehabViewHolder.State.miss;
            else if (date.compareTo(preDate) < 0)
                state = RehabViewHolder.State.future;
        }
        return state;
    }
}
