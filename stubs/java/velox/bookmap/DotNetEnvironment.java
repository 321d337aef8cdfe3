// Stand-in: the .NET bridge that 32-bit Windows builds load natively is outside code not shipped
// here; preloading only reports that it is absent.
package velox.bookmap;

import velox.api.layer1.common.Log;

public class DotNetEnvironment {

    public static void preload() {
        Log.info(".NET environment is not available on this platform");
    }
}
