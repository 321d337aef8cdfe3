/*
 * Slider over a timeline in seconds, backed by a LoadedRangeModel. Its values are seconds after
 * the model's offset, formatted as dates for the start and end labels and for tooltips. The model
 * calls updateLabels on every range change. The custom TimeSliderUi is installed only with the
 * default skin and maps pointer positions to values for tooltips and loaded checks.
 */
package velox.bookmap;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.plaf.SliderUI;

import velox.api.layer1.common.Log;
import velox.bookmap.AppConfig.SkinManager;

public class TimeSlider extends JSlider implements Sized
{

    private TimeSliderUi ui;

    private JLabel startLabel, endLabel;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM HH:mm:ss");

    private TooltipManager hints = TooltipManager.getInstance();

    private LoadedRangeModel model;

    public TimeSlider(JLabel startLabel, JLabel endLabel)
    {
        detachDefaultListener();

        this.startLabel = startLabel;
        this.endLabel = endLabel;


        setMaximumSize(new Dimension(java.lang.Integer.MAX_VALUE, 43));
        setPreferredSize(new Dimension(getPreferredSize().width, 43));

        //disallow keyboard responds
        setInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW, null);
        setInputMap(JComponent.WHEN_FOCUSED, null);
        setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);

        hints.setTipText(this, "");

        // With any other skin, ui stays null, so tooltips come back empty and isLoadedAt reports
        // false.
        if (SkinManager.getSkinCode() == SkinManager.getDefaultSkinCode())
            setUI(new TimeSliderUi(this));

        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    private void detachDefaultListener()
    {
        removeChangeListener(DiagnosticsLogs.sliderChangeListener);
    }

    @Override
    public void setUI(SliderUI ui)
    {
        if (ui instanceof TimeSliderUi)
            this.ui = (TimeSliderUi) ui;
        super.setUI(ui);
    }

    public void bindModel(LoadedRangeModel model)
    {
        this.model = model;
    }

    public void updateLabels()
    {
        if (model == null) return;

        // An offset of zero means no timeline yet and shows N/A. For example, offset 1000 and
        // maximum 60 label the ends at 1000 and 1060 seconds after the epoch.
        startLabel.setText(model.getOffset() == 0 ? "N/A" :
                dateFormat.format(new Date(TimeUnit.SECONDS.toMillis(model.getOffset()))));

        endLabel.setText(model.getOffset() == 0 ? "N/A" :
                dateFormat.format(new Date(
                        (model.getOffset() + model.getMaximum()) * TimeUnit.SECONDS.toMillis(1))));
    }

    public void setTimeZone(TimeZone tz)
    {
        dateFormat.setTimeZone(tz);
        updateLabels();
    }

    public boolean isLoadedAt(MouseEvent e)
    {
        if (ui != null && isEnabled() && e != null)
        {
            // True when the second under the pointer is not past the loaded part.
            return ui.valueForXPosition(e.getX()) <= model.getLoaded();
        }
        return false;
    }

    @Override
    public Point getToolTipLocation(MouseEvent event)
    {
        Point pt = event.getPoint();
        // Keeps the pointer's x but places the tooltip 25 pixels above the slider's top edge.
        pt.y = -25;
        return pt;
    }

    @Override
    public String getToolTipText(MouseEvent event)
    {
        if (ui != null)
        {
            long offsetSeconds = model.getOffset();

            int seconds = ui.valueForXPosition(event.getX());
            // Slider values are seconds relative to the offset, so adding the offset gives
            // absolute epoch seconds.
            long finalValue = offsetSeconds + seconds;

            Date date = new Date(TimeUnit.SECONDS.toMillis(finalValue));
            return dateFormat.format(date);
        }
        else
        {
            Log.debug("Please set correct UI or turn off tooltip for slider!");
            return "";
        }
    }

    @Override
    public int getLength()
    {
        // The length reported through Sized is the loaded part, not the full maximum.
        return model.getLoaded();
    }
}
