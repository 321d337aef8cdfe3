/*
 * Tracks one edit of a text component. The constructor snapshots the text from a focus event, and
 * a later update compares the current text with that snapshot. Only when the text differs does the
 * record get a JSON body with the old text, the new text and the enabled state, and isChanged turn
 * true.
 */
package velox.bookmap;

import java.awt.event.FocusEvent;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.text.JTextComponent;

public class TextChangeEvent extends UiEvent {
    private String originalText;
    private boolean changed = false;

    public TextChangeEvent(FocusEvent focusEvent) {
        this.originalText = ((JTextComponent) focusEvent.getSource()).getText();
    }

    public void update(FocusEvent focusEvent) {
        this.type = "textChange";
        this.event = describeChange(focusEvent);
        this.eventSource = describeSource(focusEvent.getSource());
    }

    private String describeChange(FocusEvent focusEvent) {
        JTextComponent textComponent = (JTextComponent) focusEvent.getSource();
        String text = textComponent.getText();
        // Unchanged text gives a null event and leaves changed false, so isChanged tells whether
        // the record carries an edit.
        if (this.originalText.equals(text)) {
            return null;
        }
        this.changed = true;
        Map treeMap = new TreeMap();
        treeMap.put("OLD_TEXT", this.originalText);
        treeMap.put("NEW_TEXT", text);
        treeMap.put("ENABLED", String.valueOf(textComponent.isEnabled()));
        return GSON.toJson(treeMap);
    }

    public boolean isChanged() {
        return this.changed;
    }
}
