/*
 * Shows a titled frame with one message label, sized to the label plus 20 px above and below and
 * 30 px at the sides, centred on screen and visible as soon as it is constructed.
 */
import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * A small window that shows a message while the agent works; main hides and disposes it.
 */
final class WaitDialog extends JFrame {
    WaitDialog(String message) {
        super("Please wait");
        JLabel label = new JLabel(message);
        label.setBorder(BorderFactory.createEmptyBorder(20, 30, 20, 30));
        getContentPane().add(label, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
