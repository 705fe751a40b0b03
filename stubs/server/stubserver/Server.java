// Stand-in for the app's outside servers (theme catalog and images, weather and its config, IP
// lookup, games), on this machine only. Run from the project's root: java stubs/server/stubserver/Server.java [port]
// It serves stubs/server/catalog.json and answers weather from src/main/assets/cities.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class Server {
    public static final int PORT = 8787;
    private static final Pattern CITY = Pattern.compile(
            "\"name\"\\s*:\\s*\"([^\"]+)\"\\s*,\\s*\"country\"\\s*:\\s*\"([A-Z]+)\"\\s*,\\s*\"coord\"\\s*:\\s*\\{\\s*\"lat\"\\s*:\\s*([-0-9.]+)\\s*,\\s*\"lon\"\\s*:\\s*([-0-9.]+)");
    /** The weather key this run issues; other keys get 401. */
    public final String key = "key-" + UUID.randomUUID().toString().substring(0, 8);
    private final String catalog;
    private final List<Object[]> cities = new ArrayList<>();
    private HttpServer http;

    public Server(Path root) throws IOException {
        catalog = Files.readString(root.resolve("stubs/server/catalog.json"));
        Matcher m = CITY.matcher(Files.readString(root.resolve("src/main/assets/cities.json")));
        while (m.find()) cities.add(new Object[]{m.group(1), m.group(2), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4))});
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(Path.of("."));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("stand-in server on http://127.0.0.1:" + server.http.getAddress().getPort());
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        try {
            if (path.equals("/themes/catalog.json")) {
                send(ex, 200, "application/json", catalog.replace("{base}", base));
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", image(path.substring(8, path.length() - 4)));
            } else if (path.equals("/uploads/cmmconfig/appconfig_main.json")) {
                send(ex, 200, "application/json", "{\"code\":\"" + key + "\",\"wcode\":\"" + key + "\"}");
            } else if (path.equals("/data/2.5/weather")) {
                // Only the key this run issues, also handed out by the config path, is accepted. A
                // real weather service accepts any key valid for its account, so here a key from
                // another run gets 401.
                if (!key.equals(q.get("appid"))) {
                    send(ex, 401, "application/json", "{\"cod\":401,\"message\":\"Invalid API key\"}");
                } else {
                    send(ex, 200, "application/json", weather(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), q.getOrDefault("units", "standard")));
                }
            } else if (path.equals("/json/ip")) {
                // Unlike a real IP lookup, no place is located. The caller's address string is
                // hashed onto the city list, so one address always gets the same city.
                Object[] c = cities.get(Math.floorMod(ex.getRemoteAddress().getAddress().getHostAddress().hashCode(), cities.size()));
                send(ex, 200, "application/json", String.format(java.util.Locale.ROOT,
                        "{\"location\":{\"latitude\":%s,\"longitude\":%s},\"city\":{\"names\":{\"en\":\"%s\"}},\"country\":{\"iso_code\":\"%s\"}}",
                        c[2], c[3], c[0], c[1]));
            } else if (path.equals("/games.json")) {
                send(ex, 200, "application/json", "{\"enable\":true,\"url\":\"" + base + "/games/index.html\"}");
            } else if (path.equals("/games/index.html")) {
                send(ex, 200, "text/html", "<!DOCTYPE html><html><body><h1>Games</h1><p>Pick a game to play.</p></body></html>");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "bad request: " + e);
        }
    }

    /**
     * Current weather at the nearest known city, worked out from latitude, longitude and the date.
     */
    String weather(double lat, double lon, String units) {
        // Unlike a real service, nothing is measured. The nearest city only supplies the name and
        // country, while temperature, clouds, humidity and sun times are computed from lat, lon
        // and the day of year, so a place gets the same conditions all day.
        Object[] city = cities.get(0);
        double best = Double.MAX_VALUE;
        for (Object[] c : cities) {
            double d = Math.pow((double) c[2] - lat, 2) + Math.pow(((double) c[3] - lon) * Math.cos(Math.toRadians(lat)), 2);
            if (d < best) {
                best = d;
                city = c;
            }
        }
        int day = LocalDate.now().getDayOfYear();
        double season = Math.cos(2 * Math.PI * (day - 196) / 365.0) * (lat >= 0 ? 1 : -1);
        double celsius = 28 - 0.45 * Math.abs(lat) + 10 * season * Math.abs(lat) / 60;
        int clouds = (int) Math.floorMod((long) Math.abs(lat * 13 + lon * 7 + day), 100L);
        int humidity = 35 + (int) Math.floorMod((long) Math.abs(lat * 7 + lon * 3), 55L);
        int id = clouds < 20 ? 800 : clouds < 50 ? 802 : clouds < 80 ? 804 : 500;
        String main = id == 800 ? "Clear" : id == 500 ? "Rain" : "Clouds";
        String description = id == 800 ? "clear sky" : id == 802 ? "scattered clouds" : id == 804 ? "overcast clouds" : "light rain";
        double declination = -23.44 * Math.cos(2 * Math.PI * (day + 10) / 365.0);
        double cosHour = -Math.tan(Math.toRadians(lat)) * Math.tan(Math.toRadians(declination));
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHour)))) / 15;
        long midnight = LocalDate.now().toEpochDay() * 86400L;
        double noon = 12 - lon / 15;
        long sunrise = midnight + (long) ((noon - halfDay) * 3600);
        long sunset = midnight + (long) ((noon + halfDay) * 3600);
        return String.format(java.util.Locale.ROOT,
                "{\"coord\":{\"lon\":%.4f,\"lat\":%.4f},\"weather\":[{\"id\":%d,\"main\":\"%s\",\"description\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f,\"feels_like\":%.2f,\"humidity\":%d},\"visibility\":%d,\"clouds\":{\"all\":%d},"
                        + "\"dt\":%d,\"sys\":{\"country\":\"%s\",\"sunrise\":%d,\"sunset\":%d},\"timezone\":%d,\"name\":\"%s\",\"cod\":200}",
                lon, lat, id, main, description, temperature(celsius, units), temperature(celsius - 2, units), humidity,
                10000 - clouds * 50, clouds, System.currentTimeMillis() / 1000, city[1], sunrise, sunset,
                Math.round(lon / 15) * 3600, city[0]);
    }

    private static double temperature(double celsius, String units) {
        if ("imperial".equalsIgnoreCase(units)) return celsius * 9 / 5 + 32;
        if ("metric".equalsIgnoreCase(units)) return celsius;
        return celsius + 273.15;
    }

    /**
     * A plain picture for an image name: one colour from the name, a lighter disc in it.
     */
    private static byte[] image(String name) throws IOException {
        boolean promo = name.endsWith("_promo");
        int w = promo ? 480 : name.endsWith("_icon") ? 96 : 240;
        int h = promo ? 240 : name.endsWith("_icon") ? 96 : 388;
        Color color = Color.getHSBColor(Math.floorMod(name.replaceAll("_.*", "").hashCode(), 360) / 360f, 0.6f, 0.8f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(color.brighter());
        int d = Math.min(w, h) / 2;
        g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
