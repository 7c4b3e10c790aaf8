/*
 * Drives the setup steps after a motor device is added, as a chain of screens started for result.
 * startChecks runs first and may open the direction screen (request 6). The host activity must
 * pass its results to onActivityResult. That method moves on to checkLimitPositions, which opens
 * limit-position screens (request 2) one at a time. The isTopLimitSet and isBottomLimitSet flags
 * record what has already been confirmed. Every path ends in switchToDeviceEdit, which opens the
 * edit screen and finishes the host activity.
 */
package pl.solrora.ysh2.device;

import android.app.Activity;
import android.content.Intent;

import androidx.core.app.ActivityCompat;

import com.solmeno.id3.sdk.data.Device;

import pl.solrora.ysh2.base.LimitPosition;
import pl.solrora.ysh2.utils.Helpers;

public class MotorAddHelper {
	private Activity activity;
	private Device device;
	
	/**
	 * These flags only record limits confirmed while this helper lives, so that
	 * checkLimitPositions does not ask for them again.
	 */
	private boolean isTopLimitSet = false;
	private boolean isBottomLimitSet = false;
	
	public MotorAddHelper(Activity activity, Device device) {
		this.activity = activity;
		this.device = device;
	}
	
	/**
	 * The direction step runs only for devices with a direction that are bidirectional or
	 * self-detect limits. Otherwise the flow goes straight to editing and skips the limit checks
	 * as well.
	 */
	public void startChecks() {
		boolean isDeviceBidirectional = Helpers.isDeviceBidirectional(device);
		boolean needsLimitDetection = Helpers.hasDeviceLimitsSelfdetection(device);
		
		if ((isDeviceBidirectional || needsLimitDetection) && GeneralDeviceType.hasDirection(device)) {
			Intent intent = new Intent(activity, EditDeviceDirectionActivity.class);
			intent.putExtra("device", device);
			ActivityCompat.startActivityForResult(activity, intent, 6, null);
		} else {
			switchToDeviceEdit();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both the request and the result code must match; any other pair does nothing, leaving
		// the flow where it was.
		if (requestCode == 6 && resultCode == 6) {
			checkLimitPositions();
		} else if (requestCode == 2 && resultCode == 2) {
			LimitPosition position = (LimitPosition) data.getSerializableExtra("device_limit_position");
			
			if (position == LimitPosition.SKIP) {
				switchToDeviceEdit();
				return;
			} else if (position == LimitPosition.TOP) {
				isTopLimitSet = true;
			} else if (position == LimitPosition.BOTTOM) {
				isBottomLimitSet = true;
			}
			
			// For a radio receiver, one confirmed step counts as both limits. For example, after
			// TOP returns, checkLimitPositions skips both branches and opens the edit screen.
			if (GeneralDeviceType.getForDevice(device) == GeneralDeviceType.RADIO_RECEIVER) {
				isTopLimitSet = true;
				isBottomLimitSet = true;
			}
			
			checkLimitPositions();
		}
	}
	
	private void switchToDeviceEdit() {
		Intent intent = new Intent(activity, EditDeviceActivity.class);
		intent.putExtra("device", device);
		intent.putExtra("device_added", true);
		activity.startActivity(intent);
		// Finishing the host removes the adding screen from the back stack once editing opens.
		activity.finish();
	}
	
	private void checkLimitPositions() {
		boolean hasLimitPositions = Helpers.hasDeviceLimitPositions(device);
		boolean hasLimitPositionsSet = Helpers.hasDeviceLimitPositionsSet(device);
		boolean needsSelfDetection = Helpers.hasDeviceLimitsSelfdetection(device);

		// A BOTH result from the self-detection screen sets neither flag, so on return this branch
		// depends only on Helpers.hasDeviceLimitPositionsSet.
		if (hasLimitPositions && !hasLimitPositionsSet) {
			if (needsSelfDetection) {
				Intent intent = new Intent(activity, EditDeviceLimitPositionActivity.class);
				intent.putExtra("device_added", true);
				intent.putExtra("device", device);
				intent.putExtra("device_limit_position", LimitPosition.BOTH);
				ActivityCompat.startActivityForResult(activity, intent, 2, null);
				return;
			} else if (!isTopLimitSet && (GeneralDeviceType.getForDevice(device) == GeneralDeviceType.RADIO_RECEIVER || !Helpers.isLimitPositionSet(device, 2))) {
				Intent intent = new Intent(activity, EditDeviceLimitPositionActivity.class);
				intent.putExtra("device", device);
				intent.putExtra("device_limit_position", LimitPosition.TOP);
				ActivityCompat.startActivityForResult(activity, intent, 2, null);
				return;
			} else if (!isBottomLimitSet && !Helpers.isLimitPositionSet(device, 1)) {
				Intent intent = new Intent(activity, EditDeviceLimitPositionActivity.class);
				intent.putExtra("device", device);
				intent.putExtra("device_limit_position", LimitPosition.BOTTOM);
				ActivityCompat.startActivityForResult(activity, intent, 2, null);
				return;
			}
		}
		
		// Reached when the device has no limits, all are set, or every needed limit has been
		// flagged.
		switchToDeviceEdit();
	}
}
