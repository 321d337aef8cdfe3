/*
 * Starts a new thread that gathers the license key, the version and the current acceleration
 * setting as "1" or "0", and passes them to HttpPoster.post for a fixed report endpoint. The
 * caller does not wait, and no result comes back.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.HashMap;

import velox.common.Utils;

public class GpuReportSender {
    private static final String GPU_REPORT_API_ENDPOINT = "https://service.example/api/v1/gpuAccelerationReports/put.php";

    public static void sendGpuAccelerationReport() {
        Utils.newThread((() -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("license_key", FeatureFlags.licenseKey);
            params.put("last_version", VersionInfo.version);
            params.put(
                    "last_acceleration_state",
                    SettingsManager.getInstance().getGeneralSettings().isGpuAccelerationOn() ? "1" : "0");
            HttpPoster.post(GPU_REPORT_API_ENDPOINT, params, Collections.emptyMap());
        })).start();
    }
}
