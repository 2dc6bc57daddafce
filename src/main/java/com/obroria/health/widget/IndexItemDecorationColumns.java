/*
 * Pads each grid item by the same spacing on all four sides, except that the item at adapter
 * position 0 gets no padding when the banner flag is set.
 */
package com.obroria.health.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class IndexItemDecorationColumns extends RecyclerView.ItemDecoration {


    private int mSizeGridSpacingPx;
    private int mGridSize;

    private boolean mNeedLeftSpacing = false;
    boolean hasBanner = false;
    public IndexItemDecorationColumns(int gridSpacingPx, int gridSize, boolean hasBanner) {
        mSizeGridSpacingPx = gridSpacingPx;
        mGridSize = gridSize;
        this.hasBanner = hasBanner;
    }

    public IndexItemDecorationColumns(int gridSpacingPx, int gridSize) {
        this(gridSpacingPx, gridSize, false);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
        // getChildAdapterPosition returns NO_POSITION (-1) for a view no longer in the adapter;
        // that never equals 0, so such a view gets the normal spacing.
        int pos = parent.getChildAdapterPosition(view);
        if(hasBanner && pos == 0){
            outRect.set(0, 0, 0, 0);
        }else{
            // Example: with 8 px spacing two neighbouring items sit 16 px apart, since each adds 8
            // px on its facing side, while the outer edges of the grid get only 8 px.
            outRect.set(mSizeGridSpacingPx, mSizeGridSpacingPx, mSizeGridSpacingPx, mSizeGridSpacingPx);
        }

    }

}
