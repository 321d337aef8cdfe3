/*
 * Volume dot drawing styles, each tagged with a fixed integer code returned by getType.
 */
package velox.config.beans.studies;

public enum VolumeDotsDrawingType {
    GRADIENT(0),
    TWO_COLOR(1),
    SECTORS(2),
    SPHERES(3)
    ;
    private final int type;

    private VolumeDotsDrawingType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns false as soon as this constant is among the arguments; with no arguments it returns
     * true.
     */
    public boolean notIn(VolumeDotsDrawingType... types) {
        for (VolumeDotsDrawingType type : types) {
            if (type == this)
                return false;
        }

        return true;
    }

}
