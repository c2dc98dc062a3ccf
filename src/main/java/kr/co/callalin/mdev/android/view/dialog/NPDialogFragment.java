package kr.co.callalin.mdev.android.view.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * The dialog takes its theme from the "android:theme" argument, and its back key calls
 * onBackPressed().
 */
public class NPDialogFragment extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getArguments() must not be null; a missing theme key gives 0, which leaves Dialog its
		// default theme.
		return new Dialog(getActivity(), getArguments().getInt("android:theme")) {
			@Override
			public void onBackPressed() {
				NPDialogFragment.this.onBackPressed();
			}
		};
	}

	/**
	 * Subclasses override this to handle back themselves; by default it closes the dialog.
	 */
	public void onBackPressed() {
		dismiss();
	}
}
