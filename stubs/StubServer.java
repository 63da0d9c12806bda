// Stand-in for the app's backend server, which can't be had. Serves /Vpn/GetVps,
// /Vpn/SaveGoldCoin and /Vpn/SaveAdRecord with the app's AES/Base64 envelope.
// Run from the repo root: java stubs/StubServer.java PORT [DATAFILE]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    static final SecretKeySpec KEY = new SecretKeySpec(
            Arrays.copyOf("YOUR_AES_KEY".getBytes(StandardCharsets.UTF_8), 16), "AES");
    static final Map<String, Long> coins = new ConcurrentHashMap<>();
    static final Map<String, String> checkCodes = new ConcurrentHashMap<>();
    static String servers;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        servers = Files.readString(Path.of(args.length > 1 ? args[1] : "stubs/servers.json")).trim();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Stub server on http://localhost:" + server.getAddress().getPort() + "/");
        System.out.flush();
    }

    static void handle(HttpExchange ex) {
        String reply;
        try {
            reply = answer(ex);
        } catch (Exception e) {
            reply = fail("bad request");
        }
        try (ex) {
            byte[] body = crypt(Cipher.ENCRYPT_MODE, reply);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            // client went away; nothing to do
        }
    }

    static String answer(HttpExchange ex) throws Exception {
        Map<String, String> p;
        if (ex.getRequestMethod().equals("POST")) {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String data = parseQuery(form).get("data");
            if (data == null) return fail("missing data");
            try {
                p = parseParams(new String(crypt(Cipher.DECRYPT_MODE, data), StandardCharsets.UTF_8));
            } catch (Exception e) {
                return fail("bad data");
            }
        } else {
            p = parseQuery(ex.getRequestURI().getRawQuery());
        }
        String method = ex.getRequestURI().getPath().replaceFirst("^/Vpn/", "");
        String machine = p.getOrDefault("machinecode", "");
        switch (method) {
            case "GetVps":
                if (machine.isEmpty()) return fail("missing machinecode");
                return ok(quote(servers));
            case "SaveGoldCoin":
                if (!ex.getRequestMethod().equals("POST")) return fail("POST required");
                if (machine.isEmpty()) return fail("missing machinecode");
                if (p.getOrDefault("source", "").isEmpty()) return fail("missing source");
                String gold = p.getOrDefault("goldCoin", "");
                if (gold.isEmpty()) return fail("missing goldCoin");
                long add;
                try {
                    add = Long.parseLong(gold);
                } catch (NumberFormatException e) {
                    return fail("goldCoin is not an integer");
                }
                return ok("{\"MyGoldCoin\":" + coins.merge(machine, add, Long::sum) + "}");
            case "SaveAdRecord":
                if (!ex.getRequestMethod().equals("POST")) return fail("POST required");
                if (machine.isEmpty()) return fail("missing machinecode");
                String given = p.get("checkcode");
                if (given == null) return fail("missing checkcode");
                String code = UUID.randomUUID().toString().replace("-", "");
                // Atomically swap in the new code only if the given one is the current one.
                boolean[] matched = {false};
                checkCodes.compute(machine, (k, old) -> {
                    matched[0] = given.equals(old == null ? "" : old);
                    return matched[0] ? code : old;
                });
                if (!matched[0]) return fail("wrong checkcode");
                return ok("{\"CheckCode\":" + quote(code) + "}");
            default:
                return fail("unknown method " + method);
        }
    }

    static String ok(String dtData) {
        return "{\"isSuccess\":true,\"msg\":\"\",\"dtData\":" + dtData + "}";
    }

    static String fail(String msg) {
        return "{\"isSuccess\":false,\"msg\":" + quote(msg) + ",\"dtData\":\"\"}";
    }

    static byte[] crypt(int mode, String text) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, KEY);
        if (mode == Cipher.ENCRYPT_MODE) {
            byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encode(enc);
        }
        return c.doFinal(Base64.getMimeDecoder().decode(text));
    }

    /** Parses a=1&b=2 (URL-encoded). */
    static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Parses the app's flat single-quoted object, e.g. {'a':'1','b':'x'} or {}. */
    static Map<String, String> parseParams(String s) {
        s = s.trim();
        if (!s.startsWith("{") || !s.endsWith("}")) throw new IllegalArgumentException("not an object");
        Map<String, String> m = new HashMap<>();
        String inner = s.substring(1, s.length() - 1).trim();
        if (inner.isEmpty()) return m;
        for (String pair : inner.split(",")) {
            String[] kv = pair.split(":", 2);
            if (kv.length != 2) throw new IllegalArgumentException("bad pair");
            m.put(unquote(kv[0]), unquote(kv[1]));
        }
        return m;
    }

    static String unquote(String s) {
        s = s.trim();
        if (s.length() < 2 || s.charAt(0) != '\'' || s.charAt(s.length() - 1) != '\'')
            throw new IllegalArgumentException("not quoted");
        return s.substring(1, s.length() - 1).replaceAll("\\\\(.)", "$1");
    }

    /** Writes s as a JSON string literal. */
    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
                    else b.append(ch);
            }
        }
        return b.append('"').toString();
    }
}
