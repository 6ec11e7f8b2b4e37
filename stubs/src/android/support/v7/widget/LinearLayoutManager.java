/*
 * Stand-in for the Android Support Library's LinearLayoutManager: scrolls the RecyclerView stand-in's
 * ListView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.widget.ListView;

public class LinearLayoutManager {
    ListView list;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (list != null) {
            list.setSelection(position);
        }
    }

    /** The first row shown whole, or -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (list == null || list.getChildCount() == 0) {
            return -1;
        }
        int first = list.getFirstVisiblePosition();
        // Only the first row's top edge is checked here, unlike the library, which also requires
        // its bottom edge to fit.
        if (list.getChildAt(0).getTop() >= list.getPaddingTop()) {
            return first;
        }
        return list.getChildCount() > 1 ? first + 1 : -1;
    }
}
