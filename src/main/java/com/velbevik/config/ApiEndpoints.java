package com.velbevik.config;

/**
 * Where the app's server is: the system property app.server.url when a run sets it (for example the
 * server stand-in of stubs/server), else the app's own host. It is a plain field so that a test can
 * point the app at a server of its own before the first call.
 */
public final class ApiEndpoints {

    public static String baseUrl = System.getProperty("app.server.url", "https://api.guides.example");

    /**
     * The flight-schedule service that the flight search asks (view/fragment/flight/FlightScheduleButtonCallback):
     * the system property flight.schedules.url when a run sets it (the stand-in of stubs/flightschedules), else its host.
     */
    public static String flightSchedulesUrl = System.getProperty("flight.schedules.url", "https://api.flightstats.com");

    private ApiEndpoints() {
    }
}
