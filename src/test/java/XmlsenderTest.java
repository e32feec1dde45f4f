import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The help, proxy, file send and daemon jobs, run through main as their user runs them, against
 * the web server's stand-in.
 */
public class XmlsenderTest {
    private static File dir;
    private static File xml;
    private static Child stub;
    private static int plainPort;
    private static int sslPort;

    @BeforeClass
    public static void startStandIn() throws Exception {
        dir = Child.installFolder();
        plainPort = Child.freePort();
        sslPort = Child.freePort();
        stub = Child.stub(dir, plainPort, sslPort);
        xml = new File(dir, "order.xml");
        PrintStream p = new PrintStream(xml);
        p.print("<order>\n  <item id=\"1\"/>\n</order>\n");
        p.close();
    }

    @AfterClass
    public static void stopStandIn() {
        stub.stop();
    }

    private static String send(int port) throws Exception {
        return Child.program(dir, xml.getPath(), "127.0.0.1", "" + port).finish();
    }

    private static void stop(int localPort, Child proxy) throws Exception {
        String out = Child.program(dir, "stop:" + localPort).finish();
        assertTrue(out, out.contains("The response was:[Proxy on port " + localPort + " stopped]"));
        proxy.finish();
    }

    @Test
    public void helpPrintsUsage() throws Exception {
        String out = Child.program(dir, "help").finish();
        assertTrue(out, out.contains("Usage:") && out.contains("xmlsender stop:8080"));
    }

    @Test
    public void proxyCarriesFileOverSslUntilStopped() throws Exception {
        int localPort = Child.freePort();
        Child proxy = Child.program(dir, "start:" + localPort, "127.0.0.1", "" + sslPort);
        proxy.await("Proxy listening", 1);
        assertEquals(localPort + " 127.0.0.1 " + sslPort + " true", Files.readAllLines(new File(dir, "saved.txt").toPath()).get(0));
        String out = send(localPort);
        assertTrue(out, out.contains("Server/proxy at 127.0.0.1:" + localPort + " returned:[XML received: 3 lines, 31 characters]"));
        assertTrue(stub.output(), stub.output().contains("<item id=\"1\"/>"));
        stop(localPort, proxy);
        out = Child.program(dir, "stop:" + localPort).finish();
        assertTrue(out, out.contains("not running"));
    }

    @Test
    public void fileGoesStraightToServerOrIsNotFound() throws Exception {
        String out = send(plainPort);
        assertTrue(out, out.contains("returned:[XML received: 3 lines, 31 characters]"));
        out = Child.program(dir, dir + "/missing.xml", "127.0.0.1", "" + plainPort).finish();
        assertTrue(out, out.contains("file not found:"));
    }

    @Test
    public void savedParamsFillOnlyWhatTheCommandLineLeavesOut() throws Exception {
        int localPort = Child.freePort();
        PrintStream p = new PrintStream(new File(dir, "saved.txt"));
        p.println(localPort + " 127.0.0.1 " + sslPort + " true");
        p.close();
        Child proxy = Child.program(dir, "startnogui");
        proxy.await("Proxy listening", 1);
        assertTrue(send(localPort).contains("returned:[XML received"));
        stop(localPort, proxy);

        p = new PrintStream(new File(dir, "saved.txt"));
        p.println(localPort + " 127.0.0.1 " + Child.freePort() + " true");
        p.close();
        proxy = Child.program(dir, "start:" + localPort, "127.0.0.1", "" + sslPort);
        proxy.await("Proxy listening", 1);
        assertTrue(send(localPort).contains("returned:[XML received"));
        stop(localPort, proxy);
    }

    @Test
    public void unreachableServerGivesOneLineError() throws Exception {
        int localPort = Child.freePort();
        int closedPort = Child.freePort();
        Child proxy = Child.program(dir, "start:" + localPort, "127.0.0.1", "" + closedPort);
        proxy.await("Proxy listening", 1);
        String out = send(localPort);
        assertTrue(out, out.contains("returned:[Error: web server 127.0.0.1:" + closedPort + " could not be reached"));
        stop(localPort, proxy);
    }

    @Test
    public void daemonInstallAndRemove() throws Exception {
        File script = new File("/etc/init.d/netagent_service");
        Assume.assumeTrue("needs root", new File("/etc/init.d").canWrite() && !script.exists());
        String root = dir.getParent();
        try {
            String out = Child.program(dir, "install:8080").finish();
            assertTrue(out, out.contains("daemon installed OK"));
            String line = Files.readAllLines(script.toPath()).toString();
            assertTrue(line, line.contains("'java' -cp '" + root + "/xmlsender/xmlsender.jar' xmlsender agentserv>'" + root + "/xmlsender/myout.log'"));
            out = Child.program(dir, "instsrv:8080").finish();
            line = Files.readAllLines(script.toPath()).toString();
            assertTrue(line, line.contains("nohup '" + root + "/server.sh' '" + root + "' start"));
            out = Child.program(dir, "remove:8080").finish();
            assertTrue(out, out.contains("Daemon removed"));
            assertFalse(script.exists());
        } finally {
            script.delete();
            new Child("sh", "-c", "rm -f /etc/rc?.d/[SK]*netagent_service").finish();
        }
    }
}
