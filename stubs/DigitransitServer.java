// Stand-in for the Digitransit routing GraphQL API, which can't be reached here; JDK only.
// Run: java stubs/DigitransitServer.java [port]   (8080 by default, on localhost)
// It answers the stops(ids:[...]) query that TimeTables posts with the next departures of each
// stop that its own small timetable holds, computed from that table and the clock in
// Europe/Helsinki. Ids that it doesn't hold are left out.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigitransitServer {

    static final String PATH = "/routing/v1/routers/hsl/index/graphql";
    static final ZoneId ZONE = ZoneId.of("Europe/Helsinki");
    static final int DEPARTURES = 5;
    /**
     * stop id | platform code ("-" for none) | route | headsign | first departure | last departure |
     * minutes between departures. Stations held: Kampintori and Pasila.
     */
    static final String[] TIMETABLE = {
            "HSL:1040196|-|14|Hernesaari|05:42|23:12|10",
            "HSL:1040196|-|20|Eira|06:03|22:33|15",
            "HSL:1040409|K1|65|Veräjälaakso|05:55|23:55|12",
            "HSL:1040127|-|14|Pasila|05:37|23:07|10",
            "HSL:1040408|K2|24|Seurasaari|06:10|21:40|20",
            "HSL:1174551|P1|55|Koskela|05:50|23:20|10",
            "HSL:1174502|P2|59|Lauttasaari|06:05|22:05|15",
            "HSL:1174501|P3|7|Töölö|05:45|00:05|8",
            "HSL:1174552|-|9|Länsisatama|06:00|23:00|10",
    };

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(PATH, exchange -> {
            String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = answer(query, ZonedDateTime.now(ZONE)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Digitransit stand-in at http://localhost:" + port + PATH);
    }

    static int seconds(String clock) {
        String[] parts = clock.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60;
    }

    static String answer(String query, ZonedDateTime now) {
        Matcher ids = Pattern.compile("stops\\(ids:\\[([^\\]]*)\\]").matcher(query);
        if (!ids.find()) {
            return "{\"errors\":[{\"message\":\"no stops(ids:[...]) in the query\"}]}";
        }
        StringJoiner stops = new StringJoiner(",");
        Matcher id = Pattern.compile("\"([^\"]+)\"").matcher(ids.group(1));
        while (id.find()) {
            String platform = null;
            // Each departure: its service day's local midnight, seconds after it, and its row.
            List<long[]> departures = new ArrayList<>();
            for (int row = 0; row < TIMETABLE.length; row++) {
                String[] field = TIMETABLE[row].split("\\|");
                if (!field[0].equals(id.group(1))) {
                    continue;
                }
                platform = field[1];
                int first = seconds(field[4]);
                int last = seconds(field[5]);
                if (last < first) {
                    // Service runs past midnight into the next day.
                    last += 86400;
                }
                // Yesterday's service may still run past midnight; tomorrow's follows today's.
                for (int day = -1; day <= 1; day++) {
                    long midnight = now.toLocalDate().plusDays(day).atStartOfDay(ZONE).toEpochSecond();
                    for (int time = first; time <= last; time += Integer.parseInt(field[6]) * 60) {
                        if (midnight + time > now.toEpochSecond()) {
                            departures.add(new long[] {midnight, time, row});
                        }
                    }
                }
            }
            if (platform == null) {
                continue;
            }
            departures.sort(Comparator.comparingLong(departure -> departure[0] + departure[1]));
            StringJoiner stoptimes = new StringJoiner(",");
            for (long[] departure : departures.subList(0, Math.min(DEPARTURES, departures.size()))) {
                String[] field = TIMETABLE[(int) departure[2]].split("\\|");
                stoptimes.add("{\"serviceDay\":" + departure[0] + ",\"scheduledArrival\":" + departure[1]
                        + ",\"trip\":{\"tripHeadsign\":\"" + field[3] + "\",\"route\":{\"shortName\":\"" + field[2]
                        + "\",\"gtfsId\":\"HSL:" + field[2] + "\"}}}");
            }
            stops.add("{\"gtfsId\":\"" + id.group(1) + "\",\"platformCode\":" + (platform.equals("-") ? "null" : "\"" + platform + "\"")
                    + ",\"stoptimesWithoutPatterns\":[" + stoptimes + "]}");
        }
        return "{\"data\":{\"stops\":[" + stops + "]}}";
    }
}
