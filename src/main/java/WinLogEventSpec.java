/**
 * One WINLOGEVENTn entry of agent.ini: the Windows event log to query and the event id to forward.
 */
final class WinLogEventSpec {
    String logName;
    /**
     * Kept as text: WINLOGEVENT7=Application:1000 gives log Application and id "1000".
     */
    String eventId;

    WinLogEventSpec(String logName, String eventId) {
        this.logName = logName;
        this.eventId = eventId;
    }
}
