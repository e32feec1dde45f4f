/*
 * Checks splitFields on padded column output, indexOfAny on host names, the Base64 round trip of
 * passwords, and how OperationDialog and ConnectionDialog set up their fields from their
 * arguments.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The text helpers of ConnectionDialog that the agent rests on, and the rules of the forms; the
 * forms are built without a display.
 */
public class DialogsTest {
    @Test
    public void splitFieldsGivesTheColumnsOfEachRow() {
        // With max 5 the fifth field takes the rest, so the name keeps its inner spaces and loses
        // only the trailing ones.
        assertEquals(Arrays.asList("1500", "1", "123456", "654321", "Local Area Connection"),
            Arrays.asList(ConnectionDialog.splitFields(' ', "      1500                1      123456      654321  Local Area Connection  ", 5)));
        assertEquals(Arrays.asList("C:", "21474836480", "107374182400"),
            Arrays.asList(ConnectionDialog.splitFields(' ', "C:       21474836480  107374182400  ", 4)));
        assertEquals(Arrays.asList("TRUE", "1000000000"), Arrays.asList(ConnectionDialog.splitFields(' ', "TRUE        1000000000  ", 3)));
        // An empty line gives no fields, not one empty field.
        assertEquals(0, ConnectionDialog.splitFields(' ', "", 20).length);
    }

    @Test
    public void pcNameSymbolsAndPasswordEncoding() {
        assertEquals(-1, ConnectionDialog.indexOfAny("office12", " $.,?/\\&%#~+-=()*!`[]"));
        // The dot at index 3 is the first listed character.
        assertEquals(3, ConnectionDialog.indexOfAny("pc1.lan", " $.,?/\\&%#~+-=()*!`[]"));
        // A colon, a space and a non-ASCII letter all survive, since the text goes through UTF-8
        // before Base64.
        String encoded = ConnectionDialog.encode("s3cr:t ü", 0);
        assertFalse(encoded.contains("s3cr"));
        assertEquals("s3cr:t ü", ConnectionDialog.decode(encoded, 0));
        assertEquals("", ConnectionDialog.decode(ConnectionDialog.encode("", 0), 0));
    }

    @Test
    public void formsFollowTheCommand() {
        OperationDialog install = new OperationDialog("install", "8080", "127.0.0.1", "443", 1);
        assertEquals("Install as Daemon", install.operationField.getText());
        assertEquals(2, install.actionCombo.getItemCount());
        assertEquals("Install Server", new OperationDialog("instsrv", "8080", "127.0.0.1", "443", 1).operationField.getText());
        OperationDialog stop = new OperationDialog("stop", "8080", "127.0.0.1", "443", 1);
        assertEquals("stop", stop.operationField.getText());
        assertNull(stop.actionCombo);
        // argCount 1 locks the operation; argCount 0 below leaves it editable.
        assertFalse(stop.operationField.isEditable());
        assertTrue(new OperationDialog("start", "8080", "127.0.0.1", "443", 0).operationField.isEditable());
        assertEquals(1, new ConnectionDialog("127.0.0.1", "1", "443", "u", "p").protocolCombo.getSelectedIndex());
        assertEquals(0, new ConnectionDialog("127.0.0.1", "0", "80", "u", "p").protocolCombo.getSelectedIndex());
    }
}
