// Stand-in for the support library's PreferenceFragmentCompat: the framework's PreferenceFragment,
// which gives itself an empty preference screen and then calls onCreatePreferences to fill it.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
        // rootKey is always null here, where the library passes the root key from the fragment's
        // arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    /** Fills the preference screen; rootKey names a nested screen to show, null for the whole. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
