package prirorex.library.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A vertical list that, when the RecyclerView wraps its content (as inside a ScrollView), measures
 * all of its rows; LinearLayoutManager does so itself since auto-measure came in.
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    public FullyLinearLayoutManager(Context context) {
        super(context);
    }
}
