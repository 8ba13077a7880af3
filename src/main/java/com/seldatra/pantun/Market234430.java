/*
 * Opens the store page named by a string resource, trying each store check in turn. A non-empty id
 * found by extractId is opened through a custom-scheme store URL and a web URL; an empty id shows
 * a toast. The Samsung path opens a resolved URL and does nothing when it is null or empty. The
 * default path uses the market scheme.
 */
package com.seldatra.pantun;

import android.content.Context;
import android.widget.Toast;

public class Market234430 {
	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market234430_sublink);
		if (ExternalLinkOpener.isAmazonStoreAvailable()) {
			String appId = ExternalLinkOpener.extractId(sublink);
			if (appId.length() > 0) {
				ExternalLinkOpener.openUrl(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (ExternalLinkOpener.isSamsungStoreAvailable()) {
			String associatedUrl = ExternalLinkOpener.resolveSamsungLink(context, sublink);
			if (associatedUrl != null && !associatedUrl.equals("")) {
				ExternalLinkOpener.openUrl(context, associatedUrl, associatedUrl);
			}
		} else {
			// The web address chooses its path by prefix: for example "details?id=x" and
			// "developer?..." get plain http under the apps path, "dev?..." gets https under the
			// apps path, and any other sublink goes under the store root.
			ExternalLinkOpener.openUrl(context, "market://" + sublink,
					sublink.startsWith("details?") ||
                    sublink.startsWith("developer?") ?
                            "http://play.google.com/store/apps/" + sublink :
                            (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink :
                            "http://play.google.com/store/" + sublink));
		}
	}
}
