package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoAboutActivityTest {

    /**
     * Runs after each test so that a test which turns tracking off does not leave analytics
     * disabled for tests that run later.
     */
    @After
    public void enableAnalytics() {
        Analytics.enable();
    }

    private static AndromoAboutActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndromoAboutActivity.class);
        // setup() takes the activity through create, start and resume, so its views and action bar
        // exist before any assertion reads them.
        return Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheAppsFactsAndClosesOnUp() {
        AndromoAboutActivity activity = open();
        assertEquals("About Album Dangdut Terpopuler", activity.getActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(activity, R.id.app_version));
        TextView developer = activity.findViewById(R.id.app_developer);
        Spanned spanned = (Spanned) developer.getText();
        StyleSpan[] spans = spanned.getSpans(0, spanned.length(), StyleSpan.class);
        assertEquals("Developed by Sample Studio", spanned.toString());
        // The first StyleSpan must be bold and, as the next line checks, must cover exactly the
        // studio name rather than the whole line.
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals("Sample Studio", spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString());
        assertEquals("Build 5.0.16/454", text(activity, R.id.build_version));
        assertTrue(text(activity, R.id.copyright).endsWith("2018"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.analytics_notice).getVisibility());

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hidesTheAnalyticsNoticeWhileAnalyticsIsOff() {
        // Set before open(), so tracking is already off when the activity is created and lays out
        // the notice.
        AndromoApplication.updateTracking(false);
        assertEquals(View.GONE, open().findViewById(R.id.analytics_notice).getVisibility());
    }

    private static String text(AndromoAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
