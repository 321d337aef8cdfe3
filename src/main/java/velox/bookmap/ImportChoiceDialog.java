/*
 * Modal, fixed-size prompt that shows how many notes were read and offers Overwrite, Merge or
 * Cancel. Each button calls the matching ImportChoice method when a callback was given and then
 * disposes the dialog. Making it visible is left to the caller.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ImportChoiceDialog extends JDialog {

    private int readCount;
    private JButton overwriteButton;
    private JButton mergeButton;
    private JButton cancelButton;

    /**
     * Exactly one of these is invoked per button press. Closing through the window frame invokes
     * none, since JDialog's default close operation only hides the dialog.
     */
    public interface ImportChoice {
        void overwrite();
        void merge();
        void cancel();
    }

    public ImportChoiceDialog(JFrame parent, int readCount, ImportChoice choice) {
        super(parent, true);
        setResizable(false);
        this.readCount = readCount;

        overwriteButton = new JButton("Overwrite");
        overwriteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A null choice is allowed; the button then only closes the dialog.
                if (choice != null) {
                    choice.overwrite();
                }
                dispose();
            }
        });

        mergeButton = new JButton("Merge");
        mergeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (choice != null) {
                    choice.merge();
                }
                dispose();
            }
        });

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (choice != null) {
                    choice.cancel();
                }
                dispose();
            }
        });

        buildContent();
        // Called after buildContent so the fixed size is known when the dialog is centred on the
        // parent.
        setLocationRelativeTo(parent);
    }

    private void buildContent() {
        JPanel mainPanel = (JPanel) getContentPane();
        mainPanel.setLayout(new BorderLayout());

        // The HTML wrapper lets the message wrap inside the fixed 350-pixel width.
        JLabel infoLabel = new JLabel("<html>Read " + readCount + " notes. How would you like to apply them ?</html>",
                SwingConstants.CENTER);
        infoLabel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        mainPanel.add(infoLabel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        buttonPanel.add(overwriteButton);
        buttonPanel.add(mergeButton);
        buttonPanel.add(cancelButton);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        setSize(350, 100);
    }
}
