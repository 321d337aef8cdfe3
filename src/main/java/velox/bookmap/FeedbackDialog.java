/*
 * Builds a modal dialog with three labelled inputs in a grid above a right-aligned Send and Cancel
 * row, centred on its owner. Because the dialog is modal, showing it blocks the caller until a
 * button or the window's close control hides it. After that the getters return the trimmed text,
 * and isSubmitted tells the caller whether to use it.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Modal form for feedback: email, subject and message. isSubmitted tells whether Send closed it.
 */
public class FeedbackDialog extends JDialog {

    private final JTextField emailField = new JTextField(30);
    private final JTextField subjectField = new JTextField(30);
    private final JTextArea messageArea = new JTextArea(10, 30);
    private boolean submitted = false;

    public FeedbackDialog(JFrame owner) {
        super(owner, "Send feedback", true);
        JPanel fields = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(5, 5, 5, 5);
        c.anchor = GridBagConstraints.NORTHWEST;
        // Labels go in column 0 with no weight or fill. The later changes for column 1 can reuse
        // the same constraints object because GridBagLayout copies the constraints on each add.
        c.gridx = 0;
        c.gridy = 0;
        fields.add(new JLabel("Email:"), c);
        c.gridy = 1;
        fields.add(new JLabel("Subject:"), c);
        c.gridy = 2;
        fields.add(new JLabel("Message:"), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 0;
        fields.add(emailField, c);
        c.gridy = 1;
        fields.add(subjectField, c);
        c.gridy = 2;
        // Only the message row gets vertical weight and BOTH fill, so any extra height goes to the
        // text area.
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        messageArea.setLineWrap(true);
        fields.add(new JScrollPane(messageArea), c);

        JButton sendButton = new JButton("Send");
        JButton cancelButton = new JButton("Cancel");
        // An empty message is not sent; Send then does nothing.
        sendButton.addActionListener(e -> {
            // The check uses the trimmed text, so a message of only spaces or line breaks counts
            // as empty.
            if (!getMessage().isEmpty()) {
                submitted = true;
                setVisible(false);
            }
        });
        // Cancel leaves submitted unchanged, so after an earlier Send on the same dialog it stays
        // true.
        cancelButton.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(sendButton);
        buttons.add(cancelButton);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // pack runs before setLocationRelativeTo so that the centring uses the dialog's final
        // size.
        pack();
        setLocationRelativeTo(owner);
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public String getEmail() {
        return emailField.getText().trim();
    }

    public String getSubject() {
        return subjectField.getText().trim();
    }

    public String getMessage() {
        return messageArea.getText().trim();
    }
}
