/*
 * Downloads, parses and serves price-level notes for instruments from two kinds of source. The JS
 * source is a gzipped JSON feed paired with a gzipped CSV symbol-mapping table. The cloud source
 * is a CSV file in one of two column layouts. start schedules refreshNotes on a timer, which
 * downloads the symbol map first when symbolsUrl is set; that download's completion starts the
 * notes download, and parseNotes then stores the result, notifies the listener and schedules the
 * next refresh. Fresh downloads go to the listener base64-encoded for storage, and the handle*
 * methods feed stored copies back through the same parsers as snapshots. getNotes and
 * getAvailability read this shared state to build Note lists and feed statuses per platform and
 * symbol.
 */
package velox.bookmap;

import com.google.gson.Gson;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentCoreInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.ProviderType;
import velox.bookmap.InstrumentRegistry.InstrumentEntry;
import velox.common.Utils;
import velox.config.beans.CloudNotesSettings;
import velox.config.beans.JsColumnSettings;
import velox.js.beans.Contract;
import velox.js.beans.Indicator;
import velox.js.beans.JsDataRoot;
import velox.js.beans.Value;
import velox.opengl.painter.data.Note;

public class NotesManager {

    /**
     * First delay used after a failed download or parse. nextRetryDelay doubles it up to
     * MAX_RETRY_DELAY_MS, and each parseNotes that completes without throwing resets it to this
     * value.
     */
    private static final long INITIAL_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(10);
    private static final long MAX_RETRY_DELAY_MS = TimeUnit.MINUTES.toMillis(2);

    /**
     * Note texts that mark a FullRange value as minor when its isR flag is false. Minor notes are
     * dropped unless the column settings show minor notes, and they never get AD bands.
     */
    private static final List<String> textMarks = Arrays.asList("CR+", "CR-", "CRX+", "CRX-", "*", "**");

    /**
     * These public settings are compared by hasSettingsChanged and overwritten by updateSettings.
     * refreshPeriod is in milliseconds and must be at least 6, because randomizeDelay calls
     * nextInt(refreshPeriod / 6), which rejects a bound of zero.
     */
    public CloudNotesSettings.CloudNotesTypes cloudNotesType;
    public String notesUrl;
    public String symbolsUrl;
    public int refreshPeriod;
    public int refreshOffset;
    public NotesSessionRegistry.NoteSource notesType;
    public String sourceName;
    public ConnectionType platform;
    private final NotesListener listener;
    /**
     * Set from a leading "#automap " line in cloud notes and cleared on every changed cloud parse.
     * When it is non-null, resolveSymbol translates instruments to their symbol on this platform.
     */
    private ProviderType autoMapPlatform = null;
    /**
     * Maps each platform column name from the mapping header to a table of js symbol to platform
     * symbol. flatSymbolMap is the inverse over all platforms, platform symbol to js symbol, and
     * is kept one-to-one by loadSymbolMapping.
     */
    private HashMap<String, HashMap<String, String>> symbolMaps;
    private HashMap<String, String> flatSymbolMap;
    private JsDataRoot jsData;
    /**
     * Maps each symbol to its notes. It is replaced with a fresh map on every changed cloud parse,
     * before any row is read.
     */
    private HashMap<String, List<Note>> cloudNotes;
    /**
     * Replaced by scheduleRefresh on every call, because a cancelled Timer cannot schedule again.
     */
    private Timer timer = Utils.createTimer();
    private boolean running = false;
    private String jsPrimaryDate;
    private String jsSecondaryDate;
    /**
     * Digest of the last content that parsed without error. Identical content skips re-parsing.
     * While it is null, getAvailability reports cloud notes as NOT_LOADED.
     */
    private String lastHash;
    public long retryDelay = INITIAL_RETRY_DELAY_MS;
    private String cloudPrimaryDate;
    private String cloudSecondaryDate;
    /**
     * Accepted date pair read from a restored FT71 snapshot. These fields are empty after a fresh
     * download or a Bookmap parse, and getAvailability skips its date check when cloudDate1 is
     * empty.
     */
    private String cloudDate1;
    private String cloudDate2;
    /**
     * Thread of the download in flight; stop interrupts it.
     */
    private Thread downloadThread;

    public NotesManager(NotesListener listener, NotesSessionRegistry.NoteSource notesType, NoteRequest request) {
        this.listener = listener;
        this.notesType = notesType;
        sourceName = request.sourceName;
        platform = request.platform;
        cloudNotesType = request.cloudNotesType;
        notesUrl = request.notesUrl;
        symbolsUrl = request.symbolsUrl;
        refreshPeriod = request.refreshPeriod;
        // Gives a random extra delay in [period/6, period/3). For example, a period of 60000 gives
        // an offset from 10000 up to 19999 ms.
        refreshOffset = randomizeDelay(refreshPeriod);
    }

    /**
     * Runs on the timer thread. It picks the notes URL for the source type and starts a background
     * download chain, returning before anything is downloaded. Cloud notes bypass the feature
     * flag, while JS notes require it.
     */
    public synchronized void refreshNotes() {
        // check the feature flag to see if its supposed to show notes
        if (this.notesType == NotesSessionRegistry.NoteSource.CLOUD || FeatureFlags.Flags.notesEnabled) {
            // Epoch seconds, formatted into the JS URL together with a token derived from the same
            // value.
            long ts = System.currentTimeMillis() / 1000;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            FileDownloader downloader;

            switch (this.notesType) {
                case CLOUD:
                    // A non-empty override setting replaces the configured cloud URL entirely.
                    String cloudNotesUrlOverride = SettingsStore.getSetting("cloud_notes_url");
                    String cloudNotesUrl = StringUtils.isEmpty(cloudNotesUrlOverride) ? NotesManager.this.notesUrl : cloudNotesUrlOverride;
                    if (StringUtils.isNoneEmpty(cloudNotesUrlOverride)) {
                        Log.info("Real cloudNotesUrl=\"" + NotesManager.this.notesUrl + "\" , used = \"" + cloudNotesUrl + "\"");
                    }
                    downloader = FileDownloader.create(cloudNotesUrl);
                    break;
                case JS:
                    String jsNotesUrlOverride = SettingsStore.getSetting("js_notes_url");
                    // notesUrl is a format string filled in order with the lowercased platform
                    // name, the API key, the timestamp and its token. Locale.US keeps the number
                    // formatting independent of the default locale.
                    String realJsNotesUrl = String.format(Locale.US, NotesManager.this.notesUrl, platform.name().toLowerCase(), FeatureFlags.apiKey, ts, Utils.computeToken(ts));
                    String jsNotesUrl = StringUtils.isEmpty(jsNotesUrlOverride) ? realJsNotesUrl : jsNotesUrlOverride;
                    if (StringUtils.isNoneEmpty(jsNotesUrlOverride)) {
                        Log.info("Real jsNotesUrl=\"" + realJsNotesUrl + "\", used = " + jsNotesUrl + "\"");
                    }
                    downloader = FileDownloader.create(jsNotesUrl);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown notes type: " + this.notesType);
            }

            ByteArrayOutputStream symbolOutput = new ByteArrayOutputStream();
            // Callbacks for the notes download run on the download thread. onEnd therefore parses
            // under the instance lock, the same lock getNotes and the public mutators hold. Any
            // parse failure schedules a retry with the growing backoff.
            FileDownloader.DownloadListener downloadListener = new FileDownloader.DownloadListener() {

                @Override
                public void onProgress(long current, long total) {
                }

                @Override
                public void onEnd() {
                    Log.debug("Custom notes downloaded successfully.");
                    synchronized (NotesManager.this) {
                        try {
                            byte[] bytes = (output.toByteArray());
                            parseNotes(bytes, false);
                        } catch (Exception e) {
                            Log.error("Notes parsing failed: ", e);
                            scheduleRefresh(nextRetryDelay());
                        }
                    }
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onError(Exception e) {
                    Log.warn("Notes update error", e);
                    scheduleRefresh(nextRetryDelay());
                }
            };

            // Callbacks for the symbol-map download. On success, loadSymbolMapping installs the
            // new maps and then runs the notes download on this same thread, so JS notes are
            // always parsed after their mapping is in place.
            FileDownloader.DownloadListener symbolMapListener = new FileDownloader.DownloadListener() {
                @Override
                public void onProgress(long current, long total) {
                }

                @Override
                public void onEnd() {
                    try {
                        byte[] bytes = (symbolOutput.toByteArray());
                        loadSymbolMapping(bytes, false, downloader, downloadListener, output);
                    } catch (Exception e) {
                        Log.error("Notes parsing failed: ", e);
                        scheduleRefresh(nextRetryDelay());
                    }
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onError(Exception e) {
                    Log.warn("JS symbols mapping update error", e);
                    scheduleRefresh(nextRetryDelay());
                }
            };

            // With a symbols URL, only the mapping download starts here and the notes download
            // follows from its listener. Without one, the notes download starts directly.
            if (symbolsUrl != null) {
                FileDownloader symbolsDownloader = FileDownloader.create(symbolsUrl);
                downloadThread = Utils.newThread(() -> {
                    symbolsDownloader.download(symbolMapListener, symbolOutput);
                });
            } else {
                downloadThread = Utils.newThread(() -> {
                    if (downloader != null) {
                        downloader.download(downloadListener, output);
                    }
                });
            }
            downloadThread.start();
        }
    }

    /**
     * Decompresses a gzipped CSV whose header names the platforms from column 3 onward and whose
     * rows start with the js symbol. For example, header "js,a,b,P1,P2" and row "ES,x,y,ES1," give
     * symbolMaps P1 ES to ES1 and flat ES1 to ES, while the empty P2 cell is skipped. New maps are
     * built locally and assigned only after every row is read, so a throw keeps the previous maps.
     */
    private void loadSymbolMapping(byte[] bytes, boolean snapshot, FileDownloader downloader, FileDownloader.DownloadListener downloadListener, ByteArrayOutputStream output) throws IOException {
        ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        GZIPInputStream gunzipInput = new GZIPInputStream(input);
        Scanner symbols = new Scanner(gunzipInput);
        HashMap<String, HashMap<String, String>> newMap = new HashMap<>();
        HashMap<String, String> newFlatMap = new HashMap<>();
        int startingIndex = 3; // platform columns start after the first three columns

        // The -1 limit keeps trailing empty columns, so row and header indices stay aligned.
        String[] header = symbols.nextLine().split(",", -1);
        for (int i = startingIndex; i < header.length; i++) {
            newMap.putIfAbsent(header[i], new HashMap<>());
        }

        while (symbols.hasNext()) {
            String line = symbols.nextLine();
            if (line.isEmpty()) {
                // skip empty lines
                continue;
            }
            String[] symbolRow = line.split(",", -1);
            String js = symbolRow[0];

            for (int i = startingIndex; i < symbolRow.length; i++) {
                if (!symbolRow[i].isEmpty()) {
                    newMap.get(header[i]).put(js, symbolRow[i]);

                    //also add to the flat mapping, checking for duplicates
                    String oldValue = newFlatMap.put(symbolRow[i], js);
                    //if the oldValue was different for the same key, then we know there is intersection between 2 platforms
                    if (oldValue != null && !oldValue.equals(js)) {
                        // The same platform symbol under two different js symbols would make the
                        // flat lookup ambiguous. The whole load is aborted and the refresh is
                        // retried with backoff.
                        throw new RuntimeException("Unable to build flat mapping because symbol: " + symbolRow[i] + " points to multiple js symbols: " + newFlatMap.get(symbolRow[i]) + " , " + oldValue);
                    }
                    Log.trace("loaded mapping: " + js + " -> " + symbolRow[i]);
                }
            }
        }

        this.symbolMaps = newMap;
        this.flatSymbolMap = newFlatMap;

        // Only a fresh download continues the chain. It downloads the notes synchronously on this
        // thread and then hands the raw compressed mapping to the listener for storage. Snapshot
        // calls pass null for the downloader, so this guard must stay.
        if (!snapshot) {
            downloader.download(downloadListener, output);
            byte[] data = base64Encode(bytes);
            this.listener.onReset(data);
        }

        symbols.close();
    }

    // Parses notes content; snapshot content was restored from storage and is not persisted again
    private void parseNotes(byte[] bytes, boolean snapshot)
    throws Exception {
        // The hash is taken over the raw downloaded bytes, so any byte change, including a
        // different gzip encoding of the same text, counts as new content.
        String contentHash = Utils.digestHex(bytes);

        // Unchanged content skips parsing and notification but still falls through to reset the
        // backoff and reschedule.
        if (!contentHash.equals(this.lastHash)) {
            boolean error = false;
            switch (notesType) {
                case CLOUD:
                    // gunzipToString falls back to reading the bytes as plain text when they are
                    // not gzip.
                    String content = gunzipToString(bytes, charsetFor(notesType));
                    String delim = "\n";
                    String[] rows = content.split(delim);
                    // Content with no newline at all is retried with carriage-return splitting, so
                    // files with CR-only line endings still yield rows.
                    if (rows.length <= 1 && !content.contains("\n")) {
                        delim = "\r";
                        rows = content.split(delim);
                    }

                    this.autoMapPlatform = null;
                    String autoMapRow = null;
                    // A line such as "#automap CODE" names the platform whose symbols the cloud
                    // keys use. Commas become spaces and the code is trimmed before lookup. An
                    // unknown code is logged and leaves automapping off. The line is kept aside
                    // for re-persisting and removed from the data rows.
                    if (rows.length > 0 && rows[0].startsWith("#automap ")) {
                        try {
                            this.autoMapPlatform = ProviderType.valueOfProgrammaticName(rows[0].substring("#automap ".length()).replace(',', ' ').trim());
                        } catch (IllegalArgumentException e) {
                            Log.warn("Platform code not parsed in " + rows[0], e);
                        }

                        autoMapRow = rows[0];
                        rows = Arrays.copyOfRange(rows, 1, rows.length);
                    }
                    // A file with no data lines, after any automap line is removed, is an error.
                    // cloudNotes ends up empty, lastHash keeps its old value and the listener is
                    // not notified.
                    if (rows.length == 0) {
                        error = true;
                        Log.error("Couldn't parse Cloud notes: no data lines in file detected");
                    }
                    this.cloudNotes = new HashMap<String, List<Note>>();
                    if (error == false) {
                        String noteStr = rows[0];
                        String[] lineArray = noteStr.split(",");
                        switch (this.cloudNotesType) {
                            case Bookmap:
                                stripQuotes(lineArray);
                                CsvNoteParser p = new CsvNoteParser();
                                HashSet<String> s = new HashSet<>();
                                // Each data row i yields a symbol via readValue(content, i - 1).
                                // The HashSet makes each distinct symbol parse only once, by
                                // passing the whole content and that symbol to the CSV parser. A
                                // NumberFormatException skips only the current row.
                                for (int i = 1; i < rows.length; i++) {
                                    try {
                                        String symbol = p.readValue(content, i - 1);

                                        if (symbol != null) {
                                            if (s.add(symbol)) {
                                                List<Note> symbolNotes = p.parseNotes(new StringReader(content), null, symbol).stream().collect(Collectors.toList());
                                                this.cloudNotes.put(symbol, symbolNotes);
                                            }
                                        } else {
                                            Log.warn("Can't parse symnol for note " + rows[i]);
                                        }
                                    } catch (NumberFormatException e) {
                                        Log.warn("One or more of Bookmap notes skipped", e);
                                    }
                                }
                                // Bookmap files carry no accepted dates, so clearing these turns
                                // off the date check in getAvailability.
                                this.cloudDate1 = "";
                                this.cloudDate2 = "";
                                break;
                            // An FT71 header may start with "MORADACCEPTEDDATE,d1@d2," because a
                            // previous fresh parse prepended it before persisting. The value after
                            // that token is the accepted date pair. The first two fields are
                            // dropped so the header indices match the data rows.
                            case FT71:
                                String dates = null;
                                if (rows[0].contains("MORADACCEPTEDDATE")) {
                                    lineArray = rows[0].split(",");
                                    dates = lineArray[indexOfValue("MORADACCEPTEDDATE", lineArray) + 1];
                                    lineArray = Arrays.copyOfRange(lineArray, 2, lineArray.length);
                                } else {
                                    lineArray = rows[0].split(",");
                                }

                                // A missing column name throws IllegalStateException, which is not
                                // caught per row and aborts the whole parse.
                                int posSymbol = indexOfValue("SYMBOL", lineArray);
                                int posPrice = indexOfValue("PRICE", lineArray);
                                int posNote = indexOfValue("LABEL", lineArray);
                                int posBgColor = indexOfValue("PENCOLOR", lineArray);
                                int posTextColor = indexOfValue("BANDPENCOLOR", lineArray);

                                for (int i = 1; i < rows.length; i++) {

                                    try {

                                        String[] array = rows[i].split(",");

                                        // Rows with fewer fields than the header are skipped
                                        // silently.
                                        if (array.length >= lineArray.length) {
                                            String symbol = array[posSymbol];

                                            Note note = new Note();
                                            note.note = array[posNote];
                                            note.textPrice = array[posPrice];
                                            // Colours are decimal packed RGB integers. A
                                            // non-numeric colour skips just this row through the
                                            // NumberFormatException handler. Only textPrice is set
                                            // here, and buildCloudNotes later turns it into a tick
                                            // price.
                                            note.backgroundColor = new Color(Integer.parseInt(array[posBgColor]));
                                            note.textColor = new Color(Integer.parseInt(array[posTextColor]));

                                            List<Note> symbolNotes = this.cloudNotes.get(symbol);
                                            if (symbolNotes == null) {
                                                symbolNotes = new ArrayList<>();
                                                this.cloudNotes.put(symbol, symbolNotes);
                                            }
                                            symbolNotes.add(note);
                                        }
                                    } catch (NumberFormatException e) {
                                        Log.warn("One or more of Cloud notes skipped", e);
                                    }
                                }
                                Log.info("Cloud notes changed");
                                // For a fresh download, the current date pair is written into the
                                // header, the automap line is put back in front, and the rows are
                                // rejoined with the detected delimiter. The result is persisted so
                                // that a later snapshot restore can read the dates. The live date
                                // fields stay empty, so freshly downloaded notes need no date
                                // match.
                                if (!snapshot) {
                                    String datePair = getDatePair();
                                    datePair.split("@");
                                    this.cloudDate1 = "";
                                    this.cloudDate2 = "";
                                    rows[0] = "MORADACCEPTEDDATE" + ","
                                            + datePair + ","
                                            + rows[0];

                                    StringBuilder sb = new StringBuilder();
                                    if (autoMapRow != null) {
                                        sb.append(autoMapRow);
                                        sb.append(delim);
                                    }
                                    for (String row : rows) {
                                        sb.append(row);
                                        sb.append(delim);
                                    }

                                    content = sb.toString();

                                    persist(notesType, content.getBytes(charsetFor(notesType)), datePair);
                                } else {
                                    // A restored snapshot must carry the date header, otherwise an
                                    // IllegalArgumentException propagates to handleJsNotes, which
                                    // logs it. The stored pair then gates availability against the
                                    // current dates.
                                    if (dates != null) {
                                        String[] dateArray = dates.split("@");
                                        this.cloudDate1 = dateArray[0];
                                        this.cloudDate2 = dateArray[1];
                                    } else {
                                        throw new IllegalArgumentException("Incorrect data feed");
                                    }
                                }
                                break;
                            default:
                                throw new IllegalStateException("Unknown cloud notes type: " + this.cloudNotesType);
                        }
                    }
                    break;
                case JS:
                    // JS notes are gzipped JSON bound to JsDataRoot by Gson. The raw compressed
                    // bytes, not the decoded text, are persisted along with the current date pair.
                    ByteArrayInputStream input = new ByteArrayInputStream(bytes);
                    GZIPInputStream gunzipInput = new GZIPInputStream(input);
                    InputStreamReader reader = new InputStreamReader(gunzipInput, charsetFor(notesType));
                    this.jsData = new Gson().fromJson(reader, JsDataRoot.class);
                    Log.info("JSNotes changed");
                    if (!snapshot) {
                        persist(notesType, bytes, getDatePair());
                    }
                    reader.close();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown notes type: " + this.notesType);
            }
            // The only way error becomes true is an empty cloud file, so every other non-throwing
            // parse records the hash and notifies.
            if (!error) {
                this.lastHash = contentHash;
                this.listener.onNotesChanged();
            }
        }
        // Reached for both changed and unchanged content. Exceptions thrown above skip it, and the
        // caller's retry handling applies instead.
        this.retryDelay = INITIAL_RETRY_DELAY_MS;
        if (this.running) {
            // Aligns the next refresh to the period boundary plus the offset. For example, with a
            // period of 60000, 15000 ms past the boundary and an offset of 12000, the delay is
            // 60000 - 15000 + 12000 = 57000, firing 12 s after the next boundary. Snapshot
            // restores that run while started also reschedule here.
            scheduleRefresh(this.refreshPeriod - new Date().getTime() % this.refreshPeriod + this.refreshOffset);
        }
    }

    /**
     * For cloud notes, the key is chosen by layout and translated by automap. The method then
     * checks in order for notes not yet loaded, no notes for the key, and a restored date pair
     * that must include a current date. For JS notes, the first contract matching the platform and
     * symbol decides between OK and OUTDATED by its date.
     */
    public FeedStatus getAvailability(String platformName, String symbolName, InstrumentInfo instrumentInfo, String notesups_name) {
        switch (this.notesType) {
            case CLOUD:
                String key = null;
                switch (this.cloudNotesType) {
                    case Bookmap:
                        key = notesups_name;
                        break;
                    case FT71:
                        key = symbolName;
                        break;
                    default:
                        throw new IllegalStateException("Illegal cloud notes type: " + this.cloudNotesType);
                }

                key = resolveSymbol(instrumentInfo, key);
                if (this.lastHash == null) {
                    //if notes aren't loaded yet - we don't have anything to show
                    return FeedStatus.NOT_LOADED;
                }
                if (this.cloudNotes.containsKey(key) == false) {
                    return FeedStatus.UNAVAILABLE_FOR_INSTRUMENT;
                }
                // cloudDate1 is non-empty only after an FT71 snapshot restore, so fresh cloud data
                // is reported OK here.
                if (StringUtils.isNotEmpty(this.cloudDate1)) {
                    String[] cloudDates = getDates(notesType);
                    boolean found = false;
                    for (String date : cloudDates) {
                        if (date.equals(this.cloudDate1) || date.equals(this.cloudDate2)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        return FeedStatus.OK;
                    }
                    return FeedStatus.NOT_LOADED;
                }

                return FeedStatus.OK;
            case JS:
                // reset sets symbolMaps to an empty map rather than null, so after a reset this
                // check depends on jsData being null.
                if (this.jsData != null && this.symbolMaps != null) {
                    for (Contract contract : this.jsData.getJsData().getContracts().getContracts()) {
                        if (isSymbolMatch(platformName, symbolName, contract.getSymbol())) {
                            String date = contract.getDate();
                            String[] possibleDates = getDates(notesType);
                            for (String possibleDate : possibleDates) {
                                if (possibleDate.equals(date)) {
                                    return FeedStatus.OK;
                                }
                            }
                            return FeedStatus.OUTDATED;
                        }
                    }
                    //nothing matches
                    return FeedStatus.UNAVAILABLE_FOR_INSTRUMENT;
                } else {
                    //we haven't loaded the symbolmapplings or JS data
                    return FeedStatus.NOT_LOADED;
                }
            default:
                throw new IllegalArgumentException("Unknown notes type: " + this.notesType);
        }
    }

    /**
     * Returns the instrument's symbol on autoMapPlatform when automapping is on and the registry
     * knows both the instrument and that platform. In every other case it returns the given
     * symbol.
     */
    private String resolveSymbol(InstrumentInfo instrumentInfo, String symbol) {
        if (autoMapPlatform != null) {
            InstrumentEntry entry = InstrumentRegistry.getInstance().find(instrumentInfo);
            if (entry != null) {
                InstrumentCoreInfo coreInfo = entry.coreInfoByPlatform.get(autoMapPlatform);
                if (coreInfo != null) {
                    symbol = coreInfo.symbol;
                }
            }
        }
        return symbol;
    }

    /**
     * The assert fires only with assertions enabled. The first refresh goes through the timer with
     * zero delay, so it runs off the caller's thread.
     */
    public synchronized void start() {
        assert !running;
        this.running = true;
        scheduleRefresh(0);
    }

    /**
     * Clearing running turns every later scheduleRefresh into a no-op, so callbacks still in
     * flight cannot restart polling. A later start works because scheduleRefresh creates a fresh
     * timer.
     */
    public synchronized void stop() {
        this.timer.cancel();
        if (this.downloadThread != null) {
            this.downloadThread.interrupt();
        }
        this.running = false;
    }

    /**
     * Clears the JS data, mapping and stored dates, and lastHash, then notifies. cloudNotes is
     * left in place, but a null lastHash makes cloud availability NOT_LOADED.
     */
    public synchronized void reset() {
        this.lastHash = null;
        this.jsData = null;
        this.symbolMaps = new HashMap<>();
        this.flatSymbolMap = new HashMap<>();
        this.jsPrimaryDate = null;
        this.jsSecondaryDate = null;
        this.listener.onNotesChanged();
    }

    /**
     * Returns the first exact, case-sensitive match.
     */
    private int indexOfValue(String value, String[] array) {
        for (int i = 0; i < array.length; i++) {
            if (value.equals(array[i])) {
                return i;
            }
        }
        throw new IllegalStateException("No \"" + value + "\" found");
    }

    /**
     * Returns the current delay and doubles the stored one, capped. Successive failures wait 10 s,
     * 20 s, 40 s, 80 s, then 120 s each time.
     */
    private long nextRetryDelay() {
        long d;
        d = retryDelay;
        retryDelay *= 2;
        retryDelay = Math.min(retryDelay, MAX_RETRY_DELAY_MS);
        return d;
    }

    /**
     * While running, each call cancels and replaces the timer, so at most one refresh is pending.
     */
    private synchronized void scheduleRefresh(long d) {
        // After stop, refreshes are never scheduled again.
        if (!this.running) {
            return;
        }
        // Timer.schedule throws IllegalStateException if the timer was cancelled or its thread has
        // ended; that case is only logged.
        try {
            this.timer.cancel();
            this.timer = Utils.createTimer();
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    refreshNotes();
                }
            }, d);
        } catch (IllegalStateException e) {
            Log.info("Notes downloader already finished: " + e);
        }
    }

    /**
     * Returns a new array and leaves the input unchanged. A field such as "\"ES\"" becomes "ES". A
     * lone quote character has length 1, so it is kept as is.
     */
    private String[] stripQuotes(String[] array) {
        String[] result = new String[array.length];

        for (int i = 0; i < array.length; i++) {
            String s = array[i];
            if (s.startsWith("\"") && s.endsWith("\"") && s.length() >= 2) {
                s = s.substring(1, s.length() - 1);
            }
            result[i] = s;
        }

        return result;
    }

    /**
     * Any IOException, including input that is not gzip, falls back to decoding the raw bytes as
     * text.
     */
    private String gunzipToString(byte[] bytes, Charset charset) {
        try {
            try (GZIPInputStream stream = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                byte[] uncompressedBytes = IOUtils.toByteArray(stream);
                return new String(uncompressedBytes, charset);
            }
        } catch (IOException e) {
            Log.debug("Failed to decompress bytes as gzip - probably that's just a string", e);
            return new String(bytes, charset);
        }
    }

    /**
     * Both sources use the platform default charset. Any other source throws
     * NotImplementedException.
     */
    private Charset charsetFor(NotesSessionRegistry.NoteSource noteSource) {
        if (NotesSessionRegistry.NoteSource.JS.equals(noteSource)) {
            return Charset.defaultCharset();
        } else if (NotesSessionRegistry.NoteSource.CLOUD.equals(noteSource)) {
            return Charset.defaultCharset();
        } else {
            throw new NotImplementedException();
        }
    }


    /**
     * Both payloads are base64-encoded: the content goes to onDelete and the date pair to
     * onUpdate, tagged with the source. The date string uses the default charset.
     */
    private void persist(NotesSessionRegistry.NoteSource source, byte[] value, String datePair) {
        byte[] encodedDatePair = base64Encode(datePair.getBytes());
        byte[] contractsData = base64Encode(value);
        this.listener.onDelete(contractsData, source);
        this.listener.onUpdate(encodedDatePair, source);
    }

    /**
     * Returns null rather than an empty list while no JS data is loaded.
     */
    public List<NoteAlias> getContractAliases() {
        if (this.jsData == null) {
            return null;
        } else {
            return this.jsData.getJsData().getContracts().getContracts().stream()
                    .map(contract -> new NoteAlias(contract.getSymbol(), contract.getDescription())).collect(Collectors.toList());
        }
    }

    /**
     * Prefers stored pairs, using the JS pair from handleDates or the cloud pair when both of its
     * parts are set, and otherwise computes the dates for now. Equal dates collapse to a
     * one-element array, so callers can compare against every entry.
     */
    private String[] getDates(NotesSessionRegistry.NoteSource source) {
        String date1;
        String date2;
        if (NotesSessionRegistry.NoteSource.JS.equals(source) && this.jsPrimaryDate != null && this.jsSecondaryDate != null) {
            date1 = this.jsPrimaryDate;
            date2 = this.jsSecondaryDate;
        } else if (NotesSessionRegistry.NoteSource.CLOUD.equals(source) && this.cloudPrimaryDate != null && this.cloudSecondaryDate != null) {
            date1 = this.cloudPrimaryDate;
            date2 = this.cloudSecondaryDate;
        } else {
            String[] datesPair = computeDates();
            date1 = datesPair[0];
            date2 = datesPair[1];
        }

        if (date1.equals(date2)) {
            return new String[]{date1};
        } else {
            return new String[]{date1, date2};
        }
    }

    /**
     * Produces "primary@secondary", the format that handleDates and the FT71 snapshot branch split
     * on "@".
     */
    private String getDatePair() {
        String datePrimary, dateSecondary;
        String[] dates = computeDates();
        datePrimary = dates[0];
        dateSecondary = dates.length > 1 ? dates[1] : dates[0];

        return datePrimary + "@" + dateSecondary;
    }

    /**
     * Uses a fixed GMT-6 offset with no daylight saving, formatted as MM/dd/yyyy. For example, at
     * 18:00 in that zone the primary is 00:30 the next day, giving tomorrow's date, while the
     * secondary is 17:30 today, so both dates are accepted. At 12:00 both give today's date.
     */
    private String[] computeDates() {
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-6"));
        // primary date is taken 6.5 hours ahead, secondary date 30 minutes back
        GregorianCalendar plusSixHours = new GregorianCalendar();
        plusSixHours.add(GregorianCalendar.HOUR_OF_DAY, 6);

        plusSixHours.add(GregorianCalendar.MINUTE, 30);

        String datePrimary = dateFormat.format(plusSixHours.getTime());

        GregorianCalendar minus30Min = new GregorianCalendar();

        minus30Min.add(GregorianCalendar.MINUTE, -30);
        String dateSecondary = dateFormat.format(minus30Min.getTime());

        return new String[]{datePrimary, dateSecondary};
    }

    /**
     * Result lies in [period/6, period/3) and throws when originalPeriod is below 6.
     */
    private int randomizeDelay(int originalPeriod) {
        return originalPeriod/6 + new Random().nextInt(originalPeriod/6);
    }

    private byte[] base64Decode(byte[] value) {
        return Base64.getDecoder().decode(value);
    }

    private byte[] base64Encode(byte[] value) {
        return Base64.getEncoder().encode(value);
    }

    /**
     * Restores stored notes. The bytes are base64-decoded and parsed as a snapshot with this
     * manager's notesType, so they are not persisted again. Errors are logged, not rethrown.
     */
    public void handleJsNotes(byte[] bytes) {
        // check the feature flag to see if its supposed to show notes
        if (FeatureFlags.Flags.notesEnabled) {
            byte[] value = base64Decode(bytes);
            try {
                parseNotes(value, true);
            } catch (Exception e) {
                Log.error("JSNotes parsing failed.", e);
            }
        }
    }

    /**
     * Passes nulls for the downloader arguments, which is allowed only because the snapshot flag
     * skips the download step.
     */
    public void handleSymbolMapping(byte[] bytes) {
        // check the feature flag to see if its supposed to show notes
        if (FeatureFlags.Flags.notesEnabled) {
            byte[] value = base64Decode(bytes);
            try {
                loadSymbolMapping(value, true, null, null, null);
            } catch (Exception e) {
                Log.error("JSNotes parsing failed.", e);
            }
        }
    }

    /**
     * Expects a stored "a@b" pair. If the second part is missing, the primary date is already
     * assigned when the index error is logged.
     */
    public void handleDates(byte[] bytes) {
        // check the feature flag to see if its supposed to show notes
        if (FeatureFlags.Flags.notesEnabled) {
            String datePair = new String(base64Decode(bytes));
            String[] dates = datePair.split("@");
            try {
                this.jsPrimaryDate = dates[0];
                this.jsSecondaryDate = dates[1];
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.warn("JSNotes parsing failed.", e);
            }
        }
    }

    /**
     * Builds a list of js notes for the passed platform, symbol and user options
     */
    private List<Note> buildJsNotes(String platformName, String symbolName, double pips, JsColumnSettings jsColumnSettings) {
        // Returns null when either the JS data or the mapping has not been loaded.
        if (this.jsData == null || this.symbolMaps == null) {
            return null;
        }
        NotePriorityMap notes = new NotePriorityMap();
        // Only the first contract that matches the platform and symbol is used, because of the
        // break at the end of the loop.
        for (Contract contract : this.jsData.getJsData().getContracts().getContracts()) {
            //symbolMaps is a Map of platforms->{js symbol, underlying symbol}
            //so we need to check whether js symbol = platforms[platform]["js symbol"]
            if (isSymbolMatch(platformName, symbolName, contract.getSymbol()) == false) {
                continue;
            }

            // Collect "Indicator" nodes where "name"="PriceMap::Metrics"
            // and read the "AD" and "VAR" values
            int ad = 0;
            // First pass: the PriceMap::Metrics indicator gives the AD and VAR widths in ticks and
            // template notes for their bands. The last value of each name wins.
            List<Indicator> indicators = contract.getIndicators().getIndicators();
            Note adTopNote = null, varNote = null;
            int var = 0;

            for (Indicator ind : indicators) {
                if (ind.getName().equals("PriceMap::Metrics")) {
                    for (Value val : ind.getValues().getValue()) {
                        if (val.getName().equals("AD")) {
                            ad = Integer.parseInt(val.getContent());
                            adTopNote = parseNote(pips, val, false);
                        } else if (val.getName().equals("VAR")) {
                            var = Integer.parseInt(val.getContent());
                            varNote = parseNote(pips, val, false);
                        }
                    }
                }
            }

            for (Indicator ind : indicators) {

                if (ind.getName().equals("PriceMap::FullRange") == false) {
                    continue;
                }
                for (Value val : ind.getValues().getValue()) {
                    boolean ok = true;
                    // When assertions are disabled, a value missing any field is still skipped,
                    // because ok stays false.
                    ok &= val.getContent() != null;
                    ok &= val.getText() != null;
                    ok &= val.getBackColor() != null;
                    ok &= val.getForeColor() != null;

                    //we've missed cases here, if there is no content for exmaple
                    assert (ok);

                    // Minor notes need showMinor. For a non-minor note this condition is always
                    // true.
                    boolean isMinorNote = textMarks.contains(val.getText()) && val.isR() == false;

                    ok &= jsColumnSettings.isShowMinor() || isMinorNote == false;

                    if (ok == false) {
                        continue;
                    }

                    // For the "tt" build label, the raw content is kept as textPrice and price is
                    // not scaled.
                    Note note = parseNote(pips, val, VersionInfo.buildLabel.equals("tt"));

                    if (note != null) {
                        // fix missing dot in TT quotes for the EU contract
                        if (VersionInfo.buildLabel.equals("tt") && contract.getSymbol().equals("EU") && note.textPrice != null) {
                            if (note.textPrice.contains(".") == false) {
                                note.textPrice = note.textPrice + ".0";
                            }
                        }
                        notes.add(note, VolumeMode.NORMAL, 0);

                        if (varNote != null && jsColumnSettings.isShowVar()) {
                            // VAR band: for var = 2, five copies sit at price - 2 to price + 2,
                            // including price itself. Each is tagged with its distance |i| and has
                            // a background lightened by 0.5.
                            for (int i = -var; i <= var; i++) {
                                Note varN = varNote.copy();
                                varN.note = "";
                                varN.price = note.price + i;
                                varN.textPrice = note.textPrice;
                                varN.backgroundColor = shiftColor(note.backgroundColor, VolumeMode.VAR);
                                notes.add(varN, VolumeMode.VAR, Math.abs(i));
                            }

                        }

                        // AD band: two copies at price + ad and price - ad, lightened by 0.8.
                        // Minor notes get none.
                        if (adTopNote != null && jsColumnSettings.isShowAd() && isMinorNote == false) {
                            Note adTop = adTopNote.copy();
                            adTop.note = "";
                            adTop.price = note.price + ad;
                            adTop.textPrice = note.textPrice;
                            adTop.backgroundColor = shiftColor(note.backgroundColor, VolumeMode.AD);
                            Note adBottom = adTopNote.copy();
                            adBottom.note = "";
                            adBottom.price = note.price - ad;
                            adBottom.textPrice = note.textPrice;
                            adBottom.backgroundColor = shiftColor(note.backgroundColor, VolumeMode.AD);
                            notes.add(adTop, VolumeMode.AD, ad);
                            notes.add(adBottom, VolumeMode.AD, ad);
                        }
                    }
                }
            }
            break;
        }
        return notes.getNotes();
    }

    /**
     * Turns each note's textPrice into a tick index using the registry's pips when the instrument
     * is known there. For example, textPrice 4500.25 with pips 0.25 gives 18001. A SymbolNote with
     * diameter 3 fills ticks 18000, 18001 and 18002. A later note at the same tick replaces the
     * earlier one but keeps its insertion position.
     */
    private List<Note> buildCloudNotes(String cloudKey, InstrumentInfo instrumentInfo) {
        if (cloudNotes == null) {
            return null;
        }

        String symbol = resolveSymbol(instrumentInfo, cloudKey);

        InstrumentEntry entry = InstrumentRegistry.getInstance().find(instrumentInfo);
        double notePips = ObjectUtils.firstNonNull(entry == null ? null : entry.pips, instrumentInfo.pips);

        List<Note> list = cloudNotes.getOrDefault(symbol, new ArrayList<>(0));

        LinkedHashMap<Integer, Note> byPrice = new LinkedHashMap<>();

        for (Note note : list) {
            // Integer division centres odd sizes exactly. For size 4, startPrice -2 gives offsets
            // -2 to 1.
            int size = note instanceof SymbolNote ? ObjectUtils.firstNonNull(((SymbolNote) note).diameter, 1) : 1;
            int centerPrice = (int) Math.round(Double.parseDouble(note.textPrice) / notePips);
            int startPrice = -size / 2;


            for (int i = 0; i < size; i++) {
                Note n = note.copy();
                n.price = centerPrice + startPrice;
                n.textPrice = null;
                byPrice.put(n.price, n);
                startPrice++;
            }
        }

        return byPrice.values().stream().collect(Collectors.toList());
    }

    /**
     * A contract matches in one of two ways. The first is when the mapped symbol for the platform,
     * or for "Default" if the platform is unknown, is a prefix of the instrument symbol, so ES
     * matches ESH5. The second is when the flat map sends the exact instrument symbol to this js
     * symbol.
     */
    private boolean isSymbolMatch(String platformName, String symbolName, String jsSymbol) {
        //default route notes to the "Default" set of platforms if we can't identify the current route
        if (platformName == null || this.symbolMaps.get(platformName) == null) {
            platformName = "Default";
        }

        //this resolves the instrument to be a translated js instrument
        HashMap<String, String> platformSymbolMapping = this.symbolMaps.get(platformName);
        // With no "Default" column either, only the flat-map check can match.
        if (platformSymbolMapping == null) {
            Log.info("PLATFORM_NAME_DEFAULT " + this.symbolMaps.get("Default"));
        }

        String platformRejoinderSymbol = platformSymbolMapping == null ? null : platformSymbolMapping.get(jsSymbol);
        if (platformRejoinderSymbol != null && symbolName.startsWith(platformRejoinderSymbol)) {
            return true;
        } else if (jsSymbol.equals(this.flatSymbolMap.get(symbolName))) {
            //couldn't match the platform-specific symbolmap, try checking aainst the flat symbol map (flat over all platforms)
            return true;
        } else {
            return false;
        }
    }

    /**
     * Blends each RGB channel toward 255 by coeff and keeps alpha. For red 100, VAR gives 100 *
     * 0.5 + 127.5 = 177.5, stored as 177, and AD gives 100 * 0.2 + 204 = 224.
     */
    private Color shiftColor(Color color, VolumeMode volumeMode) {
        double coeff;
        switch (volumeMode) {
            case NORMAL:
                coeff = 0.0;
                break;
            case VAR:
                coeff = 0.5;
                break;
            case AD:
                coeff = 0.8;
                break;
            default:
                throw new RuntimeException("Unknown enum value");
        }
        int red = color.getRed();
        int green = color.getGreen();
        int blue = color.getBlue();
        int alpha = color.getAlpha();


        int bigleaderred = (int) Math.min(Math.max(0.0, red * (1 - coeff) + (255) * coeff), 255);
        int bigleadergreen = (int) Math.min(Math.max(0.0, green * (1 - coeff) + (255) * coeff), 255);
        int bigleaderblue = (int) Math.min(Math.max(0.0, blue * (1 - coeff) + (255) * coeff), 255);
        return new Color(bigleaderred, bigleadergreen, bigleaderblue, alpha);
    }

    /**
     * Serialised with parsing by the instance lock. Any failure while building cloud notes shows
     * an error dialog on the Swing thread, clears this layout's download URL in the given settings
     * and returns an empty list. The JS path instead passes instrumentInfo.pips to scale prices.
     */
    public synchronized List<Note> getNotes(String platformName, NotesSessionRegistry.NoteSource source, String symbol, InstrumentInfo instrumentInfo, String notesupsSymbol, JsColumnSettings jsColumnSettings, CloudNotesSettings cloudNotesSettings) {

        switch (source) {
            case CLOUD:
                String key = null;
                switch (cloudNotesType) {
                    case Bookmap:
                        key = notesupsSymbol;
                        break;
                    case FT71:
                        key = symbol;
                        break;
                    default:
                        throw new IllegalStateException("Illegal cloud notes type: " + cloudNotesType);
                }

                try {
                    return buildCloudNotes(key, instrumentInfo);
                } catch (Exception e) {
                    Log.error("Exception when reading cloud notes, please make sure notes file is correct", e);
                    SwingUtilities.invokeLater(() -> {
                        JOptionPane.showMessageDialog(null, "Error happened when reading notes\n" + "Please make sure notes file is in correct format\n" + "Please see log for more info", "Error when reading notes", JOptionPane.ERROR_MESSAGE);
                    });
                    if (cloudNotesSettings != null) {
                        cloudNotesSettings.setDownloadUrl(cloudNotesType, "");
                    } else {
                        Log.error("Can't find cloud notes settings");
                    }
                    return new ArrayList<>();
                }
            case JS:
                return buildJsNotes(platformName, symbol, instrumentInfo.pips, jsColumnSettings);
            default:
                throw new IllegalArgumentException("Unknown notes type: " + source);
        }
    }

    /**
     * Returns null only when the price content is not a number. Colours are decoded only from
     * "#"-prefixed hex strings; any other value leaves that colour unset and logs a warning.
     */
    private Note parseNote(double pips, Value val, boolean instrumentIsPlaformPrice) {
        Note note = new Note();

        if (instrumentIsPlaformPrice) {
            note.textPrice = val.getContent();
        } else {
            try {
                note.price = Utils.scale(Double.parseDouble(val.getContent()), pips);
            } catch (NumberFormatException e) {
                Log.error("Can't parse note with price " + val.getContent());
                return null;
            }
        }
        note.note = val.getTextWithMarks();
        String backColor = val.getBackColor();
        if (backColor.startsWith("#")) {
            note.backgroundColor = Color.decode(backColor);
        } else {
            Log.warn("Unknown custom note background: " + backColor);
        }
        String foreColor = val.getForeColor();
        if (foreColor.startsWith("#")) {
            note.textColor = Color.decode(foreColor);
        } else {
            Log.warn("Unknown custom note text color: " + foreColor);
        }
        return note;
    }

    /**
     * A null current URL always counts as changed. The symbols URL, platform and source name are
     * not compared.
     */
    public boolean hasSettingsChanged(NoteRequest request) {
        boolean downloadUrlChanged = this.cloudNotesType != request.cloudNotesType || this.notesUrl == null || !this.notesUrl.equals(request.notesUrl);
        boolean pollingPeriodChanged = this.refreshPeriod != request.refreshPeriod;

        return downloadUrlChanged || pollingPeriodChanged;
    }

    /**
     * Applies the new settings with a fresh random offset and downloads right away. The pending
     * timer is replaced when that parse reschedules, if the manager is running.
     */
    public void updateSettings(NoteRequest request) {
        this.cloudNotesType = request.cloudNotesType;
        this.notesUrl = request.notesUrl;
        this.refreshPeriod = request.refreshPeriod;
        this.refreshOffset = randomizeDelay(request.refreshPeriod);
        refreshNotes();
    }

    /**
     * onNotesChanged is called after every successful parse and on reset. The storage callbacks
     * onReset, onDelete and onUpdate are invoked through the inherited listener type.
     */
    public interface NotesListener extends NotesSessionRegistry.NoteListener {
        void onNotesChanged();
    }

}
