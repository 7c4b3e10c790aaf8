/*
 * Maps numeric device-type codes to a fixed set of device kinds, and maps each kind to the
 * drawables, localized names, command labels and capability flags the UI uses. A Device becomes a
 * kind through getForDevice, which checks one device-type string first and otherwise converts the
 * number from AdapterSDK with fromInt. Every static overload taking a Device goes through that
 * path. The list builders store a localized name on each shared enum constant before sorting, so a
 * constant's name reflects the last Context used. The command codes 1, 0, 2, -1 and 12 tie
 * getSceneCommands to getCommandName.
 */
package pl.solrora.ysh2.device;

import android.content.Context;

import com.solmeno.id3.sdk.data.Device;

import java.util.ArrayList;
import java.util.HashMap;

import pl.solrora.ysh2.AdapterSDK;
import pl.solrora.ysh2.R;
import pl.solrora.ysh2.utils.Helpers;

public enum GeneralDeviceType {

    /**
     * Codes 9, 10, 11 and 24 have no constant, and fromInt turns them into UNKNOWN.
     */
    UNKNOWN(0),
    ROLLER_BLIND(1),
    VENETIAN_BLIND(2),
    ROMAN_BLIND(3),
    RADIO_RECEIVER(4),
    GATE(5),
    ROLLER_SHUTTER(6),
    GATE_ROLLED(7),
    AWNING(8),
    CURTAIN(12),
    LIGHT(13),
    SOCKET(14),
    ROLLER_SHUTTER_35EV(15),
    EXTERNAL_SCREEN(16),
    GARAGE_DOOR(17),
    VALVE(18),
    RECEIVER_SOLAR(19),
    EXTERNAL_VENETIAN_BLIND(20),
    VENETIAN_BLIND_WITHOUT_ANGLE(21),
    GATE_MODULE(22),
    WIFI_ROLLER_MODULE(23),
    LIGHT_CONTROLLER(25),
    /**
     * Serves as the exclusive upper bound of the loop in getAll. fromInt never maps to it, because
     * 26 falls to the default and gives UNKNOWN.
     */
    MAX_VALUE(26);

    /**
     * The numeric code that fromInt matches. toString also uses it as a 1-based position in the
     * type-name array.
     */
    private int value;
    /**
     * Mutable state on a shared constant. getAll, getAllWifi and getAllBidirectional fill it, and
     * it is null until one of them has run for this constant.
     */
    private String localizedName;

    GeneralDeviceType(int value) {
        this.value = value;
    }

    public int getIntValue() {
        return value;
    }

    public String getName() {
        return localizedName;
    }

    public void setName(String name) {
        localizedName = name;
    }

    /**
     * A null context or UNKNOWN gives "Unknown". Otherwise the name comes from devices_types at
     * position value minus 1, so the array is read by code and not by declaration order. For
     * example, CURTAIN with code 12 reads index 11.
     */
    public String toString(Context context) {
        if (context == null) {
            return "Unknown";
        }
        if (this == UNKNOWN) {
            return "Unknown";
        }
        return context.getResources().getStringArray(R.array.devices_types)[this.getIntValue() - 1];
    }

    public int getImageResource() {
        return this.getImageResource(false);
    }

    /**
     * Several kinds share artwork; for example, GATE and GATE_MODULE both give device_gate. The
     * default branch covers UNKNOWN, MAX_VALUE and any kind not listed.
     */
    public int getImageResource(boolean useSmallIcon) {
        switch (this) {
            case ROLLER_SHUTTER:
            case RADIO_RECEIVER:
            case ROLLER_SHUTTER_35EV:
            case WIFI_ROLLER_MODULE:
                return useSmallIcon ? R.drawable.device_icon_shutter : R.drawable.device_shutter_outer;
            case ROLLER_BLIND:
                return useSmallIcon ? R.drawable.device_icon_inner : R.drawable.device_shutter_inner;
            case ROMAN_BLIND:
                return useSmallIcon ? R.drawable.device_icon_inner : R.drawable.device_roman_blind;
            case GATE:
            case GATE_MODULE:
                return useSmallIcon ? R.drawable.device_icon_gate : R.drawable.device_gate;
            case GATE_ROLLED:
                return useSmallIcon ? R.drawable.device_icon_garage : R.drawable.device_gate_rolled;
            case AWNING:
                return useSmallIcon ? R.drawable.device_icon_awning : R.drawable.device_awning;
            case EXTERNAL_SCREEN:
                return useSmallIcon ? R.drawable.device_icon_screen : R.drawable.device_ext_screen;
            case CURTAIN:
                return useSmallIcon ? R.drawable.device_icon_curtains : R.drawable.device_curtain;
            case VENETIAN_BLIND:
            case VENETIAN_BLIND_WITHOUT_ANGLE:
                return useSmallIcon ? R.drawable.device_icon_venetian : R.drawable.device_jalousie;
            case GARAGE_DOOR:
                return useSmallIcon ? R.drawable.device_icon_garage : R.drawable.device_garage_door;
            case LIGHT:
            case LIGHT_CONTROLLER:
                return useSmallIcon ? R.drawable.device_icon_light : R.drawable.device_light;
            case RECEIVER_SOLAR:
                return useSmallIcon ? R.drawable.device_icon_solar : R.drawable.device_receiver_solar;
            case SOCKET:
                return useSmallIcon ? R.drawable.device_icon_socket : R.drawable.device_socket;
            case VALVE:
                return useSmallIcon ? R.drawable.device_icon_valve : R.drawable.device_valve;
            case EXTERNAL_VENETIAN_BLIND:
                return useSmallIcon ? R.drawable.device_icon_jalousie : R.drawable.device_jalousie;
            case UNKNOWN:
            default:
                return useSmallIcon ? R.drawable.device_icon_unknown : R.drawable.unknown_device;
        }
    }

    /**
     * The small variant goes to getImageResource(true), and the large variant goes to the
     * background drawable. For example, GATE gives device_icon_gate when small and device_bkg_gate
     * when large.
     */
    public int getBackgroundResource(boolean useSmallIcon) {
        if (useSmallIcon) {
            return getImageResource(true);
        } else {
            return getBackgroundResource();
        }
    }

    /**
     * RADIO_RECEIVER and ROLLER_SHUTTER_35EV are not listed, so they fall to the default and get
     * unknown_device, the same as UNKNOWN.
     */
    public int getBackgroundResource() {
        switch (this) {
            case ROLLER_SHUTTER:
            case RECEIVER_SOLAR:
            case WIFI_ROLLER_MODULE:
                return R.drawable.device_bkg_shutter_outer;
            case ROLLER_BLIND:
            case ROMAN_BLIND:
            case AWNING:
            case EXTERNAL_SCREEN:
                return R.drawable.device_bkg_shutter_inner;
            case CURTAIN:
                return R.drawable.device_bkg_curtain;
            case GATE:
            case GATE_MODULE:
                return R.drawable.device_bkg_gate;
            case GATE_ROLLED:
                return R.drawable.device_bkg_gate_rolled;
            case LIGHT:
            case LIGHT_CONTROLLER:
                return R.drawable.device_bkg_light;
            case SOCKET:
                return R.drawable.device_bkg_socket;
            case VALVE:
                return R.drawable.device_bkg_valve;
            case VENETIAN_BLIND:
            case VENETIAN_BLIND_WITHOUT_ANGLE:
            case EXTERNAL_VENETIAN_BLIND:
                return R.drawable.device_bkg_jalousie;
            case GARAGE_DOOR:
                return R.drawable.device_bkg_garage_door;
            case UNKNOWN:
            default:
                return R.drawable.unknown_device;
        }
    }

    /**
     * Builds a new map on every call. Keys are UP/STOP/DOWN, ON/OFF or TOGGLE depending on the
     * kind. Kinds not listed, such as AWNING, GATE_MODULE and RADIO_RECEIVER, get an empty map.
     */
    public HashMap<String, Integer> getControlIcons() {
        HashMap<String, Integer> icons = new HashMap<>();
        switch (this) {
            case CURTAIN:
                icons.put("UP", R.drawable.device_control_curtain_open);
                icons.put("STOP", R.drawable.device_control_curtain_stop);
                icons.put("DOWN", R.drawable.device_control_curtain_close);
                break;
            case GARAGE_DOOR:
                icons.put("TOGGLE", R.drawable.device_control_garage_door_toggle);
                break;
            case ROLLER_SHUTTER:
            case RECEIVER_SOLAR:
            case WIFI_ROLLER_MODULE:
                icons.put("UP", R.drawable.device_control_shutter_outer_up);
                icons.put("STOP", R.drawable.device_control_shutter_outer_stop);
                icons.put("DOWN", R.drawable.device_control_shutter_outer_down);
                break;
            case ROLLER_BLIND:
            case EXTERNAL_SCREEN:
            case ROMAN_BLIND:
                icons.put("UP", R.drawable.device_control_shutter_inner_up);
                icons.put("STOP", R.drawable.device_control_shutter_inner_stop);
                icons.put("DOWN", R.drawable.device_control_shutter_inner_down);
                break;
            case GATE:
                icons.put("TOGGLE", R.drawable.device_control_gate_toggle);
                break;
            case GATE_ROLLED:
                icons.put("UP", R.drawable.device_control_gate_up);
                icons.put("STOP", R.drawable.device_control_gate_stop);
                icons.put("DOWN", R.drawable.device_control_gate_down);
                break;
            case LIGHT:
            case LIGHT_CONTROLLER:
                icons.put("ON", R.drawable.device_control_light_on);
                icons.put("OFF", R.drawable.device_control_light_off);
                break;
            case SOCKET:
                icons.put("ON", R.drawable.device_control_socket_on);
                icons.put("OFF", R.drawable.device_control_socket_off);
                break;
            case VALVE:
                icons.put("TOGGLE", R.drawable.device_control_valve_toggle);
                break;
            case VENETIAN_BLIND:
            case VENETIAN_BLIND_WITHOUT_ANGLE:
            case EXTERNAL_VENETIAN_BLIND:
                icons.put("UP", R.drawable.device_control_jalousie_up);
                icons.put("STOP", R.drawable.device_control_jalousie_stop);
                icons.put("DOWN", R.drawable.device_control_jalousie_down);
                break;
        }
        return icons;
    }

    /**
     * RADIO_RECEIVER and ROLLER_SHUTTER_35EV are inactive, and getAll skips them; every other kind
     * counts as active.
     */
    public boolean isActive() {
        switch (this) {
            case RADIO_RECEIVER:
            case ROLLER_SHUTTER_35EV:
                return false;
        }
        return true;
    }

    /**
     * Uses an explicit switch instead of an index into values(), because the codes have gaps. Any
     * code without a case, such as 9 or 26, gives UNKNOWN.
     */
    public static GeneralDeviceType fromInt(int value) {
        switch (value) {
            case 1:
                return GeneralDeviceType.ROLLER_BLIND;
            case 2:
                return GeneralDeviceType.VENETIAN_BLIND;
            case 3:
                return GeneralDeviceType.ROMAN_BLIND;
            case 4:
                return GeneralDeviceType.RADIO_RECEIVER;
            case 5:
                return GeneralDeviceType.GATE;
            case 6:
                return GeneralDeviceType.ROLLER_SHUTTER;
            case 7:
                return GeneralDeviceType.GATE_ROLLED;
            case 8:
                return GeneralDeviceType.AWNING;
            case 12:
                return GeneralDeviceType.CURTAIN;
            case 13:
                return GeneralDeviceType.LIGHT;
            case 14:
                return GeneralDeviceType.SOCKET;
            case 15:
                return GeneralDeviceType.ROLLER_SHUTTER_35EV;
            case 16:
                return GeneralDeviceType.EXTERNAL_SCREEN;
            case 17:
                return GeneralDeviceType.GARAGE_DOOR;
            case 18:
                return GeneralDeviceType.VALVE;
            case 19:
                return GeneralDeviceType.RECEIVER_SOLAR;
            case 20:
                return GeneralDeviceType.EXTERNAL_VENETIAN_BLIND;
            case 21:
                return GeneralDeviceType.VENETIAN_BLIND_WITHOUT_ANGLE;
            case 22:
                return GeneralDeviceType.GATE_MODULE;
            case 23:
                return GeneralDeviceType.WIFI_ROLLER_MODULE;
            case 25:
                return GeneralDeviceType.LIGHT_CONTROLLER;
            case 0:
            default:
                return GeneralDeviceType.UNKNOWN;
        }
    }

    public static GeneralDeviceType getDefault() {
        return GeneralDeviceType.ROLLER_SHUTTER;
    }

    /**
     * A null device gives UNKNOWN. The device-type string is checked before the SDK lookup, so a
     * device with the same string that getWifiType returns for WIFI_ROLLER_MODULE maps to that
     * kind whatever number the SDK reports. Any exception thrown by the SDK lookup gives UNKNOWN
     * instead of propagating.
     */
    public static GeneralDeviceType getForDevice(Device device) {
        if (device == null) return GeneralDeviceType.UNKNOWN;
        if (device.getDeviceType().equals("22000005")) {
            return GeneralDeviceType.WIFI_ROLLER_MODULE;
        }
        try {
            return GeneralDeviceType.fromInt(AdapterSDK.getInstance().getDeviceType(device));
        } catch (Exception e) {
            return GeneralDeviceType.UNKNOWN;
        }
    }

    /**
     * Five fixed kinds. Each gets its localized name first, because the sort orders the list by
     * name.
     */
    public static ArrayList<GeneralDeviceType> getAllWifi(Context context) {
        ArrayList<GeneralDeviceType> list = new ArrayList<>();
        list.add(GeneralDeviceType.ROLLER_SHUTTER);
        list.add(GeneralDeviceType.ROLLER_BLIND);
        list.add(GeneralDeviceType.ROMAN_BLIND);
        list.add(GeneralDeviceType.VENETIAN_BLIND_WITHOUT_ANGLE);
        list.add(GeneralDeviceType.WIFI_ROLLER_MODULE);

        for (GeneralDeviceType type : list) {
            type.setName(type.toString(context));
        }

        Helpers.sortListByName(list);

        return list;
    }

    /**
     * Fifteen fixed kinds. It includes RADIO_RECEIVER even though isActive marks it inactive,
     * because this list does not use that check.
     */
    public static ArrayList<GeneralDeviceType> getAllBidirectional(Context context) {
        ArrayList<GeneralDeviceType> list = new ArrayList<>();
        list.add(GeneralDeviceType.AWNING);
        list.add(GeneralDeviceType.CURTAIN);
        list.add(GeneralDeviceType.EXTERNAL_SCREEN);
        list.add(GeneralDeviceType.EXTERNAL_VENETIAN_BLIND);
        list.add(GeneralDeviceType.GATE_MODULE);
        list.add(GeneralDeviceType.GATE_ROLLED);
        list.add(GeneralDeviceType.LIGHT_CONTROLLER);
        list.add(GeneralDeviceType.RADIO_RECEIVER);
        list.add(GeneralDeviceType.RECEIVER_SOLAR);
        list.add(GeneralDeviceType.ROLLER_SHUTTER);
        list.add(GeneralDeviceType.ROLLER_BLIND);
        list.add(GeneralDeviceType.ROMAN_BLIND);
        list.add(GeneralDeviceType.SOCKET);
        list.add(GeneralDeviceType.VENETIAN_BLIND);
        list.add(GeneralDeviceType.VENETIAN_BLIND_WITHOUT_ANGLE);

        for (GeneralDeviceType type : list) {
            type.setName(type.toString(context));
        }

        Helpers.sortListByName(list);

        return list;
    }

    /**
     * Walks codes 1 to 25. Gap codes become UNKNOWN and are skipped, together with the inactive
     * kinds and the six excluded module variants. Thirteen kinds remain: ROLLER_BLIND,
     * VENETIAN_BLIND, ROMAN_BLIND, GATE, ROLLER_SHUTTER, GATE_ROLLED, AWNING, CURTAIN, LIGHT,
     * SOCKET, EXTERNAL_SCREEN, GARAGE_DOOR and VALVE.
     */
    public static ArrayList<GeneralDeviceType> getAll(Context context) {
        ArrayList<GeneralDeviceType> list = new ArrayList<>();

        for (int i = 1; i < MAX_VALUE.getIntValue(); i++) {
            GeneralDeviceType type = GeneralDeviceType.fromInt(i);

            if (!type.isActive() || type == UNKNOWN || type == GATE_MODULE || type == EXTERNAL_VENETIAN_BLIND
                    || type == LIGHT_CONTROLLER || type == RECEIVER_SOLAR || type == VENETIAN_BLIND_WITHOUT_ANGLE
                    || type == WIFI_ROLLER_MODULE) {
                continue;
            }

            // The name is set only on kinds that pass the filter, so skipped constants keep
            // whatever name they already had.
            type.setName(type.toString(context));
            list.add(type);
        }

        Helpers.sortListByName(list);

        return list;
    }

    /**
     * Returns the command codes that getCommandName labels. In bidirectional mode, switches get
     * [1, 0] and every other kind gets [1, 0, -1]. In one-way mode, GATE, GARAGE_DOOR and VALVE
     * get [1], LIGHT and SOCKET get [1, 2], and the rest get [1, 2, 0]. For example, a one-way
     * SOCKET gives [1, 2], which getCommandName labels ON and OFF.
     */
    public ArrayList<Integer> getSceneCommands(boolean isBidirectional) {
        ArrayList<Integer> commandTypes = new ArrayList<>();

        if (isBidirectional) {
            switch (this) {
                case LIGHT:
                case LIGHT_CONTROLLER:
                case SOCKET:
                    commandTypes.add(1);
                    commandTypes.add(0);
                    break;
                default:
                    commandTypes.add(1);
                    commandTypes.add(0);
                    commandTypes.add(-1);
                    break;
            }
        } else {
            switch (this) {
                case GATE:
                case GARAGE_DOOR:
                case VALVE:
                    commandTypes.add(1);
                    break;
                case LIGHT:
                case SOCKET:
                    commandTypes.add(1);
                    commandTypes.add(2);
                    break;
                default:
                    commandTypes.add(1);
                    commandTypes.add(2);
                    commandTypes.add(0);
                    break;
            }
        }

        return commandTypes;
    }

    /**
     * GATE, GARAGE_DOOR and GATE_MODULE are excluded, and isAvailableForGroup applies the same
     * rule.
     */
    public boolean isAvailableForScene() {
        switch (this) {
            case GATE:
            case GARAGE_DOOR:
            case GATE_MODULE:
                return false;
        }

        return true;
    }

    public boolean isAvailableForGroup() {
        return isAvailableForScene();
    }

    /**
     * Code 1 means up or on, 0 means down or off, and 2 means stop, except for switches, where 2
     * also gives OFF. VALVE gets SWITCH for all three codes. GATE and GARAGE_DOOR get an empty
     * string for 1, 0 and 2. Codes -1 and 12 give the same label for every kind, and any other
     * code gives "[unknown]".
     */
    public String getCommandName(Context context, int commandType, boolean shortName) {
        // Up
        if (commandType == 1) {
            switch (this) {
                case AWNING:
                    return context.getString(shortName ? R.string.command_short_FOLD : R.string.command_FOLD);
                case CURTAIN:
                    return context.getString(shortName ? R.string.command_short_OPEN : R.string.command_OPEN);
                case SOCKET:
                case LIGHT:
                case LIGHT_CONTROLLER:
                    return context.getString(shortName ? R.string.command_short_ON : R.string.command_ON);
                case VALVE:
                    return context.getString(shortName ? R.string.command_short_SWITCH : R.string.command_SWITCH);
                case GATE:
                case GARAGE_DOOR:
                    return "";
                default:
                    return context.getString(shortName ? R.string.command_short_UP : R.string.command_UP);
            }
        }

        // Down
        if (commandType == 0) {
            switch (this) {
                case AWNING:
                    return context.getString(shortName ? R.string.command_short_UNFOLD : R.string.command_UNFOLD);
                case CURTAIN:
                    return context.getString(shortName ? R.string.command_short_CLOSE : R.string.command_CLOSE);
                case SOCKET:
                case LIGHT:
                case LIGHT_CONTROLLER:
                    return context.getString(shortName ? R.string.command_short_OFF : R.string.command_OFF);
                case VALVE:
                    return context.getString(shortName ? R.string.command_short_SWITCH : R.string.command_SWITCH);
                case GATE:
                case GARAGE_DOOR:
                    return "";
                default:
                    return context.getString(shortName ? R.string.command_short_DOWN : R.string.command_DOWN);
            }
        }

        if (commandType == 2) {
            switch (this) {
                case LIGHT:
                case SOCKET:
                case LIGHT_CONTROLLER:
                    return context.getString(shortName ? R.string.command_short_OFF : R.string.command_OFF);
                case VALVE:
                    return context.getString(shortName ? R.string.command_short_SWITCH : R.string.command_SWITCH);
                case GATE:
                case GARAGE_DOOR:
                    return "";
                default:
                    return context.getString(shortName ? R.string.command_short_STOP : R.string.command_STOP);
            }
        }

        if (commandType == -1) {
            return context.getString(shortName ? R.string.command_short_CUSTOM : R.string.command_CUSTOM);
        }

        if (commandType == 12) {
            return context.getString(shortName ? R.string.command_short_RUN_THIRD_POINT : R.string.command_RUN_THIRD_POINT);
        }

        return "[unknown]";
    }

    public static boolean isMotor(Device device) {
        return getForDevice(device).isMotor();
    }

    /**
     * Sixteen kinds count as motors. LIGHT, LIGHT_CONTROLLER, SOCKET, VALVE, GATE_MODULE, UNKNOWN
     * and MAX_VALUE do not.
     */
    public boolean isMotor() {
        switch (this) {
            case RADIO_RECEIVER:
            case RECEIVER_SOLAR:
            case WIFI_ROLLER_MODULE:
            case GATE_ROLLED:
            case ROLLER_SHUTTER:
            case ROLLER_SHUTTER_35EV:
            case AWNING:
            case EXTERNAL_SCREEN:
            case CURTAIN:
            case GATE:
            case VENETIAN_BLIND:
            case VENETIAN_BLIND_WITHOUT_ANGLE:
            case EXTERNAL_VENETIAN_BLIND:
            case GARAGE_DOOR:
            case ROLLER_BLIND:
            case ROMAN_BLIND:
                return true;
        }

        return false;
    }

    public static boolean isRadioAdapter(GeneralDeviceType type) {
        return false;
    }

    public static boolean isCurtain(Device device) {
        return isCurtain(getForDevice(device));
    }

    public static boolean isCurtain(GeneralDeviceType type) {
        return type == GeneralDeviceType.CURTAIN;
    }

    public static boolean isRadioAdapter(Device device) {
        return isRadioAdapter(getForDevice(device));
    }

    public static boolean isNanoModule(GeneralDeviceType type) {
        return type == GeneralDeviceType.RADIO_RECEIVER;
    }

    public static boolean is35EV(Device device) {
        return is35EV(getForDevice(device));
    }

    public static boolean is35EV(GeneralDeviceType type) {
        return type == GeneralDeviceType.ROLLER_SHUTTER_35EV;
    }

    public static boolean isToggle(Device device) {
        return isToggle(getForDevice(device));
    }

    /**
     * Four kinds count as toggles, including GATE_MODULE, which isMotor does not count.
     * hasDisplayableState is the negation of this test.
     */
    public static boolean isToggle(GeneralDeviceType type) {
        return type == GeneralDeviceType.GATE
                || type == GeneralDeviceType.GARAGE_DOOR
                || type == GeneralDeviceType.VALVE
                || type == GeneralDeviceType.GATE_MODULE;
    }

    public boolean isToggle() {
        return isToggle(this);
    }

    public static boolean isSwitch(GeneralDeviceType type) {
        return type == GeneralDeviceType.LIGHT
                || type == GeneralDeviceType.LIGHT_CONTROLLER
                || type == GeneralDeviceType.SOCKET;
    }

    public static boolean isSwitch(Device device) {
        return isSwitch(getForDevice(device));
    }

    public boolean isSwitch() {
        return isSwitch(this);
    }

    public static boolean isOneWayRadioModule(Device device) {
        return isOneWayRadioModule(getForDevice(device));
    }

    public static boolean isOneWayRadioModule(GeneralDeviceType type) {
        return type == GeneralDeviceType.RECEIVER_SOLAR;
    }

    public boolean isBidirGateRadioModule() {
        return this == GeneralDeviceType.GATE_MODULE;
    }

    public boolean hasDisplayableState() {
        return !this.isToggle();
    }

    /**
     * Same answer as isMotor for the device's kind.
     */
    public static boolean hasDirection(Device device) {
        return GeneralDeviceType.isMotor(device);
    }

    /**
     * True for motors other than CURTAIN and RADIO_RECEIVER. For example, ROLLER_SHUTTER gives
     * true, CURTAIN gives false, and LIGHT gives false because it is not a motor.
     */
    public static boolean hasMotorSettingsEditable(GeneralDeviceType type) {
        return !isCurtain(type) && !isNanoModule(type) && type.isMotor();
    }

    /**
     * True only when getForDevice resolves to WIFI_ROLLER_MODULE, which includes a device matched
     * by its type string.
     */
    public static boolean hasSwitchTypeEditable(Device device) {
        return getForDevice(device) == GeneralDeviceType.WIFI_ROLLER_MODULE;
    }

    /**
     * Leaves GATE, GARAGE_DOOR and VALVE: every toggle except GATE_MODULE.
     */
    public static boolean hasToggleControlSignalEditable(GeneralDeviceType type) {
        return isToggle(type) && type != GATE_MODULE;
    }

    public static boolean hasTiltPercentageControl(Device device) {
        return hasTiltPercentageControl(getForDevice(device));
    }

    /**
     * Only plain VENETIAN_BLIND qualifies; the without-angle and external variants return false.
     */
    public static boolean hasTiltPercentageControl(GeneralDeviceType type) {
        return type == GeneralDeviceType.VENETIAN_BLIND;
    }

    public boolean hasTiltPercentageControl() {
        return GeneralDeviceType.hasTiltPercentageControl(this);
    }

    public static boolean isStoppable(Device d) {
        return getForDevice(d).isStoppable();
    }

    /**
     * The motor kinds minus GATE and GARAGE_DOOR, which move on an impulse and have no stop step
     * here.
     */
    public boolean isStoppable() {
        switch (this) {
            case RADIO_RECEIVER:
            case RECEIVER_SOLAR:
            case WIFI_ROLLER_MODULE:
            case AWNING:
            case CURTAIN:
            case GATE_ROLLED:
            case ROLLER_SHUTTER:
            case ROLLER_SHUTTER_35EV:
            case EXTERNAL_SCREEN:
            case VENETIAN_BLIND_WITHOUT_ANGLE:
            case VENETIAN_BLIND:
            case EXTERNAL_VENETIAN_BLIND:
            case ROLLER_BLIND:
            case ROMAN_BLIND:
                return true;
        }

        return false;
    }

    /**
     * For WIFI_ROLLER_MODULE it returns the same string that getForDevice tests first, so that
     * kind maps back from a device carrying it. Every other kind shares the second string.
     */
    public String getWifiType() {
        switch (this) {
            case WIFI_ROLLER_MODULE:
                return "22000005";
            default:
                return "22000002";
        }
    }

    public String commandPositionToString(int percentage, GeneralDeviceType type) {
        return "";
    }
}
