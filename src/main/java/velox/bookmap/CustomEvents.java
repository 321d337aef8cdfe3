package velox.bookmap;

import java.util.Set;

/**
 * Names of the custom (serialized) events the program stores with the feed and replays: the same
 * types a {@link NotesEvent} snapshot keeps.
 */
public class CustomEvents {

    private static final Set<String> SUPPORTED = Set.of(
            "JSNotesData",
            "JSNotesMapping",
            "JSNotesDates",
            "CNNotesData",
            "CNNotesDates",
            "UserIndicatorDefinition",
            "velox.api.level1.RAW_PLATFORM_DATA");

    public static boolean isSupported(String name) {
        return SUPPORTED.contains(name);
    }
}
