/*
 * Answers which store the build targets by comparing the package-level store string, and opens
 * store links with a fallback. open() reports whether an activity took the VIEW intent, which lets
 * openMarketLink try the second link and show a toast only when both fail.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links. Which store the app is built for is the setting {@link #store}: Google Play unless
 * set otherwise.
 */
public final class MarketUtils {
    private static final String GOOGLE_PLAY = "google";
    private static final String AMAZON = "amazon";
    private static final String CUSTOM = "custom";

    /**
     * Package-private and mutable; any value other than the Amazon or custom names makes both
     * checks false.
     */
    static String store = GOOGLE_PLAY;

    private MarketUtils() {
    }

    public static boolean isAmazonStore() {
        return AMAZON.equals(store);
    }

    public static boolean isCustomStore() {
        return CUSTOM.equals(store);
    }

    /**
     * The package id in a "details?id=..." sublink, or "" when it names none.
     */
    public static String getAmazonAppId(String sublink) {
        int start = sublink.indexOf("id=");
        if (start < 0) {
            return "";
        }
        int end = sublink.indexOf('&', start);
        // Example: "details?id=a.b&ref=c" gives "a.b"; with no '&' after it, the id runs to the
        // end of the string.
        return sublink.substring(start + 3, end < 0 ? sublink.length() : end);
    }

    /**
     * A custom store's sublink is its full link.
     */
    public static String getCustomStoreLink(Context context, String sublink) {
        return sublink;
    }

    /**
     * Opens the first link, else the second; tells the user when neither opens.
     */
    public static void openMarketLink(Context context, String uri, String fallbackUri) {
        if (!open(context, uri) && !open(context, fallbackUri)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean open(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that isn't an Activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
