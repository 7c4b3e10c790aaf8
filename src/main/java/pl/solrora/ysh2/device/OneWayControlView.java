/*
 * Builds a device control panel from the device's GeneralDeviceType. The constructor picks a
 * layout through ControlActionSetType, inflates it into this view, looks up the buttons and
 * applies per-type icons. It then wires clicks to DeviceActivity.operateDevice with numeric
 * command codes. setViews must run before setDefaultListeners, because the listeners use the
 * button fields it fills.
 */
package pl.solrora.ysh2.device;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solmeno.id3.sdk.data.Device;

import java.util.Map;

import pl.solrora.ysh2.R;
import pl.solrora.ysh2.base.MyOnTouchListener;

public class OneWayControlView extends LinearLayout {
	private ImageButton btOpen, btClose, btStop, btStepUp, btStepDown, btOn, btOff, btToggle;
	private DeviceActivity activity;
	private Device mDevice;
	
	/**
	 * One listener instance is attached to every wired button.
	 */
	private View.OnTouchListener otl = new MyOnTouchListener(MyOnTouchListener.FilterReceiver.IMAGEBUTTON_DRAWABLE, MyOnTouchListener.FilterMode.DARKEN);
	
	public OneWayControlView(DeviceActivity activity, Device device) {
		super(activity);
		this.activity = activity;
		this.mDevice = device;
		
		GeneralDeviceType deviceType = GeneralDeviceType.getForDevice(device);
		
		setViews(deviceType);
		setDefaultListeners(deviceType);
		setDeviceListeners(deviceType);
	}
	
	private void setViews(GeneralDeviceType deviceType) {
		// Control types not handled below keep the unknown layout.
		int controlLayout = R.layout.device_control_unknown;
		
		switch (ControlActionSetType.getControlType(deviceType)) {
		case UP_STOP_DOWN:
		case OPEN_STOP_CLOSE: controlLayout = R.layout.device_control_up_stop_down; break;
		case ON_OFF: controlLayout = R.layout.device_control_on_off; break;
		case TOGGLE: controlLayout = R.layout.device_control_toggle; break;
		
		default:
			controlLayout = R.layout.device_control_unknown;
		}
		
		// Passing this as root attaches the layout's children to this view, so the later
		// findViewById calls search them.
		inflate(activity, controlLayout, this);
		
		((ImageView)findViewById(R.id.device_image)).setImageResource(deviceType.getBackgroundResource(activity.isLayoutLite()));
		// In lite layout a different background is chosen and then tinted with colorSurface.
		if (activity.isLayoutLite()) ((ImageView)findViewById(R.id.device_image)).getDrawable().setTint(getResources().getColor(R.color.colorSurface));
		
		// findViewById returns null for ids missing from the inflated layout, such as the on/off
		// buttons in the up-stop-down layout; only the buttons matching the control type are used
		// later.
		btOpen = (ImageButton)findViewById(R.id.bt_open);
		btClose = (ImageButton)findViewById(R.id.bt_down);
		btStop = (ImageButton)findViewById(R.id.bt_stop);
		btStepUp = (ImageButton)findViewById(R.id.bt_stepUp);
		btStepDown = (ImageButton)findViewById(R.id.bt_stepDown);
		btOn = (ImageButton)findViewById(R.id.bt_on);
		btOff = (ImageButton)findViewById(R.id.bt_off);
		btToggle = (ImageButton)findViewById(R.id.bt_toggle);

		// Step buttons are made visible only for this device type string; for others they keep the
		// visibility set in the layout.
		if(mDevice.getDeviceType().equals("22000005")){//jika roller screen
			btStepUp.setVisibility(VISIBLE);
			btStepDown.setVisibility(VISIBLE);
		}
		
		// Keys outside these six are ignored, and a button with no entry keeps the icon from its
		// layout.
		for (Map.Entry<String, Integer> entry : deviceType.getControlIcons().entrySet()) {
			switch (entry.getKey()) {
			case "UP": btOpen.setImageResource(entry.getValue()); break;
			case "STOP": btStop.setImageResource(entry.getValue()); break;
			case "DOWN": btClose.setImageResource(entry.getValue()); break;
			case "TOGGLE": btToggle.setImageResource(entry.getValue()); break;
			case "ON": btOn.setImageResource(entry.getValue()); break;
			case "OFF": btOff.setImageResource(entry.getValue()); break;
			}
		}
	}
	
	/**
	 * Command codes sent are open 1, stop 2, close 0, step up 7 and step down 8; ON_OFF reuses 1
	 * for on and 2 for off. Other control types get no listeners.
	 */
	private void setDefaultListeners(GeneralDeviceType deviceType) {
		switch (ControlActionSetType.getControlType(deviceType)) {
		case UP_STOP_DOWN:
		case OPEN_STOP_CLOSE:
			btOpen.setOnTouchListener(otl);
			btOpen.setOnClickListener(v -> activity.operateDevice(1));
			btStop.setOnTouchListener(otl);
			btStop.setOnClickListener(v -> activity.operateDevice(2));
			btClose.setOnTouchListener(otl);
			btClose.setOnClickListener(v -> activity.operateDevice(0));
			btStepUp.setOnTouchListener(otl);
			btStepUp.setOnClickListener(v-> activity.operateDevice(7));
			btStepDown.setOnTouchListener(otl);
			btStepDown.setOnClickListener(v-> activity.operateDevice(8));

			break;
			
		case ON_OFF:
			btOn.setOnTouchListener(otl);
			btOn.setOnClickListener(v -> activity.operateDevice(1));
			btOff.setOnTouchListener(otl);
			btOff.setOnClickListener(v -> activity.operateDevice(2));
			break;
			
		case TOGGLE:
			btToggle.setOnTouchListener(otl);
			// The signal is read once here and captured by the lambda, so a later change in
			// storage takes effect only when this view is rebuilt.
			int signal = ButtonSignalStorage.load(this.getContext(), mDevice.getMac());
			btToggle.setOnClickListener(v -> activity.operateDevice(signal));
			break;
		}
	}
	
	private void setDeviceListeners(GeneralDeviceType deviceType) {
		switch (deviceType) {
		case VENETIAN_BLIND:
		case VENETIAN_BLIND_WITHOUT_ANGLE:
			break;
		}
	}
}
