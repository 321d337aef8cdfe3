/*
 * Keeps named color mappings, each a triple of functions that turn a position in [0, 1] into red,
 * green and blue levels, held in three maps that register keeps in step. Loading the class fills
 * the maps through reloadCustomMappings, in this order: the fixed mappings, then the mappings
 * parsed from JSON, then the user's saved custom mappings. getPalette samples one mapping into 256
 * packed colors, and getMappingNames lists the names in registration order.
 */
package velox.bookmap;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import velox.contrast.CustomColorMapping;

/**
 * Class provides palette of predefined color mappings and allows creating of the custom color
 * mappings.
 *
 */
public class ColorMapRegistry {

    /**
     * Keyed by mapping name. LinkedHashMap keeps registration order, and registering a name again
     * replaces its function without moving it. These initializers must stay above the static
     * block, or reloadCustomMappings would run while the maps are still null.
     */
    private static Map<String, Function<Double, Double>> redFunctions = new LinkedHashMap<String, Function<Double, Double>>();

    private static Map<String, Function<Double, Double>> greenFunctions =
            new LinkedHashMap<String, Function<Double, Double>>();

    private static Map<String, Function<Double, Double>> blueFunctions =
            new LinkedHashMap<String, Function<Double, Double>>();

    public static void registerDefaults() {

        // Each channel is a quartic polynomial of the position; colorAt clamps any result outside
        // [0, 1].
        register("Blue",
                x -> 0.130413 + 0.951425 * x - 2.62674 * x * x + 5.41327 * x * x * x - 2.86807 * x * x * x * x,
                x -> 0.175683 + 1.26093 * x - 2.37568 * x * x + 3.72868 * x * x * x - 1.78079 * x * x * x * x,
                x -> 0.201636 + 1.33209 * x - 2.18705 * x * x + 3.05666 * x * x * x - 1.39389 * x * x * x * x);

        // Build flags may supply the JSON; when they don't, the embedded array is parsed.
        String defaultBookmapMappings = BuildFlags.defaultColorMappings == null
                ? "[{\"keyPoints\":[{\"r\":0.10196078568696976,\"g\":0.13333334028720856,\"b\":0.14901961386203766,\"x\":0.0},{\"r\":0.0,\"g\":0.5490196347236633,\"b\":0.800000011920929,\"x\":0.42242242242242245},{\"r\":0.929411768913269,\"g\":0.929411768913269,\"b\":0.929411768913269,\"x\":0.7227227227227228},{\"r\":1.0,\"g\":1.0,\"b\":0.0,\"x\":0.8778778778778779},{\"r\":1.0,\"g\":0.6078431606292725,\"b\":0.0,\"x\":1.0}],\"useSplines\":false},{\"keyPoints\":[{\"r\":0.10196078568696976,\"g\":0.13333334028720856,\"b\":0.14901961386203766,\"x\":0.0},{\"r\":0.0,\"g\":0.5490196347236633,\"b\":0.800000011920929,\"x\":0.45045045045045046},{\"r\":0.929411768913269,\"g\":0.929411768913269,\"b\":0.929411768913269,\"x\":0.6246246246246246},{\"r\":1.0,\"g\":1.0,\"b\":0.0,\"x\":0.7687687687687688},{\"r\":1.0,\"g\":0.6078431606292725,\"b\":0.0,\"x\":0.8778778778778779},{\"r\":1.0,\"g\":0.0,\"b\":0.0,\"x\":0.958958958958959},{\"r\":0.5882353186607361,\"g\":0.0,\"b\":0.0,\"x\":1.0000200000000001}],\"useSplines\":false}]"
                : BuildFlags.defaultColorMappings;
        CustomColorMapping[] mappings = new Gson().fromJson(defaultBookmapMappings, CustomColorMapping[].class);
        for (int i = 0; i < mappings.length; ++i) {
            CustomColorMapping.ColorMapping mapping = mappings[i].buildMapping();
            // Names are numbered from 1, in array order.
            register("Bookmap" + (i + 1), mapping.redMapping, mapping.greenMapping,
                    mapping.blueMapping);
        }

        register("Gray",
                x -> 0.140248 + 0.415824 * x + 1.05985 * x * x - 0.603946 * x * x * x - 0.0914919 * x * x * x * x,
                x -> 0.19153 + 0.400123 * x + 1.05207 * x * x - 0.701956 * x * x * x - 0.00345799 * x * x * x * x,
                x -> 0.212997 + 0.458162 * x + 0.710355 * x * x - 0.193488 * x * x * x - 0.240013 * x * x * x * x);

        // Identity on each channel, so position p gives gray level p.
        register("Gray linear", x -> x, x -> x, x -> x);
    }

    static {
        reloadCustomMappings();
    }

    /**
     * Clearing all three maps first makes names that are gone from the saved custom mappings
     * disappear. The defaults then come first in name order, followed by custom mappings named
     * Custom0, Custom1 and so on.
     */
    public static void reloadCustomMappings() {
        redFunctions.clear();
        blueFunctions.clear();
        greenFunctions.clear();
        registerDefaults();
        CustomColorMapping[] mappings = CustomColorMapDialog.loadMappings();
        for (int i = 0; i < mappings.length; ++i) {
            CustomColorMapping.ColorMapping mapping = mappings[i].buildMapping();
            register("Custom" + i, mapping.redMapping, mapping.greenMapping, mapping.blueMapping);
        }
    }

    private static void register(String name, Function<Double, Double> redFunction,
            Function<Double, Double> greenFunction, Function<Double, Double> blueFunction) {
        redFunctions.put(name, redFunction);
        greenFunctions.put(name, greenFunction);
        blueFunctions.put(name, blueFunction);
    }

    public static List<Integer> getPalette(String mappingName) {
        List<Integer> colors = new ArrayList<Integer>(256);
        for (int i = 0; i < 256; ++i) {
            // Position i / 255 runs from 0.0 to 1.0 inclusive; for example, i = 51 gives 0.2.
            colors.add(colorAt(mappingName, (double) i / (256 - 1)));
        }
        return colors;
    }

    /**
     * Returns the opaque ARGB color of the mapping at the given position.
     */
    private static int colorAt(String mappingName, double position) {
        // mappingName must be registered: an unknown name gives null here, and apply then throws
        // NullPointerException.
        Function<Double, Double> red = redFunctions.get(mappingName);
        Function<Double, Double> green = greenFunctions.get(mappingName);
        Function<Double, Double> blue = blueFunctions.get(mappingName);

        // Scales to 0..255, truncating toward zero, then clamps: a channel value of 1.2 gives 306,
        // clamped to 255, and -0.1 gives -25, clamped to 0.
        int r = Math.min(Math.max((int) (255 * red.apply(position)), 0), 255);
        int g = Math.min(Math.max((int) (255 * green.apply(position)), 0), 255);
        int b = Math.min(Math.max((int) (255 * blue.apply(position)), 0), 255);

        // Packs as 0xAARRGGBB with alpha 255, so r = 255, g = 128, b = 0 gives 0xFFFF8000, which
        // is a negative int.
        int colour = b + (g << 8) + (r << 16) + (255 << 24);
        return colour;
    }

    public static List<String> getMappingNames(boolean withGrayLinear) {
        assert redFunctions.keySet().equals(greenFunctions.keySet())
                && greenFunctions.keySet().equals(blueFunctions.keySet());
        List<String> allMappings = new ArrayList<String>();
        // Works on a copy, so removing names below leaves the maps untouched.
        allMappings.addAll(redFunctions.keySet());
        if (!withGrayLinear) {
            // With false, both gray mappings are dropped, not only the linear one.
            allMappings.remove("Gray");
            allMappings.remove("Gray linear");
        }

        return allMappings;
    }
}
