import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Test helper: runs the program, as its user does, and the web server's stand-in as child
 * processes, and collects what each prints.
 */
final class Child {
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    final Process process;
    /**
     * StringBuffer, because the reader thread appends while test threads read.
     */
    private final StringBuffer output = new StringBuffer();
    private final Thread reader;

    Child(String... command) throws IOException {
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        reader = new Thread() {
            public void run() {
                try {
                    InputStream in = process.getInputStream();
                    int c;
                    while ((c = in.read()) != -1) {
                        // Each byte becomes one char, so non-ASCII output shows as several
                        // characters; the ASCII texts awaited are unaffected.
                        output.append((char) c);
                    }
                } catch (IOException e) {
                }
            }
        };
        // Daemon, so a reader blocked on a child that never ends does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * A new install folder, named xmlsender like the real one, in a folder whose name has a space
     * as a usual Windows install folder has: the compiled program and a certsstore.evg that
     * trusts the stand-in's keystore (stub.p12, made beside it).
     */
    static File installFolder() throws Exception {
        File dir = new File(Files.createTempDirectory("xmlsender test").toFile(), "xmlsender");
        File classes = new File(xmlsender.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        dir.mkdir();
        // Top-level entries only, which covers the classes since they sit in the default package.
        for (File f : classes.listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        Child certs = new Child("sh", "stubs/make-certs.sh", dir + "/stub.p12", dir.getPath());
        // The assertion's message is all that the certificate script printed.
        assertTrue(certs.finish(), new File(dir, "certsstore.evg").exists());
        return dir;
    }

    static Child program(File dir, String... args) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-cp", dir.getPath(), "xmlsender"));
        command.addAll(Arrays.asList(args));
        return new Child(command.toArray(new String[0]));
    }

    /**
     * The stand-in, taking the agent user "agent" with password "secret".
     */
    static Child stub(File dir, int plainPort, int sslPort) throws Exception {
        Child stub = new Child(JAVA, "stubs/CentralServer.java", "" + plainPort, "" + sslPort, "agent", "secret", dir + "/stub.p12");
        stub.await("Stand-in web server", 1);
        return stub;
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, which is released at once for the child to
        // bind.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    String output() {
        return output.toString();
    }

    /**
     * Waits up to 60 s until the text has been printed count times.
     */
    void await(String text, int count) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            // Quoting makes the text literal, and limit -1 keeps trailing empty pieces, so n
            // occurrences give n + 1 pieces: "a X b X" split at X gives 3.
            if (output().split(java.util.regex.Pattern.quote(text), -1).length > count) {
                return;
            }
            Thread.sleep(100);
        }
        fail("no " + count + " x [" + text + "] in:\n" + output());
    }

    /**
     * Waits for the end and returns all that was printed.
     */
    String finish() throws InterruptedException {
        if (!process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
            fail("still running:\n" + output());
        }
        // Joining the reader makes sure every byte the process wrote is in the buffer.
        reader.join();
        return output();
    }

    void type(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes());
        // Flushed so the child reads the line at once.
        in.flush();
    }

    void stop() {
        process.destroyForcibly();
    }
}
