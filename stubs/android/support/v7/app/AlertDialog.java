// Stand-in for the support library's AlertDialog under its full name: the same dialog as its
// shortened name c, with its builder c.a as AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends c {

    private AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends c.a {

        public Builder(Context context) {
            super(context);
        }
    }
}
