/*
 * Builds the agent's connection form and holds static text helpers the agent calls elsewhere. The
 * constructor fills six fields from the given values and lays them out as label and field pairs.
 * The caller shows getPanel() and can then read the package-visible fields. splitFields cuts
 * column output into fields, and indexOfAny finds the first of a set of characters. encode and
 * decode turn a password into the Base64 form kept in agent.ini and back.
 */
import java.awt.GridLayout;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The agent's connection form, and the text helpers the agent uses: field splitting, character
 * search and the encoding of the password kept in agent.ini.
 */
final class ConnectionDialog {
    JTextField addressField;
    JComboBox<String> protocolCombo;
    JTextField portField;
    JTextField userField;
    JPasswordField passwordField;
    JTextField pcNameField;
    private JPanel panel;

    ConnectionDialog(String address, String httpsFlag, String portText, String userName, String password) {
        addressField = new JTextField(address, 20);
        protocolCombo = new JComboBox<String>(new String[]{"http", "https"});
        // Only the exact text "1" selects https; any other value keeps http, the combo's first
        // item, and a null flag throws here.
        if (httpsFlag.equals("1")) {
            protocolCombo.setSelectedIndex(1);
        }
        portField = new JTextField(portText);
        userField = new JTextField(userName);
        passwordField = new JPasswordField(password);
        pcNameField = new JTextField(xmlsender.selfHostname);
        // Zero rows and two columns let the grid grow one row per pair, so each label must be
        // added just before its field.
        panel = new JPanel(new GridLayout(0, 2, 5, 5));
        panel.add(new JLabel("Server Address/Name:"));
        panel.add(addressField);
        panel.add(new JLabel("Protocol:"));
        panel.add(protocolCombo);
        panel.add(new JLabel("Server TCP Port:"));
        panel.add(portField);
        panel.add(new JLabel("User Name:"));
        panel.add(userField);
        panel.add(new JLabel("User Password:"));
        panel.add(passwordField);
        panel.add(new JLabel("PC Name:"));
        panel.add(pcNameField);
    }

    JPanel getPanel() {
        return panel;
    }

    /**
     * The fields of a line split at runs of sep, leading ones skipped. When max fields are reached
     * the last one holds the rest of the line, so "  1500  1  10  20  Local Area Connection" with
     * max 5 ends with "Local Area Connection".
     */
    static String[] splitFields(char sep, String line, int max) {
        Vector<String> fields = new Vector<String>(max);
        int pos = 0;
        while (fields.size() < max) {
            while (pos < line.length() && line.charAt(pos) == sep) {
                pos++;
            }
            if (pos >= line.length()) {
                break;
            }
            int end = line.indexOf(sep, pos);
            // At the last allowed field the end jumps to the line's end, so the remaining text,
            // inner separators included, becomes that field.
            if (end == -1 || fields.size() == max - 1) {
                end = line.length();
            }
            // Trailing separators never end up in the last field.
            while (line.charAt(end - 1) == sep) {
                // This cannot pass pos, since the character at pos is not a separator.
                end--;
            }
            fields.add(line.substring(pos, end));
            // pos now sits on a separator or the line's end, so the next round skips the gap; "C:
            // 21  10  " with max 4 gives C:, 21 and 10, then the end stops it at three fields.
            pos = end;
        }
        return fields.toArray(new String[fields.size()]);
    }

    /**
     * Index of the first character of s that is one of chars, else -1.
     */
    static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            // An empty chars gives -1 for every s.
            if (chars.indexOf(s.charAt(i)) != -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Mode 0, the only one, keeps the password in agent.ini as Base64 of its UTF-8 bytes.
     */
    static String encode(String text, int mode) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static String decode(String text, int mode) {
        // Invalid Base64 makes the decoder throw IllegalArgumentException; valid input gives back
        // exactly the text encode took.
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
