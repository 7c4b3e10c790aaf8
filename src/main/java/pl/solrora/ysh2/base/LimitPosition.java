/*
 * Limit positions, each carrying a fixed integer code from 0 to 5 returned by getValue.
 */
package pl.solrora.ysh2.base;

public enum LimitPosition {
    UNKNOWN(0),
    TOP(1),
    BOTTOM(2),
    BOTH(3),
    FAVOURITE(4),
    SKIP(5);

    LimitPosition(int i) {
        this.value = i;
    }

    private int value;

    public int getValue() {
        return this.value;
    }
}
