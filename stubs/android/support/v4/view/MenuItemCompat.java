// Stand-in for the support library's MenuItemCompat: each member hands on to the framework's
// MenuItem. The screens start their refresh spinner by expanding the item's action view and stop it
// by collapsing it.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    protected MenuItemCompat() {
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
