package fi.fenvivio.hsltimetables;

/**
 * One departure on the board. TimeTables builds it from a stop time; the route id, the date text
 * and the flag it passes are not shown, so they are not kept.
 */
public class DataModel {

    private long milliseconds;
    private String routeNumber;
    private String destination;
    private String time;

    public DataModel(long milliseconds, String routeId, String routeNumber, String destination, String time, String date, boolean favourite) {
        this.milliseconds = milliseconds;
        this.routeNumber = routeNumber;
        this.destination = destination;
        this.time = time;
    }

    /**
     * The departure in epoch seconds, despite the name, as TimeTables computes it; only used to sort.
     */
    public long getMilliseconds() {
        return milliseconds;
    }

    public String getRouteNumber() {
        return routeNumber;
    }

    /**
     * The headsign, a line break, then the platform label.
     */
    public String getDestination() {
        return destination;
    }

    /**
     * The clock time, a line break, then the relative phrase.
     */
    public String getTime() {
        return time;
    }
}
