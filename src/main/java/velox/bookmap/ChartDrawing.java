/*
 * Static helpers for chart layers: rounding a value up to a round step, painting a square cross
 * icon, choosing which indices get labels, and keeping a component list ordered by index.
 * fillNearestValues uses treeDepth to decide how finely a label step can be split and nearestOf to
 * map every index to its closest labelled index. insertLayerSorted and removeSwingLayer edit the
 * caller's list in place.
 */
package velox.bookmap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.util.List;

import velox.api.layer1.common.Log;

public class ChartDrawing {

    private static final int[] niceSteps = {2, 5, 10, 25, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 50000, 100000, 500000, 1000000, 5000000, 10000000, 50000000, 100000000, 500000000, 1000000000};

    public static int roundToNiceStep(int val) {
        for (int i = 0; i < niceSteps.length; i++) {
            int curStep = niceSteps[i];
            // Takes the first step above val/10 and rounds val up to a multiple of it: 37 gives
            // step 5 and 40, 120 gives step 25 and 125, and 0 stays 0.
            if (val * .1f < curStep) {
                val += val % curStep == 0 ? 0 : curStep - (val % curStep);
                break;
            }
        }
        return val;
    }

    public static int drawCrossIcon(Graphics2D g, int y, int lineWidth, int height, Color bgColor, Color c,
            boolean isRightSide) {
        // The antialiasing hint, color and stroke set here stay on g after the call.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        int size = height;
        int stroke = height / 30 + 1;

        int xStart = 0;
        // The square of side height sits at x 0, or flush right at lineWidth - height; its left x
        // is returned.
        if (isRightSide) {
            xStart = lineWidth - size;
        }

        int yMiddle = y + size / 2;
        int xMiddle = xStart + size / 2;
        int x = xStart;
        int yStart = y;

        g.setColor(bgColor);
        g.fillRect(x, yStart, size, size);

        // Four strokes from the center to both diagonals form the X with a 2-pixel margin; height
        // 12 gives radius 4 and stroke width 1.
        int radius = size / 2 - 2;

        g.setColor(c);
        g.setStroke(new BasicStroke(stroke));

        Path2D p = new Path2D.Double();
        p.setWindingRule(Path2D.WIND_EVEN_ODD);

        p.moveTo(xMiddle, yMiddle);
        p.lineTo(xMiddle - radius, yMiddle - radius);

        p.moveTo(xMiddle, yMiddle);
        p.lineTo(xMiddle - radius, yMiddle + radius);

        p.moveTo(xMiddle, yMiddle);
        p.lineTo(xMiddle + radius, yMiddle - radius);

        p.moveTo(xMiddle, yMiddle);
        p.lineTo(xMiddle + radius, yMiddle + radius);
        g.draw(p);
        
        return x;
    }
    
    // Number of times the interval can be halved while the labels still fit
    public static int treeDepth(int startIndex, int endIndex, int textHeight,
            BarGeometry geometry) {
        if (startIndex + 1 >= endIndex) {
            return 0;
        }

        // The gap runs from the end of the label at startIndex to the start of the one at
        // endIndex; only a gap wider than one text height allows another split at the midpoint.
        int xStart = geometry.centeredX(startIndex, textHeight) + textHeight;
        int xEnd = geometry.centeredX(endIndex, textHeight);
        int limit = textHeight;

        int res = 0;
        if (xEnd - xStart > limit) {
            int mid = (startIndex + endIndex) / 2;
            res = Math.max(
                    Math.max(0, treeDepth(startIndex, mid, textHeight, geometry)), treeDepth(mid, endIndex, textHeight, geometry))
                    + 1;
        }
        return res;
    }
    
    public static void fillNearestValues(int refI, int refStep, int[] out, BarGeometry geometry, TextRenderer textRenderer) {
        int textHeight = textRenderer.getHeight();
        if (refI < 0) {
            return;
        }
        int maxDepth = 0;
        int pe = -1;
        // Checks every refStep interval from refI, going at least to refI + refStep so one
        // interval is measured even when out is short; refStep is a modulus and must be non-zero.
        for (int i = refI; i < Math.max(out.length, refI + refStep + 1); i++) {
            if ((i - refI) % refStep == 0) {
                if (pe != -1) {
                    maxDepth = Math.max(maxDepth, treeDepth(pe, i, textHeight, geometry));
                }
                pe = i;
            }
        }

        int n = refI;
        int ll = refStep;

        n -= ll;
        // The step is halved once per spare depth level while it stays even, then n becomes (refI
        // - refStep) mod ll made non-negative. Example: refI 7, refStep 10, depth 1 give ll 5 and
        // n 2, so 2, 7, 12 are aligned.
        while (maxDepth > 0 && ll % 2 == 0) {
            ll /= 2;
            maxDepth -= 1;
        }

        n %= ll;
        while (n < 0) {
            n += ll;
        }

        int cur = Integer.MAX_VALUE;
        int aligned = n;

        // Each entry gets the nearer of the previous aligned index (cur) and the next one: with 2
        // and 7 aligned, index 4 maps to 2 and 5 to 7; before the first aligned index only the
        // next counts, past the last only the previous.
        for (int i1 = 0; i1 < out.length; i1++) {
            int val = nearestOf(i1, cur, aligned);

            if (i1 == aligned) {
                cur = aligned;
                aligned += ll;
                if (aligned >= out.length) {
                    aligned = Integer.MAX_VALUE;
                }
            }

            out[i1] = val;
        }
    }

    /**
     * Integer.MAX_VALUE marks a missing candidate; on equal distance i1 wins, and with both
     * missing Integer.MAX_VALUE is returned.
     */
    private static int nearestOf(int refI, int i1, int i2) {
        int closestDist = Integer.MAX_VALUE;
        int res = Integer.MAX_VALUE;
        if (i1 != Integer.MAX_VALUE && Math.abs(refI - i1) < closestDist) {
            closestDist = Math.abs(refI - i1);
            res = i1;
        }
        if (i2 != Integer.MAX_VALUE && Math.abs(refI - i2) < closestDist) {
            closestDist = Math.abs(refI - i2);
            res = i2;
        }
        return res;
    }
    
    public static void insertLayerSorted(PlacedComponent layer, List<PlacedComponent> components) {
        int insertAt = 0;
        // The new layer goes after every leading entry whose index is not greater, so in a list
        // sorted by index it lands after equal indices.
        for (int i = 0; i < components.size() && components.get(i).getIndex() <= layer.getIndex(); i++) {
            insertAt++;
        }
        components.add(insertAt, layer);
    }

    public static void removeSwingLayer(BaseLayer layerX, List<PlacedComponent> components) {
        PlacedComponent layer = null;
        for (PlacedComponent c : components) {
            if (c.getComponent().equals(layerX)) {
                layer = c;
                break;
            }
        }
        // A missing layer is only logged; onChange on layerX runs either way.
        if (layer == null) {
            Log.warn("Could not remove swing layer " + layerX + ": not found");
        } else {
            components.remove(layer);
        }
        layerX.onChange();
    }
}
