/*
 * Opens a store link built from a sublink string resource, picking the Amazon, custom-store or
 * Google Play branch via MarketUtils and passing an app URI plus web fallback.
 */
package com.dalrinor.albumdangdutterpopuler;

import android.content.Context;
import android.widget.Toast;

public class Market259460 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market259460_sublink);
        if (MarketUtils.isAmazonStore()) {
            // Amazon
            String appID = MarketUtils.getAmazonAppId(sublink);
            // An empty Amazon ID leaves nothing to open, so a toast reports failure.
            if (appID.length() > 0) {
                String uri3 = "amzn://apps/" + appID;
                String uri4 = "http://www.amazon.com/gp/mas/dl/" + appID;
                MarketUtils.openMarketLink(context, uri3, uri4);
                return;
            }
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            return;
        }
        if (MarketUtils.isCustomStore()) {
            String packageName = MarketUtils.getCustomStoreLink(context, sublink);
            // A null or empty custom link returns silently, without a toast.
            if (packageName != null && !packageName.equals("")) {
                MarketUtils.openMarketLink(context, packageName, packageName);
            }
            return;
        }
        // Google play
        String uri = "market://" + sublink;
        // Example: details?id=x goes under store/apps over http, dev?id=1 under store/apps over
        // https, anything else directly under store.
        String uri2 = sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" + sublink : sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink;
        MarketUtils.openMarketLink(context, uri, uri2);
    }
}
