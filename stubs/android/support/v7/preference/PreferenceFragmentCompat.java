// Stand-in for the support library's PreferenceFragmentCompat: the framework's PreferenceFragment,
// which gives itself an empty preference screen and then calls a() to fill it.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
        a();
    }

    /** Fills the preference screen. */
    public abstract void a();
}
