/*
 * Shows an indicator as one 12-pixel-high row of text, with the value label on the left and a
 * left-aligned name label on the right; it draws no graphics. resize splits the width between the
 * two labels, shrinking them on narrow widths and sharing out extra width on wide ones.
 */
package velox.bookmap;

import java.awt.Dimension;

import javax.swing.SwingConstants;

import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.config.beans.BookmapBottomPanelSettings;

public class TextWidget extends IndicatorWidget {

    public TextWidget(WidgetActionHandler actionHandler, WidgetModeSetter widgetModeSetter, Layer1ApiUserMessageModifyIndicator add,
              BookmapBottomPanelSettings m, String name, double minValue, Double maxValue) {
        super(actionHandler, widgetModeSetter, add, m, BookmapBottomPanelSettings.WidgetType.TEXT,
                name, minValue, maxValue);

        maxHeight = 12;
        minHeight = 12;

        minWidth = 75;
        maxWidth = 1200;

        nameLabel.setHorizontalAlignment(SwingConstants.LEFT);


    }


    @Override
    public void buildContent() {
        widgetHeight = 12;
        widgetWidth = 400;

        setPreferredSize(new Dimension(widgetWidth, widgetHeight));
    }

    @Override
    public void resize(int width, int height) {
        this.widgetWidth = width;

        int nameLen;
        int valueLen;

        // Below this width the labels shrink, above it they share the extra space
        int switchPoint = 185;

        if (width < switchPoint) {
            // Between 75 and 185 pixels both labels shrink linearly, down to 30 and 40 pixels at
            // width 75; narrower widths push the factor above 1 and throw.
            double factor = ((double) (switchPoint - width)) / ((double) (switchPoint - 75));
            if (factor < 0 || factor > 1) {
                throw new IllegalStateException("Downscale factor outside of [0;1] range: " + factor);
            }
            nameLen = (int) (100 - 70D * factor);
            valueLen = (int) (80 - 40D * factor);
        } else {
            // Extra width beyond 185 goes about 70% to the name and 30% to the value; for example
            // width 385 gives 240 and 140 pixels.
            int scaleBy = width - switchPoint;
            nameLen = (int) (100 + 0.7D * scaleBy);
            valueLen = (int) (80 + 0.30000000000000004D * scaleBy);
        }

        // The labels are 20 pixels tall, so at a 12-pixel height they start at y -4 and stick out
        // above and below.
        valueLabel.setBounds(0, (height - 20) / 2, valueLen, 20);
        nameLabel.setBounds(width - nameLen, (height - 20) / 2, nameLen, 20);

        this.setPreferredSize(new Dimension(widgetWidth, 12));
    }

    @Override
    public boolean isResizable() {
        return false;
    }

    @Override
    public ResizeMode getResizeMode() {
        return ResizeMode.KEEP_HEIGHT;
    }
}
