package kr.co.callalin.npaccount;

import android.app.Activity;
import android.content.Intent;

import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.log.NXLog;

/**
 * The game's activity hands its callbacks to the SDK here.
 */
public class NPAccountForUnity {
	private static final NPAccountForUnity instance = new NPAccountForUnity();

	public static NPAccountForUnity getInstance(Activity activity) {
		// Called for its side effect: sets up the locale manager and preferences with this
		// activity's context.
		NPAccount.getInstance(activity);
		return instance;
	}

	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		// The activity must forward this, or a pending permission listener is never called.
		NXRuntimePermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// No screen of the SDK starts an activity for a result, so nothing waits for one.
		NXLog.debug("onActivityResult requestCode : " + requestCode + ", resultCode : " + resultCode);
	}
}
