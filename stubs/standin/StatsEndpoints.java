/*
 * Stand-in for the statistics server that com.ralsadex.statisticsdk reports to (net.DataSender posts
 * to the SERVER_DOMAIN meta-data, https://statistics.backend.example). It takes the SDK's JSON report
 * as a POST, keeps it (StandInServer.received("/")) and answers 200; anything that is not such a
 * report gets 400, other hosts 404.
 */
package standin;

import java.nio.charset.StandardCharsets;

class StatsEndpoints {

    static final String HOST = "statistics.backend.example";

    static void register(StandInServer s) {
        s.context("/", ex -> {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || !host.split(":")[0].equals(HOST)) {
                StandInServer.answer(ex, 404, "not found");
                return;
            }
            String body = new String(StandInServer.body(ex), StandardCharsets.UTF_8).trim();
            // a report is one object with the sessions, exceptions, events and user parts
            boolean report = "POST".equals(ex.getRequestMethod()) && body.startsWith("{") && body.endsWith("}")
                    && body.contains("\"se\":[") && body.contains("\"ex\":[") && body.contains("\"ev\":[")
                    && body.contains("\"us\":{");
            if (!report) {
                StandInServer.answer(ex, 400, "not a statistics report");
                return;
            }
            StandInServer.keep(ex.getRequestURI().getPath(), body);
            StandInServer.answer(ex, 200, "ok");
        });
    }
}
