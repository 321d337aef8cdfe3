/*
 * Base for dialogs that run a LoadTask on one file in a background thread while showing an
 * indeterminate progress bar. Subclasses add their own rows, then call buildLayout, which appends
 * the progress, label and Load rows at rowIndex; they also answer isImport and isClearCurrent,
 * which the thread reads when it runs. showFor stores the file and shows the dialog; Load or Enter
 * switches to the loading state and starts the thread, and when the task returns the dialog hides
 * itself on the EDT. dispose interrupts the thread.
 */
package velox.bookmap;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public abstract class LoadOrdersDialog extends BaseDialog {
    private JLabel loadingLabel = new JLabel("Loading orders...");
    private JProgressBar progressBar = new JProgressBar();
    private JButton loadButton = new JButton("Load");
    private JLabel statusLabel = new JLabel();
    private JLabel progressSpacer = new JLabel();

    private File file;

    /**
     * Next free grid row, shared with subclasses; each row added increments it so later rows go
     * below.
     */
    protected int rowIndex = 0;

    private Thread loadThread;

    public LoadOrdersDialog(Frame parent, LoadTask loadTask) {
        super(parent, true, true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Created once here, so it can start only once, and it reads the file that showFor sets
        // later.
        loadThread = TimerFactory.newThread(() -> {
            loadTask.load(file, isImport() ? LoadOrdersDialog.LoadMode.IMPORT : LoadOrdersDialog.LoadMode.LOAD,
                    isClearCurrent(), loadThread);
            // Runs on the loader thread, so the hide is posted to the EDT.
            setState(LoadState.FINSHED, false);
        });
        setLayout(new GridBagLayout());
    }

    protected void buildLayout() {
        {
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = rowIndex;
            rowIndex++;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

            // Bar and spacer share one cell and only one is visible; the spacer takes the bar's
            // size so the dialog keeps its size when they swap.
            add(progressBar, gridBagConstraints);
            progressBar.setIndeterminate(true);

            progressSpacer.setVisible(false);
            progressSpacer.setPreferredSize(progressBar.getPreferredSize());
            add(progressSpacer, gridBagConstraints);
        }
        {
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = rowIndex;
            rowIndex++;

            add(loadingLabel, gridBagConstraints);
            statusLabel.setVisible(false);
            statusLabel.setPreferredSize(loadingLabel.getPreferredSize());
            // The label pair uses the same swap in the next row.
            add(statusLabel, gridBagConstraints);
        }

        {
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = rowIndex;
            rowIndex++;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

            add(loadButton, gridBagConstraints);
            loadButton.addActionListener(e -> {
                SwingUtilities.invokeLater(() -> {
                    // Already on the EDT inside invokeLater, so the state handler runs directly.
                    setState(LoadState.LOADING, true);
                    try {
                        // A second start throws IllegalThreadStateException, which is ignored, so
                        // repeated clicks start one load.
                        loadThread.start();
                    } catch (IllegalThreadStateException e1) {
                        // already started
                    }
                });
            });
        }
        // Packed while the bar and label are still shown, so the size covers them before the
        // spacers take their place.
        pack();
        setResizable(false);
        setContentVisible(false);
        progressBar.setIndeterminate(true);
    }

    public void showFor(File file) {
        this.file = file;
        setVisible(true);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Content follows the window, so the bar and loading label show only while the dialog is
        // visible.
        setContentVisible(visible);
    }

    /**
     * True shows the bar and loading label and hides their spacers; false does the reverse.
     */
    private void setContentVisible(boolean visible) {
        loadingLabel.setVisible(visible);
        progressBar.setVisible(visible);
        statusLabel.setVisible(!visible);
        progressSpacer.setVisible(!visible);
        invalidate();
        repaint();
        revalidate();
    }

    /**
     * forceEdt runs the handler in the calling thread, which must then be the EDT; otherwise it is
     * posted with invokeLater.
     */
    private void setState(LoadState state, boolean forceEdt) {
        switch (state) {
            case LOADING: {
                if (forceEdt) {
                    onLoadingStarted();
                } else {
                    SwingUtilities.invokeLater(() -> {
                        onLoadingStarted();
                    });
                }
                break;
            }
            case FINSHED: {
                if (forceEdt) {
                    onFinished();
                } else {
                    SwingUtilities.invokeLater(() -> {
                        onFinished();
                    });
                }
                break;
            }
        }
    }

    /**
     * Subclasses override this to lock their own controls and must call super.
     */
    protected void onLoadingStarted() {
        setContentVisible(true);
        loadButton.setEnabled(false);
    }

    private void onFinished() {
        setVisible(false);
    }

    protected abstract boolean isImport();

    protected abstract boolean isClearCurrent();

    @Override
    public void dispose() {
        // Interrupting a thread that was never started has no effect, so closing before Load is
        // harmless.
        loadThread.interrupt();
        super.dispose();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (isEnterKeyPressed(e)) {
            // Enter triggers the same handler as a Load click and is consumed.
            loadButton.doClick(0);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    public interface LoadTask {

        /**
         * The task receives the loader thread along with the file, mode and clear flag.
         */
        void load(File file, LoadMode mode, boolean clearCurrent, Thread thread);

        String getCutoffTime();
    }

    public enum LoadMode {
        IMPORT, LOAD
    }

    enum LoadState {
        LOADING, FINSHED
    }

}
