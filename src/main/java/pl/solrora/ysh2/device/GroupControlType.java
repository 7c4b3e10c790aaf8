/*
 * Classifies devices into group-control categories, each with an integer code, and maps each
 * category to its icon and name resources. getForDevice and getChoosableForDeviceType both work
 * from the GeneralDeviceType of a device. The first gives the default category, or null for
 * unlisted types. The second gives the list of options a device may be put into, and that list
 * always ends with NONE. Each constant also holds one ImageView reference. Enum constants are
 * singletons, so that reference is shared by every caller using the same constant.
 */
package pl.solrora.ysh2.device;

import android.content.Context;
import android.widget.ImageView;

import com.solmeno.id3.sdk.data.Device;

import java.util.ArrayList;

import pl.solrora.ysh2.R;

public enum GroupControlType {
	NONE(0),
	ALL_ROLLERS(1),
	OUTER(2),
	INNER_ROLLER(3),
	INNER_VENETIAN(4),
	CURTAIN(5),
	LIGHT(6),
	GATE_ROLLED(7),
	SWITCH(8);

	private int value;
	/**
	 * A setView call on a constant replaces the view seen by every other holder of that constant.
	 */
	private ImageView imageView;	//ImageView, that will be changed.
	
	GroupControlType(int val) {
		value = val;
	}
	
	/**
	 * Any value other than 1 to 8 yields NONE, including 0 and unknown codes.
	 */
	public static GroupControlType fromInt(int val) {
		switch (val) {
		case 1: return ALL_ROLLERS;
		case 2: return OUTER;
		case 3: return INNER_ROLLER;
		case 4: return INNER_VENETIAN;
		case 5: return CURTAIN;
		case 6: return LIGHT;
		case 7: return GATE_ROLLED;
		case 8: return SWITCH;
		default: return NONE;
		}
	}
	
	/**
	 * Same as passing true, so callers get the selected icon variant.
	 */
	public int getImageResource() { return getImageResource(true); }
	
	/**
	 * Only OUTER, INNER_ROLLER, INNER_VENETIAN, CURTAIN and LIGHT have icons; NONE, ALL_ROLLERS,
	 * GATE_ROLLED and SWITCH get the trans_bg drawable whatever isSelected is.
	 */
	public int getImageResource(boolean isSelected) {
		switch (this) {
		
		case OUTER: return isSelected ? R.drawable.device_shutter_outer : R.drawable.device_shutter_outer_alt;
		case INNER_ROLLER: return isSelected ? R.drawable.device_shutter_inner : R.drawable.device_shutter_inner_alt;
		case INNER_VENETIAN: return isSelected ? R.drawable.device_jalousie : R.drawable.device_jalousie_alt;
		case CURTAIN: return isSelected ? R.drawable.device_curtain : R.drawable.device_curtain_alt;
		case LIGHT: return isSelected ? R.drawable.device_light : R.drawable.device_light_alt;
		default: return R.drawable.trans_bg;
		}
	}
	
	public int getNameResource() {
		switch (this) {
		case OUTER: return R.string.control_group_outer_roller;
		case INNER_ROLLER: return R.string.control_group_inner_roller;
		case INNER_VENETIAN: return R.string.control_group_inner_venetian;
		case CURTAIN: return R.string.control_group_curtains;
		case LIGHT: return R.string.control_group_lights;
		
		case ALL_ROLLERS: return R.string.control_group_all_rollers;
		case GATE_ROLLED: return R.string.control_group_roller_gates;
		
		// SWITCH has no case, so it shares the none name with NONE.
		default: return 	R.string.control_group_roller_none;
		}
	}
	
	/**
	 * Unlike fromInt, a device type not listed here yields null rather than NONE, so callers must
	 * handle null. Awning, rolled gate and socket map to NONE.
	 */
	public static GroupControlType getForDevice(Device device) {
		switch (GeneralDeviceType.getForDevice(device)) {
		case ROLLER_SHUTTER:
		case ROLLER_SHUTTER_35EV:
		case EXTERNAL_SCREEN:
		case EXTERNAL_VENETIAN_BLIND:
		case WIFI_ROLLER_MODULE:
		case RADIO_RECEIVER: return OUTER;
		
		case VENETIAN_BLIND:
		case VENETIAN_BLIND_WITHOUT_ANGLE:
			return INNER_VENETIAN;
		
		case ROLLER_BLIND:
		case ROMAN_BLIND: return INNER_ROLLER;
		
		case CURTAIN: return CURTAIN;
		
		case LIGHT:
		case LIGHT_CONTROLLER: return LIGHT;
		
		case AWNING: 
		case GATE_ROLLED:
		case SOCKET: return NONE;
		
		default: return null;
		}
	}
	
	public static ArrayList<GroupControlType> getChoosableForDevice(Device device) {
		return getChoosableForDeviceType(GeneralDeviceType.getForDevice(device));
	}
	
	/**
	 * For a CURTAIN device this gives [CURTAIN, INNER_ROLLER, NONE], and for a ROLLER_SHUTTER the
	 * default branch gives [OUTER, INNER_ROLLER, INNER_VENETIAN, CURTAIN, NONE]; ALL_ROLLERS,
	 * GATE_ROLLED and SWITCH are never offered.
	 */
	public static ArrayList<GroupControlType> getChoosableForDeviceType(GeneralDeviceType deviceType) {
		ArrayList<GroupControlType> result = new ArrayList<>();
		
		// A null deviceType makes this switch throw NullPointerException.
		switch (deviceType) {
		case AWNING:
		case GATE_ROLLED:
			result.add(OUTER); break;
		
		case SOCKET:
		case LIGHT:
		case LIGHT_CONTROLLER:
			result.add(LIGHT); break;
		
		case CURTAIN:
			result.add(CURTAIN);
			result.add(INNER_ROLLER);
			break;
			
		default:
			result.add(OUTER);
			result.add(INNER_ROLLER);
			result.add(INNER_VENETIAN);
			result.add(CURTAIN);
		}
		
		// NONE is added after every branch, so no list is empty and NONE is always the last
		// choice.
		result.add(NONE);
		
		return result;
	}
	
	/**
	 * Returns a fixed order of five categories followed by NONE, whatever the context.
	 */
	public static ArrayList<GroupControlType> getAll(Context context) {
		ArrayList<GroupControlType> result = new ArrayList<>();
		
		result.add(OUTER);
		result.add(INNER_ROLLER);
		result.add(INNER_VENETIAN);
		result.add(CURTAIN);
		result.add(LIGHT);
		result.add(NONE);

		return result;
	}
	
	public void setView(ImageView imageView) { this.imageView = imageView; }
	
	public ImageView getImageView() { return imageView; }
}
