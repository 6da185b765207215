/*
 * Opens this app's store listing, named by a string resource, choosing the Amazon store, an
 * alternate store or Google Play through MarketLauncher. The Amazon and Google Play cases pass an
 * app-scheme URI together with a web URL.
 */
package com.solnorel.kenari.f1.id;

import android.content.Context;
import android.widget.Toast;

public class Market241872 {

	public void runIntent(final Context context) {
		final Context appContext = context.getApplicationContext();
		final String installId = appContext.getResources().getString(R.string.Market241872_sublink);

		// Launch amazon store?
		if (MarketLauncher.isAmazonBuild()) {
			final String amazonId = MarketLauncher.getAmazonAppId(installId);
			// An empty Amazon id shows a toast and returns, without trying Google Play.
			if (amazonId.length() > 0) {
				MarketLauncher.openMarketLink(context, "amzn://apps/".concat(amazonId),
						"http://www.amazon.com/gp/mas/dl/".concat(amazonId));
				return;
			}
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			return;
		}

		// Launch alternate store?
		if (MarketLauncher.isAlternateStore()) {
			final String alternateLink = MarketLauncher.getAlternateStoreLink(context, installId);
			// A null or empty alternate link does nothing, and the method still returns without
			// falling back to Google Play.
			if (alternateLink != null && !alternateLink.equals("")) {
				MarketLauncher.openMarketLink(context, alternateLink, alternateLink);
			}
			return;
		}

		// Google Play market link, with a web page as fallback
		final String webBase;
		if (installId.startsWith("details?") || installId.startsWith("developer?")) {
			webBase = "http://play.google.com/store/apps/";
		} else if (installId.startsWith("dev?")) {
			webBase = "https://play.google.com/store/apps/";
		} else {
			webBase = "http://play.google.com/store/";
		}

		MarketLauncher.openMarketLink(context, "market://".concat(installId),
				webBase.concat(installId));
	}

}
