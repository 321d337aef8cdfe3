/*
 * Keeps a text field in step with an integer held by NumericFieldCallbacks. On every document
 * change it reparses the text. A new non-negative value is stored and a refresh is scheduled; a
 * negative or non-numeric entry is reverted to the stored value.
 */
package velox.bookmap;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NumericFieldListener implements DocumentListener {
    private final NumericFieldCallbacks callbacks;
    private final JTextField textField;

    public NumericFieldListener(JTextField textField, NumericFieldCallbacks callbacks) {
        this.textField = textField;
        this.callbacks = callbacks;
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        checkText();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        checkText();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        checkText();
    }

    private void checkText() {
        boolean refresh = false;
        boolean fixText = false;
        int originalValue = callbacks.getValue();
        try {
            Integer value = Integer.parseInt(textField.getText());
            // An unchanged value does nothing, so the rewrite of a rejected entry, which fires
            // this listener again, stops there.
            if (value >= 0 && originalValue != value) {
                callbacks.setValue(value);
                refresh = true;
            } else if (value < 0){
                fixText = true;
            }
        } catch (NumberFormatException e) {
            // An empty field is allowed so the user can clear it while typing; text such as "abc",
            // or a number beyond int range, is reverted.
            if (!textField.getText().isEmpty()) {
                fixText = true;
            }
        }
        if (refresh) {
            // Both updates are deferred, because Swing forbids changing a document from inside its
            // own listener notification.
            SwingUtilities.invokeLater(() -> {callbacks.refresh();});
        }
        if (fixText) {
            SwingUtilities.invokeLater(() -> {textField.setText("" + originalValue);});
        }
    }

    public interface NumericFieldCallbacks {
        void refresh();
        void setValue(int value);
        int getValue();
    }

}
