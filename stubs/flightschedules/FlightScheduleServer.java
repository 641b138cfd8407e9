/*
 * Stand-in for the outside flight-schedule service that the flight search asks
 * (view/fragment/flight/FlightScheduleButtonCallback, at the setting ApiEndpoints.flightSchedulesUrl,
 * system property flight.schedules.url), which can't be had here: a small HTTP server on this machine
 * that loads a schedule data file (stubs/flightschedules/schedules.json: flights with their carrier,
 * number, airports and local times) and answers the schedule query
 *   /flex/schedules/rest/v1/json/flight/<carrier>/<number>/departing/<year>/<month>/<day>?codeType=iata|icao
 * with {"scheduledFlights": [...]}: the flights of that carrier (by its IATA or ICAO code), number and
 * local departure day. The app's appId and appKey (split resources, empty in this build) are not checked.
 * Start: java flightschedules.FlightScheduleServer [port] [data file]; it prints its URL.
 */
package flightschedules;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FlightScheduleServer {

    private final HttpServer http;
    private final JSONArray flights;
    /** The server's address, which ApiEndpoints.flightSchedulesUrl takes. */
    public final String url;

    private FlightScheduleServer(int port, File data) throws Exception {
        flights = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getJSONArray("flights");
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/flex/schedules/rest/v1/json/flight/", this::handle);
        http.start();
        url = "http://localhost:" + http.getAddress().getPort();
    }

    /** Starts the stand-in on port (0: any free port) with the schedules of the data file. */
    public static FlightScheduleServer start(int port, File data) throws Exception {
        return new FlightScheduleServer(port, data);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        FlightScheduleServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
                new File(args.length > 1 ? args[1] : "stubs/flightschedules/schedules.json"));
        System.out.println("Flight schedule stand-in listening at " + server.url
                + " (run the app with -Dflight.schedules.url=" + server.url + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int code = 200;
        try {
            // flight/<carrier>/<number>/departing/<year>/<month>/<day>, the number possibly empty
            String[] path = exchange.getRequestURI().getRawPath().split("/", -1);
            int at = 0;
            while (!"flight".equals(path[at])) {
                at++;
            }
            String query = exchange.getRequestURI().getRawQuery();
            String codeType = query != null && query.contains("codeType=icao") ? "icao" : "iata";
            String carrier = path[at + 1];
            String number = path[at + 2];
            String day = String.format("%s-%02d-%02d", path[at + 4], Integer.parseInt(path[at + 5]), Integer.parseInt(path[at + 6]));
            JSONArray found = new JSONArray();
            for (int i = 0; i < flights.length(); i++) {
                JSONObject flight = flights.getJSONObject(i);
                if (carrier.equalsIgnoreCase(flight.getJSONObject("carrier").optString(codeType))
                        && !number.isEmpty() && number.equals(flight.optString("flightNumber"))
                        && flight.optString("departureTime").startsWith(day)) {
                    found.put(flight);
                }
            }
            body = new JSONObject().put("scheduledFlights", found).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 400;
            body = "{\"error\":{\"httpStatusCode\":400,\"errorMessage\":\"Invalid schedule query\"}}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
