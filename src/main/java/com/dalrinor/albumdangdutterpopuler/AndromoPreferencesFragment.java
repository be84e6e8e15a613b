package com.dalrinor.albumdangdutterpopuler;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty override of onCreatePreferences; this fragment does nothing here.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
