/*
 * Lists fourteen body-region labels for selection and maps a chosen row back to its region code
 * through arrays aligned by index.
 */
package com.obroria.health.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obroria.health.R;
import com.obroria.health.widget.DefaultStyleViewHolder;

import java.util.Arrays;

public class TreatBodyCodeListAdapter extends  CommonAdapter<String> {
    /**
     * codeArray[i] is the code for row i, whose label is descArray[i]; codes repeat, so rows 2 and
     * 3 both give shoulder.
     */
    final  String[] codeArray = {"head", "neck", "shoulder", "shoulder", "scapular", "scapular",
            "lumbar", "elbow", "elbow",
            "hand", "hip", "hand",
            "thigh", "thigh"};

    final String[] descArray = {"头部", "颈部", "肩部", "肩部", "肩胛", "肩胛",
            "腰脊", "手肘", "手肘", "手", "臀部", "手",
            "大腿", "大腿"};

    final int[] xVals = {297, 297, 175, 428, 230, 373,
                306, 110, 508, 40,
                306, 590, 230, 392};

    final int[] yVals = {1290, 1200, 1115, 1125, 1044, 1044,
                875, 849, 872, 675,
                728, 680, 561, 561};

    public TreatBodyCodeListAdapter(Context context) {
        super(context, R.layout.item_list_style_1);
        // Rows are the descArray labels in order, so a row position is also its index into
        // codeArray.
        getDataArray().addAll(Arrays.asList(descArray));

        setSource(new WRAdapterSource() {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                String item = getDataArray().get(position);
                ((DefaultStyleViewHolder)holder).textView.setText(item);
            }

            @Override
            public RecyclerView.ViewHolder createViewHolder(View itemView) {
                return new DefaultStyleViewHolder(itemView);
            }
        });
    }

    public String getCode(int index) {
        // Accepts indexes 0 to 13 only; any other value throws ArrayIndexOutOfBoundsException.
        return  codeArray[index];
    }
}
