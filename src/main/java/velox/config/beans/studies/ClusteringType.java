/*
 * Lists the clustering kinds, each with an int code and a label returned by toString.
 */
package velox.config.beans.studies;

public enum ClusteringType {
    /**
     * The codes are passed explicitly, so reordering the constants leaves getType values
     * unchanged, unlike ordinal().
     */
    NONE(0), SMART(1), BY_TIME(2), BY_VOLUME(3), BY_PRICE(4);

    private final int type;

    private ClusteringType(int value) {
        this.type = value;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        switch (this) {
            case NONE:
                return "None";
            case SMART:
                return "Smart";
            case BY_TIME:
                return "By time";
            case BY_VOLUME:
                return "By volume";
            case BY_PRICE:
                return "Aggregation by price";
            default:
                return "";
        }
    }
}
