/*
 * Names the note CSV columns, each with a header name and whether the writer exports it. Every
 * constant registers its normalized name, so fromHeader matches headers regardless of case, outer
 * spaces, or spaces in place of underscores.
 */
package velox.bookmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

/**
 * Colums in CSV
 *
 */
public enum NoteColumn {

    SYMBOL("symbol", true),
    PRICE_LEVEL("price_level", true),
    NOTE("note", true),
    FOREGROUND_COLOR("foreground_color", true),
    BACKGROUND_COLOR("background_color", true),
    TEXT_ALIGNMENT("text_alignment", true),
    NOTIFICATION_ENABLED("notification_enabled", true),
    SOUND_NOTIFICATION_ENABLED("sound_notification_enabled", true),
    NOTIFICATION_IS_REPEATABLE("notification_is_repeatable", true),
    DELAY_BEFORE_REPEATING("delay_before_repeating", true),
    SUBSCRIBING_OFFSET("subscribing_offset", true),
    NOTIFICATION_SOUND("notification_sound", true),
    DIAMETER("diameter", false);
    
    private final String columnName;
    private final boolean exported;

    /**
     * No initializer here: static fields are assigned only after all enum constants are built,
     * which would leave it null or wipe the registered entries.
     */
    private static Map<String, NoteColumn> aliases;

    NoteColumn(String columnName, boolean exported) {
        this.columnName = columnName;
        this.exported = exported;
        registerAlias(columnName, this);
    }

    private static void registerAlias(String alias, NoteColumn column) {
        if (aliases == null) {
            aliases = new ConcurrentHashMap<>();
        }
        aliases.put(StringUtils.lowerCase(StringUtils.trim(alias)).replaceAll("\\s+", "_"), column); // NON-NLS
    }

    public String getDisplayName() {
        // Runs of spaces, commas and underscores become one space and each word is capitalized, so
        // "price_level" gives "Price Level".
        return WordUtils.capitalize(columnName.replaceAll("[\\s,_]+", " "));
    }

    public boolean isExported() {
        return exported;
    }

    public static NoteColumn fromHeader(String header) {
        if (StringUtils.isNotEmpty(header)) {
            // " Price Level " trims and lowercases to "price level", spaces become "_", giving
            // PRICE_LEVEL; empty, null or unknown headers give null.
            return aliases.get(StringUtils.lowerCase(StringUtils.trim(header)).replaceAll("\\s+", "_")); // NON-NLS
        } else {
            return null;
        }

    }

}
