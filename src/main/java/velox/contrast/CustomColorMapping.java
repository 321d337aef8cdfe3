/*
 * Builds a color gradient from a list of key points, each a position x with an RGB color whose
 * channels run from 0 to 1. buildMapping turns the points into three per-channel functions, linear
 * or spline interpolated, and ColorMapping combines them into an AWT Color. Inputs at or beyond
 * the first or last point take that point's color. Building a mapping sorts the key point list in
 * place.
 */
package velox.contrast;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.interpolation.UnivariateInterpolator;

import velox.bookmap.TimerFactory;

public class CustomColorMapping {

    /**
     * Holds the three channel functions; toColor feeds the same value to all three.
     */
    public static class ColorMapping {

        public final Function<Double, Double> redMapping;
        public final Function<Double, Double> greenMapping;
        public final Function<Double, Double> blueMapping;

        private ColorMapping(Function<Double, Double> redMapping,
                             Function<Double, Double> greenMapping,
                             Function<Double, Double> blueMapping) {
            super();
            this.redMapping = redMapping;
            this.greenMapping = greenMapping;
            this.blueMapping = blueMapping;
        }

        public Color toColor(Double value) {
            double r = redMapping.apply(value);
            double g = greenMapping.apply(value);
            double b = blueMapping.apply(value);
            // The float Color constructor expects each channel in 0 to 1.
            return new Color((float) r, (float) g, (float) b);
        }

    }

    public static class KeyPoint {

        // Stored as "r", "g" and "b", the names the built-in mappings are written with.
        @SerializedName("r")
        private double red = 0.0;
        @SerializedName("g")
        private double green = 0.0;
        @SerializedName("b")
        private double blue = 0.0;
        private double x = 0.0;

        public KeyPoint(Color color, double x) {
            super();
            setColor(color);
            this.x = x;
        }

        public Color getColor() {
            return new Color((float) red, (float) green, (float) blue);
        }

        public void setColor(Color color) {
            // getColorComponents(null) allocates a new array of the color's components in its own
            // color space, without alpha.
            float[] rgb = color.getColorComponents(null);
            red = rgb[0];
            green = rgb[1];
            blue = rgb[2];
        }

        public double getX() {
            return x;
        }

        public void setX(double x) {
            this.x = x;
        }

    }

    private List<KeyPoint> keyPoints = new ArrayList<>();
    private boolean useSplines = false;

    public CustomColorMapping() {
        super();
        // A new mapping is a black-to-white gradient over 0 to 1.
        keyPoints.add(new KeyPoint(Color.BLACK, 0.0));
        keyPoints.add(new KeyPoint(Color.WHITE, 1.0));
    }

    public boolean isUseSplines() {
        return useSplines;
    }

    public void setUseSplines(boolean useSplines) {
        this.useSplines = useSplines;
    }

    public int size() {
        return keyPoints.size();
    }

    public void addKeyPoint(KeyPoint keyPoint) {
        keyPoints.add(keyPoint);
    }

    public void addKeyPoint(int index, KeyPoint keyPoint) {
        keyPoints.add(index, keyPoint);
    }

    public void removeKeyPoint(KeyPoint keyPoint) {
        keyPoints.remove(keyPoint);
    }

    public void sort() {
        keyPoints.sort((k1, k2) -> Double.compare(k1.x, k2.x));
    }

    public List<KeyPoint> getKeyPoints() {
        // This view blocks structural changes, but the KeyPoint objects in it stay mutable.
        return Collections.unmodifiableList(keyPoints);
    }

    public ColorMapping buildMapping() {
        return new ColorMapping(
            createChannelMapping(0, useSplines),
            createChannelMapping(1, useSplines),
            createChannelMapping(2, useSplines)
        );
    }

    private Function<Double, Double> createChannelMapping(int channel, boolean useSplines) {
        // The sort mutates the shared list, and after it the duplicate check below only has to
        // compare neighbours.
        sort();
        final ToDoubleFunction<KeyPoint> m = k -> {
            if (channel == 0) {
                return k.red;
            }
            if (channel == 1) {
                return k.green;
            }
            return k.blue;
        };
        // Drop key points that share an x with the previous one
        List<KeyPoint> effectiveKeyPoints = new ArrayList<>(keyPoints);
        // After the sort, equal x values are adjacent; removing index i and stepping back rechecks
        // the same slot. For x = 0, 0.5, 0.5, 1 the second 0.5 is dropped, and because List.sort
        // is stable, the point added first is kept.
        for (int i = 1; i < effectiveKeyPoints.size(); i++) {
            KeyPoint previous = effectiveKeyPoints.get(i - 1);
            KeyPoint current = effectiveKeyPoints.get(i);
            if (previous.x == current.x) {
                effectiveKeyPoints.remove(i);
                i--;
            }
        }
        double[] x = effectiveKeyPoints.stream().mapToDouble(k -> k.x).toArray();
        double[] y = effectiveKeyPoints.stream().mapToDouble(m).toArray();
        UnivariateFunction interpolator;
        if (effectiveKeyPoints.size() >= 2) {
            UnivariateInterpolator factory;
            // SplineInterpolator needs at least three points, so two points fall back to linear.
            if (useSplines && effectiveKeyPoints.size() > 2) {
                factory = new SplineInterpolator();
            } else {
                factory = new LinearInterpolator();
            }
            interpolator = factory.interpolate(x, y);
        } else {
            // With one point every input takes the first or last branch below, so the null
            // interpolator is never reached.
            interpolator = null;
        }
        // The end values are read from the shared KeyPoint objects on each call, while the
        // interpolated middle uses the arrays captured above. For example, with black at 0, white
        // at 1 and linear interpolation, d = 0.25 gives 0.25 on each channel.
        return d -> {
            KeyPoint first = effectiveKeyPoints.get(0);
            if (d <= first.x) {
                return m.applyAsDouble(first);
            }
            KeyPoint last = effectiveKeyPoints.get(effectiveKeyPoints.size() - 1);
            if (d >= last.x) {
                return m.applyAsDouble(last);
            }
            double v = interpolator.value(d);
            return TimerFactory.clamp(v, 0.0, 1.0);
        };
    }

}
