// Stand-in for the two Google web services the app calls (Directions and Places nearby search),
// which can't be had here: answers computed from each request, served by LocalServer.
package com.norvovio.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <b>Directions</b> ({@value #DIRECTIONS_PATH}): {@code origin} and {@code destination} as
 * {@code lat,lng}, {@code mode} ({@code driving} when absent, {@code walking}, {@code bicycling},
 * {@code transit}), {@code units} ({@code metric} when absent, or {@code imperial}). The answer is a
 * straight-line route: one route, one leg, one step from origin to destination; the distance is the
 * great-circle distance, the duration that distance at the mode's speed ({@link #speedKmh}). Equal
 * endpoints give {@code ZERO_RESULTS}; a missing endpoint {@code INVALID_REQUEST}; an endpoint that
 * is not a coordinate {@code NOT_FOUND} (nothing is geocoded). Walking and bicycling routes carry
 * the beta warning the real service gives. Addresses are the vicinity of a place of the places file
 * within {@value #ADDRESS_RADIUS_M} m of the endpoint, else the coordinates.
 * <p>
 * <b>Nearby search</b> ({@value #NEARBY_SEARCH_PATH}): {@code location} ({@code lat,lng}),
 * {@code radius} (metres, 1..50000), optional {@code keyword} (every word must occur in the
 * place's name, vicinity or types, ignoring case and accents) and {@code types}/{@code type} (the
 * place has one of the {@code |}-separated types; every place counts as an {@code establishment}).
 * The places are read from {@value #PLACES_FILE} in the data folder, a JSON array of
 * {@code {"name", "vicinity", "lat", "lng", "types": [...]}} with optional {@code "rating"} and
 * {@code "icon"}. Matches are sorted by distance, at most 20; none gives {@code ZERO_RESULTS}.
 * <p>
 * Both answer in English whatever {@code language} asks; {@code key} and {@code sensor} are ignored.
 * Answers are written with Gson; empty lists are ArrayLists, as Gson 2.8.5 cannot build
 * {@code Collections.emptyList()}'s class on Java 17.
 */
final class GoogleApis {

    static final String DIRECTIONS_PATH = "/maps/api/directions/json";
    static final String NEARBY_SEARCH_PATH = "/maps/api/place/nearbysearch/json";
    static final String PLACES_FILE = "places.json";

    static final int ADDRESS_RADIUS_M = 75;
    private static final int MAX_RESULTS = 20;
    private static final int MAX_RADIUS_M = 50000;

    /** Mean Earth radius in metres, the one android-maps-utils uses. */
    static final double EARTH_RADIUS_M = 6371009.0;

    private final File dataDir;

    GoogleApis(File dataDir) {
        this.dataDir = dataDir;
    }

    // ---- directions

    /** Average speed of a travel mode in km/h. */
    static double speedKmh(String mode) {
        switch (mode) {
            case "walking":
                return 5.0;
            case "bicycling":
                return 15.0;
            case "transit":
                return 25.0;
            default:
                return 40.0;
        }
    }

    String directions(Map<String, String> query) {
        Map<String, Object> answer = new LinkedHashMap<>();
        String originText = query.get("origin");
        String destinationText = query.get("destination");
        if (isBlank(originText) || isBlank(destinationText)) {
            return status(answer, "INVALID_REQUEST", "routes");
        }
        double[] origin = parseLatLng(originText);
        double[] destination = parseLatLng(destinationText);
        if (origin == null || destination == null) {
            return status(answer, "NOT_FOUND", "routes");
        }
        String mode = query.getOrDefault("mode", "driving").toLowerCase(Locale.ROOT);
        if (!Arrays.asList("driving", "walking", "bicycling", "transit").contains(mode)) {
            return status(answer, "INVALID_REQUEST", "routes");
        }
        boolean imperial = "imperial".equalsIgnoreCase(query.get("units"));

        long meters = Math.round(distance(origin, destination));
        if (meters == 0) {
            return status(answer, "ZERO_RESULTS", "routes");
        }
        long seconds = Math.round(meters / (speedKmh(mode) / 3.6));

        List<Map<String, Object>> places = loadPlaces();
        String startAddress = address(origin, places);
        String endAddress = address(destination, places);
        String polyline = encodePolyline(Arrays.asList(origin, destination));

        Map<String, Object> step = new LinkedHashMap<>();
        step.put("distance", valueText(meters, distanceText(meters, imperial)));
        step.put("duration", valueText(seconds, durationText(seconds)));
        step.put("end_location", location(destination));
        step.put("html_instructions", "Head <b>" + compassPoint(bearing(origin, destination)) + "</b> toward <b>"
                + escapeHtml(endAddress) + "</b>");
        step.put("polyline", Collections.singletonMap("points", polyline));
        step.put("start_location", location(origin));
        step.put("travel_mode", mode.toUpperCase(Locale.ROOT));

        Map<String, Object> leg = new LinkedHashMap<>();
        leg.put("distance", valueText(meters, distanceText(meters, imperial)));
        leg.put("duration", valueText(seconds, durationText(seconds)));
        leg.put("end_address", endAddress);
        leg.put("end_location", location(destination));
        leg.put("start_address", startAddress);
        leg.put("start_location", location(origin));
        leg.put("steps", Collections.singletonList(step));
        leg.put("via_waypoint", new ArrayList<>());

        Map<String, Object> bounds = new LinkedHashMap<>();
        bounds.put("northeast", location(new double[] {
                Math.max(origin[0], destination[0]), Math.max(origin[1], destination[1]) }));
        bounds.put("southwest", location(new double[] {
                Math.min(origin[0], destination[0]), Math.min(origin[1], destination[1]) }));

        List<String> warnings = new ArrayList<>();
        if ("walking".equals(mode)) {
            warnings.add("Walking directions are in beta. Use caution \u2013 This route may be missing sidewalks or pedestrian paths.");
        } else if ("bicycling".equals(mode)) {
            warnings.add("Bicycling directions are in beta. Use caution \u2013 This route may contain streets that aren't suited for bicycling.");
        }

        Map<String, Object> route = new LinkedHashMap<>();
        route.put("bounds", bounds);
        route.put("copyrights", "Local stand-in server: straight-line routes");
        route.put("legs", Collections.singletonList(leg));
        route.put("overview_polyline", Collections.singletonMap("points", polyline));
        route.put("summary", "straight line");
        route.put("warnings", warnings);
        route.put("waypoint_order", new ArrayList<>());

        answer.put("routes", Collections.singletonList(route));
        answer.put("status", "OK");
        return new Gson().toJson(answer);
    }

    private static String status(Map<String, Object> answer, String status, String listName) {
        answer.put(listName, new ArrayList<>());
        answer.put("status", status);
        return new Gson().toJson(answer);
    }

    private static Map<String, Object> valueText(long value, String text) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("text", text);
        map.put("value", value);
        return map;
    }

    private static Map<String, Object> location(double[] latLng) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("lat", latLng[0]);
        map.put("lng", latLng[1]);
        return map;
    }

    /** "350 m", "1.2 km", "12 km"; imperial "900 ft", "0.7 mi", "12 mi". */
    static String distanceText(long meters, boolean imperial) {
        if (imperial) {
            double miles = meters / 1609.344;
            if (miles < 0.1) {
                return Math.round(meters * 3.28084) + " ft";
            }
            return miles < 10 ? String.format(Locale.US, "%.1f mi", miles) : Math.round(miles) + " mi";
        }
        if (meters < 1000) {
            return meters + " m";
        }
        double km = meters / 1000.0;
        return km < 10 ? String.format(Locale.US, "%.1f km", km) : Math.round(km) + " km";
    }

    /** "1 min", "25 mins", "1 hour 5 mins", "2 days 3 hours". */
    static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        long days = minutes / (24 * 60);
        long hours = minutes / 60 % 24;
        long mins = minutes % 60;
        if (days > 0) {
            return plural(days, "day") + (hours > 0 ? " " + plural(hours, "hour") : "");
        }
        if (hours > 0) {
            return plural(hours, "hour") + (mins > 0 ? " " + plural(mins, "min") : "");
        }
        return plural(mins, "min");
    }

    private static String plural(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s");
    }

    static String compassPoint(double bearing) {
        String[] points = { "north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest" };
        return points[(int) Math.round(((bearing % 360) + 360) % 360 / 45.0) % 8];
    }

    /** Initial bearing from a to b in degrees clockwise from north. */
    static double bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return Math.toDegrees(Math.atan2(y, x));
    }

    /** The vicinity of the nearest place within ADDRESS_RADIUS_M, else the coordinates. */
    private static String address(double[] point, List<Map<String, Object>> places) {
        String best = null;
        double bestDistance = ADDRESS_RADIUS_M;
        for (Map<String, Object> place : places) {
            double d = distance(point, placeLatLng(place));
            Object vicinity = place.get("vicinity");
            if (d <= bestDistance && vicinity instanceof String) {
                bestDistance = d;
                best = (String) vicinity;
            }
        }
        return best != null ? best : String.format(Locale.US, "%.5f, %.5f", point[0], point[1]);
    }

    /** Google's encoded polyline format, 1e-5 degree precision. */
    static String encodePolyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long prevLat = 0;
        long prevLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(lat - prevLat, out);
            encodeValue(lng - prevLng, out);
            prevLat = lat;
            prevLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : (value << 1);
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    // ---- nearby search

    String nearbySearch(Map<String, String> query) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("html_attributions", new ArrayList<>());
        double[] center = parseLatLng(query.get("location"));
        double radius;
        try {
            radius = Double.parseDouble(query.getOrDefault("radius", ""));
        } catch (NumberFormatException e) {
            radius = -1;
        }
        if (center == null || radius <= 0 || radius > MAX_RADIUS_M) {
            return status(answer, "INVALID_REQUEST", "results");
        }
        List<String> words = words(query.get("keyword"));
        String typesText = query.containsKey("types") ? query.get("types") : query.get("type");
        List<String> types = new ArrayList<>();
        if (!isBlank(typesText)) {
            for (String type : typesText.split("\\|")) {
                if (!type.trim().isEmpty()) {
                    types.add(type.trim().toLowerCase(Locale.ROOT));
                }
            }
        }

        List<Object[]> matches = new ArrayList<>();
        for (Map<String, Object> place : loadPlaces()) {
            double d = distance(center, placeLatLng(place));
            if (d > radius) {
                continue;
            }
            List<String> placeTypes = placeTypes(place);
            if (!types.isEmpty() && Collections.disjoint(types, placeTypes)) {
                continue;
            }
            String text = normalize(str(place.get("name")) + " " + str(place.get("vicinity")) + " "
                    + String.join(" ", placeTypes).replace('_', ' '));
            boolean all = true;
            for (String word : words) {
                if (!text.contains(word)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                matches.add(new Object[] { d, place });
            }
        }
        if (matches.isEmpty()) {
            return status(answer, "ZERO_RESULTS", "results");
        }
        matches.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));

        List<Map<String, Object>> results = new ArrayList<>();
        for (Object[] match : matches.subList(0, Math.min(MAX_RESULTS, matches.size()))) {
            @SuppressWarnings("unchecked")
            Map<String, Object> place = (Map<String, Object>) match[1];
            double[] latLng = placeLatLng(place);
            String id = placeId(place, latLng);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("geometry", Collections.singletonMap("location", location(latLng)));
            if (place.get("icon") instanceof String) {
                result.put("icon", place.get("icon"));
            }
            result.put("id", id);
            result.put("name", str(place.get("name")));
            result.put("place_id", id);
            if (place.get("rating") instanceof Number) {
                result.put("rating", place.get("rating"));
            }
            result.put("reference", id);
            result.put("types", placeTypes(place));
            result.put("vicinity", str(place.get("vicinity")));
            results.add(result);
        }
        answer.put("results", results);
        answer.put("status", "OK");
        return new Gson().toJson(answer);
    }

    /** The file's types, then "establishment" when not among them. */
    private static List<String> placeTypes(Map<String, Object> place) {
        List<String> types = new ArrayList<>();
        if (place.get("types") instanceof List) {
            for (Object type : (List<?>) place.get("types")) {
                types.add(String.valueOf(type).toLowerCase(Locale.ROOT));
            }
        }
        if (!types.contains("establishment")) {
            types.add("establishment");
        }
        return types;
    }

    private static String placeId(Map<String, Object> place, double[] latLng) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                    (str(place.get("name")) + "@" + latLng[0] + "," + latLng[1]).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static double[] placeLatLng(Map<String, Object> place) {
        Object lat = place.get("lat");
        Object lng = place.get("lng");
        if (lat instanceof Number && lng instanceof Number) {
            return new double[] { ((Number) lat).doubleValue(), ((Number) lng).doubleValue() };
        }
        return new double[] { Double.NaN, Double.NaN };
    }

    /** The places file, or no places when it is missing or unreadable. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> loadPlaces() {
        File file = new File(dataDir, PLACES_FILE);
        if (!file.isFile()) {
            return Collections.emptyList();
        }
        try {
            Object parsed = new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Object.class);
            List<Map<String, Object>> places = new ArrayList<>();
            if (parsed instanceof List) {
                for (Object item : (List<Object>) parsed) {
                    if (item instanceof Map) {
                        places.add((Map<String, Object>) item);
                    }
                }
            }
            return places;
        } catch (IOException | JsonParseException e) {
            System.out.println("[local-server] can't read " + file + ": " + e);
            return Collections.emptyList();
        }
    }

    // ---- helpers

    /** Great-circle distance in metres (haversine); NaN coordinates give NaN. */
    static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** "45.5,-73.56" (spaces allowed) to {lat, lng}; null when not two numbers in range. */
    static double[] parseLatLng(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180 || Double.isNaN(lat) || Double.isNaN(lng)) {
                return null;
            }
            return new double[] { lat, lng };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        if (text != null) {
            for (String word : normalize(text).split("[\\s,]+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
        }
        return words;
    }

    /** Lower case without accents. */
    static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
