import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The agent jobs, run through main as their user runs them, against the web server's stand-in.
 */
public class AgentTest {
    private File dir;
    private Child stub;
    private int plainPort;
    private int sslPort;

    @Before
    public void startStandIn() throws Exception {
        dir = Child.installFolder();
        plainPort = Child.freePort();
        sslPort = Child.freePort();
        stub = Child.stub(dir, plainPort, sslPort);
    }

    @After
    public void stopAll() {
        stub.stop();
        // also the agent that a restart started
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(dir.getPath())).forEach(ProcessHandle::destroyForcibly);
    }

    private void writeIni(String password, String pcName, String limits) throws Exception {
        // The password is stored as encode gives it, and the limits text is appended as raw lines,
        // one key=value each.
        PrintStream p = new PrintStream(new File(dir, "agent.ini"));
        p.println("server_address=127.0.0.1\nserver_port=" + sslPort + "\nhttps_flag=1\nuser_name=agent");
        p.println("password=" + ConnectionDialog.encode(password, 0) + "\nselfhostname=" + pcName + "\n" + limits);
        p.close();
    }

    private Properties readIni() throws Exception {
        Properties ini = new Properties();
        FileInputStream fis = new FileInputStream(new File(dir, "agent.ini"));
        ini.load(fis);
        fis.close();
        return ini;
    }

    @Test
    public void agentservLogsInSavesIniAndSendsAlive() throws Exception {
        writeIni("secret", "servicepc", "");
        Child agent = Child.program(dir, "agentserv");
        stub.await("[servicepc] ALIVE:", 1);
        Properties ini = readIni();
        // The stored value must not be the plain password, yet it must decode back to it.
        assertFalse(ini.getProperty("password").contains("secret"));
        assertEquals("secret", ConnectionDialog.decode(ini.getProperty("password"), 0));
        assertEquals("2.22aU", ini.getProperty("VersionString"));
        agent.stop();
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        writeIni("wrong", "refusedpc", "");
        Child agent = Child.program(dir, "agentserv");
        stub.await("[refusedpc] login refused", 1);
        agent.await("Refused by the server", 1);
        agent.stop();
        assertFalse(stub.output().contains("login accepted"));
    }

    @Test
    public void agentconnectAsksAgainUntilLoginWorks() throws Exception {
        writeIni("secret", "oldname", "");
        // The password is read through System.console(), so the agent gets a terminal.
        Child agent = new Child("script", "-qec", Child.JAVA + " -cp '" + dir + "' xmlsender agentconnect", "/dev/null");
        // A bad port, then Enter to keep the port of agent.ini; a wrong password, then the right one.
        String[] answers = {"", "abc", "", "", "consolepc", "", "bad", "", "", "", "", "", "secret"};
        for (int i = 0; i < answers.length; i++) {
            // Each answer is typed only after the matching prompt has appeared, so answers never
            // run ahead of the questions.
            agent.await("Enter ", i + 1);
            agent.type(answers[i]);
        }
        stub.await("[consolepc] ALIVE:", 1);
        assertTrue(agent.output(), agent.output().contains("Bad port number") && agent.output().contains("Could not connect with above parameters"));
        Properties ini = readIni();
        // The bad answer and the Enter after it leave agent.ini's port as it was.
        assertEquals("" + sslPort, ini.getProperty("server_port"));
        assertEquals("consolepc", ini.getProperty("selfhostname"));
        agent.stop();
    }

    @Test
    public void serverRepliesRunScriptAndRestart() throws Exception {
        // Both limits are passed on the first pass, so its two packets take the two typed replies.
        writeIni("secret", "commandpc", "RAM=0\n/=0");
        PrintStream p = new PrintStream(new File(dir, "mark.sh"));
        p.println("echo \"$@\" > '" + dir + "/mark.txt'");
        p.close();
        stub.type("RUN:mark.sh:hello world");
        stub.type("RESTART");
        // Waiting for the second reply to be echoed ensures both are queued before the agent logs
        // in.
        stub.await("Next packet's reply: RESTART", 1);
        Child agent = Child.program(dir, "agentserv");
        // Two accepted logins: the first run and the one started by RESTART.
        stub.await("[commandpc] login accepted", 2);
        // The parameters reach the script as its arguments, which it writes to mark.txt.
        assertEquals("hello world", new String(java.nio.file.Files.readAllBytes(new File(dir, "mark.txt").toPath())).trim());
        // The first process must end by itself after the restart.
        agent.finish();
        stub.await("[commandpc] ALIVE:", 1);
        assertNull(readIni().getProperty("RESTART"));
    }
}
