/*
 * Checks a set of runtime permissions and, when any is missing, shows an explanation alert before
 * asking the system for them. The listener is kept under its request code until
 * onRequestPermissionsResult hands back the system's answer. When every permission is already
 * granted, the listener is called at once with those results and nothing is stored.
 */
package kr.co.callalin.mdev.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Process;

import com.callalin.npaccount.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A request that is not granted yet waits here until the activity hands its permission result
 * back through NPAccountForUnity.
 */
public class NXRuntimePermissionManager {
	private static final NXRuntimePermissionManager instance = new NXRuntimePermissionManager();

	/**
	 * Keyed by request code, so a second pending request with the same code replaces the earlier
	 * listener, and only the later one hears the result.
	 */
	private final Map<Integer, NXRuntimePermissionListener> pendingListeners = new HashMap<>();

	public static NXRuntimePermissionManager getInstance() {
		return instance;
	}

	public void requestPermissions(final Activity activity, final String[] permissions, final int requestCode, String descriptionMsg, NXRuntimePermissionListener listener) {
		int[] grantResults = new int[permissions.length];
		boolean granted = true;

		for (int i = 0; i < permissions.length; i++) {
			grantResults[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid());
			// granted stays true only if every entry is PERMISSION_GRANTED; an empty permissions
			// array counts as granted.
			granted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
		}

		if (granted) {
			listener.onResult(requestCode, permissions, grantResults);
			return;
		}

		pendingListeners.put(requestCode, listener);
		showPermissionAlert(activity, descriptionMsg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.requestPermissions(permissions, requestCode);
			}
		});
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// remove both finds and drops the listener, so a repeated or unknown request code calls
		// nothing.
		NXRuntimePermissionListener listener = pendingListeners.remove(requestCode);

		if (listener != null) {
			listener.onResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Not cancelable, so onClickListener always runs.
	 */
	public void showPermissionAlert(Activity activity, String message, DialogInterface.OnClickListener onClickListener) {
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(activity.getString(R.string.confirm), onClickListener)
				.show();
	}
}
