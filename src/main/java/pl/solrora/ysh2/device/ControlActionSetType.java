/*
 * Maps a general device type to the set of control buttons it is given.
 */
package pl.solrora.ysh2.device;

public enum ControlActionSetType {
    UP_STOP_DOWN,
    OPEN_STOP_CLOSE,
    CLOSE_STOP_OPEN,
    ON_OFF,
    TOGGLE,
    UNKNOWN;

    /**
     * Awnings and curtains get open-stop-close, gates, garage doors and valves get a toggle,
     * sockets and lights get on-off, and every other type gets up-stop-down. CLOSE_STOP_OPEN and
     * UNKNOWN are never returned here.
     */
    public static ControlActionSetType getControlType(GeneralDeviceType gdt) {
        switch (gdt) {
            case AWNING:
            case CURTAIN:
                return OPEN_STOP_CLOSE;
            case GATE:
            case GATE_MODULE:
            case GARAGE_DOOR:
            case VALVE:
                return TOGGLE;
            case SOCKET:
            case LIGHT:
            case LIGHT_CONTROLLER:
                return ON_OFF;
            default:
                return UP_STOP_DOWN;
        }
    }
}
