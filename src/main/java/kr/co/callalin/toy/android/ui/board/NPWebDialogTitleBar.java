/*
 * Dialog fragment that shows a centered title above a WebView loading a URL. newInstance puts the
 * theme, title and URL in the arguments. The parent's onCreateDialog reads the theme from them and
 * this onCreateDialog reads the content, so a recreated fragment rebuilds the same dialog.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.util.NXUIUtil;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;

/**
 * A title over a web page.
 */
public class NPWebDialogTitleBar extends NPDialogFragment {
	private static final String KEY_TITLE = "title";
	private static final String KEY_URL = "url";

	public static NPWebDialogTitleBar newInstance(String title, String url) {
		NPWebDialogTitleBar dialog = new NPWebDialogTitleBar();

		Bundle bundle = new Bundle();
		bundle.putInt("android:theme", R.style.ToyDialogTheme);
		bundle.putString(KEY_TITLE, title);
		bundle.putString(KEY_URL, url);

		dialog.setArguments(bundle);

		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The parent builds the themed dialog and its back-key handling; this method only sets its
		// content.
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(NXUIUtil.makeTextView(getActivity(), getArguments().getString(KEY_TITLE), Gravity.CENTER));

		WebView webView = new WebView(getActivity());
		webView.loadUrl(getArguments().getString(KEY_URL));
		// MATCH_PARENT height in a vertical layout gives the web page all the space left below the
		// title.
		layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		dialog.setContentView(layout);

		return dialog;
	}
}
