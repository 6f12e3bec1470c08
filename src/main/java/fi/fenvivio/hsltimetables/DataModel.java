package fi.fenvivio.hsltimetables;

/**
 * One departure on the board. TimeTables builds it from a stop time; the route id, the date text
 * and the flag it passes are not shown, so they are not kept.
 */
public class DataModel {

    private long seconds;
    private String routeNumber;
    private String destination;
    private String time;

    public DataModel(long seconds, String routeId, String routeNumber, String destination, String time, String date, boolean favourite) {
        this.seconds = seconds;
        this.routeNumber = routeNumber;
        this.destination = destination;
        this.time = time;
    }

    /**
     * The departure in epoch seconds, as TimeTables computes it; only used to sort.
     */
    public long getSeconds() {
        return seconds;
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
