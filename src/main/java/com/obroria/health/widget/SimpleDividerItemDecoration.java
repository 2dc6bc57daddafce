/*
 * Reserves and paints a horizontal divider under list rows. getItemOffsets adds divider-height
 * space below each row that hasDivider allows. onDraw paints a rectangle for each attached child
 * that passes the same test, from the parent's left padding to its right padding. Because both use
 * one test, the reserved space and the painted lines stay in step.
 */
package com.obroria.health.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A thin grey line under each row of a vertical list; with lastDivider false the last row has none.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int height;
    private final boolean lastDivider;

    public SimpleDividerItemDecoration(Context context) {
        this(context, true);
    }

    public SimpleDividerItemDecoration(Context context, boolean lastDivider) {
        this.lastDivider = lastDivider;
        // One density-scaled pixel, never less than 1: density 2.625 rounds to 3, and 0.75 rounds
        // to 1.
        height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        paint.setColor(0xFFE0E0E0);
    }

    private boolean hasDivider(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        // Without lastDivider, only the row at the adapter's last position is skipped. A child
        // being removed reports NO_POSITION (-1), which is below that limit, so it keeps a
        // divider.
        return lastDivider || position < parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, hasDivider(view, parent) ? height : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDivider(child, parent)) {
                int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + height, paint);
            }
        }
    }
}
