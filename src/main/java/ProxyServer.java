/*
 * Runs in one of two modes chosen by the local port. With port 0 the constructor becomes the
 * agent's endless loop: a monitoring pass, then an ALIVE packet on the shared xmlsender
 * connection, then a 30 s sleep. With any other port it listens there and serves each client on
 * its own thread. Each request is read up to its empty line and either relayed to the web server
 * over SSL or, for a bare stop, answered by closing the listener, which ends the constructor. The
 * static block fixes rootPath and the trust store before any socket is made.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

import javax.net.ssl.SSLSocketFactory;

/**
 * The local proxy that carries each request to the web server over SSL and hands the answer back,
 * and, started with local port 0, the agent's loop of monitoring passes and heartbeats.
 */
final class ProxyServer {
    /**
     * The folder that holds xmlsender.jar, as a URL path ("/C:/..." on Windows).
     */
    static String rootPath;

    static {
        // The URL's path is decoded, so that a folder name with a space reads as it does on disk.
        String path = URI.create(ProxyServer.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
        // A class folder's URL ends with "/"; a jar's folder is the part before the jar's name.
        rootPath = path.substring(0, path.endsWith("/") ? path.length() - 1 : path.lastIndexOf('/'));
        // When the program's trust store exists, every SSL socket (proxy and agent) trusts what it
        // holds.
        if (new File(getCertStorePath()).exists()) {
            // Setting it in the static block, before the first SSLSocketFactory.getDefault(),
            // matters because the default factory reads the trust store properties when it is
            // first built.
            System.setProperty("javax.net.ssl.trustStore", getCertStorePath());
        }
    }

    private ServerSocket listener;
    private String serverAddress;
    private int serverPort;

    static String getCertStorePath() {
        return rootPath + "/certsstore.evg";
    }

    /**
     * Returns only when the work ends: the proxy on a stop request, the agent never.
     */
    ProxyServer(int localPort, String serverAddress, int serverPort) {
        if (localPort == 0) {
            // SystemMonitor's durations assume a pass every 30 s.
            while (true) {
                new SystemMonitor();
                // The result is ignored; a failed send has already closed the session, and the
                // next heartbeat logs in again.
                xmlsender.connection.send("ALIVE:");
                try {
                    Thread.sleep(30000L);
                } catch (InterruptedException e) {
                }
            }
        }
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        try {
            listener = new ServerSocket(localPort);
            System.out.println("Proxy listening on port " + localPort);
            while (true) {
                final Socket client = listener.accept();
                new Thread() {
                    public void run() {
                        serve(client);
                    }
                }.start();
            }
        } catch (IOException e) {
            // A stop request closes the listener, which ends accept.
            System.out.println("Proxy on port " + localPort + " ended: " + e.getMessage());
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            byte[] request = readRequest(in);
            // trim drops the line ends, so "stop\r\n\r\n" and a bare "stop" before the end of the
            // stream both match; the bytes are read in the platform's default charset.
            if (new String(request).trim().equals("stop")) {
                out.write(("Proxy on port " + listener.getLocalPort() + " stopped\r\n").getBytes());
                // Closing makes the accept in the constructor throw, so the constructor returns
                // while this thread still writes its answer.
                listener.close();
            } else {
                relay(request, out);
            }
            // The answer ends with the connection: what the client sent after the empty line is
            // read away first, so that closing sends no reset over the answer.
            client.shutdownOutput();
            while (in.read() != -1) {
            }
            client.close();
        } catch (IOException e) {
            System.out.println("Proxy request failed: " + e.getMessage());
        }
    }

    /**
     * The bytes up to and including the first empty line, or up to the end of the stream.
     */
    private static byte[] readRequest(InputStream in) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        int lineLength = 0;
        int c;
        while ((c = in.read()) != -1) {
            request.write(c);
            if (c == '\n') {
                // A line counts as empty when it held only a CR, so "GET / HTTP/1.0\r\n\r\n" ends
                // at the second LF, and a request that begins with a blank line stops right after
                // it.
                if (lineLength == 0) {
                    break;
                }
                lineLength = 0;
            } else if (c != '\r') {
                lineLength++;
            }
        }
        return request.toByteArray();
    }

    private void relay(byte[] request, OutputStream out) throws IOException {
        try {
            Socket server = SSLSocketFactory.getDefault().createSocket(serverAddress, serverPort);
            server.getOutputStream().write(request);
            server.getOutputStream().flush();
            InputStream in = server.getInputStream();
            byte[] buff = new byte[4096];
            int n;
            // Copies until the web server closes its side, so the whole answer streams through
            // with no length known in advance.
            while ((n = in.read(buff)) != -1) {
                out.write(buff, 0, n);
            }
            server.close();
        } catch (IOException e) {
            // The error text takes the place of the answer; if the failure comes after part was
            // copied, it follows that part.
            out.write(("Error: web server " + serverAddress + ":" + serverPort + " could not be reached: " + e.getMessage() + "\r\n").getBytes());
        }
    }
}
