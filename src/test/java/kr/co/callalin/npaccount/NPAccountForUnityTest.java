/*
 * Checks that a permission result delivered to MRActivity reaches the listener given to
 * NXRuntimePermissionManager.requestPermissions. The request first shows an explanatory alert. The
 * system request with code 7 is made only after its positive button is pressed and the looper
 * idles. The listener stays silent until onRequestPermissionsResult arrives with that code.
 */
package kr.co.callalin.npaccount;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.callalin.mr.MRActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;

@RunWith(RobolectricTestRunner.class)
public class NPAccountForUnityTest {
	@Test
	public void permissionResultOfMRActivityReachesThePendingListener() {
		MRActivity activity = Robolectric.buildActivity(MRActivity.class).setup().get();
		String[] permissions = {Manifest.permission.READ_PHONE_STATE};
		final int[][] answer = new int[1][];

		NXRuntimePermissionManager.getInstance().requestPermissions(activity, permissions, 7, "Phone", (requestCode, p, grantResults) -> answer[0] = grantResults);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
		// The system request has been made, but no result has been reported, so the listener has
		// not run.
		assertNull(answer[0]);

		// Passing code 7 again matches the pending request, and the grant array is handed to the
		// listener unchanged.
		activity.onRequestPermissionsResult(7, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertArrayEquals(new int[] {PackageManager.PERMISSION_GRANTED}, answer[0]);
	}
}
