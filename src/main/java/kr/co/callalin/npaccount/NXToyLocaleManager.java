/*
 * Holds the application context so SDK code can read string resources and the country of the
 * current configuration; init must be called before getString or getCountry.
 */
package kr.co.callalin.npaccount;

import android.content.Context;

import kr.co.callalin.mdev.locale.NXLocale;

public class NXToyLocaleManager {
	private static final NXToyLocaleManager instance = new NXToyLocaleManager();

	private Context context;

	public static NXToyLocaleManager getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}

	public String getString(int resId) {
		return context.getString(resId);
	}

	public NXLocale.COUNTRY getCountry() {
		return NXLocale.COUNTRY.fromCode(context.getResources().getConfiguration().locale.getCountry());
	}
}
