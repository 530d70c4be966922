/*
 * Stand-in for the directions service (a server that can't be had here): GET
 * /directions/json?origin=lat,lng&destination=lat,lng&mode=walking|driving answers a route in
 * the JSON form CRMGMapManager reads (status, routes[0].legs[0].steps[].end_location), with an
 * encoded overview_polyline. Walking goes straight; driving follows the streets of a grid, so
 * it turns once at a corner and is longer. Computed from the points, no canned answer.
 */
package stubserver;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.CrmService.row;

final class Directions {

    private Directions() {
    }

    static Reply handle(Req r) {
        double[] from = point(r.p("origin")), to = point(r.p("destination"));
        // Any mode other than driving, such as bicycling or transit, is answered here as a walking
        // route, at walking speed and with WALKING steps, whereas the real directions service
        // plans those modes separately.
        String mode = r.p("mode").isEmpty() ? "driving" : r.p("mode").toLowerCase();
        Map<String, Object> body = new LinkedHashMap<>();
        // Only lat,lng pairs are accepted here, so an origin or destination given as address text
        // gets INVALID_REQUEST, where the real service would geocode it.
        if (from == null || to == null) {
            body.put("routes", List.of());
            body.put("status", "INVALID_REQUEST");
            body.put("error_message", "origin and destination must be lat,lng");
        } else {
            body.put("geocoded_waypoints", List.of());
            body.put("routes", List.of(route(from, to, mode)));
            body.put("status", "OK");
        }
        return Reply.text(200, "application/json; charset=UTF-8", StubServer.GSON.toJson(body));
    }

    private static double[] point(String s) {
        String[] p = s.split(",");
        if (p.length != 2) return null;
        Double lat = Store.num(p[0]), lng = Store.num(p[1]);
        if (lat == null || lng == null || Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
        return new double[]{lat, lng};
    }

    private static Map<String, Object> route(double[] from, double[] to, String mode) {
        boolean driving = mode.equals("driving");
        double speed = driving ? 30000 / 3600.0 : 4800 / 3600.0; // metres per second
        List<double[]> corners = new ArrayList<>();
        corners.add(from);
        if (driving && from[0] != to[0] && from[1] != to[1]) corners.add(new double[]{from[0], to[1]});
        corners.add(to);
        List<double[]> path = new ArrayList<>();
        path.add(from);
        List<Map<String, Object>> steps = new ArrayList<>();
        double total = 0;
        for (int c = 0; c + 1 < corners.size(); c++) {
            double[] a = corners.get(c), b = corners.get(c + 1);
            int parts = (int) Math.max(1, Math.min(8, Math.ceil(metres(a, b) / 300)));
            for (int i = 1; i <= parts; i++) {
                double[] p = path.get(path.size() - 1);
                double[] q = {a[0] + (b[0] - a[0]) * i / parts, a[1] + (b[1] - a[1]) * i / parts};
                double m = metres(p, q);
                total += m;
                steps.add(row("travel_mode", driving ? "DRIVING" : "WALKING", "start_location", loc(p), "end_location", loc(q),
                        "distance", distance(m), "duration", duration(m / speed),
                        "html_instructions", (i == 1 && c > 0 ? "Turn at the corner and head on" : "Head on") + " for " + Math.round(m) + " m",
                        "polyline", row("points", encode(List.of(p, q)))));
                path.add(q);
            }
        }
        // The start and end addresses are always empty in this stub, while the real service fills
        // them with the geocoded addresses of the endpoints.
        Map<String, Object> leg = row("start_location", loc(from), "end_location", loc(to),
                "start_address", "", "end_address", "", "distance", distance(total), "duration", duration(total / speed), "steps", steps);
        double minLat = Math.min(from[0], to[0]), maxLat = Math.max(from[0], to[0]);
        double minLng = Math.min(from[1], to[1]), maxLng = Math.max(from[1], to[1]);
        return row("summary", driving ? "driving route" : "walking route", "legs", List.of(leg),
                "overview_polyline", row("points", encode(path)),
                "bounds", row("northeast", loc(new double[]{maxLat, maxLng}), "southwest", loc(new double[]{minLat, minLng})),
                "warnings", List.of(), "waypoint_order", List.of(), "copyrights", "stand-in");
    }

    private static Map<String, Object> loc(double[] p) {
        return row("lat", p[0], "lng", p[1]);
    }

    private static Map<String, Object> distance(double m) {
        return row("text", m >= 1000 ? String.format("%.1f km", m / 1000) : Math.round(m) + " m", "value", Math.round(m));
    }

    private static Map<String, Object> duration(double sec) {
        long min = Math.max(1, Math.round(sec / 60));
        return row("text", min + (min == 1 ? " min" : " mins"), "value", Math.round(sec));
    }

    /** Great-circle distance in metres. */
    static double metres(double[] a, double[] b) {
        double r = 6371000, dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }

    /** The standard encoded-polyline algorithm (1e5 precision). */
    static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
