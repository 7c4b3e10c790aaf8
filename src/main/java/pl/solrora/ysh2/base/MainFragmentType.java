package pl.solrora.ysh2.base;

/**
 * Values match declaration order. SIZE equals the number of entries before it and is used as the
 * count.
 */
public enum MainFragmentType {
    HOME(0),
    SCENARIOS(1),
    SETTINGS(2),
    DEVICES(3),
    GROUPS(4),
    SIZE(5);

    private int value;

    /**
     * Zwraca wartość, jaka odpowiada pozycji w enumie
     */
    public int getValue() {
        return value;
    }

    MainFragmentType(int value) {
            this.value = value;
        }
}
