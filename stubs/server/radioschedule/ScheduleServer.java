// Stand-in for the schedule server http://radio-schedule.example (which can't be had here): a small
// HTTP server on 127.0.0.1 that answers POST /api/week-info with this week's programmes, computed
// from a weekly table (stubs/server/week.txt for the start). The app's fixed URL reaches it through
// the JVM's http proxy settings, which route() sets and close() clears.
package radioschedule;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;

public class ScheduleServer implements AutoCloseable {
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final HttpServer server;

    /** Serves the table: lines of day|HH:mm|HH:mm|name, # for a comment. */
    public ScheduleServer(String table) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/week-info", exchange -> {
            try {
                if (!exchange.getRequestMethod().equals("POST")) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                byte[] body = week(table).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                // No kept-alive connection outlives this server for the next one on another port.
                exchange.getResponseHeaders().set("Connection", "close");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (JSONException e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Serves the station's table from stubs/server/week.txt. */
    public static ScheduleServer station() throws IOException {
        return new ScheduleServer(new String(Files.readAllBytes(Paths.get("stubs/server/week.txt")), StandardCharsets.UTF_8));
    }

    /** Points the JVM's http proxy at this server, so http://radio-schedule.example/... arrives here. */
    public ScheduleServer route() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** This week's programmes keyed by lower-case English day name, as the app reads them. */
    private static JSONObject week(String table) throws JSONException {
        JSONObject week = new JSONObject();
        for (DayOfWeek day : DayOfWeek.values()) {
            String key = day.getDisplayName(TextStyle.FULL, Locale.ENGLISH).toLowerCase(Locale.ENGLISH);
            LocalDate date = LocalDate.now().with(day);
            JSONArray programmes = new JSONArray();
            for (String line : table.split("\n")) {
                String[] field = line.split("\\|");
                if (!line.startsWith("#") && field.length == 4 && (field[0].equals("daily") || field[0].equals(key))) {
                    programmes.put(new JSONObject()
                            .put("name", field[3])
                            .put("start_timestamp", timestamp(date, field[1]))
                            .put("end_timestamp", timestamp(date, field[2])));
                }
            }
            week.put(key, programmes);
        }
        return week;
    }

    private static String timestamp(LocalDate date, String hoursMinutes) {
        String[] part = hoursMinutes.split(":");
        return date.atStartOfDay().plusHours(Integer.parseInt(part[0])).plusMinutes(Integer.parseInt(part[1])).format(TIMESTAMP);
    }
}
