package velox.common;

/**
 * The buttons a choice dialog can offer, each with the text its button shows; the dialog returns
 * the one pressed.
 */
public enum DialogChoice {
    YES("Yes"),
    NO("No"),
    OK("OK"),
    CANCEL("Cancel"),
    SAVE("Save"),
    DONT_SAVE("Don't save"),
    CLOSE("Close"),
    CHANGE("Change"),
    RECONNECT("Reconnect"),
    DEACTIVATE("Deactivate"),
    KEEP_LICENSE("Keep license"),
    DROP_SESSION("Drop session"),
    KEEP_SESSION("Keep session"),
    SET_PASSWORD("Set password"),
    CREATE_NEW("Create new"),
    CONFIGURE_EXISTING("Configure existing"),
    CHANGE_MEMORY_SETTINGS("Change memory settings"),
    CREATE_HEAP_DUMP("Create heap dump"),
    IGNORE_WARNING("Ignore warning");

    public final String label;

    DialogChoice(String label) {
        this.label = label;
    }
}
