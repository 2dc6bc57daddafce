/*
 * Builds one equal-width TextView for each entry in TEXTS inside this LinearLayout and keeps
 * currentIndex as the selection. A click finds the tapped child's index, repaints every segment
 * through update and then tells the listener. The listener therefore sees the new colours and an
 * updated getCurrentIndex. The selection changes only by tapping, since there is no setter.
 */
package prirorex.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Two segments side by side, 0 手机 and 1 邮箱; the chosen one is filled.
 */
public class SegmentControl extends LinearLayout implements View.OnClickListener {
    private static final String[] TEXTS = {"手机", "邮箱"};
    private static final int COLOR = 0xff2a9df4;
    private int currentIndex = 0;
    private OnSegmentControlClickListener listener;

    public interface OnSegmentControlClickListener {
        void onSegmentControlClick(int index);
    }

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        for (String text : TEXTS) {
            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(padding, padding, padding, padding);
            textView.setOnClickListener(this);
            // Width 0 with weight 1 splits the row evenly between the segments.
            addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        update();
    }

    public void setOnSegmentControlClickListener(OnSegmentControlClickListener listener) {
        this.listener = listener;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public void onClick(View view) {
        // The index is the child's place in this layout, so it lines up with TEXTS only while no
        // other views are added; tapping the selected segment again still calls the listener.
        currentIndex = indexOfChild(view);
        update();
        if (listener != null) {
            listener.onSegmentControlClick(currentIndex);
        }
    }

    private void update() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView textView = (TextView) getChildAt(i);
            textView.setBackgroundColor(i == currentIndex ? COLOR : 0xffffffff);
            textView.setTextColor(i == currentIndex ? 0xffffffff : COLOR);
        }
    }
}
