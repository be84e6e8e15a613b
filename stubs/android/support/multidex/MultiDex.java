// Stand-in for the support library's MultiDex: the framework loads every dex file itself, so
// installing has nothing left to do.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    /**
     * Unlike the library, which on VMs without native multidex loads the secondary dex files, this
     * stub does nothing on any VM.
     */
    public static void install(Context context) {
    }
}
