/*
 * When the library calls onSignIn, a small non-modal Swing dialog is built and its two buttons are
 * wired to the given SignInController, while a label reports progress. onSignInResult and
 * showState do nothing until that dialog and label exist. Results and state changes can arrive on
 * any thread, so both hand their work to the event dispatch thread with invokeLater before
 * touching a Swing field. Closing the dialog, whether the user closes it or dispose runs after a
 * successful result, calls signOut on the controller exactly once.
 */
package com.nordedex.isul.impl.sos;

import com.nordedex.isul.SignInController;
import com.nordedex.isul.SignInState;
import com.nordedex.isul.callback.SignInCallback;
import com.nordedex.isul.impl.logging.Logger;
import com.nordedex.isul.impl.logging.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The default SignInCallback: a plain, non-modal Swing dialog used when the caller supplies no
 * SignInCallback of their own. It starts the browser sign-in, offers the serial number fallback
 * and shows the sign-in status. Its Swing fields are only touched on the event dispatch thread.
 */
public class BrowserActivationDialog implements SignInCallback {
    private static final Logger LOG = LoggerFactory.getLogger(BrowserActivationDialog.class.getName());

    /**
     * These fields stay null until onSignIn runs, and every later step checks for that.
     */
    private JDialog dialog;
    private JButton browserButton;
    private JLabel status;

    public BrowserActivationDialog() {
    }

    @Override
    public void onSignIn(final SignInController controller) {
        // The null owner and the false modal flag mean onSignIn returns right after showing the
        // dialog, without waiting for the user.
        dialog = new JDialog((Frame) null, "Activate License", false);
        // DISPOSE_ON_CLOSE makes the close button dispose the window, and disposing it fires the
        // windowClosed handler below, which signs the controller out.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        browserButton = new JButton("Sign in with browser");
        // The browser button disables itself and registers showState as a state listener. Each
        // further click would add another listener, but the disabled button prevents that until a
        // failure turns it back on.
        browserButton.addActionListener(e -> {
            browserButton.setEnabled(false);
            controller.addStateListener(this::showState);
        });
        JButton serialButton = new JButton("Use a serial number");
        // The serial-number button calls signIn on the controller directly.
        serialButton.addActionListener(e -> controller.signIn());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.add(browserButton);
        buttons.add(serialButton);
        status = new JLabel(" ");

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(new JLabel("Sign in with your browser to activate this product."), BorderLayout.NORTH);
        content.add(buttons, BorderLayout.CENTER);
        content.add(status, BorderLayout.SOUTH);
        dialog.setContentPane(content);

        dialog.addWindowListener(new WindowAdapter() {
            // The flag belongs to this one listener, and it turns a repeated windowClosed into a
            // no-op.
            private boolean signedOut;

            @Override
            public void windowClosed(WindowEvent e) {
                // windowClosed runs on the EDT and may fire again if dispose is called twice.
                if (signedOut) {
                    return;
                }
                signedOut = true;
                LOG.info("Browser activation dialog closed.");
                controller.signOut();
            }
        });

        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        LOG.info("Browser activation dialog opened.");
    }

    @Override
    public void onSignInResult(final SignInController controller, final boolean success, final String detail) {
        SwingUtilities.invokeLater(() -> {
            // A result that arrives before onSignIn has built the dialog is dropped.
            if (dialog == null) {
                return;
            }
            status.setText(success ? "Activated" : "Activation failed: " + detail);
            // Only success disposes the dialog, and that fires windowClosed and signOut. A failure
            // keeps the dialog open and shows the detail text.
            if (success) {
                dialog.dispose();
            }
        });
    }

    /**
     * The sign-in state listener; it may be called from any thread.
     */
    private void showState(final SignInState state) {
        SwingUtilities.invokeLater(() -> {
            // status is null until onSignIn has run, so a state change that arrives earlier is
            // ignored.
            if (state == null || status == null) {
                return;
            }
            if (state.isSigningIn()) {
                browserButton.setEnabled(false);
                status.setText("Waiting for the browser sign-in...");
            } else if (state.isSignedIn()) {
                status.setText("Activated (" + state.getDetail() + ")");
            } else if (state.isFailed()) {
                browserButton.setEnabled(true);
                status.setText("Activation failed: " + state.getReason());
            }
        });
    }
}
