/*
 * Draws a column chart and a list for one assessment's detail records. show() leaves the records
 * in the static field and sets the title extra. onCreate builds one colored column per record from
 * that field, pads the chart to seven columns and labels the x axis with each record's short date.
 * It then hands the same list to the recycler view's adapter, and onDestroy drops the field once
 * the screen is finishing.
 */
package com.obroria.health.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obroria.common.Global;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.adapter.ProgressAssessDetailAdapter;
import com.obroria.health.bean.WRAssessDetail;
import com.obroria.health.bean.WRAssessInfo;
import com.obroria.health.widget.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.view.ColumnChartView;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ProgressAssessDetailActivity extends BaseActivity {

    @ViewInject(R.id.chart)
    ColumnChartView chartView;

    @ViewInject(R.id.recycler_view)
    RecyclerView recyclerView;

    private ValueShape shape = ValueShape.CIRCLE;

    /**
     * The list is handed over through this static field instead of the intent. show() sets it and
     * onDestroy clears it when the screen closes, not when it is recreated (e.g. on rotation). In a
     * recreated process it is null, and the chart is skipped.
     */
    public static List<WRAssessDetail> wrAssessDetailList = null;

    public static void show(Context context, WRAssessInfo assessInfo, List<WRAssessDetail> assessDetailList) {
        wrAssessDetailList = assessDetailList;
        Intent intent = new Intent(context, ProgressAssessDetailActivity.class);
        // The title reads as the assess label, a hyphen and the project name.
        intent.putExtra("title", context.getResources().getString(R.string.main_well_assess) + "-" + assessInfo.projectName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_assess_detail);

        x.view().inject(this);
        if (wrAssessDetailList != null){
            int size = wrAssessDetailList.size();
            List<Column> columnList = new ArrayList<>();

            for(int i = 0; i < size; i++){
                List<SubcolumnValue> values = new ArrayList<>();
                WRAssessDetail assessDetail = wrAssessDetailList.get(i);
                // Each record becomes a column with a single subcolumn, whose height is the
                // record's average value and whose color comes from its assessment result.
                float value = assessDetail.getAvgValue();
                int color = WREnum.getAssessResultColor(this, assessDetail.getResult());
                SubcolumnValue subcolumnValue = new SubcolumnValue(value, color);
                // The date label is also set on the value, but labels are turned off for the
                // column, so the visible dates come from the x axis built below.
                subcolumnValue.setLabel(Global.shortDateString(assessDetail.createTime));
                values.add(subcolumnValue);
                Column column = new Column();
                column.setHasLabels(false);
                column.setHasLabelsOnlyForSelected(false);
                column.setValues(values);
                columnList.add(column);
            }

            // Short lists are padded with empty columns up to seven: three records gain four blank
            // columns, and seven or more records add nothing.
            if (columnList.size() < 7) {
                for (int i = 0; i < 7 - size; i++) {
                    Column column = new Column();
                    column.setHasLabels(false);
                    column.setHasLabelsOnlyForSelected(false);
                    columnList.add(column);
                }
            }

            ColumnChartData data = new ColumnChartData(columnList);
            List<AxisValue> xValues = new ArrayList<>();
            int index = 0;
            // Axis labels go only to the real records, at indexes 0 to size - 1, so the padding
            // columns stay unlabeled.
            for (WRAssessDetail assessDetail : wrAssessDetailList){
                AxisValue axisValue = new AxisValue(index++);
                axisValue.setLabel(Global.shortDateString(assessDetail.createTime));
                xValues.add(axisValue);
            }
            Axis axisX = new Axis();
            axisX.setHasTiltedLabels(true);
            axisX.setTextColor(getResources().getColor(R.color.gray));
            // The axis allows labels of up to ten characters and tilts them, so neighboring date
            // labels have room.
            axisX.setMaxLabelChars(10);
            axisX.setValues(xValues);

            data.setAxisXBottom(axisX);
            chartView.setColumnChartData(data);
        }

        // The adapter gets the same static list that fed the chart, which is null here when the
        // chart was skipped.
        ProgressAssessDetailAdapter adapter = new ProgressAssessDetailAdapter(this,wrAssessDetailList);
        // A fixed size tells the recycler view that its own size does not change with adapter
        // content, so it can skip re-measuring on updates.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
    }

    @Override
    protected String getPageName() {
        return WREnum.WELLPage.progress_assess_detail.toPageName();
    }

    @Override
    protected void onDestroy() {
        // Cleared before super, so the static field does not keep the details after the screen
        // closes; a screen destroyed only to be recreated still needs them.
        if (isFinishing()) {
            wrAssessDetailList = null;
        }
        super.onDestroy();
    }
}
