/*
 * STAND-IN for the central web server, which is not part of this project and can't be had here.
 * It is not the real server: it only lets xmlsender's proxy, file send and agent jobs run.
 *
 *   java stubs/CentralServer.java <plain port> <SSL port> <user> <password> <keystore>
 *
 * Both ports take both kinds of connection. An XML request (text up to an empty line) is printed
 * and answered with one line counting what was received. A connection whose first line is
 * LOGIN:USR=..:PSW=..:PCN=..:VER=..: is an agent session: the login is checked against the user
 * and password given above, each packet is printed with the computer's name and answered OK, or
 * with the next line typed on this console (e.g. RUN:script.sh:params or RESTART).
 * The keystore comes from stubs/make-certs.sh.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class CentralServer {
    static final String KEYSTORE_PASSWORD = "stubpass";
    private static final LinkedBlockingQueue<String> typed = new LinkedBlockingQueue<String>();
    private static String user;
    private static String password;

    public static void main(String[] args) throws Exception {
        user = args[2];
        password = args[3];
        KeyStore keys = KeyStore.getInstance("PKCS12");
        FileInputStream fis = new FileInputStream(args[4]);
        keys.load(fis, KEYSTORE_PASSWORD.toCharArray());
        fis.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        listen(new ServerSocket(Integer.parseInt(args[0])));
        listen(ssl.getServerSocketFactory().createServerSocket(Integer.parseInt(args[1])));
        System.out.println("Stand-in web server: plain port " + args[0] + ", SSL port " + args[1]);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            if (!line.trim().equals("")) {
                typed.add(line.trim());
                System.out.println("Next packet's reply: " + line.trim());
            }
        }
    }

    private static void listen(final ServerSocket listener) {
        new Thread() {
            public void run() {
                while (true) {
                    try {
                        final Socket s = listener.accept();
                        new Thread() {
                            public void run() {
                                serve(s);
                            }
                        }.start();
                    } catch (IOException e) {
                        System.out.println("accept failed: " + e.getMessage());
                        return;
                    }
                }
            }
        }.start();
    }

    private static void serve(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            PrintStream out = new PrintStream(s.getOutputStream());
            String line = in.readLine();
            if (line != null && line.startsWith("LOGIN:")) {
                agent(line, in, out);
            } else if (line != null) {
                xml(s, line, in, out);
            }
            s.close();
        } catch (IOException e) {
            System.out.println("connection failed: " + e.getMessage());
        }
    }

    private static void xml(Socket s, String first, BufferedReader in, PrintStream out) throws IOException {
        StringBuffer xml = new StringBuffer(first.substring(first.indexOf("XML=") + 4));
        int lines = xml.length() > 0 ? 1 : 0;
        int chars = xml.length();
        String line;
        while ((line = in.readLine()) != null && !line.equals("")) {
            xml.append("\n").append(line);
            lines++;
            chars += line.length();
        }
        System.out.println("XML request:" + xml);
        out.print("XML received: " + lines + " lines, " + chars + " characters\r\n");
        out.flush();
        // The answer ends with the connection; what the client still sends is read away first.
        s.shutdownOutput();
        while (in.read() != -1) {
        }
    }

    private static void agent(String login, BufferedReader in, PrintStream out) throws IOException {
        String pcName = field(login, "PCN");
        boolean accepted = user.equals(field(login, "USR")) && password.equals(field(login, "PSW"));
        System.out.println("[" + pcName + "] login " + (accepted ? "accepted" : "refused") + ", version " + field(login, "VER"));
        out.print((accepted ? "OK" : "DENIED") + "\r\n");
        out.flush();
        String packet;
        while (accepted && (packet = in.readLine()) != null) {
            System.out.println("[" + pcName + "] " + packet);
            String reply = typed.poll();
            out.print((reply == null ? "OK" : reply) + "\r\n");
            out.flush();
        }
    }

    private static String field(String line, String key) {
        String[] fields = line.split(":");
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].startsWith(key + "=")) {
                return fields[i].substring(key.length() + 1);
            }
        }
        return "";
    }
}
