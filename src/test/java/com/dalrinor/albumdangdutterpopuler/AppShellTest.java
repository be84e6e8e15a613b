/*
 * Exercises app-wide pieces under Robolectric: the manifest's application and its static context,
 * the market link's fallback from a market URI to the web store to a toast, the preferences
 * fragment, AspectRatioImageView's size cap inside about_layout, DetachingRecyclerView's adapter
 * release, and the manifest-declared Glide module. The market test keeps one package manager
 * across its steps, so each handler it registers stays in place for the later runs.
 */
package com.dalrinor.albumdangdutterpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void applicationStartsFromTheManifest() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AndromoApplication);
        // The static getter must return the same application context that the framework gave the
        // app.
        assertSame(app.getApplicationContext(), AndromoApplication.getContext());
    }

    @Test
    public void marketLinkFallsBackToTheWebAndThenToAToast() {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException instead of being recorded, which is what drives the link to
        // its toast.
        shadowOf(app).checkActivities(true);
        String sublink = app.getString(R.string.Market259460_sublink);

        new Market259460().runIntent(app);
        // Nothing is registered yet, so both the market and the web intents fail and only the
        // toast remains.
        assertEquals(ShadowToast.getTextOfLatestToast(), app.getString(R.string.unable_to_open_market_link));

        String web = "http://play.google.com/store/apps/" + sublink;
        // Once the web URI resolves, the link opens it even though the market URI still does not.
        canOpen(web);
        new Market259460().runIntent(app);
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());

        // The web handler is still registered, so getting the market URI here shows that the
        // market URI is tried first.
        canOpen("market://" + sublink);
        new Market259460().runIntent(app);
        assertEquals("market://" + sublink, shadowOf(app).getNextStartedActivity().getDataString());
    }

    private static void canOpen(String uri) {
        // The package manager only needs some activity that answers ACTION_VIEW for this exact
        // URI; the package and class names just have to be present.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void preferencesFragmentShowsItsEmptyScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow() attaches the fragment synchronously, so its view and preference screen exist
        // when the assertions run.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertNotNull(fragment.getView());
        assertEquals(0, fragment.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void aspectRatioImageViewKeepsTheRatioWithinTheAncestorCap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.about_layout, new FrameLayout(activity), false);
        root.setLayoutParams(new FrameLayout.LayoutParams(400, 800));
        AspectRatioImageView logo = root.findViewById(R.id.andromo_logo);
        // The intrinsic size is overridden so that the 2:1 ratio does not depend on the density
        // scaling BitmapDrawable would apply to the bitmap.
        logo.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        });
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // The cap is half the ancestor's 400 width and a quarter of its 800 height: 200 x 200.
        assertEquals(200, logo.getMeasuredWidth());
        // Width 200 fits the cap, and keeping 2:1 gives a height of 200 * 100 / 200 = 100, which
        // is under the 200 height cap.
        assertEquals(100, logo.getMeasuredHeight());

        // With no ancestor carrying the id, the walk ends at the window's root and the limits stay.
        root.setId(View.NO_ID);
        activity.setContentView(root);
        logo.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(300, logo.getMeasuredWidth());
        // The exact width of 300 stands, and the 2:1 ratio gives 300 * 100 / 200 = 150 instead of
        // the 300 offered.
        assertEquals(150, logo.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewShowsRowsAndDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.audio_main);
        DetachingRecyclerView list = activity.findViewById(R.id.recycler);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        // A RecyclerView creates its rows only during layout, so it is measured and laid out
        // before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        assertEquals("row 1", ((TextView) list.getChildAt(1)).getText().toString());

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideConfigurationPrefersArgb8888() {
        Application app = RuntimeEnvironment.getApplication();
        DecodeFormat[] chosen = new DecodeFormat[1];
        // ManifestParser reads the GlideModule classes named in the manifest's meta-data, and the
        // app must declare exactly one.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        // The anonymous builder records the format the module passes and then delegates, so the
        // test sees the module's choice without building Glide.
        modules.get(0).applyOptions(app, new GlideBuilder(app) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                chosen[0] = format;
                return super.setDecodeFormat(format);
            }
        });
        assertEquals(DecodeFormat.PREFER_ARGB_8888, chosen[0]);
    }
}
