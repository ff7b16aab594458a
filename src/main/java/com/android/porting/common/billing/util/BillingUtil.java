package com.android.porting.common.billing.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.porting.common.billing.CatalogEntry;
import com.android.porting.common.billing.CatalogEntry_Billing;
import com.android.porting.common.billing.CatalogStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Helpers of the billing screens. */
public final class BillingUtil {
	private BillingUtil() {
	}

	/** Replaces %lang% and %region% with the default locale's language and country, lowercased. */
	public static String replaceLanguageAndRegion(String str) {
		Locale locale = Locale.getDefault();
		return str.replace("%lang%", locale.getLanguage().toLowerCase(Locale.ROOT))
				.replace("%region%", locale.getCountry().toLowerCase(Locale.ROOT));
	}

	/** Wraps each entry as a NORMAL row of the billing screen, in order; no list gives no rows. */
	public static List<CatalogEntry_Billing> switchCatalog(List<CatalogEntry> catalogs) {
		List<CatalogEntry_Billing> items = new ArrayList<CatalogEntry_Billing>();
		if (catalogs != null) {
			for (CatalogEntry c : catalogs) {
				items.add(new CatalogEntry_Billing(c, CatalogStatus.NORMAL));
			}
		}
		return items;
	}

	/** True if the device has a connected network, as ConnectivityManager reports it. */
	@SuppressWarnings("deprecation")
	public static boolean checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
