package kr.co.callalin.toy.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A spinner that the user cannot cancel; its owner dismisses it.
 */
public class NPLoadingDialog extends Dialog {
	public NPLoadingDialog(Context context) {
		super(context);
		// Must come before setContentView; a window feature cannot be requested once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setContentView(new ProgressBar(context));
	}
}
