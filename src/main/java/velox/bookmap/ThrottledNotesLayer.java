/*
 * Wraps another NoteLayer and adds two timed effects to plain forwarding: blinking notes whose
 * notification is active, and fading the layer colour out. Notes are kept by price so later passes
 * can republish them. A blink publishes a copy with a brightened background, and a later pass
 * republishes the stored note. Both effects advance only when refresh is called, which does work
 * at most once per 50 ms, so the owner has to call it repeatedly.
 */
package velox.bookmap;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import velox.opengl.painter.data.Alignment;
import velox.opengl.painter.data.Note;

public class ThrottledNotesLayer implements NoteLayer {
    
    private final NoteLayer delegate;
    /**
     * Latest note per price as given to setNote, walked in ascending price order; the skip-list
     * map lets clearNotes remove entries while iterating.
     */
    private final Map<Integer, Note> notesByPrice = new ConcurrentSkipListMap<>();
    /**
     * Prices whose brightened copy is currently shown; the presence of a key is what marks a note
     * as lit.
     */
    private final Map<Integer, Color> highlightColors = new ConcurrentSkipListMap<>();
    
    private long lastRefreshTime = 0;
    /**
     * Start of the current blink phase; phases switch after 500 ms.
     */
    private long lastBlinkTime = 0;
    /**
     * While no fade runs this follows each refresh, so a fade is timed from the last refresh
     * before updateFadeAlpha began it.
     */
    private long lastFadeTime = 0;
    private boolean blinkOn = false;
    /**
     * Opacity the fade starts from, between 0 and 1; 0 means no fade is running.
     */
    private double fadeAlpha = 0;
    private Color fadeColor = ColorManager.getInstance().getColor("bookmap.TRANSPARENT");
    
    public ThrottledNotesLayer(NoteLayer delegate) {
        this.delegate = delegate;
        this.delegate.setColor(this.fadeColor);
    }
    
    public synchronized void refresh() {
        // Calls within 50 ms of the last working refresh do nothing; a lastRefreshTime of 0 lets
        // the first call through.
        if (System.currentTimeMillis() - lastRefreshTime > 50) {
            updateNotifications();
            updateFade();
            lastRefreshTime = System.currentTimeMillis();
        }
    }
    
    private synchronized void updateNotifications() {
        // Decided once before the loop, so every note in this pass sees the same switch decision.
        boolean needSwitchBlink = System.currentTimeMillis() - lastBlinkTime > 500;
        notesByPrice.entrySet()
            .forEach(e -> {
                Integer price = e.getKey();
                Note note = e.getValue();
                if (note.isNotificationEnabled) {
                    Color highlightColor = highlightColors.get(price);
                    if (highlightColor == null) {
                        // A note lights only during an on phase, so while blinkOn is false an
                        // active notification waits for the next switch.
                        if (blinkOn && (note.isNotificationInProgress || note.isNotificationStarted)) {
                            // start notification highlight
                            highlightColor = brightenColor(note.backgroundColor);
                            highlightColors.put(price, highlightColor);
                            
                            Note highlight = note.copy();
                            highlight.backgroundColor = highlightColor;
                            highlight.isNotificationStarted = false;
                            // The started flag is cleared on both the copy and the stored note, so
                            // a note that was only started lights once, and only
                            // isNotificationInProgress lights it again in later on phases.
                            note.isNotificationStarted = false;
                            
                            publishNote(highlight);
                            
                        }
                    } else if (needSwitchBlink) {
                        // stop notification highlight
                        highlightColor = highlightColors.remove(price);
                        if(highlightColor != null) {
                            publishNote(note);
                        }
                    }
                } else if (highlightColors.containsKey(price)) {
                    // With notifications turned off, a lit note loses its highlight at once
                    // instead of waiting for the blink switch.
                    highlightColors.remove(price);
                    publishNote(note);
                }
            });
        
        // The phase flips after the loop. Example: a note lit while on is unlit by the switch
        // after 500 ms, which also turns blinkOn off; after the next switch turns it on, the
        // following refresh lights the note again.
        if(needSwitchBlink) {
            lastBlinkTime = lastRefreshTime;
            blinkOn = !blinkOn;
        }
    }
    
    private synchronized void updateFade() {
        if(fadeAlpha>0) {
            // Fade lasts 1000 ms. Example: fadeAlpha 0.8 with 250 ms elapsed leaves 750 ms, a
            // fraction of 0.75, an alpha of 0.6, and a drawn alpha of (int)(255 * 0.6) = 153.
            long fadeTimeLeft = 1000 - (System.currentTimeMillis() - lastFadeTime);
            if (fadeTimeLeft < 0) {
                // stop fading
                delegate.setColor(ColorManager.getInstance().getColor("bookmap.TRANSPARENT"));
                fadeAlpha = 0;
                lastFadeTime = System.currentTimeMillis();
            } else {
                // update fading
                double percent = fadeTimeLeft / 1000.0;
                double alpha = fadeAlpha * percent;
                Color fadeClr = new Color(fadeColor.getRed(), fadeColor.getGreen(), fadeColor.getBlue(), (int)(255 * alpha));
                delegate.setColor(fadeClr);
            }
        } else {
            lastFadeTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Color.brighter leaves white as white and lifts black only slightly, so both get fixed grays
     * that differ visibly from the original.
     */
    private Color brightenColor(Color originalColor) {
        if (Color.BLACK.equals(originalColor)) {
            return Color.DARK_GRAY;
        } else if (Color.WHITE.equals(originalColor)) {
            return Color.LIGHT_GRAY;
        } else {
            return originalColor.brighter();
        }
    }
    
    // Делегирование методов интерфейсу NoteLayer
    
    @Override
    public void setRowsCount(int rowsCount) {
        delegate.setRowsCount(rowsCount);
    }
    
    @Override
    public void setRefPrice(int refPrice) {
        delegate.setRefPrice(refPrice);
    }
    
    @Override
    public synchronized void setNote(Note note) {
        // The new note is shown unlit at once; an existing highlight entry stays until the next
        // blink switch republishes this stored version.
        notesByPrice.put(note.price, note);
        publishNote(note);
    }
    
    private synchronized void publishNote(Note note) {
        delegate.setNote(note);
    }
    
    @Override
    public synchronized void removeNote(int price) {
        notesByPrice.remove(price);
        highlightColors.remove(price);
        delegate.removeNote(price);
    }
    
    @Override
    public void setHighlightPrice(int price) {
        delegate.setHighlightPrice(price);
    }
    
    public synchronized void clearNotes() {
        // Goes through removeNote, so the delegate and the highlights are cleared too.
        notesByPrice.keySet().forEach(p -> removeNote(p));
    }
    
    @Override
    public void setColors(Color[] colors) {
        delegate.setColors(colors);
    }
    
    @Override
    public void setSubpixelXOffset(float pixels) {
        delegate.setSubpixelXOffset(pixels);
    }
    
    @Override
    public void move(int x, int y) {
        delegate.move(x, y);
    }
    
    @Override
    public void resize(int width, int height) {
        delegate.resize(width, height);
    }
    
    @Override
    public void setContentAlignment(Alignment contentAlignment) {
        delegate.setContentAlignment(contentAlignment);
    }
    
    @Override
    public void setContentVerticalAlignment(Alignment contentVerticalAlignment) {
        delegate.setContentVerticalAlignment(contentVerticalAlignment);
    }
    
    @Override
    public void setVisible(boolean visible) {
        delegate.setVisible(visible);
    }
    
    @Override
    public void moveContent(int contentRows) {
        delegate.moveContent(contentRows);
    }
    
    @Override
    public int getHeight() {
        return delegate.getHeight();
    }
    
    @Override
    public int getWidth() {
        return delegate.getWidth();
    }
    
    @Override
    public boolean isVisible() {
        return delegate.isVisible();
    }
    
    @Override
    public int getX() {
        return delegate.getX();
    }
    
    @Override
    public int getY() {
        return delegate.getY();
    }
    
    @Override
    public int getMinDeleteButtonHeight() {
        return delegate.getMinDeleteButtonHeight();
    }
    
    /**
     * Also records the colour as the fade source; no fade starts until updateFadeAlpha is called
     * afterwards.
     */
    @Override
    public synchronized void setColor(final Color c) {
        delegate.setColor(c);
        fadeColor = c;
    }
    
    /**
     * Starts a fade from fadeColor's alpha, so alpha 204 gives 0.8. A null colour or an alpha of 0
     * leaves no fade running.
     */
    public synchronized void updateFadeAlpha() {
        if(fadeColor!=null) {
            fadeAlpha = fadeColor.getAlpha() / 255.0;
        } else {
            fadeAlpha = 0;
        }
    }
    
    @Override
    public void setFontSize(final int height) {
        delegate.setFontSize(height);
    }
}
