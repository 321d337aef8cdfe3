/*
 * Mutable holder that pairs a name with an enabled flag, offering plain getters and setters and no
 * other behavior.
 */
package velox.bookmap;

class NamedFlag {
    private String name;
    private boolean enabled;

    public NamedFlag(String name, boolean enabled) {
        super();
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
