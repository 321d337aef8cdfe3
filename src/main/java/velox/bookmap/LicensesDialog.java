/*
 * Shows the third-party license texts bundled as classpath resources. A static initializer reads
 * an index resource once into a map from library name to resource path, sorted by name. Each
 * dialog lists those names, and selecting one reads the matching resource and shows it in a text
 * pane as HTML or plain text, chosen by file extension. The constructor selects the first entry so
 * a license is shown on opening.
 */
package velox.bookmap;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.io.IOUtils;

public class LicensesDialog extends BaseDialog {
    /**
     * Library name to resource path, sorted by name and unmodifiable once the static block
     * finishes.
     */
    private static final Map<String, String> licensePaths;
    static {
        // each index line is "<file> <library name>"
        String index = readResource("resources/thirdpartylicenses/licenses-index.txt");
        TreeMap<String, String> m = new TreeMap<>();
        Arrays.stream(index.split("\n"))
                .map(String::trim)
                .filter(line -> !line.isEmpty())
                .forEach(line -> {
                    // Splits at the first space only, so names may contain spaces; "a.txt Foo Lib"
                    // gives path "a.txt" and name "Foo Lib". A line with no space makes indexOf
                    // return -1 and substring throw, which fails class initialization.
                    int spaceIdx = line.indexOf(' ');
                    String path = line.substring(0, spaceIdx);
                    String name = line.substring(spaceIdx + 1);
                    // A repeated library name replaces the earlier path, so each name appears once
                    // in the list.
                    m.put(name, "resources/thirdpartylicenses/" + path);
                });
        licensePaths = Collections.unmodifiableMap(m);
    }

    private final DefaultListModel<String> listModel = new DefaultListModel<>();
    private final JPanel contentPanel = new JPanel();
    private JTextPane textPane;
    private JList<String> licenseList;

    /**
     * Create the dialog.
     */
    public LicensesDialog(Frame parent) {
        super(parent, true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Third party libraries");
        getContentPane().setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        GridBagLayout gridBagLayout = new GridBagLayout();
        // The list column is fixed at 100 px with weight 0 and the text column starts at 800 px
        // and takes all extra width; the trailing zero width and Double.MIN_VALUE weights fill the
        // GridBagLayout arrays.
        gridBagLayout.columnWidths = new int[] {100, 800, 0};
        gridBagLayout.rowHeights = new int[] {600, 0};
        gridBagLayout.columnWeights = new double[] {0.0, 1.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[] {1.0, Double.MIN_VALUE};
        contentPanel.setLayout(gridBagLayout);

        // Keys come out of the sorted map, so the list is alphabetical.
        licensePaths.keySet().forEach(listModel::addElement);

        JScrollPane scrollPane = new JScrollPane();
        GridBagConstraints gbc_scrollPane = new GridBagConstraints();
        gbc_scrollPane.fill = GridBagConstraints.BOTH;
        gbc_scrollPane.insets = new Insets(0, 0, 0, 5);
        gbc_scrollPane.gridx = 0;
        gbc_scrollPane.gridy = 0;
        contentPanel.add(scrollPane, gbc_scrollPane);

        licenseList = new JList<>(listModel);
        licenseList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        licenseList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                String name = licenseList.getSelectedValue();
                String path = licensePaths.get(name);
                // The resource is read again on every selection; nothing is cached.
                String license = readResource(path);

                // setContentType must come before setText, because it replaces the document and
                // decides how the text is parsed.
                if (path.endsWith(".html")) {
                    textPane.setContentType("text/html");
                } else {
                    textPane.setContentType("text/plain");
                }
                textPane.setText(license);
                // Moves the caret to the start so a newly loaded license is shown from the top.
                textPane.setCaretPosition(0);
                textPane.revalidate();
            }
        });
        scrollPane.setViewportView(licenseList);


        JScrollPane scrollPane_1 = new JScrollPane();
        GridBagConstraints gbc_scrollPane_1 = new GridBagConstraints();
        gbc_scrollPane_1.fill = GridBagConstraints.BOTH;
        gbc_scrollPane_1.gridx = 1;
        gbc_scrollPane_1.gridy = 0;
        contentPanel.add(scrollPane_1, gbc_scrollPane_1);

        textPane = new JTextPane();
        scrollPane_1.setViewportView(textPane);
        {
            JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
            getContentPane().add(buttonPane, BorderLayout.SOUTH);
            {
                JButton okButton = new JButton("Close");
                okButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        dispose();
                    }
                });
                okButton.setActionCommand("OK");
                buttonPane.add(okButton);
                // Makes Enter activate Close.
                getRootPane().setDefaultButton(okButton);
            }
        }

        // Fires the selection listener, so the first license is loaded on opening; it must follow
        // the textPane creation above, which the listener writes to.
        licenseList.setSelectedIndex(0);
        this.pack();
    }

    private static String readResource(String path) {
        // Resources are looked up through the class loader, so paths are relative to the classpath
        // root.
        try (InputStream in = LicensesDialog.class.getClassLoader().getResourceAsStream(path)) {
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            // Wraps the checked IOException so this can be called from the static initializer and
            // the listener; in the static block it surfaces as an ExceptionInInitializerError.
            throw new RuntimeException("failed to load " + path + " to string", e);
        }
    }

}
