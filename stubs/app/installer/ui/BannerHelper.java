/*
 * Stand-in for the ad banner service, which is not rebuilt here: it puts a plain grey
 * placeholder banner into the ad slot and takes it out again. No ads are loaded.
 */
package app.installer.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BannerHelper {
	public boolean adsEnabled = true;
	public final TextView banner;

	public BannerHelper(Activity activity) {
		banner = new TextView(activity);
		banner.setText("Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(Color.LTGRAY);
		banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
	}

	public void attachTo(LinearLayout slot) {
		if (slot != null && banner.getParent() == null)
			slot.addView(banner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void detachFrom(LinearLayout slot) {
		if (slot != null)
			slot.removeView(banner);
	}
}
