/*
 * Keeps one logged-in session. The constructor connects at once, plain or SSL, and sends the LOGIN
 * line; the session counts as open only when the reply accepts it. send reuses the session or
 * first logs in again, and any lost stream closes it so the following send starts over. Every
 * line, login included, goes through exchange, so any reply may run a script or restart the agent.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * The agent's logged-in session with the server: one connection, CRLF-ended lines, one reply line
 * for each line sent.
 */
final class ServerConnection {
    /**
     * True while the server has accepted the login on the open connection.
     */
    boolean connected = false;
    private int port;
    private String userName;
    private String password;
    private boolean useSsl;
    private String address;
    private Socket socket = null;
    private BufferedReader in;
    private OutputStream out;

    ServerConnection(int port, String userName, String password, boolean useSsl, String address) {
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.useSsl = useSsl;
        this.address = address;
        connect();
    }

    private void connect() {
        try {
            if (useSsl) {
                socket = SSLSocketFactory.getDefault().createSocket(address, port);
            } else {
                socket = new Socket(address, port);
            }
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = socket.getOutputStream();
            connected = exchange("LOGIN:USR=" + userName + ":PSW=" + password + ":PCN=" + xmlsender.selfHostname + ":VER=" + xmlsender.versionString + ":");
        } catch (IOException e) {
            System.out.println("Could not connect to " + address + ":" + port + " " + e.getMessage());
        }
        // Also reached when the socket could not be made, where socket is still null; a refused
        // login closes the connection too.
        if (!connected) {
            disconnect();
        }
    }

    /**
     * Sends one packet, logging in again first after a lost or refused connection; true when the
     * server accepted it.
     */
    boolean send(String packet) {
        if (!connected) {
            connect();
            // With a refused login each send makes one new attempt, so the first send after a
            // refused construction is the second login.
            if (!connected) {
                return false;
            }
        }
        try {
            // A refusing reply leaves the connection and connected as they were, so the next send
            // uses the same socket.
            return exchange(packet);
        } catch (IOException e) {
            System.out.println("Connection lost: " + e.getMessage());
            disconnect();
            return false;
        }
    }

    /**
     * Writes the line and acts on the reply: OK, RUN:script:params and RESTART accept it, anything
     * else refuses it.
     */
    private boolean exchange(String line) throws IOException {
        out.write((line + "\r\n").getBytes());
        out.flush();
        // No read timeout is set here, so this waits as long as the server stays silent.
        String reply = in.readLine();
        if (reply == null) {
            throw new IOException("closed by the server");
        }
        if (reply.equals("OK")) {
            return true;
        }
        if (reply.startsWith("RUN:")) {
            // Limit 3 keeps colons in the parameters: "RUN:mark.sh:a:b" gives script mark.sh and
            // parameters "a:b", and "RUN:x" gives empty parameters; the script path is put under
            // rootPath.
            String[] fields = reply.split(":", 3);
            xmlsender.runCommand(ProxyServer.rootPath + "/" + fields[1], fields.length > 2 ? fields[2] : "");
            return true;
        }
        if (reply.equals("RESTART")) {
            xmlsender.restartApp();
            return true;
        }
        System.out.println("Refused by the server: " + reply);
        return false;
    }

    void disconnect() {
        // Cleared first, so the next send logs in again even if closing fails.
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
        socket = null;
    }
}
