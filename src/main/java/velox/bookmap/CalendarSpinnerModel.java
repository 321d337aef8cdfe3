/*
 * Spinner date model that keeps its value in a Calendar and steps it by one unit of a chosen
 * calendar field, within optional start and end bounds. Next and previous values are computed on a
 * copy, so the stored date only changes when the spinner commits it through setValue. Changes to
 * the bounds, the field or the value fire the inherited change listeners. Value changes can also
 * reach a second, deduplicated list filled through registerListener.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CalendarSpinnerModel extends SpinnerDateModel
{
    private Comparable start;
    private Comparable end;
    private Calendar calendar;
    private int calendarField;
    private List<ChangeListener> listeners = new ArrayList<>();

    /**
     * Only the Calendar constants listed here are accepted; any other int makes the constructor
     * and setCalendarField throw.
     */
    private boolean isValidCalendarField(int field)
    {
        switch (field)
        {
            case Calendar.ERA:
            case Calendar.YEAR:
            case Calendar.MONTH:
            case Calendar.WEEK_OF_YEAR:
            case Calendar.WEEK_OF_MONTH:
            case Calendar.DATE:
            case Calendar.DAY_OF_YEAR:
            case Calendar.DAY_OF_WEEK:
            case Calendar.DAY_OF_WEEK_IN_MONTH:
            case Calendar.AM_PM:
            case Calendar.HOUR:
            case Calendar.HOUR_OF_DAY:
            case Calendar.MINUTE:
            case Calendar.SECOND:
            case Calendar.MILLISECOND:
                return true;
            default:
                return false;
        }
    }

    public CalendarSpinnerModel()
    {
        // Starts at the current time with no bounds and steps by day; DAY_OF_MONTH is the same
        // constant as DATE, so it passes validation.
        this(new Date(), null, null, Calendar.DAY_OF_MONTH);
    }

    public CalendarSpinnerModel(Date value, Comparable start, Comparable end, int calendarField)
    {
        if (value == null)
        {
            throw new IllegalArgumentException("value is null");
        }
        else if (!isValidCalendarField(calendarField))
        {
            throw new IllegalArgumentException("invalid calendarField");
        }
        else if ( ((start != null) && (start.compareTo(value) > 0)) ||
                ((end != null) && (end.compareTo(value) < 0)) )
        {
            throw new IllegalArgumentException("(start <= value <= end) is false");
        }

        this.calendar = Calendar.getInstance();
        this.start = start;
        this.end = end;
        this.calendarField = calendarField;
        this.calendar.setTime(value);
    }

    @Override
    public void setStart(Comparable start)
    {
        // The comparison handles null, so listeners fire only on a real change, including null to
        // non-null and back.
        if ((start == null ? this.start != null : !start.equals(this.start)))
        {
            this.start = start;
            fireStateChanged();
        }
    }

    @Override
    public Comparable getStart(){
        return start;
    }

    @Override
    public void setEnd(Comparable end){
        if ((end == null ? this.end != null : !end.equals(this.end))) {
            this.end = end;
            fireStateChanged();
        }
    }

    @Override
    public Comparable getEnd(){
        return end;
    }

    @Override
    public void setCalendarField(int calendarField){
        if (!isValidCalendarField(calendarField)) {
            throw new IllegalArgumentException("invalid calendarField");
        }
        if (calendarField != this.calendarField) {
            this.calendarField = calendarField;
            fireStateChanged();
        }
    }

    @Override
    public int getCalendarField(){
        return calendarField;
    }

    @Override
    public Object getNextValue()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(calendar.getTime());
        // Example: value 10:00:59 with field SECOND gives 10:01:00; if end is earlier than that,
        // null is returned, which tells the spinner there is no next value.
        cal.add(calendarField, 1);
        Date next = cal.getTime();
        return (end == null || end.compareTo(next) >= 0) ? next : null;
    }

    @Override
    public Object getPreviousValue()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(calendar.getTime());
        cal.add(calendarField, -1);
        Date prev = cal.getTime();
        return (start == null || start.compareTo(prev) <= 0) ? prev : null;
    }

    @Override
    public Date getDate()
    {
        return calendar.getTime();
    }

    @Override
    public Object getValue()
    {
        return calendar.getTime();
    }

    @Override
    public void setValue(Object value)
    {
        setDateInternal(value, false);
    }
    /**
     * Null and non-Date values are rejected, and an unchanged date does nothing. With notify
     * false, as setValue passes, the registered listeners run after the inherited ones; with true
     * only the inherited listeners fire.
     */
    public void setDateInternal(Object value, boolean notify)
    {
        if ((value == null) || !(value instanceof Date)) {
            throw new IllegalArgumentException("illegal value");
        }
        if (!value.equals(calendar.getTime())) {
            calendar.setTime((Date)value);
            fireStateChanged();
            if (!notify)
                    notifyListeners();
        }
    }

    /**
     * Registering the same listener twice has no effect; the same lock guards iteration in
     * notifyListeners.
     */
    public void registerListener(ChangeListener listener)
    {
        synchronized (listeners)
        {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    private void notifyListeners()
    {
        synchronized (listeners)
        {
            for (ChangeListener l : listeners)
                l.stateChanged(new ChangeEvent(this));
        }
    }

    /**
     * Fires the inherited listeners without changing the value, so the spinner re-reads the
     * current date.
     */
    public void notifyChanged()
    {
        fireStateChanged();
    }
}
