/**
 * The reading and alarm state of one disk, kept in SystemMonitor.customThresholds under its name
 * (mount point or drive caption), which is also its agent.ini key.
 */
final class ThresholdMetric {
    String name;
    /**
     * Used space in percent of the total.
     */
    float usage = -1.0f;
    /**
     * -1 until read from agent.ini.
     */
    float limit = -1.0f;
    boolean alarmed = false;

    /**
     * Finds the metric of that name, adding it on first sight, and sets its usage from the sizes.
     */
    static void updateDisk(String name, float total, float free) {
        ThresholdMetric metric = null;
        // Names are compared exactly, case included, so "C:" and "c:" would be two metrics.
        for (int ctr = 0; ctr < SystemMonitor.customThresholds.size(); ctr++) {
            ThresholdMetric m = SystemMonitor.customThresholds.elementAt(ctr);
            if (m.name.equals(name)) {
                metric = m;
                break;
            }
        }
        if (metric == null) {
            metric = new ThresholdMetric();
            metric.name = name;
            // Added at the end, so metrics keep the order in which disks are first seen.
            SystemMonitor.customThresholds.add(metric);
        }
        // With total 200 and free 50 this gives 75; a total of 0 with free 0 gives NaN, as float
        // division does.
        metric.usage = ((total - free) / total) * 100.0f;
    }
}
