package com.dalrinor.albumdangdutterpopuler;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty override of a; this fragment does nothing here.
     */
    @Override
    public final void a() {

    }
}
