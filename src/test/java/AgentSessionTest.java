/*
 * Runs the agent's session and monitoring passes in this JVM against a loopback server started
 * before each test. The server thread handles one client at a time and records LOGIN lines and all
 * other lines in separate lists. It answers logins by the password they carry and other lines from
 * the replies queue. Because the agent's state is static, setup resets it each time, and pass()
 * reads off the packets one monitoring pass produced.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The agent's session (ServerConnection) and its monitoring passes (SystemMonitor), in process,
 * against a loopback server of the test that accepts the password "p".
 */
public class AgentSessionTest {
    private ServerSocket server;
    private final List<String> logins = new Vector<String>();
    private final List<String> packets = new Vector<String>();
    /**
     * Replies for the next packets; OK when empty.
     */
    private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<String>();
    /**
     * Written by the server thread and closed from the test thread to cut the agent's connection.
     */
    private volatile Socket client;

    @Before
    public void startServer() throws IOException {
        // Port 0 takes any free port; connect reads it back with getLocalPort.
        server = new ServerSocket(0);
        new Thread() {
            public void run() {
                // When a client closes, readLine returns null and the loop accepts the next one;
                // closing the server in stopServer makes accept throw and ends the thread.
                while (!server.isClosed()) {
                    try {
                        client = server.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                        PrintStream out = new PrintStream(client.getOutputStream(), true);
                        String line;
                        while ((line = in.readLine()) != null) {
                            if (line.startsWith("LOGIN:")) {
                                logins.add(line);
                                out.print(line.contains(":PSW=p:") ? "OK\r\n" : "DENIED\r\n");
                            } else {
                                packets.add(line);
                                // poll does not wait, so an empty queue falls back to OK.
                                String reply = replies.poll();
                                out.print((reply == null ? "OK" : reply) + "\r\n");
                            }
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }.start();
        xmlsender.isLinux = true;
        // Fresh properties and cleared limits keep one test's settings and alarm state from
        // reaching the next.
        xmlsender.agentProps = new Properties();
        SystemMonitor.memoryLimit = -1.0f;
        SystemMonitor.memoryAlarmed = false;
        SystemMonitor.customThresholds.clear();
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    private void connect(String password) {
        xmlsender.connection = new ServerConnection(server.getLocalPort(), "u", password, false, "127.0.0.1");
    }

    private List<String> pass() {
        int before = packets.size();
        new SystemMonitor();
        // Complete when the constructor returns, because each send waits for its reply and the
        // server records the line before replying.
        return packets.subList(before, packets.size());
    }

    @Test
    public void loginRefusalAndReconnect() throws Exception {
        connect("wrong");
        assertFalse(xmlsender.connection.connected);
        // The refused construction is login 1, and this send's new attempt is login 2.
        assertFalse(xmlsender.connection.send("ALIVE:"));
        assertEquals(2, logins.size());

        connect("p");
        assertEquals("LOGIN:USR=u:PSW=p:PCN=" + xmlsender.selfHostname + ":VER=" + xmlsender.versionString + ":", logins.get(2));
        replies.add("NO");
        assertFalse(xmlsender.connection.send("ALIVE:"));
        assertTrue(xmlsender.connection.connected);
        // The next send reads a null reply and drops the session; the send after it logs in again,
        // which is login 4.
        client.close();
        assertFalse(xmlsender.connection.send("ALIVE:"));
        assertTrue(xmlsender.connection.send("ALIVE:"));
        assertEquals(4, logins.size());
    }

    @Test
    public void ramAlarmOnThenOffOnce() {
        connect("p");
        xmlsender.agentProps.setProperty("RAM", "0");
        List<String> sent = pass();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).matches("ALIVE:DSC=RESTHRESH:DEV=RAM:TYP=ON:XCO=[0-9.]+%:YCO=0\\.0%:"));
        SystemMonitor.memoryLimit = 100.0f;
        sent = pass();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("ALIVE:DSC=RESTHRESH:DEV=RAM:TYP=OFF:"));
        // The off state is sent once; a third pass under the same limit sends nothing.
        assertEquals(0, pass().size());
    }

    @Test
    public void refusedAlarmIsSentAgain() {
        connect("p");
        xmlsender.agentProps.setProperty("RAM", "0");
        replies.add("NO");
        assertEquals(1, pass().size());
        // A refused alarm leaves the state off, so the next pass sends it again and only then
        // records it.
        assertFalse(SystemMonitor.memoryAlarmed);
        assertEquals(1, pass().size());
        assertTrue(SystemMonitor.memoryAlarmed);
    }

    @Test
    public void diskLimitAndDurationBeforeOn() {
        connect("p");
        xmlsender.agentProps.setProperty("/", "0");
        xmlsender.agentProps.setProperty("RAM", "0@2");
        List<String> sent = pass();
        assertEquals(sent.toString(), 1, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("ALIVE:DSC=RESTHRESH:DEV=/:TYP=ON:"));
        // passes take over 2 s (top samples twice), so the second one is past the duration
        sent = pass();
        assertEquals(sent.toString(), 1, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("ALIVE:DSC=RESTHRESH:DEV=RAM:TYP=ON:"));
    }

    @Test
    public void eventLogSpecsComeFromAgentIni() {
        xmlsender.agentProps.setProperty("WINLOGEVENT0", "System:41");
        // Index 7 is read even with a gap after 0, and the entries come in index order.
        xmlsender.agentProps.setProperty("WINLOGEVENT7", "Application:1000");
        SystemMonitor.eventLogSpecs = null;
        SystemMonitor.loadEventLogSpecs();
        assertEquals(2, SystemMonitor.eventLogSpecs.size());
        WinLogEventSpec spec = SystemMonitor.eventLogSpecs.elementAt(1);
        assertEquals("Application", spec.logName);
        assertEquals("1000", spec.eventId);
    }
}
