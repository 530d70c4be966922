/*
 * Stand-in for the data behind the app's CRM web services and business-card service (servers
 * that can't be had here): everything the stand-in server holds, in memory, loaded from
 * seed.json. The collections are public so tests can read (and arrange) them directly.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Store {

    /** R.string.date_time_format, always UTC. */
    public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    /** R.string.date_format. */
    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    public final Map<String, Object> settings;
    public final Map<String, Object> labels;
    public final Map<String, Object> metaLabels;
    public final Map<String, Object> customItems;
    public final List<Map<String, Object>> users;
    public final List<Map<String, Object>> groups;
    public final List<Map<String, Object>> timeZones;
    public final List<Map<String, Object>> reportTypes;
    public final List<Map<String, Object>> reportFormats;
    public final List<Map<String, Object>> companies;
    public final List<Map<String, Object>> branches;
    /** Customer persons (the app's "Customers"). */
    public final List<Map<String, Object>> persons;
    public final List<Map<String, Object>> reports;
    public final List<Map<String, Object>> operations;
    public final List<Map<String, Object>> todos;
    public final List<Map<String, Object>> schedules;
    /** Business cards registered on the CRM side (ws_upload_business_card). */
    public final List<Map<String, Object>> businessCards;
    public final List<Map<String, Object>> customerSearchSaves;
    public final List<Map<String, Object>> reportSearchSaves;
    public final List<Map<String, Object>> colorPalette;
    public final List<Map<String, Object>> colorConfs;
    /** UUIDs handed out by ws_create_application_uuid. */
    public final List<String> applicationUuids = new ArrayList<>();
    /** Picture UUID → full image bytes (JPEG as uploaded). */
    public final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    /** Picture UUID → thumbnail bytes. */
    public final Map<String, byte[]> thumbnails = new ConcurrentHashMap<>();
    /** Business-card service: scan lots (SendID, SessionValue, params, CardIDs, Finished). */
    public final List<Map<String, Object>> scanLots = new ArrayList<>();
    /** Business-card service: cards (CardID, SendID, Front/Back bytes under "FrontImage"/"BackImage"). */
    public final List<Map<String, Object>> scannedCards = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private Store(Map<String, Object> seed) {
        settings = (Map<String, Object>) seed.getOrDefault("settings", new LinkedHashMap<>());
        labels = (Map<String, Object>) seed.getOrDefault("labels", new LinkedHashMap<>());
        metaLabels = (Map<String, Object>) seed.getOrDefault("metaLabels", new LinkedHashMap<>());
        customItems = (Map<String, Object>) seed.getOrDefault("customItems", new LinkedHashMap<>());
        users = list(seed, "users");
        groups = list(seed, "groups");
        timeZones = list(seed, "timeZones");
        reportTypes = list(seed, "reportTypes");
        reportFormats = list(seed, "reportFormats");
        companies = list(seed, "companies");
        branches = list(seed, "branches");
        persons = list(seed, "persons");
        reports = list(seed, "reports");
        operations = list(seed, "operations");
        todos = list(seed, "todos");
        schedules = list(seed, "schedules");
        businessCards = list(seed, "businessCards");
        customerSearchSaves = list(seed, "customerSearchSaves");
        reportSearchSaves = list(seed, "reportSearchSaves");
        colorPalette = list(seed, "colorPalette");
        colorConfs = list(seed, "colorConfs");
        for (Map<String, Object> p : list(seed, "pictures")) {
            byte[] img = makeJpeg(n(p, "Width").intValue(), n(p, "Height").intValue(), s(p, "Color"));
            pictures.put(s(p, "PictureUUID"), img);
            thumbnails.put(s(p, "PictureUUID"), makeJpeg(32, 24, s(p, "Color")));
        }
    }

    public static Store load(Path seedFile) throws IOException {
        Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
        Map<String, Object> seed = gson.fromJson(Files.readString(seedFile, StandardCharsets.UTF_8),
                new TypeToken<Map<String, Object>>() {}.getType());
        return new Store(seed);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> seed, String key) {
        Object v = seed.get(key);
        return v instanceof List ? new ArrayList<>((List<Map<String, Object>>) v) : new ArrayList<>();
    }

    // ------------------------------------------------------------------ finders

    public Map<String, Object> find(List<Map<String, Object>> list, String key, String value) {
        if (value == null || value.isEmpty()) return null;
        for (Map<String, Object> m : list) if (value.equals(s(m, key))) return m;
        return null;
    }

    public Map<String, Object> user(String uuid) { return find(users, "UserUUID", uuid); }
    public Map<String, Object> userByLogin(String loginId) { return find(users, "LoginId", loginId); }
    public Map<String, Object> company(String uuid) { return find(companies, "CustomerCompanyUUID", uuid); }
    public Map<String, Object> branch(String uuid) { return find(branches, "CustomerBranchUUID", uuid); }
    public Map<String, Object> person(String uuid) { return find(persons, "CustomerUUID", uuid); }
    public Map<String, Object> report(String uuid) { return find(reports, "ReportUUID", uuid); }
    public Map<String, Object> operation(String uuid) { return find(operations, "OperationUUID", uuid); }
    public Map<String, Object> todo(String uuid) { return find(todos, "ToDoUUID", uuid); }
    public Map<String, Object> schedule(String uuid) { return find(schedules, "ScheduleUUID", uuid); }
    public Map<String, Object> group(String uuid) { return find(groups, "GroupUUID", uuid); }
    public Map<String, Object> format(String uuid) { return find(reportFormats, "FormatUUID", uuid); }

    public Map<String, Object> reportType(long id) {
        for (Map<String, Object> t : reportTypes) if (n(t, "Id").longValue() == id) return t;
        return null;
    }

    public Map<String, Object> todoOfReport(String reportUUID) { return find(todos, "ReportUUID", reportUUID); }

    // ------------------------------------------------------------------ value helpers

    /** The string at key, "" for null or absent; numbers print without ".0" when whole. */
    public static String s(Map<String, ?> m, String key) {
        Object v = m == null ? null : m.get(key);
        if (v == null) return "";
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
        return v.toString();
    }

    /** The number at key, 0 for anything else (strings that parse are taken). */
    public static Number n(Map<String, ?> m, String key) {
        Object v = m == null ? null : m.get(key);
        if (v instanceof Number) return (Number) v;
        Double d = num(v == null ? "" : v.toString());
        return d == null ? 0 : d;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> l(Map<String, ?> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> mp(Map<String, ?> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    static Double num(String s) {
        try {
            return s == null || s.isBlank() ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A whole number stays a Long, so it prints as 3 and not 3.0. */
    static Number tidy(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Number) (long) d : (Number) d;
    }

    // ------------------------------------------------------------------ dates

    public static String nowUtc() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DATE_TIME);
    }

    /** A date_time_format string (UTC) or null. */
    public static LocalDateTime parseDateTime(String s) {
        try {
            return s == null || s.length() < 19 ? null : LocalDateTime.parse(s.substring(0, 19), DATE_TIME);
        } catch (Exception e) {
            return null;
        }
    }

    /** A date_format string (extra text after the date, e.g. a time, is ignored) or null. */
    public static LocalDate parseDate(String s) {
        try {
            return s == null || s.length() < 10 ? null : LocalDate.parse(s.substring(0, 10).replace('-', '/'), DATE);
        } catch (Exception e) {
            return null;
        }
    }

    /** The local date in zone of a UTC date-time string, or null. */
    public static LocalDate localDate(String utc, ZoneId zone) {
        LocalDateTime t = parseDateTime(utc);
        return t == null ? null : t.atOffset(ZoneOffset.UTC).atZoneSameInstant(zone).toLocalDate();
    }

    // ------------------------------------------------------------------ pictures

    /** A small valid JPEG of one colour with a darker frame, made with javax.imageio. */
    public static byte[] makeJpeg(int w, int h, String hex) {
        try {
            BufferedImage img = new BufferedImage(Math.max(w, 2), Math.max(h, 2), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            Color c;
            try {
                c = new Color(Integer.parseInt(hex.replace("#", ""), 16));
            } catch (Exception e) {
                c = Color.LIGHT_GRAY;
            }
            g.setColor(c);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.setColor(c.darker());
            g.drawRect(0, 0, img.getWidth() - 1, img.getHeight() - 1);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
