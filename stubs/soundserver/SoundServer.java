// Stand-in for the sound server that the TestModule plug-in talks to (not the real server).
// Serves collected sounds, groups and voice models from a small JSON data file, generates
// the WAV tones and cover PNGs itself, and has a toy voice changer (pitch shift by resampling).
package soundserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public class SoundServer {

    // The data file, read with snake_case keys (page_size, group_id, change_rate, ...).
    static class Data { int pageSize; List<Group> groups; List<Sound> sounds; List<Model> models; }
    static class Group { int id; String name; }
    static class Sound { int id; String name; int groupId; double freq; double duration; }
    static class Model {
        int id; String name; String model; String changeRate; String rateFun; String coverColor;
        double freq; double duration; // the sample tone
    }

    static final int SAMPLE_RATE = 8000;
    static final Gson IN = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    static final Gson OUT = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    static final Pattern NUMBER = Pattern.compile("[+-]?\\d{1,6}(\\.\\d+)?");

    public static HttpServer start(int port, Path dataFile) throws IOException {
        Data data = load(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", ex -> {
            try {
                route(ex, data);
            } catch (Exception e) {
                e.printStackTrace();
                if (ex.getResponseCode() == -1) send(ex, 500, "text/plain", ("server error: " + e).getBytes(UTF_8));
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/soundserver/data.json");
        HttpServer server = start(port, data);
        System.out.println("sound server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static Data load(Path file) throws IOException {
        try {
            Data d = IN.fromJson(Files.readString(file), Data.class);
            if (d != null && d.groups != null && d.sounds != null && d.models != null && d.pageSize > 0) return d;
        } catch (JsonParseException e) {
            throw new IOException("bad data file " + file, e);
        }
        throw new IOException("incomplete data file " + file);
    }

    static void route(HttpExchange ex, Data d) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
        Integer page = toInt(q.getOrDefault("page", "1")), group = toInt(q.getOrDefault("group_id", "0"));
        boolean badQuery = page == null || page < 1 || group == null;
        List<Map<String, Object>> list = new ArrayList<>();
        switch (ex.getRequestMethod() + " " + path) {
            case "GET /api/sound/collectList":
            case "GET /api/sound_group/collectList":
                if (badQuery) {
                    json(ex, 200, 0, "page must be an int >= 1, group_id an int", List.of());
                    return;
                }
                if (path.startsWith("/api/sound/")) { // sounds, only group G's when group_id is given
                    for (Sound s : d.sounds) {
                        if (!q.containsKey("group_id") || s.groupId == group) {
                            list.add(map("id", s.id, "name", s.name, "soundUrl", base + "/files/sound/" + s.id + ".wav"));
                        }
                    }
                } else {
                    for (Group g : d.groups) list.add(map("id", g.id, "name", g.name));
                }
                json(ex, 200, 1, "ok", page(list, page, d.pageSize));
                return;
            case "GET /api/sound_model/list":
                for (Model m : d.models) {
                    list.add(map("id", m.id, "cover_image", base + "/files/cover/" + m.id + ".png",
                            "name", m.name, "url_file", base + "/files/sample/" + m.id + ".wav",
                            "change_rate", m.changeRate, "model", m.model, "rate_fun", m.rateFun));
                }
                json(ex, 200, 1, "ok", list);
                return;
            case "POST /api/sound_model/check": {
                String problem = validate(d, body(ex));
                json(ex, 200, problem == null ? 1 : 0, problem == null ? "ok" : problem,
                        map("url", problem == null ? base + "/api/sound_model/convert" : ""));
                return;
            }
            case "POST /api/sound_model/convert": {
                JsonObject b = body(ex);
                String problem = validate(d, b);
                if (problem != null) {
                    send(ex, 400, "text/plain; charset=utf-8", problem.getBytes(UTF_8));
                    return;
                }
                byte[] out = Wav.parse(decode(str(b, "wavbs64"))).shift(Double.parseDouble(str(b, "rate_fun").trim()));
                send(ex, 200, "text/plain; charset=us-ascii", Base64.getEncoder().encode(out));
                return;
            }
            default:
                byte[] file = path.startsWith("/files/") ? file(d, path.substring(7)) : null;
                if (file != null && ex.getRequestMethod().equals("GET")) {
                    send(ex, 200, path.endsWith(".png") ? "image/png" : "audio/wav", file);
                } else {
                    json(ex, 404, 0, "not found: " + path, null);
                }
        }
    }

    // The generated file with the given name (e.g. "sound/3.wav"), or null.
    static byte[] file(Data d, String name) throws IOException {
        for (Sound s : d.sounds) {
            if (name.equals("sound/" + s.id + ".wav")) return tone(s.freq, s.duration);
        }
        for (Model m : d.models) {
            if (name.equals("sample/" + m.id + ".wav")) return tone(m.freq, m.duration);
            if (name.equals("cover/" + m.id + ".png")) return cover(m.coverColor);
        }
        return null;
    }

    // Why a check/convert body is bad, or null when it is fine.
    static String validate(Data d, JsonObject b) {
        if (b == null) return "body is not a JSON object";
        String id = str(b, "modelid");
        if (d.models.stream().noneMatch(m -> id.equals(m.model))) return "unknown model: " + id;
        String rate = str(b, "rate_fun").trim();
        if (!NUMBER.matcher(rate).matches()) return "rate_fun is not a number: " + rate;
        if (Wav.parse(decode(str(b, "wavbs64"))) == null) return "wavbs64 is not a PCM WAV";
        return null;
    }

    // A PCM WAV file: its raw fmt chunk, bytes per frame, and sample data.
    static final class Wav {
        byte[] fmt, data;
        int frameSize;

        static Wav parse(byte[] b) {
            if (b == null || b.length < 12 || !tag(b, 0).equals("RIFF") || !tag(b, 8).equals("WAVE")) return null;
            ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            Wav w = new Wav();
            for (long pos = 12; pos + 8 <= b.length; ) { // walk the chunks; a short last chunk is cut off
                long len = bb.getInt((int) pos + 4) & 0xffffffffL;
                int start = (int) pos + 8, end = (int) Math.min(b.length, start + len);
                if (tag(b, (int) pos).equals("fmt ")) w.fmt = Arrays.copyOfRange(b, start, end);
                if (tag(b, (int) pos).equals("data")) w.data = Arrays.copyOfRange(b, start, end);
                pos = start + len + (len & 1);
            }
            if (w.fmt == null || w.fmt.length < 16 || w.data == null) return null;
            ByteBuffer f = ByteBuffer.wrap(w.fmt).order(ByteOrder.LITTLE_ENDIAN);
            w.frameSize = f.getShort(12) & 0xffff; // block align
            return f.getShort(0) == 1 && w.frameSize > 0 ? w : null; // format tag 1 = PCM
        }

        // Shifts by the given semitones: resamples frames by 2^(s/12), nearest frame, same format.
        byte[] shift(double semitones) {
            double factor = Math.pow(2, semitones / 12);
            int frames = data.length / frameSize, n = (int) (frames / factor);
            byte[] out = new byte[n * frameSize];
            for (int i = 0; i < n; i++) {
                System.arraycopy(data, Math.min(frames - 1, (int) (i * factor)) * frameSize, out, i * frameSize, frameSize);
            }
            return build(fmt, out);
        }

        static byte[] build(byte[] fmt, byte[] data) {
            int fmtPad = fmt.length & 1;
            ByteBuffer b = ByteBuffer.allocate(28 + fmt.length + fmtPad + data.length + (data.length & 1))
                    .order(ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes(US_ASCII)).putInt(b.capacity() - 8).put("WAVE".getBytes(US_ASCII));
            b.put("fmt ".getBytes(US_ASCII)).putInt(fmt.length).put(fmt).position(b.position() + fmtPad);
            b.put("data".getBytes(US_ASCII)).putInt(data.length).put(data);
            return b.array();
        }
    }

    // A 16-bit mono PCM sine tone.
    static byte[] tone(double freq, double seconds) {
        int n = (int) (SAMPLE_RATE * seconds);
        ByteBuffer pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) pcm.putShort((short) (Math.sin(2 * Math.PI * freq * i / SAMPLE_RATE) * 12000));
        ByteBuffer fmt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        return Wav.build(fmt.array(), pcm.array());
    }

    // A 64x64 PNG with one solid circle in the given colour.
    static byte[] cover(String color) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(color));
        g.fillOval(8, 8, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- small helpers ----

    static byte[] decode(String b64) {
        try {
            return Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        long from = (long) (page - 1) * size;
        return from >= all.size() ? List.of() : all.subList((int) from, (int) Math.min(all.size(), from + size));
    }

    static JsonObject body(HttpExchange ex) throws IOException {
        try {
            JsonElement e = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), UTF_8), URLDecoder.decode(part.substring(eq + 1), UTF_8));
        }
        return q;
    }

    static Integer toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static void json(HttpExchange ex, int status, int code, String msg, Object data) throws IOException {
        send(ex, status, "application/json; charset=utf-8", OUT.toJson(map("code", code, "msg", msg, "data", data)).getBytes(UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    static String tag(byte[] b, int at) {
        return at + 4 <= b.length ? new String(b, at, 4, US_ASCII) : "";
    }
}
