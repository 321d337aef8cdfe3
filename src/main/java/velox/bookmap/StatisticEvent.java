/*
 * Base for all statistic records. Subclasses fill type, event, eventSource and extraData, while
 * the build string and creation time are set at construction. A record can be serialized whole to
 * JSON through the shared Gson instance or read field by field, with each string also available
 * gzip-compressed.
 */
package velox.bookmap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public abstract class StatisticEvent {
    @SerializedName("type")
    protected String type;
    @SerializedName("event")
    protected String event;
    @SerializedName("eventSource")
    protected String eventSource;
    @SerializedName("extraData")
    protected String extraData;
    @SerializedName("build")
    protected String build = VersionInfo.version;
    /**
     * Wall-clock milliseconds when this object was created; getTime instead returns the
     * diagnostics session start.
     */
    @SerializedName("timestamp")
    protected long timestamp = System.currentTimeMillis();
    /**
     * HTML escaping is off so characters such as < and > stay literal. Subclasses share this
     * instance to build their event bodies.
     */
    protected static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public String getType() {
        return this.type;
    }

    public String getEvent() {
        return this.event;
    }

    public String getEventSource() {
        return this.eventSource;
    }

    public String getExtraData() {
        return this.extraData;
    }

    public String getBuild() {
        return this.build;
    }

    public long getTime() {
        return DiagnosticsLogs.session.getStartTime();
    }

    public int getVersion() {
        return 3;
    }

    public String getPayloadText() {
        // Gives null when no user key is set, otherwise the key converted to a String.
        return DiagnosticsLogs.getUserKey() == null ? null : new String(DiagnosticsLogs.getUserKey());
    }

    public byte[] getTypeBytes() {
        return compress(getType());
    }

    public byte[] getEventBytes() {
        return compress(getEvent());
    }

    public byte[] getEventSourceBytes() {
        return compress(getEventSource());
    }

    public byte[] getExtraDataBytes() {
        return compress(getExtraData());
    }

    public byte[] getBuildBytes() {
        return compress(getBuild());
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    // Gzips the string's bytes; a null string gives null.
    private static byte[] compress(String str) {
        if (str != null) {
            try {
                // The character count is only a starting capacity; the buffer grows as needed.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(str.length());
                GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                gZIPOutputStream.write(str.getBytes());
                // Closing writes the gzip trailer, so reading the buffer before close would give
                // incomplete data.
                gZIPOutputStream.close();
                return byteArrayOutputStream.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException("Should not happen", e);
            }
        }
        return null;
    }

    public String toJson() {
        // Gson serializes by the runtime class, so subclass fields such as shortcutName or changed
        // are written along with the base fields.
        return GSON.toJson(this);
    }
}
