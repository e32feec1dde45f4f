/*
 * Builds the confirmation form for a command. The command is shown as its operation, with install
 * and instsrv given readable labels, and the local port, server address and server port are
 * prefilled. An Install/Remove choice is added only for the two install commands, and the
 * operation may be edited only when the command line gave no arguments.
 */
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The form that confirms a proxy or daemon operation before main carries it out.
 */
final class OperationDialog {
    JPanel panel;
    JTextField operationField;
    /**
     * Install or Remove; only for the two install operations, null otherwise.
     */
    JComboBox<String> actionCombo = null;
    JTextField localPortField;
    JTextField serverAddressField;
    JTextField serverPortField;

    OperationDialog(String command, String localPortText, String serverAddress, String serverPortText, int argCount) {
        String operation = command;
        // Any other command, such as stop or start, is shown as it came.
        if (command.equals("install")) {
            operation = "Install as Daemon";
        } else if (command.equals("instsrv")) {
            operation = "Install Server";
        }
        operationField = new JTextField(operation, 20);
        // The operation may be typed only when none was given on the command line.
        operationField.setEditable(argCount == 0);
        localPortField = new JTextField(localPortText);
        serverAddressField = new JTextField(serverAddress);
        serverPortField = new JTextField(serverPortText);
        panel = new JPanel(new GridLayout(0, 2, 5, 5));
        panel.add(new JLabel("Operation:"));
        panel.add(operationField);
        // The action row goes between the operation and the ports, so for these commands the port
        // rows move down by one.
        if (command.equals("install") || command.equals("instsrv")) {
            actionCombo = new JComboBox<String>(new String[]{"Install", "Remove"});
            panel.add(new JLabel("Action:"));
            panel.add(actionCombo);
        }
        panel.add(new JLabel("Local Port:"));
        panel.add(localPortField);
        panel.add(new JLabel("Server Address:"));
        panel.add(serverAddressField);
        panel.add(new JLabel("Server Port:"));
        panel.add(serverPortField);
    }
}
