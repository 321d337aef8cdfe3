/*
 * Non-modal log window titled "Combined log" that shows a LogTextArea in a scroll pane sized by
 * pack().
 */
package velox.bookmap;

import java.awt.Frame;

import javax.swing.JScrollPane;

public class CombinedLogFrame extends BaseDialog {

    public CombinedLogFrame(Frame parent) {
        super(parent, false, true);

        add(new JScrollPane(new LogTextArea()));

        pack();
        setTitle("Combined log");
    }

}
