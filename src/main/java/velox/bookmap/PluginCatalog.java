/*
 * Fetches a remote JSON catalogue of plugins, downloads plugin artifacts with progress reporting,
 * and provides the list filters that turn the catalogue into what the plugin manager shows. The
 * dialog calls fetchPluginList, then filterCompatible and keepLatestPerName, and then splits the
 * result into not-yet-installed entries (excludeInstalled) and update offers for installed plugins
 * (pairWithInstalled). Version ordering everywhere depends on compareVersions, which compares
 * dotted version strings numerically, part by part. One PluginStore is created when the class
 * loads and is shared through getPluginStore.
 */
package velox.bookmap;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.plugins.PluginInfo;

public class PluginCatalog {

    private static final Gson gson = new Gson();

    /**
     * Built with the no-argument constructor, so it uses the external modules directory and
     * creates its sub-directories when this class initialises.
     */
    private static PluginStore pluginStore = new PluginStore();

    public static PluginStore getPluginStore() {
        return pluginStore;
    }

    /**
     * Parses the response body as a JSON array of PluginInfo and removes every entry whose
     * allMandatoryFieldsSet is false. The filters after it call getters such as getMinBmVersion
     * and getVersion on each entry.
     */
    public static List<PluginInfo> fetchPluginList() throws IOException {
        try (InputStream is = new URL("https://marketscope.example/api/v1/signedL0Api/list-plugins.php").openStream()) {
            String json = IOUtils.toString(is, StandardCharsets.UTF_8);
            List<PluginInfo> result =
                    gson.fromJson(json, new TypeToken<List<PluginInfo>>(){}.getType());
            result.removeIf((info) -> !info.allMandatoryFieldsSet());
            return result;
        }
    }

    /**
     * Reads the whole artifact into memory. Before each read, the consumer gets the fraction of
     * bytes read so far out of the server-declared Content-Length. Interrupting the calling thread
     * stops the download at its next read.
     */
    public static byte[] downloadPluginBytes(String fileName, Consumer<Double> consumer) throws IOException, InterruptedException {
        final String url = "https://marketscope.example/api/v1/signedL0Api/"+fileName;
        int length;
        URLConnection urlConnection = new URL(url).openConnection();
        length = urlConnection.getContentLength();

        try (InputStream is = urlConnection.getInputStream();
             CountingInputStream cis = new CountingInputStream(is) {
                 private void reportProgress() throws IOException {
                     // Thread.interrupted also clears the flag. The InterruptedException is
                     // wrapped because the read methods can only throw IOException, and the dialog
                     // uses that cause to tell a cancel from a network error.
                     if (Thread.interrupted()) {
                         throw new IOException(new InterruptedException());
                     }
                     // The fraction counts bytes read before this call, e.g. 512 of 2048 gives
                     // 0.25. The last read, which returns end of stream, reports 2048/2048 = 1.0.
                     consumer.accept((double) getByteCount() / length);
                 }

                 @Override
                 public int read() throws IOException {
                     reportProgress();
                     return super.read();
                 }

                 @Override
                 public int read(byte[] b) throws IOException {
                     reportProgress();
                     return super.read(b);
                 }

                 @Override
                 public int read(byte[] b, int off, int len) throws IOException {
                     reportProgress();
                     return super.read(b, off, len);
                 }
             };
          ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

            IOUtils.copy(cis, baos);

            // Catches an interrupt that arrives after the last read. The call then throws instead
            // of returning the bytes.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            return baos.toByteArray();
        }
    }

    /**
     * Returns the sign of r compared with l: -1, 0 or 1. Leading parts that are equal as strings
     * are skipped. The first part that differs is compared as an integer, e.g. "1.10.2" vs "1.9"
     * gives 10 > 9, so 1. A part that is not a number throws NumberFormatException.
     */
    public static int compareVersions(String r, String l) {
        String[] rr = r.split("\\.");
        String[] ll = l.split("\\.");
        int n = 0;
        while (n < rr.length && n < ll.length && rr[n].equals(ll[n])) {
            n++;
        }

        if (n < rr.length && n < ll.length) {
            return Integer.signum(Integer.valueOf(rr[n])
                                          .compareTo(Integer.valueOf(ll[n])));
        } else {
            // One version is a prefix of the other, so the one with more parts is greater, e.g.
            // "1.2" vs "1.2.0" gives -1; equal strings give 0.
            return Integer.signum(rr.length - ll.length);
        }
    }

    public static List<PluginInfo> filterCompatible(List<PluginInfo> plugins) {

        AppVersion version = AppVersion.current();
        String versionString = String.format("%d.%d.%d.%d",
                version.getMajor(),
                version.getMinor(),
                version.getPatch(),
                version.getBuild());

        return plugins.stream()
                      .filter(pi -> pi.getApiVersion() <= Layer1ApiVersionValue.getHighestVersion().getNumericValue())
                      .filter(pi -> compareVersions(pi.getMinBmVersion(), versionString) <= 0
                                    && compareVersions(versionString, pi.getMaxBmVersion()) <= 0)
                      .collect(Collectors.toList());
    }


    /**
     * Sorts by version, newest first, then keeps the first entry for each name, because Set.add
     * returns false for a name already seen. The result is ordered by version, not by name. The
     * set is filled in stream order, so this relies on the stream being sequential.
     */
    public static List<PluginInfo> keepLatestPerName(List<PluginInfo> plugins) {
        Set<String> set = new HashSet<>();
        return plugins.stream()
                      .sorted((l, r) -> -PluginCatalog.compareVersions(l.getVersion(), r.getVersion()))
                      .filter(p -> set.add(p.getName()))
                      .collect(Collectors.toList());
    }

    /**
     * Matches by name only, so an available plugin is dropped whenever any installed plugin has
     * the same name, whatever its version. An empty installed list keeps every available entry.
     */
    public static List<PluginInfo> excludeInstalled(List<PluginInfo> available,
                                                     List<PluginInfo> installed) {
        return available.stream()
                      .filter(p -> installed.stream()
                                            .allMatch(ip -> !p.getName().equals(ip.getName()))
                      ).collect(Collectors.toList());
    }


    /**
     * @return pair is &lt;installed plugin, newer version&gt;. If no newer version available, it's &lt;plugin, null&gt;
     */
    public static List<Pair<PluginInfo, PluginInfo>> pairWithInstalled(List<PluginInfo> installedPlugins, List<PluginInfo> available) {
        // For each installed plugin, takes the first available entry with the same name and a
        // strictly higher version. Given the output of keepLatestPerName, that is the newest such
        // entry.
        return installedPlugins.stream()
                               .map(p -> available.stream()
                                                  .filter(ap -> p.getName().equals(ap.getName()))
                                                  .filter(ap -> PluginCatalog.compareVersions(p.getVersion(), ap.getVersion()) < 0)
                                                  .map(ap -> (Pair<PluginInfo, PluginInfo>)new ImmutablePair<PluginInfo, PluginInfo>(p, ap))
                                                  .findFirst()
                                                  .orElse(new ImmutablePair<>(p, null)))
                               .collect(Collectors.toList());
    }
}
