// A plain stand-in for the ad service, not the real SDK. It holds only the members that
// bridge/AdViewWrap calls, and shows the label "Ad" once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
	private TextView mLabel = null;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		if (mLabel == null) {
			mLabel = new TextView(getContext());
			mLabel.setText("Ad");
			addView(mLabel);
		}
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		removeAllViews();
		mLabel = null;
	}
}
