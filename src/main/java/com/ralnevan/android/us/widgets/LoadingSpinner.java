/*
 * An indeterminate progress spinner with a transparent background; large picks the large inverse
 * style, otherwise the plain large style.
 */
package com.ralnevan.android.us.widgets;

import android.content.Context;
import android.widget.ProgressBar;

public final class LoadingSpinner extends ProgressBar {

	public LoadingSpinner(Context context, boolean large) {
		super(context, null, large ? android.R.attr.progressBarStyleLargeInverse
							: android.R.attr.progressBarStyleLarge);
		
		setIndeterminate(true);
		setBackgroundColor(0x00000000);
	}

}
