/*
 * Acts as a command-line and Swing launcher that runs in one of several modes chosen by the first
 * argument. The modes are an agent that connects to a server with settings from agent.ini, a local
 * proxy started or stopped by port, an installer or remover of a boot daemon, and a one-shot
 * sender of a file's text to a server. main finds the config directory from
 * ProxyServer.getCertStorePath, sets static operating-system flags, then branches by command, and
 * most branches end in System.exit. The static fields carry settings between main and the helpers:
 * saveAgentIni writes agentProps back to the agent.ini path main set, and restartApp relaunches
 * the JVM with the arguments main stored. Proxy settings persist as one line in saved.txt through
 * saveProxyParams.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class xmlsender {
  /**
   * True when dialogs are shown instead of console prompts; main sets it from the command and from
   * whether the JVM is headless, and the helpers check it before each JOptionPane call.
   */
  static boolean useGui = false; //use graphic interface
  /**
   * Operating-system flags set once in main from os.name; isMac selects the launchd paths in
   * install, removal and the privilege check, and isWindows selects the Windows branches of
   * detectScreenScale, detectLocalAddress and runCommand.
   */
  static boolean isWindows;
  static boolean isSunOS;
  static boolean isLinux;
  static boolean isMac = false;
  /**
   * Contents of agent.ini, loaded only in agent mode; main and restartApp change keys here and
   * saveAgentIni writes the whole set back.
   */
  static Properties agentProps;

  /**
   * Agent connection settings, filled from agent.ini and then possibly replaced by dialog or
   * console input; serverPortText keeps the port as typed so it can be written back unchanged.
   */
  static String serverAddress;
  private static String serverPortText;
  static String httpsFlag;
  static String userName;
  static String password;
  static int serverPort;
  static boolean useSsl;
  /**
   * Set by main in agent mode once a connection attempt is made; restartApp disconnects it before
   * the process exits.
   */
  static ServerConnection connection = null;

  /**
   * Path of saved.txt in the config directory, holding the last start parameters as one
   * space-separated line.
   */
  private static String savedParamsFile = null;
  static boolean agentMode = true;
  private static String localIpAddress = "";
  /**
   * Name this computer reports to the server; detectLocalAddress fills it from name lookup, and
   * agent.ini or user input may replace it.
   */
  static String selfHostname = "";
  static String logFilePath;
  static String osName;

  private static String agentIniFile;
  /**
   * Multiplier applied to Swing font sizes, computed by detectScreenScale; 1.0 leaves fonts
   * unchanged.
   */
  static double fontScale = 1.0;


  //  install root: proxy home folder without the trailing xmlsender folder
  private static String realRootPath = "";
  public static boolean showSoftwareErrors = false;
  /**
   * Version recorded in agent.ini; main replaces it with appVersion when the two differ or after a
   * restart.
   */
  public static String versionString = "???";
  private static String appVersion = "2.22aU";

  public static int retryLimit = 10;
  /**
   * Original arguments, kept so restartApp can pass them to the new process.
   */
  private static String[] programArgs;

  public static void main(String[] args) {
    xmlsender.programArgs = args;

    System.out.println("   Client-Proxy/Agent started");

    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    boolean headlessInstance = ge.isHeadlessInstance();
    System.out.println("Headless=" + headlessInstance);

    String serviceName = "netagent_service";
    String servicePackage = "com.netagent.service";

    WaitDialog waitDialog = null;

    // Arguments are positional: args[0] is the command (default start), args[1] the server address
    // and args[2] the server port; a non-numeric third argument makes parseInt throw before any
    // mode runs.
    String command = "start";
    if (args.length > 0) {
      command = args[0];
    }
    // These locals shadow the static serverAddress and serverPort; the agent branch writes the
    // static fields through the class name, while the proxy, daemon and file-send branches use
    // these locals.
    String serverAddress = "127.0.0.1";
    if (args.length >= 2) {
      serverAddress = args[1];
    }
    int serverPort = 8080;
    if (args.length >= 3) {
      serverPort = Integer.parseInt(args[2]);
    }
    String serverProtocol = "http";
    // Local proxy port; it starts equal to the server port and is replaced from saved.txt or the
    // dialog.
    int localPort = serverPort;

    // Usage is printed only for a lone help-style argument; "help" followed by more arguments
    // falls through to the end of main and is treated as a file path.
    if (args.length == 1 && (args[0].equalsIgnoreCase("help") || args[0].equalsIgnoreCase("h") || args[0].equalsIgnoreCase("?") || args[0].equalsIgnoreCase("-help") || args[0].equalsIgnoreCase("-h")
      || args[0].equalsIgnoreCase("-?") || args[0].equalsIgnoreCase("/help") || args[0].equalsIgnoreCase("/h") || args[0].equalsIgnoreCase("/?"))) {
      System.out.println("   Usage:");
      System.out.println("java -cp xmlsender.jar xmlsender {{start|stop|agent}:<local_proxy_port>}|<xml_file_path> <Web_Server_IP> <Web_Server_Port>");
      System.out.println("\nUnder UNIX/Linux root privileges are required to start proxy on local ports with numbers<=1024");
      System.out.println("\nExample 1. Start proxy with gui:");
      System.out.println("java -cp xmlsender.jar xmlsender start");
      System.out.println("\nExample 2. Stop proxy with gui:");
      System.out.println("java -cp xmlsender.jar xmlsender stop");
      System.out.println("\nExample 3. Start proxy without gui; listen on local port 8080; send incoming files to secure server 192.168.2.48, port 443");
      System.out.println("java -cp xmlsender.jar xmlsender start:8080 192.168.2.48 443");
      System.out.println("\nExample 4. Stop proxy which is listening on port 80 without gui");
      System.out.println("java -cp xmlsender.jar xmlsender stop:8080");
      System.out.println("\n\nExample 5. /debugging/ Send file '/home/username/test.xml' to NOT secure Web Server 192.168.2.48, port 80");
      System.out.println("java -cp xmlsender.jar xmlsender /home/username/test.xml 192.168.2.48 8080");
      System.exit(0);
    }

    // The config files sit next to the certificate store: everything before "certsstore.evg" in
    // its path is the directory prefix, e.g. "/opt/app/xmlsender/certsstore.evg" gives
    // "/opt/app/xmlsender/" and so "/opt/app/xmlsender/saved.txt".
    String fname = ProxyServer.getCertStorePath();
    String filePath;
    int i = fname.indexOf("certsstore.evg");
    filePath = fname.substring(0, i);

    xmlsender.savedParamsFile = (filePath + "saved.txt");

    xmlsender.agentIniFile = (filePath + "agent.ini");
    xmlsender.logFilePath = (filePath + "mylog.log");

    // Each flag is set by a substring test on os.name; on Windows isMac keeps its default false,
    // and a Unix name matching neither Linux nor SunOS leaves those two false.
    osName = System.getProperty("os.name");
    if (osName.indexOf("Windows") != -1) {
      xmlsender.isWindows = true;
      isLinux = (isSunOS = false);
    } else { //unix
      xmlsender.isWindows = false;
      if (osName.indexOf("Mac") != -1) {
        xmlsender.isMac = true;
      }

      if (osName.indexOf("Linux") != -1) {
        xmlsender.isLinux = true;
        xmlsender.isSunOS = false;
      }
      if (osName.indexOf("SunOS") != -1) {
        xmlsender.isSunOS = true;
        xmlsender.isLinux = false;
      }
    }

    // Every command beginning with agent, such as agent, agentserv or agentconnect, enters this
    // branch, which ends in its own System.exit.
    if (command.startsWith("agent")) {
      xmlsender.agentMode = true;

      // agentserv or a headless JVM runs without dialogs; otherwise fonts are scaled before the
      // first window is built, so every dialog uses the scaled sizes.
      if ((command.equals("agentserv")) || (headlessInstance)) {
        xmlsender.useGui = false;
        System.out.println("Running agent in service mode..rpath=" + agentIniFile);
      } else {
        xmlsender.useGui = true;
        detectScreenScale();

        waitDialog = new WaitDialog("Wait, analyzing computer...");
      }

      // agent.ini is required in agent mode; if it cannot be read the process exits at once.
      agentProps = new Properties();
      try {
        FileInputStream fis = new FileInputStream(agentIniFile);
        agentProps.load(fis);
        fis.close();
      } catch (IOException e) {
        System.out.println("No file [" + agentIniFile + "]");
        System.exit(0);
      }
      String instanceTitle = agentProps.getProperty("application_name", "");
      String companyName = agentProps.getProperty("company_name", "");
      companyName = companyName.replace('_', ' ');

      xmlsender.serverAddress = agentProps.getProperty("server_address", "");
      serverPortText = agentProps.getProperty("server_port", "80");
      // A non-numeric server_port makes parseInt throw and ends main with an exception.
      xmlsender.serverPort = Integer.parseInt(serverPortText);
      httpsFlag = agentProps.getProperty("https_flag", "");
      // Only the exact value "1" turns SSL on; anything else, including a missing key, means a
      // plain connection.
      if (httpsFlag.equals("1")) {
        useSsl = true;
      } else {
        useSsl = false;
      }
      userName = agentProps.getProperty("user_name", "");
      password = agentProps.getProperty("password", "");
      // The password is stored encoded in agent.ini; it is decoded here and encoded again with
      // ConnectionDialog.encode before the final save.
      password = ConnectionDialog.decode(password, 0);

      String showSoftwareErrorsStr = agentProps.getProperty("show_software_errors", "No");
      // Any value other than No, compared without case, enables showing software errors.
      if(showSoftwareErrorsStr.equalsIgnoreCase("No")) {
        showSoftwareErrors = false;
      } else {
        showSoftwareErrors = true;
      }
      
      versionString = agentProps.getProperty("VersionString", "unknown");

      // restartApp sets RESTART just before it relaunches the process; the relaunched agent clears
      // it, records appVersion and forces the non-interactive agent command, so it reconnects with
      // the stored settings without dialogs or prompts.
      String restartProperty = agentProps.getProperty("RESTART", "No");
      if (restartProperty.equalsIgnoreCase("Yes")) {
        agentProps.remove("RESTART");
        versionString = appVersion;
        agentProps.setProperty("VersionString", appVersion);
        xmlsender.useGui = false;
        command = "agent";
        saveAgentIni();
      } else if (!versionString.equals(appVersion)) {
        System.out.println("Updating versionstring from " + versionString + " to " + appVersion);
        versionString = appVersion;
        agentProps.setProperty("VersionString", appVersion);
        saveAgentIni();
      }

      // detectLocalAddress is called for its side effect on selfHostname; its return value is not
      // used.
      detectLocalAddress();
      // A non-empty selfhostname in agent.ini wins. Otherwise a detected name still containing ':'
      // or '.' is address text rather than a short host name, because detectLocalAddress cuts real
      // names at the first dot. Such a name is replaced by a fixed placeholder.
      String selfHostnameProp = agentProps.getProperty("selfhostname", "");
      if (!selfHostnameProp.equals("")) {
        selfHostname = selfHostnameProp;
      } else if ((selfHostname.indexOf(':') != -1) || (selfHostname.indexOf('.') != -1)) {
        selfHostname = "defaultcomputer";
      }

      System.out.println("*** Started version=" + appVersion + " ***");


      if (xmlsender.useGui) {
        // Repeats until a connection succeeds; Cancel exits the process. Any exception, such as a
        // non-numeric port in parseInt, shows an error and asks again. The dialog is rebuilt from
        // the static fields, which keep whatever was read before the failure.
        while (true) {
          try {
            // The wait dialog from startup or from the previous attempt is closed before the input
            // dialog opens, so only one dialog is visible.
            if (waitDialog != null) {
              waitDialog.setVisible(false);
              waitDialog.dispose();
              waitDialog = null;
            }
            ConnectionDialog cDialog = new ConnectionDialog(xmlsender.serverAddress, httpsFlag, serverPortText, userName, password);
            int result = JOptionPane.showConfirmDialog(null, cDialog.getPanel(), "Enter/confirm data required for " + instanceTitle + " agent startup:", JOptionPane.OK_CANCEL_OPTION);

            if (result != JOptionPane.OK_OPTION) {
              System.out.println("Cancel selected");
              System.exit(0);
            }
            serverPortText = cDialog.portField.getText();
            xmlsender.serverAddress = cDialog.addressField.getText();
            userName = cDialog.userField.getText();
            password = cDialog.passwordField.getText();

            // Combo index 1 means SSL; any other selection means a plain connection.
            int selIndex = cDialog.protocolCombo.getSelectedIndex();
            if (selIndex == 1) {
              useSsl = true;
            } else {
              useSsl = false;
            }
            xmlsender.serverPort = Integer.parseInt(serverPortText);
            String pcname = cDialog.pcNameField.getText();
            // The PC name must be 5 to 16 characters long and contain none of these symbols, e.g.
            // "office-pc" fails on '-' and "pc1" fails on length; a rejected name reopens the
            // dialog without connecting.
            String invalidSymbols = " $.,?/\\&%#~+-=()*!`[]";
            int invalid = ConnectionDialog.indexOfAny(pcname, invalidSymbols);
            if ((invalid != -1) || (pcname.length() > 16) || (pcname.length() < 5)) {
              JOptionPane.showMessageDialog(null, "PC Name should have from 5 to 16 symbols\nand should not contain " + invalidSymbols + " ,\nPress OK.", "Error!", JOptionPane.ERROR_MESSAGE);

              continue;
            }
            selfHostname = pcname;

            waitDialog = new WaitDialog("Wait, connecting...");

            // On a failed connection the wait dialog is closed before the error message, so the
            // next pass of the loop can create a new one.
            connection = new ServerConnection(xmlsender.serverPort, userName, password, useSsl, xmlsender.serverAddress);
            if (!connection.connected) {
              waitDialog.setVisible(false);
              waitDialog.dispose();
              waitDialog = null;
              JOptionPane.showMessageDialog(null, "Could not connect. Try again, Press OK", "Error!", JOptionPane.ERROR_MESSAGE);
            } else {
              break;
            }
          } catch (Exception e) {
            if (waitDialog != null) {
              waitDialog.setVisible(false);
              waitDialog.dispose();
              waitDialog = null;
            }
            JOptionPane.showMessageDialog(null, "Error! Try again, Press OK", "Error!", JOptionPane.ERROR_MESSAGE);
          }
        }
      } else { //console
        // agentconnect prompts on the console; every other non-GUI agent command connects once
        // with the stored settings and goes on to save them and start the proxy.
        if (command.equals("agentconnect")) {
          try {
            // Each prompt reads one chunk of up to 1000 bytes from standard input; after trimming,
            // an empty answer keeps the value shown in brackets.
            byte[] buff = new byte[1000];
            while (true) {
              System.out.println("\nEnter \"Server Address/Name\"[" + xmlsender.serverAddress + "]:");
              int cnt = System.in.read(buff);
              String inStr = new String(buff, 0, cnt).trim();
              if (!inStr.equals("")) {
                xmlsender.serverAddress = inStr;
              }
              boolean badPort = false;
              // Only the port is validated: a non-numeric answer asks again, and serverPortText
              // changes only together with a successfully parsed serverPort.
              do {
                System.out.println("Enter \"Server TCP Port number\"[" + serverPortText + "]:");
                cnt = System.in.read(buff);
                inStr = new String(buff, 0, cnt).trim();
                if (!inStr.equals("")) {
                  badPort = false;
                  try {
                    xmlsender.serverPort = Integer.parseInt(inStr);
                    serverPortText = inStr;
                  } catch (NumberFormatException e) {
                    System.out.println("Bad port number/not number, try again");
                    badPort = true;
                  }
                } else {
                  badPort = false;
                }
              }
              while (badPort);

              System.out.println("Enter if SSL security is used (yes/no) [" + (useSsl ? "yes" : "no") + "]:");
              cnt = System.in.read(buff);
              inStr = new String(buff, 0, cnt).trim();
              if (!inStr.equals("")) {
                // Any answer starting with Y or y enables SSL; every other non-empty answer
                // disables it.
                if ((inStr.charAt(0) == 'Y') || (inStr.charAt(0) == 'y')) {
                  useSsl = true;
                } else {
                  useSsl = false;
                }
              }
              System.out.println("Enter this computer name (to be identified on the server) [" + selfHostname + "]:");
              cnt = System.in.read(buff);
              inStr = new String(buff, 0, cnt).trim();
              if (!inStr.equals("")) {
                selfHostname = inStr;
              }

              System.out.println("Enter \"User Name\"[" + userName + "]:");
              cnt = System.in.read(buff);
              inStr = new String(buff, 0, cnt).trim();
              if (!inStr.equals("")) {
                userName = inStr;
              }

              System.out.println("Enter \"User Password\"[*****]:");
              // The password is read through the console without echo, so this prompt needs an
              // interactive terminal.
              char inArray[] = System.console().readPassword();
              inStr = new String(inArray);
              if (!inStr.equals("")) {
                password = inStr;
              }

              // A failed connection restarts the whole prompt sequence, with the last answers
              // shown as the new defaults.
              connection = new ServerConnection(xmlsender.serverPort, userName, password, useSsl, xmlsender.serverAddress);
              if (connection.connected) {
                System.out.println("Successfully connected to [" + xmlsender.serverAddress + "]");
                break;
              }
              System.out.println("Could not connect with above parameters, try again.");
            }
          } catch (IOException e) {
            System.out.println("problems with user input");
            System.exit(0);
          }
        } else {
          connection = new ServerConnection(xmlsender.serverPort, userName, password, useSsl, xmlsender.serverAddress);
        }
      }

      // The settings used last are written back, with the password encoded, so the next start
      // offers them as defaults; if agent.ini cannot be written, the process exits before starting
      // the proxy.
      agentProps.setProperty("server_port", serverPortText);
      agentProps.setProperty("server_address", xmlsender.serverAddress);
      agentProps.setProperty("user_name", userName);
      agentProps.setProperty("password", ConnectionDialog.encode(password, 0));
      if (useSsl) {
        agentProps.setProperty("https_flag", "1");
      } else {
        agentProps.setProperty("https_flag", "0");
      }
      agentProps.setProperty("selfhostname", selfHostname);
      if (!saveAgentIni()) {
        System.exit(0);
      }

      if (waitDialog != null) {
        waitDialog.setVisible(false);
        waitDialog.dispose();
      }
      // Starts ProxyServer with local port 0, the loopback address and server port 0; the process
      // exits when the constructor returns.
      new ProxyServer(0, "127.0.0.1", 0);
      System.exit(0);
      return;
    }

    // Proxy and daemon commands take defaults from saved.txt for any value not given on the
    // command line.
    if ((command.startsWith("start")) || (command.startsWith("stop")) || (command.startsWith("install")) || (command.startsWith("instsrv")) || (command.startsWith("instlic"))) {
      BufferedReader br = null;
      try {
        br = new BufferedReader(new FileReader(xmlsender.savedParamsFile));
        String line = br.readLine();
        int space = line.indexOf(' ');
        if (space != -1) {
          localPort = Integer.parseInt(line.substring(0, space));
          int nextSpace = line.indexOf(' ', space + 1);
          // Saved values fill in only what the command line did not give.
          if (nextSpace != -1) {
            if (args.length < 2) {
              serverAddress = line.substring(space + 1, nextSpace);
            }
            space = line.indexOf(' ', nextSpace + 1);
            if ((space != -1) && (args.length < 3)) {
              serverPort = Integer.parseInt(line.substring(nextSpace + 1, space));
            }
          }
        }
      } catch (Exception e) {
        if (args.length < 3) {
          serverPort = 443;
        }
        if (args.length < 2) {
          serverAddress = "192.168.2.48";
        }
      }
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
        }
      }
      // In this branch dialogs are used only when no server was given on the command line and a
      // display exists. A "nogui" suffix then turns them off, e.g. "startnogui" becomes "start".
      if ((args.length <= 1) && (!headlessInstance)) {
        xmlsender.useGui = true;
      }
      if (command.endsWith("nogui")) {
        command = command.substring(0, command.length() - 5);
        xmlsender.useGui = false;
      }

      if (xmlsender.useGui) {
        detectScreenScale();

        while (true) {
          try {
            String caption = "Enter/confirm operation data:";
            if (xmlsender.agentMode) {
              caption = "Confirm Agent operation:";
            }

            OperationDialog cDialog = new OperationDialog(command, String.valueOf(localPort), serverAddress, String.valueOf(serverPort), args.length);

            int result = JOptionPane.showConfirmDialog(null, cDialog.panel, caption, JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION) {
              // The operation text from the dialog becomes the command. "Install Server" maps to
              // instsrv, or to remsrv when the action combo is on its second entry. It leaves the
              // loop at once, so the port fields are not read.
              command = cDialog.operationField.getText();

              if (command.startsWith("Install Server")) {
                command = "instsrv";
                if ((cDialog.actionCombo != null) && (cDialog.actionCombo.getSelectedIndex() == 1)) {
                  command = "remsrv";
                }

                break;
              }

              // "Install as Daemon" maps to install or remove in the same way; other texts pass
              // through unchanged.
              if (command.startsWith("Install as Daemon")) {
                command = "install";
                if ((cDialog.actionCombo != null) && (cDialog.actionCombo.getSelectedIndex() == 1)) {
                  command = "remove";
                }
              }
              if (!xmlsender.agentMode) {
                localPort = Integer.parseInt(cDialog.localPortField.getText());
                serverAddress = cDialog.serverAddressField.getText();
                serverPort = Integer.parseInt(cDialog.serverPortField.getText());
              }
              break;
            }
            // Cancel returns from main without calling System.exit.
            System.out.println("Cancel selected");
            return;
          } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Error! Try again, Press OK", "Error!", JOptionPane.ERROR_MESSAGE);
          }
        }
      }

      // Bare command words get the local port appended, e.g. "start" with localPort 8080 becomes
      // "start:8080"; a command that already carries a port is left as it is.
      if ((command.equals("start")) || (command.equals("stop")) || (command.equals("install")) || (command.equals("remove")) || (command.equals("instsrv")) || (command.equals("remsrv"))
        || (command.equals("instlic"))) {
        command = command + ":" + localPort;
      }
    }
    // A bare remsrv from the command line matches none of the prefixes tested above, so it carries
    // no port and is handled here.
    if (command.equals("remsrv")) {
      if (!hasRootPrivileges()) {
        String message = "Error: You must have root priviledges to remove service boot daemon";
        if (xmlsender.useGui) {
          JOptionPane.showMessageDialog(null, message);
        } else {
          System.out.println(message);
        }
        System.exit(0);
      }
      removeDaemon(servicePackage, serviceName);
      System.exit(0);
    }

    if ((command.startsWith("install:")) || (command.startsWith("instsrv:")) || (command.startsWith("instlic:")) || (command.startsWith("remove:")) || (command.startsWith("remsrv:"))) {
      if (!hasRootPrivileges()) {
        String message = "Error: You must have root priviledges for this operation";
        if (xmlsender.useGui) {
          JOptionPane.showMessageDialog(null, message);
        } else {
          System.out.println(message);
        }
        System.exit(0);
      }
      // The port follows an eight-character prefix such as "install:", e.g. "install:8080" gives
      // 8080.
      int localport = Integer.parseInt(command.substring(8));
      xmlsender.realRootPath = ProxyServer.rootPath;
      // strip the trailing "/xmlsender"
      if (xmlsender.realRootPath.endsWith("xmlsender")) {
        // Ten characters are removed, e.g. "/opt/app/xmlsender" becomes "/opt/app".
        xmlsender.realRootPath = xmlsender.realRootPath.substring(0, xmlsender.realRootPath.length() - 10);
      }
      System.out.println("real root=" + realRootPath);
      String daemonRunCommand;
      if ((command.startsWith("install:")) || (command.startsWith("remove:"))) {
        // A Java runtime bundled under the install root is preferred, with java from the PATH as
        // the fallback.
        String javaRunPrefix = realRootPath + "/java/bin/java";
        File javaFile = new File(javaRunPrefix);
        if (!javaFile.exists()) {
          javaRunPrefix = "java";
        }
        if (!xmlsender.agentMode) {
          System.out.println("Installing proxy-client as daemon");
          // serverAddress and the paths are quoted because this line is written verbatim into a
          // shell script.
          daemonRunCommand = "nohup " + shellQuote(javaRunPrefix) + " -cp " + shellQuote(xmlsender.realRootPath + "/xmlsender/xmlsender.jar") + " xmlsender start:" + localport + " " + shellQuote(serverAddress) + " " + serverPort + ">" + shellQuote(xmlsender.realRootPath + "/xmlsender/myout.log") + " 2>" + shellQuote(xmlsender.realRootPath + "/xmlsender/myout.log") + " < /dev/null &";
        } else {
          System.out.println("Installing agent as daemon");
          // Agent daemons run with agentserv, which takes the dialog-free agent path; stdout and
          // stderr both go to myout.log, and stdin is closed.
          daemonRunCommand = "nohup " + shellQuote(javaRunPrefix) + " -cp " + shellQuote(xmlsender.realRootPath + "/xmlsender/xmlsender.jar") + " xmlsender agentserv>" + shellQuote(xmlsender.realRootPath + "/xmlsender/myout.log") + " 2>" + shellQuote(xmlsender.realRootPath + "/xmlsender/myout.log") + " < /dev/null &";
        }
      } else {
        System.out.println("Installing server as daemon");
        // Server installs run server.sh with the install root and start as its arguments.
        daemonRunCommand = "nohup " + shellQuote(xmlsender.realRootPath + "/server.sh") + " " + shellQuote(xmlsender.realRootPath) + " start >" + shellQuote(xmlsender.realRootPath + "/myout.log") + " 2>" + shellQuote(xmlsender.realRootPath + "/myout.log") + " < /dev/null &";
      }

      // Removal needs only the service names, so it happens before anything is written.
      if ((command.startsWith("remove:")) || (command.startsWith("remsrv:"))) {
        removeDaemon(servicePackage, serviceName);
        System.exit(0);
      }
      boolean okflag = false;
      Runtime r = null;
      try {
        if (xmlsender.isMac) {
          // Strips the six-character "nohup " prefix and everything from " 2>" on, so the script
          // runs java in the foreground with only stdout redirected. For example, "nohup 'j' ...
          // >'log' 2>'log' < /dev/null &" becomes "'j' ... >'log'".
          String tempCommand = daemonRunCommand.substring(6, daemonRunCommand.indexOf(" 2>"));
          PrintStream p = new PrintStream(new FileOutputStream(xmlsender.realRootPath + "/" + serviceName));
          // launchd runs the script itself, so it names its interpreter.
          p.println("#!/bin/sh");


          if ((command.startsWith("instsrv:")) || (command.startsWith("install:"))) {
            p.println("rm " + shellQuote(xmlsender.realRootPath) + "/my*.log");
          } else if (command.startsWith("instlic:")) {
            p.println("rm " + shellQuote(xmlsender.realRootPath) + "/my*.log");
          }


          p.println(tempCommand);
          p.close();

          r = Runtime.getRuntime();
          // The array form of exec keeps the script path as one argument even if it contains
          // spaces; the chmod output is echoed after it ends.
          Process rp = r.exec(new String[]{"chmod", "+x", xmlsender.realRootPath + "/" + serviceName});
          rp.waitFor();
          BufferedReader rdr = new BufferedReader(new InputStreamReader(rp.getInputStream()));
          String line;
          while ((line = rdr.readLine()) != null) {
            System.out.println(line);
          }

          // The launchd property list names the script as the program and sets KeepAlive, so
          // launchd starts it and starts it again whenever it exits.
          p = new PrintStream(new FileOutputStream("/Library/LaunchDaemons/" + servicePackage + ".plist"));
          p.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
          p.println("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
          p.println("<plist version=\"1.0\">");
          p.println("<dict>");
          p.println("<key>Label</key>");
          p.println("<string>" + servicePackage + "</string>");

          p.println("<key>ProgramArguments</key>");
          p.println("<array>");
          p.println("<string>" + xmlsender.realRootPath + "/" + serviceName + "</string>");
          p.println("<string></string>");
          p.println("</array>");
          p.println("<key>KeepAlive</key>");
          p.println("<true/>");
          p.println("</dict>");
          p.println("</plist>");
          p.close();
        } else {
          // Other Unix systems get a System V style init script; the header block lets update-rc.d
          // or chkconfig register it for runlevels 2 to 5.
          PrintStream out = new PrintStream(new FileOutputStream("/etc/init.d/" + serviceName));
          out.println("#!/bin/sh");
          out.println("### BEGIN INIT INFO");
          out.println("# Default-Start: 2 3 4 5");
          out.println("# chkconfig: 2345 99 20");
          out.println("# description: " + serviceName);
          out.println("# does " + serviceName);
          out.println("# processname: " + serviceName);
          out.println("### END INIT INFO");
          // At shutdown the init system calls the script with stop, which must start nothing.
          out.println("[ \"$1\" = stop ] && exit 0");


          if (command.startsWith("instsrv:")) {
            out.println("rm " + shellQuote(xmlsender.realRootPath) + "/my*.log");
          } else if (command.startsWith("instlic:")) {
            out.println("rm " + shellQuote(xmlsender.realRootPath) + "/my*.log");
          }



          // The full nohup line ends in &, so the program runs in the background and the init
          // script returns right away.
          out.println(daemonRunCommand);
          out.close();


          r = Runtime.getRuntime();
          Process rp = r.exec("chmod +x /etc/init.d/" + serviceName);
          rp.waitFor();
          BufferedReader rdr = new BufferedReader(new InputStreamReader(rp.getInputStream()));
          String line;
          while ((line = rdr.readLine()) != null) {
            System.out.println(line);
          }


          // okflag is set once the script exists and is executable. A failure only in update-rc.d,
          // such as that tool not starting, then falls back to chkconfig in the catch block.
          okflag = true;
          rp = r.exec("update-rc.d " + serviceName + " defaults");
          rp.waitFor();
          rdr = new BufferedReader(new InputStreamReader(rp.getInputStream()));
          while ((line = rdr.readLine()) != null) {
            System.out.println(line);
          }
        }
      } catch (Exception e) {
        // Without okflag, the failure happened while writing or making the script executable, or
        // on the macOS path, and the install is reported as failed.
        if (okflag) {
          try {
            Process rp = r.exec("chkconfig --add " + serviceName);
            rp.waitFor();
            BufferedReader rdr = new BufferedReader(new InputStreamReader(rp.getInputStream()));
            String line;
            while ((line = rdr.readLine()) != null) {
              System.out.println(line);
            }
          } catch (Exception ex) {
            okflag = false;
          }
        }
        if (!okflag) {
          String message = "Could not install  daemon.\nProbably permission denied";
          System.out.println(message);
          if (xmlsender.useGui) {
            JOptionPane.showMessageDialog(null, message, "Error!", JOptionPane.ERROR_MESSAGE);
          }
          System.exit(0);
        }
      }
      // Reached on success, including after a successful chkconfig fallback.
      String message = serviceName + " daemon installed OK.\nIt will start after reboot.";
      System.out.println(message);
      if (xmlsender.useGui) {
        JOptionPane.showMessageDialog(null, message, "Success!", JOptionPane.INFORMATION_MESSAGE);
      }
      System.exit(0);
    }
    if (command.startsWith("start:")) {
      // The text after "start:" is the local port, e.g. "start:8080" gives 8080.
      localPort = Integer.parseInt(command.substring(6));

      // A server named without its port is reached on the SSL port 443, and that is saved.
      if ((args.length == 2) && (!useGui)) {
        serverPort = 443;
      }
      // These values become the defaults that the next start, stop or install reads from
      // saved.txt.
      saveProxyParams(localPort, serverAddress, serverPort);

      System.out.println("Starting proxy server on port " + localPort + " for secure communication with Web Server " + serverAddress + ":" + serverPort);
      // Runs the proxy; the process exits when the ProxyServer constructor returns.
      new ProxyServer(localPort, serverAddress, serverPort);

      System.exit(0);
    } else if (command.startsWith("stop:")) {
      localPort = Integer.parseInt(command.substring(5));
      System.out.println("Closing proxy server on port " + localPort);
      Socket s = null;
      DataInputStream dis = null;
      DataOutputStream dos = null;
      try {
        // A stop is requested by connecting to the proxy on loopback at the local port and sending
        // "stop" followed by an empty line; reads time out after 3 seconds.
        s = new Socket("127.0.0.1", localPort);
        s.setSoTimeout(3000);
        dis = new DataInputStream(s.getInputStream());
        dos = new DataOutputStream(s.getOutputStream());
        dos.writeBytes("stop\r\n\r\n");
        dos.flush();
        System.out.println("sent stop");

        byte[] buff = new byte[100];
        String response = "";
        int n;
        // Collects bytes until the first CRLF or the end of the stream, keeping only text before
        // the CRLF, e.g. "OK\r\nmore" yields "OK".
        do {
          if ((n = dis.read(buff)) > 0) {
            String chunk = new String(buff, 0, n);
            int crlf = chunk.indexOf("\r\n");
            if (crlf != -1) {
              chunk = chunk.substring(0, crlf);
            }
            response = response + chunk;
            if (crlf != -1) break;
          }
        } while (n > 0);

        // Text from the last line feed on is dropped, e.g. "done\nx" becomes "done".
        int lf = response.lastIndexOf('\n');
        if (lf != -1) {
          response = response.substring(0, lf);
        }

        String message = "The response was:[" + response + "]";
        System.out.println(message);
        if (xmlsender.useGui) {
          JOptionPane.showMessageDialog(null, message, "Info!", JOptionPane.INFORMATION_MESSAGE);
        }
      } catch (Exception e) {
        // A refused connection or a read timeout lands here; in agent mode the message only says
        // the agent seems not to be running.
        String message = "Error sending to stop proxy:" + e.getMessage() + "\nProbably Proxy is not running on this computer, port " + localPort;
        if (xmlsender.agentMode) {
          message = "Looks like agent is not running on this computer";
        }
        if (xmlsender.useGui) {
          JOptionPane.showMessageDialog(null, message, "Error!", JOptionPane.ERROR_MESSAGE);
        }
        System.out.println(message);
      }
      try {
        if (dis != null) {
          dis.close();
        }
        if (dos != null) {
          dos.close();
        }
        if (s != null) {
          s.close();
        }
      } catch (Exception e) {
      }
      System.exit(0);
      return;
    }

    // Any other command is taken as the path of a file to send.
    System.out.println("file=" + command + ",server=" + serverAddress + ",serverport=" + serverPort);
    BufferedReader br = null;
    String xmls = "";
    try {
      br = new BufferedReader(new FileReader(command));
      String line;
      // Each line gets a CRLF prefix, so the text starts with a line break, e.g. lines "<a>" and
      // "</a>" give "\r\n<a>\r\n</a>".
      while ((line = br.readLine()) != null) {
        xmls = xmls + "\r\n" + line;
      }
      br.close();
    } catch (Exception e) {
      if (xmlsender.useGui) {
        JOptionPane.showMessageDialog(null, "Error:" + e.getMessage() + " " + command, "Error!", JOptionPane.ERROR_MESSAGE);
      }
      System.out.println("file not found:" + command);
      System.exit(0);
    }

    String url = serverProtocol + "://" + serverAddress;
    if (serverAddress.indexOf(':') != -1) {
      url = serverProtocol + "://[" + serverAddress + "]";
    }
    // The message is the URL with its port, "/XML=", the file text and an empty line; println then
    // adds the platform line separator.
    String outs = url + ":" + serverPort + "/XML=" + xmls + "\r\n\r\n";

    Socket s = null;
    DataInputStream dis = null;
    PrintStream ps = null;
    String responsestr = "";
    BufferedReader in = null;
    try {
      // The request goes out on a plain socket to the server or proxy, and the reply is read to
      // the end of the stream with its line breaks dropped.
      s = new Socket(serverAddress, serverPort);
      ps = new PrintStream(s.getOutputStream());
      ps.println(outs);

      dis = new DataInputStream(s.getInputStream());
      in = new BufferedReader(new InputStreamReader(dis));
      String line;
      System.out.println("Waiting for server/or proxy to respond...");
      while ((line = in.readLine()) != null) {
        responsestr = responsestr + line;
      }
      // An empty reply, or the literal text "null", is reported as no response.
      if ((responsestr.equals("null")) || (responsestr.equals(""))) {
        responsestr = "Server/proxy at " + serverAddress + ":" + serverPort + " did not respond";
      } else {
        responsestr = "Server/proxy at " + serverAddress + ":" + serverPort + " returned:[" + responsestr + "]";
      }
    } catch (IOException e) {
      // If the connection failed after part of a reply arrived, that part is still shown, marked
      // with asterisks.
      if (!responsestr.equals("")) {
        responsestr = "*** Server/proxy at " + serverAddress + ":" + serverPort + " returned:[" + responsestr + "]";
      } else {
        responsestr = "I/O error" + e.getMessage();
      }
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        if (dis != null) {
          dis.close();
        }
        if (ps != null) {
          ps.close();
        }
        if (s != null) {
          s.close();
        }
      } catch (IOException e) {
      }
    }
    System.out.println(responsestr);
    if (xmlsender.useGui) {
      JOptionPane.showMessageDialog(null, responsestr, "Info", JOptionPane.INFORMATION_MESSAGE);
    }
  }



  /**
   * Windows scales by the reported DPI against 96, e.g. 144 dpi gives 1.5. Other systems scale by
   * screen width against 1920 pixels and never go below 1.0, e.g. 3840 gives 2.0 and 1366 gives
   * 1.0.
   */
  private static void detectScreenScale() {
    Toolkit kit = Toolkit.getDefaultToolkit();
    Dimension screenSize = kit.getScreenSize();
    if (isWindows) {
      int dpi = kit.getScreenResolution();
      fontScale = dpi / 96.0D;
    } else {
      fontScale = (screenSize.width / 1920.0D);
      if (fontScale < 1.0D)
        fontScale = 1.0D;
    }
    System.out.println("** Fonts koef=" + fontScale);

    scaleFonts(fontScale);
  }

  /**
   * A factor within 0.01 of 1 changes nothing. Otherwise each look-and-feel key whose name
   * contains "font" gets a derived font with its size truncated to a whole number, e.g. size 13 at
   * 1.25 becomes 16 rather than 16.25.
   */
  private static void scaleFonts(double k) {
    if ((k > 0.99D) && (k < 1.01D)) {
      return;
    }
    Set<Object> keys = UIManager.getLookAndFeelDefaults().keySet();
    Object[] keyArray = keys.toArray(new Object[keys.size()]);
    for (int i = 0; i < keyArray.length; i++) {
      Object key = keyArray[i];
      if ((key != null) &&
        (key.toString().toLowerCase().contains("font"))) {
        Font font = UIManager.getDefaults().getFont(key);
        if (font != null) {
          Font f = font.deriveFont((float) (int) (k * font.getSize()));
          UIManager.put(key, f);
        }
      }
    }
  }

  static void saveProxyParams(int localport, String serverAddress, int serverPort) {
    System.out.println("Saving last 'start' proxy parameters");
    try {
      PrintStream p = new PrintStream(new FileOutputStream(xmlsender.savedParamsFile));
      p.println(localport + " " + serverAddress + " " + serverPort + " " + xmlsender.agentMode);
      p.close();
    } catch (Exception e) {
      System.out.println("Could not save proxy parameters");
    }
  }



  /**
   * Finds this machine's address and short host name and stores them in localIpAddress and
   * selfHostname. On Windows it first connects a UDP socket to a fixed external address. This
   * sends no packet but makes the system pick the outgoing interface, whose address is returned if
   * it is IPv4. Otherwise it walks every interface and returns the first non-loopback IPv4
   * address. IPv6 addresses are skipped but still leave their values in the fields, so with no
   * IPv4 the last non-loopback address found is returned, or null if none.
   */
  private static InetAddress detectLocalAddress() {
    InetAddress inetAddress = null;

    if (isWindows) {
      try {
        DatagramSocket socket = new DatagramSocket();
        socket.connect(InetAddress.getByName("8.8.8.8"), 10002);
        inetAddress = socket.getLocalAddress();
        localIpAddress = inetAddress.getHostAddress();
        selfHostname = inetAddress.getHostName();
        int index = selfHostname.indexOf('.');
        if ((index != -1) && (!selfHostname.equals(localIpAddress))) {
          selfHostname = selfHostname.substring(0, index);
        }
        socket.close();
        if (localIpAddress.indexOf(':') == -1) {
          return inetAddress;
        }// if !IPv6
      } catch (Exception e) {System.out.println("Fast way defining self IP Address failed ["+e.getMessage()+"]");}
    }

    InetAddress current_addr = null;
    try {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while (interfaces.hasMoreElements()) {
        Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
        while (addresses.hasMoreElements()) {
          InetAddress iaddress = addresses.nextElement();
          boolean loopbackAddress = iaddress.isLoopbackAddress();
          if (!loopbackAddress) {
            current_addr = iaddress;
            localIpAddress = iaddress.getHostAddress();
            selfHostname = current_addr.getHostName();
            int index = selfHostname.indexOf('.');
            if ((index != -1) && (!selfHostname.equals(localIpAddress))) {
              selfHostname = selfHostname.substring(0, index);
            }
            if (localIpAddress.indexOf(':') != -1) {
              continue;
            }
            return current_addr;
          }
        }
      }
    } catch (SocketException e) {
    }
    return current_addr;
  }

  /**
   * Starts a script or program without waiting for it. On Windows a path such as "/C:/dir/run.bat"
   * loses its leading slash to become "C:/dir/run.bat" and is run through cmd /C, with params
   * passed as one argument. Any exception is only logged.
   */
  static void runCommand(String command, String params) {
    System.out.println("running " + command + " "+params );
    try {
      Runtime r = Runtime.getRuntime();
      if (xmlsender.isWindows) {
        if ((command.charAt(0) == '/') && (command.charAt(2) == ':')) {
          command = command.substring(1);
        }

        r.exec(new String[]{"cmd", "/C", command, params});
      } else {
        Process chmod = r.exec(new String[]{"chmod", "+x", command});
        chmod.waitFor();
        List<String> cc = new ArrayList<String>();
        cc.add(command);
        // The script's path stays one argument; params are appended only when non-empty, split at
        // white space. The started process is not waited for.
        if (!params.equals("")) {
          StringTokenizer st = new StringTokenizer(params);
          while (st.hasMoreTokens()) {
            cc.add(st.nextToken());
          }
        }
        r.exec(cc.toArray(new String[0]));
      }
    } catch (Exception e) {
      System.out.println("Exception running " + command + " " + params);
    }
  }



  /**
   * Wraps a value in single quotes for sh, closing and reopening the quote around each embedded
   * quote, e.g. it's becomes 'it'\''s'.
   */
  private static String shellQuote(String value) {
    return "'" + value.replace("'", "'\\''") + "'";
  }

  /**
   * Deletes the launchd property list on macOS or the init.d script elsewhere; a missing file or a
   * failed delete is reported as an error, in a dialog as well when useGui is set.
   */
  private static void removeDaemon(String servicePackage, String serviceName) {
    boolean error = false;
    String message;

    File daemonFile;
    if (xmlsender.isMac) {
      daemonFile = new File("/Library/LaunchDaemons/" + servicePackage + ".plist");
    } else {
      daemonFile = new File("/etc/init.d/" + serviceName);
    }

    if (daemonFile.exists()) {
      if (daemonFile.delete()) {
        message = "Daemon removed.\nIt will NOT start after next reboot";
      } else {
        message = "Could not remove  daemon.\nProbably permission denied";
        error = true;
      }
    } else {
      message = "Daemon script is not found";
      error = true;
    }
    System.out.println(message);
    if (xmlsender.useGui) {
      if (error) {
        JOptionPane.showMessageDialog(null, message, "Error!", JOptionPane.ERROR_MESSAGE);
      } else {
        JOptionPane.showMessageDialog(null, message, "Success!", JOptionPane.INFORMATION_MESSAGE);
      }
    }
  }


  // root is assumed when protected system files are writable
  private static boolean hasRootPrivileges() {
    // On macOS the test file is /etc/hosts; elsewhere a writable ls in any of three usual
    // locations counts.
    if (xmlsender.isMac) {
      File hosts = new File("/etc/hosts");
      if (!hosts.canWrite()) {
        return false;
      }
    } else {
      File ls = new File("/usr/bin/ls");
      if ((ls.canWrite()) || ((ls = new File("/bin/ls")).canWrite()) || ((ls = new File("/usr/local/bin/ls")).canWrite())) {
      } else {
        return false;
      }
    }

    return true;
  }



  /**
   * Writes every property in agentProps to agent.ini with an empty header comment, replacing the
   * file; returns false after logging when the file cannot be written, and main exits on that
   * result.
   */
  static boolean saveAgentIni() {
    try {
      FileOutputStream fo = new FileOutputStream(xmlsender.agentIniFile);
      agentProps.store(fo, "");
      fo.close();
    } catch (IOException e) {
      System.out.println("error saving agent.ini file");
      return false;
    }

    return true;
  }




  /**
   * Marks the next start as a restart in agent.ini, launches a new JVM, then drops the server
   * connection, waits ten seconds and exits. If the launch fails, the mark is removed and the
   * current process keeps running with its connection.
   */
  static void restartApp() {
    System.out.println("restartApp********");
    agentProps.setProperty("RESTART", "Yes");
    saveAgentIni();
    // Rebuilds the current command line from java.home, the JVM input arguments, the class path,
    // this class and the original program arguments, one argument each, so that a path with a
    // space stays whole.
    final List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home")
      + File.separator + "bin" + File.separator + "java");
    final RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    final List<String> arguments = runtimeMxBean.getInputArguments();
    for (int i = 0; i < arguments.size(); i++) {
      cmd.add(arguments.get(i));
    }
    cmd.add("-cp");
    cmd.add(runtimeMxBean.getClassPath());
    cmd.add(xmlsender.class.getName());
    for (int i = 0; i < xmlsender.programArgs.length; i++) {
      cmd.add(xmlsender.programArgs[i]);
    }

    try {
      Runtime.getRuntime().exec(cmd.toArray(new String[0]));
    } catch (Exception e) {
      System.out.println("could not run " + cmd + " because="
        + e.getMessage());
      // The agent goes on as it is, and its next start is no restart.
      agentProps.remove("RESTART");
      saveAgentIni();
      return;
    }
    connection.disconnect();
    connection = null;

    try {
      Thread.sleep(10000L);
    } catch (Exception e) {
    }
    System.exit(0);
  }
}
