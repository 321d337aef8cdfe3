/*
 * Volume bar drawing styles, each tagged with a fixed integer code returned by getType.
 */
package velox.config.beans.studies;

public enum VolumeBarDrawingType {
    GRADIENT(0),
    TWO_COLOR(1)
    ;
    private final int type;

    private VolumeBarDrawingType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

}
