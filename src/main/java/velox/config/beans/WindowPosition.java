package velox.config.beans;

/**
 * Location, size and maximized state of a window. A new one holds the default location and size;
 * a null source in the copy constructor keeps them.
 */
public class WindowPosition {

    private Location location;
    private Size size;
    private boolean maximized;

    public WindowPosition() {
        location = new Location().loadDefaultSettings();
        size = new Size().loadDefaultSettings();
    }

    public WindowPosition(WindowPosition source) {
        this();
        if (source != null) {
            location = new Location(source.location);
            size = new Size(source.size);
            maximized = source.maximized;
        }
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public boolean isMaximized() {
        return maximized;
    }

    public void setMaximized(boolean maximized) {
        this.maximized = maximized;
    }
}
