/*
 * Callback pair for a view being pressed and then released.
 */
package pl.solrora.ysh2.device;

import android.view.View;

public interface OnButtonTouchListener {
	public void onPress(View view);
	public void onRelease(View view);
}
