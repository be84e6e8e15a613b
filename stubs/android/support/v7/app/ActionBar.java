// Stand-in for the support library's ActionBar, under the member names the code calls; each hands
// on to the framework's android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void a() {
        bar.show();
    }

    /** Shows the title. */
    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }

    /** Uses the logo in place of the icon, or not. */
    public void c(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    /** Shows home as Up, or not. */
    public void a(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** Makes the home button clickable, or not. */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
