/*
 * Holds the two defining points of a chart drawing, either a new one started at a press point or
 * one rebuilt from an existing item, and turns them into drawable items plus draggable handles.
 * buildShapes asks the ShapeType to create the item and to fill anchorPoints with one handle per
 * key point. A caller looks a handle up with getAnchorPoint and passes it with a new position to
 * moveAnchor, where the AnchorPoint constant rewrites the start or end point. setGrid should come
 * before buildShapes, since handle size is derived from the grid steps and stays zero while they
 * are unset.
 */
package velox.bookmap;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShapeEditor
{
    /**
     * Each constant rewrites startPoint, endPoint or both for a dragged handle. Most work on
     * copies, so the current points change only through the setters, and the change shows after
     * the next buildShapes.
     */
    public static enum AnchorPoint
    {
        CENTER
        {
            @Override
            public void move(ShapeEditor editor, TimePoint np)
            {
                TimePoint sp = editor.startPoint.copy();
                TimePoint ep = editor.endPoint.copy();

                // Shifts both points by the offset from the current midpoint and keeps the size.
                // For example, sp (100, 10.0), ep (200, 20.0) and np (160, 17.0) give midpoint
                // (150, 15.0), dt 10 and dp 2.0, so sp becomes (110, 12.0) and ep becomes (210,
                // 22.0). Time uses long division, so an odd sum truncates.
                long dt = np.time - (sp.time + ep.time) / 2;
                double dp = np.price - (sp.price + ep.price) / 2;

                sp.time += dt;
                ep.time += dt;
                sp.price += dp;
                ep.price += dp;

                editor.setStartPoint(sp);
                editor.setEndPoint(ep);
            }
        },
        LEFT_TOP
        {
            @Override
            public void move(ShapeEditor editor, TimePoint np)
            {
                // Stores np itself as the new start point.
                editor.setStartPoint(np);
            }
        },
        TOP
        {
            @Override
            public void move(ShapeEditor editor, TimePoint np)
            {
                TimePoint sp = editor.startPoint.copy();
                // The top edge handle sits at the start point's price, so only that price follows
                // the pointer.
                sp.price = np.price;
                editor.setStartPoint(sp);
            }
        },
        RIGHT_TOP
        {
            @Override
            public void move(ShapeEditor editor, TimePoint np)
            {
                TimePoint sp = editor.startPoint.copy();
                TimePoint ep = editor.endPoint.copy();
                // The right-top corner combines the end point's time with the start point's price.
                ep.time = np.time;
                sp.price = np.price;
                editor.setStartPoint(sp);
                editor.setEndPoint(ep);
            }
        },
        RIGHT
        {
            @Override
            public void move(ShapeEditor editor, TimePoint np)
            {
                TimePoint ep = editor.endPoint.copy();
                ep.time = np.time;
                editor.setEndPoint(ep);
            }
        },
        RIGHT_BOTTOM
            {
                @Override
                public void move(ShapeEditor editor, TimePoint np)
                {
                    editor.setEndPoint(np);
                }
            },
        BOTTOM
            {
                @Override
                public void move(ShapeEditor editor, TimePoint np)
                {
                    TimePoint ep = editor.endPoint.copy();
                    ep.price = np.price;
                    editor.setEndPoint(ep);
                }
            },
        LEFT_BOTTOM
        {
            @Override
            public void move(ShapeEditor editor, TimePoint np)
            {
                TimePoint sp = editor.startPoint.copy();
                TimePoint ep = editor.endPoint.copy();
                // Mirror of RIGHT_TOP: the start time and the end price move.
                sp.time = np.time;
                ep.price = np.price;
                editor.setStartPoint(sp);
                editor.setEndPoint(ep);
            }
        },
        LEFT
        {
            @Override
            public void move(ShapeEditor editor, TimePoint np)
            {
                TimePoint sp = editor.startPoint.copy();
                sp.time = np.time;
                editor.setStartPoint(sp);
            }
        },
        START
        {
            @Override
            public void move(ShapeEditor editor, TimePoint np)
            {
                editor.setStartPoint(np);
            }
        },
        END
        {
            @Override
            public void move(ShapeEditor editor, TimePoint np)
            {
                editor.setEndPoint(np);
            }
        },
        HCENTER
        {
            @Override
            public void move(ShapeEditor editor, TimePoint np)
            {
                // Horizontal line handle: only the end price moves, and the time set by setGrid
                // stays.
                TimePoint ep = editor.endPoint.copy();
                ep.price = np.price;
                editor.setEndPoint(ep);
            }
        },
        VCENTER
        {
            @Override
            public void move(ShapeEditor editor, TimePoint np)
            {
                // Vertical line handle: only the end time moves.
                TimePoint ep = editor.endPoint.copy();
                ep.time = np.time;
                editor.setEndPoint(ep);
            }
        };

        /**
         * Every constant overrides this, and the base body does nothing.
         */
        public void move(ShapeEditor editor, TimePoint np)
        {
        }
    }

    /**
     * Each constant builds the drawable item for its points. When key points are drawn, it
     * registers its handles in pkanchorPoints, with cp as the reference for their index.
     */
    public static enum ShapeType
    {
        RECTANGLE
        {
            @Override
            protected List<ItemSource> createShapes(TimePoint sp, TimePoint ep, DrawingStyle style,
                    boolean drawKeyPoints, long timeStep, double priceStep, String text, int tsize,
                    Map<AbstractBookmapItem, AnchorPoint> pkanchorPoints)
            {
                ArrayList<ItemSource> list = new ArrayList<>();
                list.add(new BandShape(sp, ep, style));
                if (drawKeyPoints)
                {
                    // The center is the midpoint of the two corners. The nine handles are the four
                    // edge midpoints, the four corners and this center.
                    TimePoint cp = new TimePoint((sp.time + ep.time) / 2, (sp.price + ep.price) / 2);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.LEFT, new TimePoint(sp.time, cp.price), cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.TOP, new TimePoint(cp.time, sp.price), cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.RIGHT, new TimePoint(ep.time, cp.price), cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.BOTTOM, new TimePoint(cp.time, ep.price), cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.LEFT_TOP, sp, cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.RIGHT_BOTTOM, ep, cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.LEFT_BOTTOM, new TimePoint(sp.time, ep.price), cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.RIGHT_TOP, new TimePoint(ep.time, sp.price), cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.CENTER, cp, cp);
                }
                return list;
            }
        },
        ELLIPSE
        {
            @Override
            protected List<ItemSource> createShapes(TimePoint sp, TimePoint ep, DrawingStyle style, boolean drawKeyPoints,
                    long timeStep, double priceStep, String text, int tsize, Map<AbstractBookmapItem, AnchorPoint> pkanchorPoints)
            {
                ArrayList<ItemSource> list = new ArrayList<>();
                // Same nine handles as RECTANGLE; only the drawn item differs.
                list.add(new TrimmedLine(sp, ep, style));
                if (drawKeyPoints)
                {
                    TimePoint cp = new TimePoint((sp.time + ep.time) / 2, (sp.price + ep.price) / 2);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.LEFT, new TimePoint(sp.time, cp.price), cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.TOP, new TimePoint(cp.time, sp.price), cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.RIGHT, new TimePoint(ep.time, cp.price), cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.BOTTOM, new TimePoint(cp.time, ep.price), cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.LEFT_TOP, sp, cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.RIGHT_BOTTOM, ep, cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.LEFT_BOTTOM, new TimePoint(sp.time, ep.price), cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.RIGHT_TOP, new TimePoint(ep.time, sp.price), cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.CENTER, cp, cp);
                }
                return list;
            }
        },
        LINE
        {
            @Override
            protected List<ItemSource> createShapes(TimePoint sp, TimePoint ep, DrawingStyle style, boolean drawKeyPoints,
                    long timeStep, double priceStep, String text, int tsize, Map<AbstractBookmapItem, AnchorPoint> pkanchorPoints)
            {
                ArrayList<ItemSource> list = new ArrayList<>();
                list.add(new LineSegment(sp, ep, style));
                if (drawKeyPoints)
                {
                    TimePoint cp = new TimePoint((sp.time + ep.time) / 2, (sp.price + ep.price) / 2);
                    // Line handles are both ends plus the midpoint, which drags the whole segment.
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.START, sp, cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.END, ep, cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.CENTER, cp, cp);
                }
                return list;
            }
        },
        VLINE
        {
            @Override
            protected List<ItemSource> createShapes(TimePoint sp, TimePoint ep, DrawingStyle style, boolean drawKeyPoints,
                    long timeStep, double priceStep, String text, int tsize, Map<AbstractBookmapItem, AnchorPoint> pkanchorPoints)
            {
                ArrayList<ItemSource> list = new ArrayList<>();
                // Only the end time is drawn; the start point is not used.
                list.add(new LinearItem(ep.time, style));
                if (drawKeyPoints)
                {
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.VCENTER, ep, ep);
                    // buildShapes cleared the map, so the first key is the handle just added. Its
                    // index 13 from addAnchor, where kp equals cp, is replaced by 10.
                    pkanchorPoints.keySet().iterator().next().setIndex(10);
                }
                return list;
            }
        },
        HLINE
        {
            @Override
            protected List<ItemSource> createShapes(TimePoint sp, TimePoint ep, DrawingStyle style, boolean drawKeyPoints,
                    long timeStep, double priceStep, String text, int tsize, Map<AbstractBookmapItem, AnchorPoint> pkanchorPoints)
            {
                ArrayList<ItemSource> list = new ArrayList<>();
                // Only the end price is drawn.
                list.add(new InfiniteLine(ep.price, style));
                if (drawKeyPoints)
                {
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.HCENTER, ep, ep);
                    // As for VLINE, the single handle's index 13 is replaced, here by 8.
                    pkanchorPoints.keySet().iterator().next().setIndex(8);
                }
                return list;
            }
        },
        RAY
        {
            @Override
            protected List<ItemSource> createShapes(TimePoint sp, TimePoint ep, DrawingStyle style, boolean drawKeyPoints,
                    long timeStep, double priceStep, String text, int tsize, Map<AbstractBookmapItem, AnchorPoint> pkanchorPoints)
            {
                ArrayList<ItemSource> list = new ArrayList<>();
                // Same three handles as LINE.
                list.add(new RayLine(sp, ep, style));
                if (drawKeyPoints)
                {
                    TimePoint cp = new TimePoint((sp.time + ep.time) / 2, (sp.price + ep.price) / 2);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.START, sp, cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.END, ep, cp);
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.CENTER, cp, cp);
                }
                return list;
            }
        },
        TEXT
        {
            @Override
            protected List<ItemSource> createShapes(TimePoint sp, TimePoint ep, DrawingStyle style, boolean drawKeyPoints,
                    long timeStep, double priceStep, String text, int tsize, Map<AbstractBookmapItem, AnchorPoint> pkanchorPoints)
            {
                ArrayList<ItemSource> list = new ArrayList<>();
                // A text size of -1 is passed when handles are off. The single handle at ep gets
                // index 13 because kp and cp coincide.
                list.add(new TextAnnotation(ep, text, drawKeyPoints ? tsize : -1, style));
                if (drawKeyPoints)
                {
                    addAnchor(pkanchorPoints, timeStep, priceStep, AnchorPoint.RIGHT_BOTTOM, ep, ep);
                }
                return list;
            }
        };

        protected abstract List<ItemSource> createShapes(TimePoint sp, TimePoint ep, DrawingStyle style, boolean drawKeyPoints,
                long timeStep, double priceStep, String text, int tsize, Map<AbstractBookmapItem, AnchorPoint> pkanchorPoints);
    }

    private final DrawingStyle style;
    private TimePoint startPoint;
    private TimePoint endPoint;
    private ShapeType shapeType;
    private String text;
    private int textSize;

    /**
     * Grid steps and visible window, stored by setGrid; all are 0 until it is called.
     */
    private long timeStep;
    private double priceStep;
    long originTime;
    private double originPrice;
    private int barCount;
    private int priceLevels;

    /**
     * When true, buildShapes adds handles; disableAutoAnchors clears it.
     */
    private boolean autoAnchors = true;
    /**
     * Maps each handle item to the AnchorPoint it drags. Insertion order is the order in which
     * buildShapes appends the handles.
     */
    private final LinkedHashMap<AbstractBookmapItem, AnchorPoint> anchorPoints = new LinkedHashMap<>();

    public ShapeEditor(ShapeType sh, TimePoint spoint, DrawingStyle style)
    {
        shapeType = sh;
        // Both points start as copies of the press point, so a new shape is zero-sized until a
        // handle moves.
        startPoint = spoint.copy();
        endPoint = spoint.copy();
        // The style is copied here, while the other constructor takes the item's source style.
        this.style = new DrawingStyle(style);
    }

    public ShapeEditor(ItemSource origShape, TimePoint grabPoint)
    {
        if (!(origShape instanceof AbstractBookmapItem))
        {
            throw new RuntimeException("Unknown shape");
        }

        style = ((AbstractBookmapItem) origShape).getSource();

        // Matching uses exact classes, so a subclass of a listed type ends in the "Unknown shape"
        // exception.
        if (origShape instanceof RectangleBase)
        {
            RectangleBase ss = (RectangleBase) origShape;
            startPoint = new TimePoint(ss.getX(), ss.getY());
            // A rectangle item maps to start (x, y) and end (x + width, y + height). For example,
            // x 1000, width 500, y 10.0 and height 2.5 give end (1500, 12.5).
            endPoint = new TimePoint(ss.getX() + ss.getWidth(), ss.getY() + ss.getHeight());
            if (origShape.getClass() == BandShape.class)
            {
                shapeType = ShapeType.RECTANGLE;
            }
            else if (origShape.getClass() == TrimmedLine.class)
            {
                shapeType = ShapeType.ELLIPSE;
            }
            else
            {
                throw new RuntimeException("Unknown shape");
            }
        }
        else if (origShape instanceof ExtendableLine)
        {
            ExtendableLine spl = (ExtendableLine) origShape;
            startPoint = new TimePoint(spl.getStartX(), spl.getStartY());
            endPoint = new TimePoint(spl.getEndX(), spl.getEndY());

            if (origShape.getClass() == LineSegment.class)
            {
                shapeType = ShapeType.LINE;
            }
            else if (origShape.getClass() == RayLine.class)
            {
                shapeType = ShapeType.RAY;
            }
            else if (origShape.getClass() == InfiniteLine.class)
            {
                shapeType = ShapeType.HLINE;
            }
            else if (origShape.getClass() == LinearItem.class)
            {
                shapeType = ShapeType.VLINE;
            }
            else
            {
                throw new RuntimeException("Unknown shape");
            }
        }
        else if (origShape.getClass() == TextAnnotation.class)
        {
            TextAnnotation tshape = (TextAnnotation) origShape;
            // The text position is (time, price2), copied into both points.
            startPoint = new TimePoint(tshape.getTime(), tshape.getPrice2());
            endPoint = startPoint.copy();
            shapeType = ShapeType.TEXT;
        }
        else
        {
            throw new RuntimeException("Unknown shape");
        }
    }

    public void setGrid(long timeStep, double priceStep, long originTime, double originPrice, int barCount, int priceLevels)
    {
        this.timeStep = timeStep;
        this.priceStep = priceStep;
        this.originTime = originTime;
        this.originPrice = originPrice;
        this.barCount = barCount;
        this.priceLevels = priceLevels;

        // Center of the visible grid, with price counted down from originPrice. For example,
        // originTime 0, barCount 100 and timeStep 1000 give time 50000; originPrice 100.0,
        // priceLevels 40 and priceStep 0.5 give price 90.0.
        TimePoint center = new TimePoint(originTime + barCount * timeStep / 2, originPrice - priceLevels * priceStep / 2);
        // Single-coordinate lines get their free coordinate centered, so their handle sits in the
        // middle of the window.
        if (shapeType == ShapeType.HLINE)
        {
            endPoint.time = center.time;
        }
        else if (shapeType == ShapeType.VLINE)
        {
            endPoint.price = center.price;
        }
    }

    public List<ItemSource> buildShapes()
    {
        // Handles are recreated on each build, so items returned by earlier calls are no longer
        // keys and getAnchorPoint rejects them.
        anchorPoints.clear();
        List<ItemSource> list = shapeType.createShapes(startPoint, endPoint, style, autoAnchors, timeStep, priceStep, text,
                textSize, anchorPoints);
        // Handles follow the drawn item in the list, in insertion order.
        list.addAll(anchorPoints.keySet());
        return list;
    }

    public void setStartPoint(TimePoint spoint)
    {
        startPoint = spoint;
    }

    public void setEndPoint(TimePoint epoint)
    {
        endPoint = epoint;
    }

    public void setText(String text, int textSize)
    {
        this.text = text;
        this.textSize = textSize;
    }

    public void disableAutoAnchors()
    {
        autoAnchors = false;
    }

    public List<ItemSource> getAnchors()
    {
        // Returns a new list, so later builds do not change it.
        return new ArrayList<ItemSource>(anchorPoints.keySet());
    }

    public AnchorPoint getAnchorPoint(ItemSource anchor)
    {
        AnchorPoint point = anchorPoints.get(anchor);
        if (point == null)
        {
            // Throws for any item that is not among the handles of the latest build.
            throw new NullPointerException("Corresponding key point not found");
        }
        return point;
    }

    public void moveAnchor(AnchorPoint point, TimePoint nextPoint)
    {
        // The caller must call buildShapes again to get items for the new points.
        point.move(this, nextPoint);
    }

    public static void addAnchor(Map<AbstractBookmapItem, AnchorPoint> ps, long timeStep, double priceStep, AnchorPoint anchor,
            TimePoint kp, TimePoint cp)
    {
        // The handle shape spans 5 grid steps on each side of kp. For example, timeStep 1000 and
        // priceStep 0.25 give x kp.time - 5000, width 10000, y kp.price - 1.25 and height 2.5.
        long timeIndent = timeStep * 5;
        double priceIndent = priceStep * 5.0;
        DrawingStyle dstyle = new DrawingStyle();
        dstyle.fillColor = new Color(200, 200, 200);
        dstyle.lineColor = Color.BLACK;
        dstyle.width = 1;
        TrimmedLine shape = new TrimmedLine(kp.time - timeIndent, kp.price - priceIndent, timeIndent * 2,
                priceIndent * 2, dstyle);
        shape.setTrimOpposite(false);
        ps.put(shape, anchor);
        // the index depends on where the key point lies relative to the center point
        long dt = kp.time - cp.time;
        double dp = kp.price - cp.price;
        // Prices count as equal within 1e-10, but times only when exactly equal. A kp equal to cp
        // gives 13.
        if (dt == 0 && Math.abs(dp) < 1e-10)
        {
            shape.setIndex(13);
        }
        else if (dt == 0)
        {
            // Same time: 8 when kp is above cp, 9 when it is below.
            shape.setIndex(dp > 0 ? 8 : 9);
        }
        else if (Math.abs(dp) < 1e-10)
        {
            // Same price: 11 when kp is later, 10 when it is earlier.
            shape.setIndex(dt > 0 ? 11 : 10);
        }
        else
        {
            // Diagonal: an earlier kp gives 6 above or 4 below, and a later one gives 7 above or 5
            // below.
            if (dt < 0)
            {
                shape.setIndex(dp > 0 ? 6 : 4);
            }
            else if (dt > 0)
            {
                shape.setIndex(dp > 0 ? 7 : 5);
            }
        }
    }

    public ShapeType getShapeType()
    {
        return shapeType;
    }
}
