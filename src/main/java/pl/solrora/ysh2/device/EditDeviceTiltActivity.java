/*
 * Guides the user through storing two tilt positions of a device, closed first and then open,
 * using hold-to-move and step buttons. Pressing Save sends a store command for the current step
 * (22 for CLOSED, 23 for OPEN) and sets isSettingPosition. The device's next data report then
 * either moves from CLOSED to OPEN and updates the info text, or finishes the screen after OPEN.
 * setViews runs last in onCreate and again on each step change, because it reads editedPostion and
 * needs the views from findView. A loading dialog covers each store command until the SDK answers.
 */
package pl.solrora.ysh2.device;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solmeno.id3.sdk.data.Cmd;
import com.solmeno.id3.sdk.data.Device;

import java.util.ArrayList;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.BaseActivity;
import pl.solrora.ysh2.base.MyOnTouchListener;
import pl.solrora.ysh2.utils.CustomToolbarActionListener;
import pl.solrora.ysh2.utils.Helpers;
import pl.solrora.ysh2.utils.Toolbar;

public class EditDeviceTiltActivity extends BaseActivity implements
		CustomToolbarActionListener, OnButtonTouchListener {

	private View btOpen, btClose, btStop; // main buttons
	private View stepUpButton, stepDownButton; // step buttons

	private MyOnTouchListener otl = new MyOnTouchListener(
			MyOnTouchListener.FilterReceiver.IMAGEBUTTON_DRAWABLE,
			MyOnTouchListener.FilterMode.DARKEN);
	/**
	 * Always starts at CLOSED; only didDeviceDataReceive moves it to OPEN.
	 */
	private TiltPosition editedPostion = TiltPosition.CLOSED;
	private boolean isSettingPosition;
	private Device mDevice;
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(isLayoutLite ? R.layout.activity_edit_device_tilt_lite
				: R.layout.activity_edit_device_tilt);
		init();
		findView();
		addListener();
		setToolbar();
		setViews();
	}

	private void findView() {

		btOpen = findViewById(R.id.bt_up);
		btClose = findViewById(R.id.bt_down);
		btStop = findViewById(R.id.bt_stop);
		stepUpButton = findViewById(R.id.step_up_button);
		stepDownButton = findViewById(R.id.step_down_button);
	}

	private void setViews() {

		btStop.setVisibility(View.GONE);
		if (editedPostion == TiltPosition.OPEN) {
			((TextView) findViewById(R.id.tilt_info_textview))
					.setText(R.string.tilt_info_open);
		} else {
			((TextView) findViewById(R.id.tilt_info_textview))
					.setText(R.string.tilt_info_closed);
		}
	}

	private void init() {
		mDevice = (Device) getIntent().getSerializableExtra(
				"device");

		if (mDevice == null) {
			finish();
			return;
		}

		((TextView) findViewById(R.id.tv_name)).setText(mDevice
				.getDeviceAlias());
	}

	@Override
	public void onRelease(View view) {
		// Releasing either hold button sends 2, while onPress sends 1 for open and 0 for close, so
		// the device moves only between press and release.
		operate(2);
	}

	@Override
	public void onPress(View view) {
		if (view == btOpen) {
			operate(1);
		} else if (view == btClose) {
			operate(0);
		}
	}

	/**
	 * Each hold button gets its own listener whose press and release callbacks come back to this
	 * activity.
	 */
	private void addListener() {

		MyOnTouchListener otlT = new MyOnTouchListener(
				MyOnTouchListener.FilterReceiver.IMAGEBUTTON_DRAWABLE,
				MyOnTouchListener.FilterMode.DARKEN);
		otlT.releaseListener = this;
		otlT.pressListener = this;
		btOpen.setOnTouchListener(otlT);

		MyOnTouchListener otlB = new MyOnTouchListener(
				MyOnTouchListener.FilterReceiver.IMAGEBUTTON_DRAWABLE,
				MyOnTouchListener.FilterMode.DARKEN);
		otlB.releaseListener = this;
		otlB.pressListener = this;
		btClose.setOnTouchListener(otlB);

		stepUpButton.setOnTouchListener(otl);
		stepUpButton.setOnClickListener(view -> operate(7));
		stepDownButton.setOnTouchListener(otl);
		stepDownButton.setOnClickListener(view -> operate(8));
	}

	private enum TiltPosition {
		OPEN, CLOSED;
	}

	private boolean operate(int by) {
		// saving a tilt position shows a loading dialog until the device answers
		if (by == 22 || by == 23) {
			showLoadingDialog();
		}
		addObservable(id3Sdk.deviceExecute(mDevice, "operation", by)
				.success(o -> {
					// closeLoadingDialog also runs for commands that never opened the dialog, such
					// as the hold and step codes.
					closeLoadingDialog();
				}).error(e -> {
					// Clearing the flag after a failed store means a later report cannot advance
					// the step; the user presses Save again.
					if (by == 22 || by == 23) {
						isSettingPosition = false;
					}
					closeLoadingDialog();
					Helpers.displayError(this, e);
				}));

		return false;
	}

	protected void setToolbar() {
		toolbar = setToolbar(R.string.tilt_adjustment);
		toolbar.setActionListener(this);
		toolbar.addAction(Toolbar.ActionType.SAVE);
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() instanceof Toolbar.ActionType)
			onCustomToolbarActionClick((Toolbar.ActionType) v.getTag());
	}

	@Override
	public void onCustomToolbarActionClick(Toolbar.ActionType action) {
		switch (action) {
		case SAVE: {
			int id = 0;
			switch (editedPostion) {
			case OPEN:
				id = 23;
				break;
			case CLOSED:
				id = 22;
				break;
			}
			// The flag is set before the command, so the first report afterwards is taken as
			// confirmation of the store.
			isSettingPosition = true;
			operate(id);
		}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void didDeviceDataReceive(String mac, String deviceType,
			ArrayList<Cmd.DataCmd<Object>> data) {
		super.didDeviceDataReceive(mac, deviceType, data);
		// Only reports for this device's MAC are handled, and mDevice is refreshed from the SDK
		// cache.
		if (mac.equals(mDevice.getMac())) {
			mDevice = id3Sdk.getDevice(mac);
			if (isSettingPosition) {
				// The flag is cleared at once so each Save advances only one step; for example,
				// the first report moves CLOSED to OPEN and the report after the second Save
				// finishes the screen.
				isSettingPosition = false;
				if (editedPostion == TiltPosition.CLOSED) {
					editedPostion = TiltPosition.OPEN;
					setViews();
				} else if (editedPostion == TiltPosition.OPEN) {
					finish();
				}
			}
		}
	}
}
