/*
 * Callback that receives a permission request's code, its permissions and their grant results.
 */
package kr.co.callalin.mdev.android.permission;

public interface NXRuntimePermissionListener {
	void onResult(int requestCode, String[] permissions, int[] grantResults);
}
