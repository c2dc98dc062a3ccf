package kr.co.callalin.npaccount.pref;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class NPCommonPrefCtl {
	private static final String PREF_NAME = "NPCommonPref";
	private static final String KEY_PUSH_AGREE = "pushAgree";
	private static final String KEY_PHONE_NUMBER_SAVE_TIME = "phoneNumberSaveTime";
	private static final String KEY_USER_KEY = "userKey";

	private static final NPCommonPrefCtl instance = new NPCommonPrefCtl();

	private Context context;
	private SharedPreferences prefs;

	public static NPCommonPrefCtl getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
		// Must run before any getter; NPAccount.getInstance calls it on every call.
		prefs = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public int getPushAgree() {
		// The agree value last accepted by the server; 0 when it was never set.
		return prefs.getInt(KEY_PUSH_AGREE, 0);
	}

	public void setPushAgree(int pushAgree) {
		// apply() writes to disk in the background; the new value is readable at once.
		prefs.edit().putInt(KEY_PUSH_AGREE, pushAgree).apply();
	}

	/**
	 * yyyyMMddHHmmss (UTC) as a number; 0 until the first change.
	 */
	public long getPhoneNumberSaveTime() {
		return prefs.getLong(KEY_PHONE_NUMBER_SAVE_TIME, 0);
	}

	public void setPhoneNumberSaveTime(long saveTime) {
		prefs.edit().putLong(KEY_PHONE_NUMBER_SAVE_TIME, saveTime).apply();
	}

	/**
	 * The service is the app itself, so its title is the app's label.
	 */
	public String getServiceTitle() {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * Made once per install; the account server keeps this user's settings under it.
	 */
	public String getUserKey() {
		String userKey = prefs.getString(KEY_USER_KEY, null);

		if (userKey == null) {
			userKey = UUID.randomUUID().toString();
			// apply() puts the key in memory at once, so the next call returns the same key.
			prefs.edit().putString(KEY_USER_KEY, userKey).apply();
		}
		return userKey;
	}
}
