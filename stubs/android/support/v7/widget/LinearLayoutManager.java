// Stand-in for the support library's LinearLayoutManager: the vertical list that the RecyclerView
// stand-in (a ListView) already lays out; it scrolls that list and reports its rows.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        recyclerView.setSelection(position);
    }

    /** The first row shown whole, or NO_POSITION when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            // These bounds ignore padding, unlike the library, which by default measures from
            // inside the list's padding.
            if (child.getTop() >= 0 && child.getBottom() <= recyclerView.getHeight()) {
                return recyclerView.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
