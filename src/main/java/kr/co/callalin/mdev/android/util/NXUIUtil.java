/*
 * Builds a TextView with the given text and gravity and 20 dp of padding on every side.
 */
package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.widget.TextView;

public class NXUIUtil {
	public static TextView makeTextView(Context context, String text, int gravity) {
		TextView textView = new TextView(context);
		// Converts 20 dp to pixels: at a density of 2.0 this is 40 px.
		int padding = (int) (20 * context.getResources().getDisplayMetrics().density);

		textView.setPadding(padding, padding, padding, padding);
		textView.setGravity(gravity);
		textView.setText(text);

		return textView;
	}
}
