import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Polls operating system commands for CPU, memory, swap, disk and network use, keeps the latest
 * readings in static fields, and sends RESTHRESH ON and OFF packets when configured limits are
 * crossed. On Windows it also forwards selected event log entries.
 */
final class SystemMonitor {
    /**
     * A call made while a pass is already running returns at once without reading anything.
     */
    private static boolean refreshing = false;
    /**
     * -1 means not read yet. Limits stay -1 until their property is found, and while negative that
     * check is skipped.
     */
    static float cpuUsage = -1.0f;
    static int cpuDuration = 0;
    static float cpuLimit = -1.0f;
    /**
     * Epoch second when the value first went over the limit; 0 means it is not currently over.
     */
    private static long cpuOverSince = 0;
    static boolean cpuAlarmed = false;
    static float totalMemory = -1.0f;
    private static float freeMemory = -1.0f;
    private static float usedMemory = -1.0f;
    static float memoryPercent = -1.0f;
    static int memoryDuration = 0;
    static float memoryLimit = -1.0f;
    static boolean memoryAlarmed = false;
    private static long memoryOverSince = 0;
    static float totalSwap = -1.0f;
    private static float usedSwap = -1.0f;
    static float swapPercent = -1.0f;
    static int swapDuration = 0;
    static float swapLimit = -1.0f;
    static boolean swapAlarmed = false;
    private static long swapOverSince = 0;
    static float netLimit = -1.0f;
    static int netDuration = 0;
    static boolean netAlarmed = false;
    private static long netOverSince = 0;
    static float linkSpeed = -1.0f;
    static float netBitsPerSec = -1.0f;
    static float netPercent = -1.0f;
    /**
     * Received and sent byte sums and epoch second of the previous network sample. A
     * lastSampleTime of -1 means there is none yet.
     */
    private static double lastRxBytes = -1.0d;
    private static double lastTxBytes = -1.0d;
    private static long lastSampleTime = -1;
    static Vector<ThresholdMetric> customThresholds = new Vector<ThresholdMetric>(10, 2);
    private static long lastEventLogTime = System.currentTimeMillis();
    static Vector<WinLogEventSpec> eventLogSpecs = null;

    /**
     * Each construction runs one full pass.
     */
    public SystemMonitor() {
        refresh();
    }

    private static void refresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        Runtime rt = Runtime.getRuntime();
        BufferedReader in = null;
        try {
            if (xmlsender.isWindows) {
                if (eventLogSpecs == null) {
                    // Loaded on the first Windows pass and kept for the life of the process.
                    loadEventLogSpecs();
                }
                long newTime = System.currentTimeMillis();
                // The window is in milliseconds, the unit timediff(@SystemTime) compares against.
                // It covers the time since the previous pass, or since class load on the first
                // pass.
                long timeMs = newTime - lastEventLogTime;
                // query only the events logged since the previous pass
                for (int ctr = 0; ctr < eventLogSpecs.size(); ctr++) {
                    WinLogEventSpec els = eventLogSpecs.elementAt(ctr);
                    Process event = rt.exec("wevtutil.exe qe " + els.logName + " /q:*\"[System[(EventID=" + els.eventId + ") and TimeCreated[timediff(@SystemTime)<" + timeMs + "]]]\" /f:text");
                    in = new BufferedReader(new InputStreamReader(event.getInputStream()));
                    // Level codes: Information is 2, Error is 5, Warning and anything else is 1.
                    // The value carries over to the next event until another "Level: " line is
                    // seen.
                    int lnd = 1;
                    String typ = els.logName;
                    String dvc = "EventID=" + els.eventId;
                    boolean gatherDesc = false;
                    while (true) {
                        String line = in.readLine();
                        if (line == null) {
                            break;
                        }
                        if (xmlsender.showSoftwareErrors) {
                            System.out.println(line);
                        }
                        int ix = line.indexOf("Level: ");
                        if (ix != -1) {
                            String lndstr = line.substring(ix + 7);
                            if (lndstr.startsWith("Information")) {
                                lnd = 2;
                            } else if (lndstr.startsWith("Error")) {
                                lnd = 5;
                            } else if (lndstr.startsWith("Warning")) {
                                lnd = 1;
                            } else {
                                lnd = 1;
                            }
                        } else if (line.indexOf("Description:") != -1) {
                            // Only the first line after the "Description:" marker is sent for each
                            // event. Other lines are skipped until the next marker.
                            gatherDesc = true;
                        } else if (!gatherDesc) {
                            continue;
                        } else {
                            // Lines over 100 characters are cut to their first 99.
                            if (line.length() > 100) {
                                line = line.substring(0, 99);
                            }
                            StringBuffer packet = new StringBuffer("ALIVE:");
                            // Colons become semicolons because packet fields are separated by
                            // colons.
                            packet.append("DSC=WINLOGEVENT").append(":LND=").append(lnd).append(":TYP=").append(typ).append(":DEV=").append(dvc).append(":DLG=").append(line.replace(':', ';').trim()).append(":");
                            xmlsender.connection.send(packet.toString());
                            gatherDesc = false;
                        }
                    }
                    in.close();
                }
                // Set only after all specs have been queried, so the next window starts at this
                // pass's start time.
                lastEventLogTime = newTime;
                Process cpu = rt.exec(new String[]{"cmd", "/C", "wmic", "cpu", "get", "loadpercentage"});
                in = new BufferedReader(new InputStreamReader(cpu.getInputStream()));
                // The first line is the column header. The load comes from the first non-blank
                // line after it, and a non-integer ends the whole pass through the outer catch.
                int numLines = 0;
                while (true) {
                    String line = in.readLine();
                    if (line == null) {
                        break;
                    }
                    numLines++;
                    String value = line.trim();
                    if (numLines >= 2 && value.length() > 0) {
                        cpuUsage = Integer.parseInt(value);
                        break;
                    }
                }
                in.close();
                // "&&" runs both queries in one shell. Each value line follows its own header. The
                // values are kilobytes, so 8388608 becomes 8192 after dividing by 1024.
                Process pmem = rt.exec(new String[]{"cmd", "/C", "wmic", "OS", "get", "TotalVisibleMemorySize", "&&", "wmic", "OS", "get", "FreePhysicalMemory"});
                in = new BufferedReader(new InputStreamReader(pmem.getInputStream()));
                boolean isTotal = false;
                boolean isFree = false;
                while (true) {
                    String line = in.readLine();
                    if (line == null) {
                        break;
                    }
                    String value = line.trim();
                    if (value.length() > 0) {
                        if (value.indexOf("Total") != -1) {
                            isTotal = true;
                        } else if (value.indexOf("Free") != -1) {
                            isFree = true;
                        } else if (isTotal && !isFree) {
                            totalMemory = Float.parseFloat(value) / 1024.0f;
                        } else if (isTotal && isFree) {
                            freeMemory = Float.parseFloat(value) / 1024.0f;
                        }
                    }
                }
                usedMemory = totalMemory - freeMemory;
                memoryPercent = (usedMemory / totalMemory) * 100.0f;
                in.close();
                Process disk_use = rt.exec(new String[]{"cmd", "/C", "wmic", "logicaldisk", "get", "size,freespace,caption"});
                in = new BufferedReader(new InputStreamReader(disk_use.getInputStream()));
                while (true) {
                    String line = in.readLine();
                    if (line == null) {
                        break;
                    }
                    // Only drive rows contain a colon (the drive caption); the header does not.
                    // wmic prints its columns in alphabetical order: Caption, FreeSpace, Size.
                    // Dividing by 2^30 turns bytes into gibibytes, so 536870912000 becomes 500.
                    if (line.indexOf(':') != -1) {
                        String[] fields = ConnectionDialog.splitFields(' ', line, 4);
                        if (fields.length >= 3) {
                            float total = Float.parseFloat(fields[2]) / 1073741824.0f;
                            float free = Float.parseFloat(fields[1]) / 1073741824.0f;
                            ThresholdMetric.updateDisk(fields[0], total, free);
                        }
                    }
                }
                in.close();
                // Only rows whose NetEnabled field reads TRUE are used. The fastest such adapter,
                // in bits per second, becomes linkSpeed, and it is 0 when none is found.
                Process link_speed = rt.exec(new String[]{"cmd", "/C", "wmic", "NIC", "get", "NetEnabled,Speed"});
                in = new BufferedReader(new InputStreamReader(link_speed.getInputStream()));
                float theMax = 0.0f;
                while (true) {
                    String line = in.readLine();
                    if (line == null) {
                        break;
                    }
                    if (line.startsWith("TRUE")) {
                        String[] fields = ConnectionDialog.splitFields(' ', line, 3);
                        if (fields.length >= 2) {
                            float speed = Float.parseFloat(fields[1]);
                            if (speed > theMax) {
                                theMax = speed;
                            }
                        }
                    }
                }
                in.close();
                linkSpeed = theMax;
                // Seconds, taken before the counters are read. Two passes within the same second
                // give a zero interval.
                long thisTime = System.currentTimeMillis() / 1000;
                // The subinterfaces table has columns MTU, MediaSenseState, Bytes In, Bytes Out,
                // Interface. Bytes In and Bytes Out are summed over all non-loopback rows. The header
                // row is dropped by its "MTU" field and the separator by its leading dashes.
                Process ip_stats = rt.exec(new String[]{"cmd", "/C", "netsh", "interface", "ip", "show", "subinterfaces"});
                in = new BufferedReader(new InputStreamReader(ip_stats.getInputStream()));
                double thisRxBytes = 0.0d;
                double thisTxBytes = 0.0d;
                while (true) {
                    String line = in.readLine();
                    if (line == null) {
                        break;
                    }
                    if (!line.equals("") && line.indexOf("Loopback") == -1 && !line.startsWith("---")) {
                        String[] fields = ConnectionDialog.splitFields(' ', line, 5);
                        if (fields.length >= 5 && !fields[0].equals("MTU")) {
                            thisRxBytes += Double.parseDouble(fields[2]);
                            thisTxBytes += Double.parseDouble(fields[3]);
                        }
                    }
                }
                // No rate on the first pass, since lastSampleTime starts at -1. After that, the
                // larger of the received and sent deltas is turned into bits per second over whole
                // seconds. For example, 1,250,000 bytes in 10 s gives 1,000,000 bit/s, which is 1
                // % of a 100,000,000 bit/s link.
                if (lastSampleTime > 0) {
                    double span = 0.0d;
                    double rxBytesSinceLast = thisRxBytes - lastRxBytes;
                    double txBytesSinceLast = thisTxBytes - lastTxBytes;
                    if (rxBytesSinceLast > txBytesSinceLast) {
                        span = rxBytesSinceLast;
                    } else {
                        span = txBytesSinceLast;
                    }
                    netBitsPerSec = (float) (span * 8 / (thisTime - lastSampleTime));
                    // With no known link speed the percentage is reported as 0 rather than
                    // dividing by zero.
                    if (linkSpeed != 0.0f) {
                        netPercent = (netBitsPerSec / linkSpeed) * 100.0f;
                    } else {
                        netPercent = 0.0f;
                    }
                }
                // The counters and time are stored on every pass, so the next delta always covers
                // exactly one pass.
                lastRxBytes = thisRxBytes;
                lastTxBytes = thisTxBytes;
                lastSampleTime = thisTime;
                in.close();
            } else if (xmlsender.isLinux) {
                // The first top iteration reports averages since boot, so only the last "Cpu(s)"
                // line is kept. awk adds its second and fourth fields, the user and system
                // percentages.
                String[] topCommand = {"/bin/sh", "-c", "top -b -n2 | grep \"Cpu(s)\"|tail -n 1 | awk '{print $2 + $4}'"};
                // Each Linux step has its own try, so one failing command leaves the other
                // readings from earlier passes in place and the later steps still run.
                try {
                    Process p = rt.exec(topCommand);
                    p.waitFor();
                    in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line = in.readLine();
                    if (line != null) {
                        String value = line.trim();
                        if (value.length() > 0) {
                            cpuUsage = Float.parseFloat(value);
                        }
                    }
                    in.close();
                } catch (Exception exception) {
                    System.out.println("Linux 'top' command issue " + exception.getMessage());
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                }
                String[] freeCommand = {"/bin/sh", "-c", "free"};
                try {
                    Process p = rt.exec(freeCommand);
                    p.waitFor();
                    in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    while (true) {
                        String line = in.readLine();
                        if (line == null) {
                            break;
                        }
                        String value = line.trim();
                        // The "Mem:" and "Swap:" rows give total, used and free in kilobytes in
                        // fields 1 to 3, with field 0 being the label. Dividing by 1024 gives
                        // megabytes.
                        if (value.indexOf("Mem") != -1) {
                            String[] fields = ConnectionDialog.splitFields(' ', value, 8);
                            totalMemory = Float.parseFloat(fields[1]) / 1024.0f;
                            usedMemory = Float.parseFloat(fields[2]) / 1024.0f;
                            freeMemory = Float.parseFloat(fields[3]) / 1024.0f;
                            memoryPercent = (usedMemory / totalMemory) * 100.0f;
                        } else if (value.indexOf("Swap") != -1) {
                            String[] fields = ConnectionDialog.splitFields(' ', value, 8);
                            totalSwap = Float.parseFloat(fields[1]) / 1024.0f;
                            usedSwap = Float.parseFloat(fields[2]) / 1024.0f;
                            Float.parseFloat(fields[3]);
                            // A host with no swap reports a total of 0, so the percentage is fixed
                            // at 0.
                            if (totalSwap > 0.0f) {
                                swapPercent = (usedSwap / totalSwap) * 100.0f;
                            } else {
                                swapPercent = 0.0f;
                            }
                        }
                    }
                    in.close();
                } catch (Exception exception) {
                    System.out.println("Linux 'free' command issue " + exception.getMessage());
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                }
                try {
                    Process disk_use = rt.exec("df");
                    disk_use.waitFor();
                    in = new BufferedReader(new InputStreamReader(disk_use.getInputStream()));
                    while (true) {
                        String line = in.readLine();
                        if (line == null) {
                            break;
                        }
                        // The header is the only line containing "Use%". Field 1 is total
                        // kilobytes, field 3 available kilobytes and field 5 the mount point.
                        // Dividing by 1048576 gives gibibytes, so 104857600 becomes 100. Wrapped
                        // rows with fewer than six fields are skipped.
                        if (line.indexOf("Use%") == -1) {
                            String[] fields = ConnectionDialog.splitFields(' ', line.trim(), 8);
                            if (fields.length >= 6) {
                                float total = Float.parseFloat(fields[1]) / 1048576.0f;
                                float free = Float.parseFloat(fields[3]) / 1048576.0f;
                                ThresholdMetric.updateDisk(fields[5], total, free);
                            }
                        }
                    }
                    in.close();
                } catch (Exception exception) {
                    System.out.println("Linux 'df' command problem" + exception.getMessage());
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                }
                long thisTime = System.currentTimeMillis() / 1000;
                try {
                    Process ip_stats = rt.exec("ifconfig");
                    in = new BufferedReader(new InputStreamReader(ip_stats.getInputStream()));
                    String current_device = "";
                    float theMax = 0.0f;
                    double thisRxBytes = 0.0d;
                    double thisTxBytes = 0.0d;
                    while (true) {
                        String line = in.readLine();
                        if (line == null) {
                            break;
                        }
                        String[] fields = ConnectionDialog.splitFields(' ', line, 20);
                        if (line.length() != 0) {
                            // an unindented line starts a new interface block
                            if (line.charAt(0) != ' ') {
                                current_device = fields[0];
                                // Newer ifconfig ends the interface name with a colon, which is
                                // dropped so it can be passed to ethtool or iwconfig.
                                if (current_device.endsWith(":")) {
                                    current_device = current_device.substring(0, current_device.length() - 1);
                                }
                                String[] cmdArrayLnk = {"/bin/sh", "-c", "ethtool " + current_device + " | grep Speed"};
                                String[] cmdArrayWifi = {"/bin/sh", "-c", "iwconfig " + current_device + " | grep 'Bit Rate='"};
                                // Names starting with "w" are queried as wireless through
                                // iwconfig; all others go through ethtool.
                                Process link_speed = current_device.startsWith("w") ? rt.exec(cmdArrayWifi) : rt.exec(cmdArrayLnk);
                                BufferedReader inl = new BufferedReader(new InputStreamReader(link_speed.getInputStream()));
                                while (true) {
                                    String linfo = inl.readLine();
                                    if (linfo == null) {
                                        break;
                                    }
                                    // Only the first speed line of each device is used. "Speed:
                                    // 1000Mb/s" gives 1,000,000,000 bit/s, and "Bit Rate=54 Mb/s"
                                    // gives 54,000,000. An unrecognised unit counts as 0.
                                    int ixSpeed = linfo.indexOf("Speed: ");
                                    if (ixSpeed != -1) {
                                        int ixStart = ixSpeed + 7;
                                        float scale = 0.0f;
                                        int ixMb = linfo.indexOf("Mb/s", ixStart);
                                        if (ixMb != -1) {
                                            scale = Float.parseFloat(linfo.substring(ixStart, ixMb)) * 1000000.0f;
                                        } else {
                                            int ixKb = linfo.indexOf("Kb/s", ixStart);
                                            if (ixKb != -1) {
                                                scale = Float.parseFloat(linfo.substring(ixStart, ixKb)) * 1000.0f;
                                            } else {
                                                int ixGb = linfo.indexOf("Gb/s", ixStart);
                                                if (ixGb != -1) {
                                                    scale = Float.parseFloat(linfo.substring(ixStart, ixGb)) * 1.0E9f;
                                                }
                                            }
                                        }
                                        // linkSpeed ends up as the fastest interface seen in this
                                        // ifconfig listing.
                                        if (scale > theMax) {
                                            theMax = scale;
                                        }
                                        break;
                                    } else {
                                        int ixRate = linfo.indexOf("Bit Rate=");
                                        if (ixRate != -1) {
                                            int ixStart = ixRate + 9;
                                            float scale = 0.0f;
                                            int ixMb = linfo.indexOf(" Mb/s", ixStart);
                                            if (ixMb != -1) {
                                                scale = Float.parseFloat(linfo.substring(ixStart, ixMb)) * 1000000.0f;
                                            } else {
                                                int ixKb = linfo.indexOf(" Kb/s", ixStart);
                                                if (ixKb != -1) {
                                                    scale = Float.parseFloat(linfo.substring(ixStart, ixKb)) * 1000.0f;
                                                } else {
                                                    int ixGb = linfo.indexOf(" Gb/s", ixStart);
                                                    if (ixGb != -1) {
                                                        scale = Float.parseFloat(linfo.substring(ixStart, ixGb)) * 1.0E9f;
                                                    }
                                                }
                                            }
                                            if (scale > theMax) {
                                                theMax = scale;
                                            }
                                            break;
                                        }
                                    }
                                }
                                inl.close();
                            } else if (!current_device.startsWith("lo")) {
                                int ixBytes = line.indexOf("bytes");
                                int ixTxBytes = line.indexOf("bytes", ixBytes + 1);
                                int ixTx = line.indexOf("TX ");
                                int ixRx = line.indexOf("RX ");
                                if (ixBytes >= 0 && (ixTx >= 0 || ixRx >= 0)) {
                                    // Adding 6 skips "bytes:" or "bytes ", and the number runs to
                                    // the next space. A line with nothing after the number has no
                                    // space, so it adds nothing.
                                    int ixBytesEnd = ixBytes + 6;
                                    int ixSpace = line.indexOf(" ", ixBytesEnd);
                                    if (ixSpace >= 0) {
                                        double bytes = Double.parseDouble(line.substring(ixBytesEnd, ixSpace));
                                        if (ixRx >= 0) {
                                            thisRxBytes += bytes;
                                        } else {
                                            thisTxBytes += bytes;
                                        }
                                    }
                                    if (ixTxBytes >= 0 && ixTx >= 0) {
                                        int ixTxBytesEnd = ixTxBytes + 6;
                                        int ixTxSpace = line.indexOf(" ", ixTxBytesEnd);
                                        if (ixTxSpace >= 0) {
                                            thisTxBytes += Double.parseDouble(line.substring(ixTxBytesEnd, ixTxSpace));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    linkSpeed = theMax;
                    if (lastSampleTime > 0) {
                        double rxBytesSinceLast = thisRxBytes - lastRxBytes;
                        double txBytesSinceLast = thisTxBytes - lastTxBytes;
                        double span = 0.0d;
                        if (rxBytesSinceLast > txBytesSinceLast) {
                            span = rxBytesSinceLast;
                        } else {
                            span = txBytesSinceLast;
                        }
                        netBitsPerSec = (float) (span * 8 / (thisTime - lastSampleTime));
                        if (linkSpeed != 0.0f) {
                            netPercent = (netBitsPerSec / linkSpeed) * 100.0f;
                        } else {
                            netPercent = 0.0f;
                        }
                    }
                    lastRxBytes = thisRxBytes;
                    lastTxBytes = thisTxBytes;
                    lastSampleTime = thisTime;
                    in.close();
                } catch (Exception exception) {
                    System.out.println("linux command ifconfig problem" + exception.getMessage());
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            String cpuProp;
            // The property is "limit@seconds": "90@60" means above 90 % for 60 s, and "90" alone
            // alarms on the first pass over. It is read only while the limit is negative, so once
            // a limit is set, later property changes are not picked up.
            if (cpuLimit < 0.0f && (cpuProp = xmlsender.agentProps.getProperty("CPU")) != null) {
                String[] parts = cpuProp.split("@");
                cpuLimit = Float.parseFloat(parts[0]);
                if (parts.length >= 2) {
                    cpuDuration = Integer.parseInt(parts[1]);
                } else {
                    cpuDuration = 0;
                }
            }
            // ON is sent once after usage has stayed above the limit for the duration, and OFF
            // once when it falls to or below the limit. The alarm flag changes only when send
            // reports success, so a failed send is retried on the next pass.
            if (cpuLimit >= 0.0f) {
                if (cpuUsage > cpuLimit) {
                    if (!cpuAlarmed) {
                        long newTime = System.currentTimeMillis() / 1000;
                        if (cpuOverSince == 0) {
                            cpuOverSince = newTime;
                        }
                        long lastDiff = newTime - cpuOverSince;
                        // The duration can only be checked at each pass. With a 60 s duration and
                        // passes every 30 s, a value over the limit at t=0, 30 and 60 raises the
                        // alarm on the third pass.
                        if (lastDiff >= cpuDuration) {
                            if (xmlsender.showSoftwareErrors) {
                                System.out.println("!!!!!!!TimeCPU Diff=" + lastDiff + " sec !!!!!!!!!");
                            }
                            // Cleared before sending, so if the send fails the over-limit time is
                            // measured again from the next pass.
                            cpuOverSince = 0;
                            StringBuffer packet = new StringBuffer("ALIVE:");
                            // XCO carries the current value and YCO the limit, both with a percent
                            // sign.
                            packet.append("DSC=RESTHRESH").append(":DEV=").append("CPU").append(":TYP=ON").append(":XCO=").append(cpuUsage).append("%").append(":YCO=").append(cpuLimit).append("%").append(":");
                            if (xmlsender.connection.send(packet.toString())) {
                                cpuAlarmed = true;
                            }
                        }
                    }
                } else {
                    // Any pass at or below the limit restarts the count, even without an alarm, so
                    // one dip delays the ON packet by a full duration.
                    cpuOverSince = 0;
                    if (cpuAlarmed) {
                        StringBuffer packet = new StringBuffer("ALIVE:");
                        packet.append("DSC=RESTHRESH").append(":DEV=").append("CPU").append(":TYP=OFF").append(":XCO=").append(cpuUsage).append("%").append(":YCO=").append(cpuLimit).append("%").append(":");
                        if (xmlsender.connection.send(packet.toString())) {
                            cpuAlarmed = false;
                        }
                    }
                }
            }
            String ramProp;
            if (memoryLimit < 0.0f && (ramProp = xmlsender.agentProps.getProperty("RAM")) != null) {
                String[] parts = ramProp.split("@");
                memoryLimit = Float.parseFloat(parts[0]);
                if (parts.length >= 2) {
                    memoryDuration = Integer.parseInt(parts[1]);
                } else {
                    memoryDuration = 0;
                }
            }
            // Same rules as the CPU check, using the RAM property.
            if (memoryLimit >= 0.0f) {
                if (memoryPercent > memoryLimit) {
                    if (!memoryAlarmed) {
                        long newTime = System.currentTimeMillis() / 1000;
                        if (memoryOverSince == 0) {
                            memoryOverSince = newTime;
                        }
                        long lastDiff = newTime - memoryOverSince;
                        if (lastDiff >= memoryDuration) {
                            if (xmlsender.showSoftwareErrors) {
                                System.out.println("!!!!!!!Timemem Diff=" + lastDiff + " sec !!!!!!!!!");
                            }
                            memoryOverSince = 0;
                            StringBuffer packet = new StringBuffer("ALIVE:");
                            packet.append("DSC=RESTHRESH").append(":DEV=").append("RAM").append(":TYP=ON").append(":XCO=").append(memoryPercent).append("%").append(":YCO=").append(memoryLimit).append("%").append(":");
                            if (xmlsender.connection.send(packet.toString())) {
                                memoryAlarmed = true;
                            }
                        }
                    }
                } else {
                    memoryOverSince = 0;
                    if (memoryAlarmed) {
                        StringBuffer packet = new StringBuffer("ALIVE:");
                        packet.append("DSC=RESTHRESH").append(":DEV=").append("RAM").append(":TYP=OFF").append(":XCO=").append(memoryPercent).append("%").append(":YCO=").append(memoryLimit).append("%").append(":");
                        if (xmlsender.connection.send(packet.toString())) {
                            memoryAlarmed = false;
                        }
                    }
                }
            }
            String swapProp;
            if (swapLimit < 0.0f && (swapProp = xmlsender.agentProps.getProperty("SWAP")) != null) {
                String[] parts = swapProp.split("@");
                swapLimit = Float.parseFloat(parts[0]);
                if (parts.length >= 2) {
                    swapDuration = Integer.parseInt(parts[1]);
                } else {
                    swapDuration = 0;
                }
            }
            // Same rules as the CPU check, using the SWAP property.
            if (swapLimit >= 0.0f) {
                if (swapPercent > swapLimit) {
                    if (!swapAlarmed) {
                        long newTime = System.currentTimeMillis() / 1000;
                        if (swapOverSince == 0) {
                            swapOverSince = newTime;
                        }
                        long lastDiff = newTime - swapOverSince;
                        if (lastDiff >= swapDuration) {
                            if (xmlsender.showSoftwareErrors) {
                                System.out.println("!!!!!!!Timeswap Diff=" + lastDiff + " sec !!!!!!!!!");
                            }
                            swapOverSince = 0;
                            StringBuffer packet = new StringBuffer("ALIVE:");
                            packet.append("DSC=RESTHRESH").append(":DEV=").append("SWAP").append(":TYP=ON").append(":XCO=").append(swapPercent).append("%").append(":YCO=").append(swapLimit).append("%").append(":");
                            if (xmlsender.connection.send(packet.toString())) {
                                swapAlarmed = true;
                            }
                        }
                    }
                } else {
                    swapOverSince = 0;
                    if (swapAlarmed) {
                        StringBuffer packet = new StringBuffer("ALIVE:");
                        packet.append("DSC=RESTHRESH").append(":DEV=").append("SWAP").append(":TYP=OFF").append(":XCO=").append(swapPercent).append("%").append(":YCO=").append(swapLimit).append("%").append(":");
                        if (xmlsender.connection.send(packet.toString())) {
                            swapAlarmed = false;
                        }
                    }
                }
            }
            String netProp;
            if (netLimit < 0.0f && (netProp = xmlsender.agentProps.getProperty("NET")) != null) {
                String[] parts = netProp.split("@");
                netLimit = Float.parseFloat(parts[0]);
                if (parts.length >= 2) {
                    netDuration = Integer.parseInt(parts[1]);
                } else {
                    netDuration = 0;
                }
            }
            // Same rules as the CPU check, using the NET property and the link percentage.
            if (netLimit >= 0.0f) {
                if (netPercent > netLimit) {
                    if (!netAlarmed) {
                        long newTime = System.currentTimeMillis() / 1000;
                        if (netOverSince == 0) {
                            netOverSince = newTime;
                        }
                        long lastDiff = newTime - netOverSince;
                        if (lastDiff >= netDuration) {
                            if (xmlsender.showSoftwareErrors) {
                                System.out.println("!!!!!!!Timenet Diff=" + lastDiff + " sec !!!!!!!!!");
                            }
                            netOverSince = 0;
                            StringBuffer packet = new StringBuffer("ALIVE:");
                            packet.append("DSC=RESTHRESH").append(":DEV=").append("NET").append(":TYP=ON").append(":XCO=").append(netPercent).append("%").append(":YCO=").append(netLimit).append("%").append(":");
                            if (xmlsender.connection.send(packet.toString())) {
                                netAlarmed = true;
                            }
                        }
                    }
                } else {
                    netOverSince = 0;
                    if (netAlarmed) {
                        StringBuffer packet = new StringBuffer("ALIVE:");
                        packet.append("DSC=RESTHRESH").append(":DEV=").append("NET").append(":TYP=OFF").append(":XCO=").append(netPercent).append("%").append(":YCO=").append(netLimit).append("%").append(":");
                        if (xmlsender.connection.send(packet.toString())) {
                            netAlarmed = false;
                        }
                    }
                }
            }
            // Custom limits are a plain number with no duration, so ON is sent on the first pass
            // above the limit.
            for (int ctr = 0; ctr < customThresholds.size(); ctr++) {
                ThresholdMetric metric = customThresholds.elementAt(ctr);
                String diskProp;
                if (metric.limit < 0.0f && (diskProp = xmlsender.agentProps.getProperty(metric.name)) != null) {
                    metric.limit = Float.parseFloat(diskProp);
                }
                if (metric.limit >= 0.0f) {
                    if (metric.usage > metric.limit) {
                        if (!metric.alarmed) {
                            StringBuffer packet = new StringBuffer("ALIVE:");
                            packet.append("DSC=RESTHRESH").append(":DEV=").append(metric.name).append(":TYP=ON").append(":XCO=").append(metric.usage).append("%").append(":YCO=").append(metric.limit).append("%").append(":");
                            if (xmlsender.connection.send(packet.toString())) {
                                metric.alarmed = true;
                            }
                        }
                    } else if (metric.alarmed) {
                        StringBuffer packet = new StringBuffer("ALIVE:");
                        packet.append("DSC=RESTHRESH").append(":DEV=").append(metric.name).append(":TYP=OFF").append(":XCO=").append(metric.usage).append("%").append(":YCO=").append(metric.limit).append("%").append(":");
                        if (xmlsender.connection.send(packet.toString())) {
                            metric.alarmed = false;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            System.out.println("error with command:" + exception.getMessage());
        }
        // Closes whichever reader was open when an exception cut the pass short.
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        refreshing = false;
    }

    /**
     * Reads properties WINLOGEVENT0 through WINLOGEVENT9, each as "logName:eventId". Gaps are
     * allowed, and with none set the list stays empty. A value without a colon throws when the
     * second part is read.
     */
    static void loadEventLogSpecs() {
        String prop;
        if (eventLogSpecs == null) {
            eventLogSpecs = new Vector<WinLogEventSpec>(10, 2);
            for (int ctr = 0; ctr < 10; ctr++) {
                if ((prop = xmlsender.agentProps.getProperty("WINLOGEVENT" + ctr)) != null) {
                    String[] props = prop.split(":");
                    eventLogSpecs.add(new WinLogEventSpec(props[0], props[1]));
                }
            }
        }
    }
}
