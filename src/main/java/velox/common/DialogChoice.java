package velox.common;

/**
 * The buttons a choice dialog can offer; the dialog returns the one pressed.
 */
public enum DialogChoice {
    YES,
    NO,
    OK,
    CANCEL,
    SAVE,
    DONT_SAVE,
    CLOSE,
    CHANGE,
    RECONNECT,
    DEACTIVATE,
    KEEP_LICENSE,
    DROP_SESSION,
    KEEP_SESSION,
    SET_PASSWORD,
    CREATE_NEW,
    CONFIGURE_EXISTING,
    CHANGE_MEMORY_SETTINGS,
    CREATE_HEAP_DUMP,
    IGNORE_WARNING
}
