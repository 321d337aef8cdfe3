package velox.bookmap;

import velox.config.beans.CloudNotesSettings;

/**
 * What a notes session downloads: for which source and instrument, from which URLs, and how often.
 * A session is keyed by alias, instrument and feed, the feed being its notes URL.
 */
public class NoteRequest {

    public final String alias;
    public final String sourceName;
    public final String instrument;
    public final String feed;
    public final ConnectionType platform;
    public final CloudNotesSettings.CloudNotesTypes cloudNotesType;
    public final String notesUrl;
    public final String symbolsUrl;
    /**
     * Milliseconds between downloads.
     */
    public final int refreshPeriod;

    public NoteRequest(String alias, String instrument, ConnectionType platform,
            CloudNotesSettings.CloudNotesTypes cloudNotesType, String notesUrl, String symbolsUrl, int refreshPeriod) {
        this.alias = alias;
        this.sourceName = alias;
        this.instrument = instrument;
        this.feed = notesUrl;
        this.platform = platform;
        this.cloudNotesType = cloudNotesType;
        this.notesUrl = notesUrl;
        this.symbolsUrl = symbolsUrl;
        this.refreshPeriod = refreshPeriod;
    }
}
