package com.dalrinor.albumdangdutterpopuler;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A missing toolbar is only logged; the action bar block below runs on whatever
        // getSupportActionBar() returns and is skipped when that is null.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title string takes the app name as its single format argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, new Object[]{getString(R.string.app_name)}));
        }
        TextView appVersionText = (TextView) findViewById(R.id.app_version);
        if (appVersionText != null) {
            // Html.fromHtml lets the version string carry markup around the version name that
            // AppInfo reads from this context.
            appVersionText.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, new Object[]{AppInfo.getVersionName(this)})));
        }
        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The developer name is wrapped in bold tags before formatting, so Html.fromHtml
            // renders it in bold; the view is then made visible.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, new Object[]{"<b>" + "Sample Studio" + "</b>"})));
            appDeveloper.setVisibility(View.VISIBLE);
        }
        TextView buildVersionText = (TextView) findViewById(R.id.build_version);
        if (buildVersionText != null) {
            buildVersionText.setText(getString(R.string.about_dialog_build_version, new Object[]{"5.0.16/454"}));
        }
        TextView copyrightText = (TextView) findViewById(R.id.copyright);
        if (copyrightText != null) {
            copyrightText.setText(getString(R.string.about_dialog_copyright, new Object[]{"2018"}));
        }
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // GONE rather than INVISIBLE, so the notice takes no layout space while tracking is
            // off.
            analyticsNotice.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);
        }
        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }
        View aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }
        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }
        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }
        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow enabled in onCreate arrives as android.R.id.home; the activity finishes and
        // the item still goes to the superclass.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }
}
