// Stand-in for the support library's AppCompatActivity: a framework Activity whose support action
// bar hands on to the framework's android.app.ActionBar.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // Each call wraps the bar anew, unlike the library, which keeps and returns one instance.
        return bar == null ? null : new ActionBar(bar);
    }
}
