/*
 * Stand-in for the two postal web sites that the app scrapes, since there is no internet here:
 * the tracking site's TrackingResults.aspx and TrackStatus.aspx, and the rates site's rates.asp.
 * The app reaches it through the JVM's HTTP proxy setting (http.proxyHost, http.proxyPort), so it
 * keeps its URLs. Its pages are built from stubs/tracking.txt and stubs/rates.txt.
 * Start it from the project's root: java stubs/PostSites.java [port]   (port 8080 by default)
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PostSites {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Postal sites stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        List<String[]> items = read("tracking.txt"), rates = read("rates.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/TrackingResults.aspx", ex -> {
            String code = query(ex).get("trackcode");
            String[] item = find(items, 0, code);
            reply(ex, !code.matches("[A-Za-z0-9]+")
                    ? "<div id=\"leftcol\"><div><div><p>Please enter a valid tracking number.</p></div></div></div>"
                    : item == null
                    ? "<div id=\"leftcol\"><div><div><h2>Item tracking</h2><p>Apologies, we cannot find this item.</p></div></div></div>"
                    : "<table id=\"MainContent_Grid\"><tr><td>" + item[1] + "</td><td>" + item[2].split(";")[0] + "</td></tr></table>");
        });
        server.createContext("/TrackStatus.aspx", ex -> {
            String[] item = find(items, 1, query(ex).get("item"));
            StringBuilder page = new StringBuilder("<table class=\"resultView\"><tr><th>Status</th><th>Location</th><th>Date</th></tr>");
            for (int i = 2; item != null && i < item.length; i++) {
                page.append("<tr><td>").append(item[i].replace(";", "</td><td>")).append("</td></tr>");
            }
            reply(ex, page.append("</table>").toString());
        });
        server.createContext("/rates.asp", ex -> reply(ex, rates(rates, query(ex))));
        server.start();
        return server;
    }

    /** One row for each service that the zone offers for the item type and weight, when the country lies in the zone. */
    static String rates(List<String[]> table, Map<String, String> q) {
        String zone = q.get("zone"), type = q.get("item_type");
        double weight = Double.parseDouble(q.get("weight"));
        int band = -1;
        boolean countryInZone = false;
        Map<String, Double> vat = new HashMap<>();
        for (String[] row : table) {
            if (row[0].equals("band") && row[1].equals(type)) {
                for (int i = row.length - 1; i >= 2 && weight <= Double.parseDouble(row[i]); i--) {
                    band = i - 2;
                }
            } else if (row[0].equals("vat")) {
                vat.put(row[1], Double.parseDouble(row[2]));
            } else if (row[0].equals("country") && row[1].equals(zone)) {
                countryInZone = Arrays.asList(row[2].split(" ")).contains(q.get("country"));
            }
        }
        StringBuilder page = new StringBuilder("<div class=\"sub-content\"><table><tr><th>Service</th><th>Rate</th><th>VAT</th><th>Total</th></tr>");
        for (String[] row : table) {
            if (countryInZone && band >= 0 && row[0].equals(zone) && row[1].equals(type)) {
                double rate = Double.parseDouble(row[3 + band]);
                double tax = Math.round(rate * vat.getOrDefault(row[2], 0.0)) / 100.0;
                page.append(String.format(Locale.ROOT, "<tr><td><img src=\"../images/%s.gif\"></td><td align=\"right\">€%.2f</td>"
                        + "<td align=\"right\">€%.2f</td><td align=\"right\">€%.2f</td></tr>", row[2], rate, tax, rate + tax));
            }
        }
        return page.append("</table></div>").toString();
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return q;
    }

    static String[] find(List<String[]> rows, int column, String value) {
        for (String[] row : rows) {
            if (row[column].equals(value)) {
                return row;
            }
        }
        return null;
    }

    static List<String[]> read(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("stubs", name))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\\|"));
            }
        }
        return rows;
    }

    static void reply(HttpExchange ex, String body) throws IOException {
        byte[] page = ("<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>").getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, page.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(page);
        }
    }
}
