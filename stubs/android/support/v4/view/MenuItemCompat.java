// Stand-in for the support library's MenuItemCompat, under the member names the code calls; each
// hands on to the framework's MenuItem. The screens start their refresh spinner with b() and stop
// it with a(): the spinner is the item's collapsible action view.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    protected MenuItemCompat() {
    }

    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Expands the item's action view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
