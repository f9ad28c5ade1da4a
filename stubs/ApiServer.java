/*
 * ApiServer: a stand-in for the S7SH app's API server (https://api.service.example/api/v1/),
 * used by tests and local runs. Everything lives in memory and is lost on exit; the catalog,
 * coupons, payment methods, home/legal/runtime content come from a JSON data file.
 *
 * Start (JDK 17 single-file launcher, no libraries):
 *   java stubs/ApiServer.java <keystore.p12> <port> <catalog.json> [bind address, default 127.0.0.1]
 * The keystore is PKCS12, password "changeit", key alias "server". The server binds 127.0.0.1:<port>,
 * prints a line containing READY when it accepts requests, and logs one line per request:
 *   METHOD /path -> status
 * Codes it "sends" (registration, password reset, second factor, email/phone change) are never
 * returned to the app; they are logged as "CODE <email-or-phone> <purpose> <code>" and can be read
 * with GET /__stub/codes?to=<email|phone>. Other operator-side actions live under /__stub/ (see
 * the STUB section at the end of the file).
 *
 * Envelope: {"success":true,"message":"...","data":...,"meta":...} on success;
 * {"success":false,"message":"<Arabic>","code":"...","errors":{"field":["<Arabic>"]}} with 4xx.
 */

import com.sun.net.httpserver.*;
import java.io.*;
import java.math.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.*;

public class ApiServer {

    static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    static final SecureRandom RND = new SecureRandom();
    static final Object LOCK = new Object();
    static Map<String, Object> catalog;
    static State S;

    public static void main(String[] args) throws Exception {
        if (args.length < 3) { System.err.println("usage: java stubs/ApiServer.java <keystore.p12> <port> <catalog.json> [bind address, 127.0.0.1]"); System.exit(2); }
        String host = args.length > 3 ? args[3] : "127.0.0.1";
        catalog = map(Json.parse(Files.readString(Path.of(args[2]), StandardCharsets.UTF_8)));
        S = new State();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(host, Integer.parseInt(args[1])), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", ApiServer::exchange);
        registerRoutes();
        server.start();
        OUT.println("READY https://" + host + ":" + args[1] + "/api/v1/");
    }

    // ================================================================== JSON

    /** Compact JSON reader/writer: objects become LinkedHashMap, arrays ArrayList, numbers Long or BigDecimal. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) throw p.error();
            return v;
        }

        private IllegalArgumentException error() { return new IllegalArgumentException("bad JSON at " + i); }
        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void expect(char c) { if (!eat(c)) throw error(); }

        private Object value() {
            ws();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (eat('}')) return m;
                do { ws(); String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> a = new ArrayList<>();
                i++;
                if (eat(']')) return a;
                do a.add(value()); while (eat(','));
                expect(']');
                return a;
            }
            if (c == '"') return string();
            for (String lit : new String[]{"true", "false", "null"})
                if (s.startsWith(lit, i)) { i += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(start, i);
            try { return t.matches("-?\\d{1,18}") ? (Object) Long.parseLong(t) : new BigDecimal(t); }
            catch (NumberFormatException e) { throw error(); }
        }

        private String string() {
            if (i >= s.length() || s.charAt(i++) != '"') throw error();
            StringBuilder b = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) break;
                char e = s.charAt(i++);
                if (e == 'u' && i + 4 <= s.length()) { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(switch (e) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> e; });
            }
            throw error();
        }

        static String write(Object v) { StringBuilder b = new StringBuilder(); write(b, v); return b.toString(); }

        static void write(StringBuilder b, Object v) {
            if (v == null || v instanceof Boolean || v instanceof Integer || v instanceof Long) b.append(v);
            else if (v instanceof Number) b.append(new BigDecimal(v.toString()).toPlainString());
            else if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep); sep = ",";
                    quote(b, String.valueOf(e.getKey())); b.append(':'); write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof Collection) {
                b.append('[');
                String sep = "";
                for (Object o : (Collection<?>) v) { b.append(sep); sep = ","; write(b, o); }
                b.append(']');
            } else quote(b, v.toString());
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    // ================================================================== small helpers

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }
    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
    static List<Map<String, Object>> maps(Object o) { List<Map<String, Object>> r = new ArrayList<>(); for (Object x : list(o)) if (x instanceof Map) r.add(map(x)); return r; }
    static String str(Object o) { return o == null ? "" : o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString().trim(); }
    static long num(Object o, long def) {
        if (o instanceof Number) return ((Number) o).longValue();
        try { return o == null ? def : new BigDecimal(str(o)).longValue(); } catch (NumberFormatException e) { return def; }
    }
    static boolean bool(Object o, boolean def) {
        if (o instanceof Boolean) return (Boolean) o;
        if (o == null) return def;
        String t = str(o);
        return t.equals("1") || t.equalsIgnoreCase("true");
    }

    /** Ordered map from key/value pairs; null values are kept (they serialize as JSON null). */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) r.put((String) kv[k], kv[k + 1]);
        return r;
    }

    static Map<String, Object> copy(Map<String, Object> src) { return map(Json.parse(Json.write(src))); }

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    static String iso(long millis) { return ISO.format(OffsetDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneOffset.UTC)); }
    static String now() { return iso(System.currentTimeMillis()); }
    static long nowMs() { return System.currentTimeMillis(); }

    static String hex(int bytes) { byte[] b = new byte[bytes]; RND.nextBytes(b); return HexFormat.of().formatHex(b); }
    static String digits(int n) { StringBuilder b = new StringBuilder(); for (int k = 0; k < n; k++) b.append(RND.nextInt(10)); return b.toString(); }
    static String sha256(String s) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String money(long minor, int precision) { return BigDecimal.valueOf(minor, precision).toPlainString(); }
    static int precision() { return (int) num(map(catalog.get("currency")).get("precision"), 2); }
    static String currency() { return str(map(catalog.get("currency")).getOrDefault("code", "USD")); }
    static long toMinor(BigDecimal amount) { return amount.movePointRight(precision()).setScale(0, RoundingMode.HALF_UP).longValueExact(); }

    static BigDecimal decimal(String s) {
        if (s == null || !s.trim().matches("\\d{1,9}(\\.\\d{1,8})?")) return null;
        return new BigDecimal(s.trim());
    }

    static boolean validEmail(String e) { return e.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}") && e.length() <= 190; }

    /** Folds Arabic letter variants and case so search matches the way the app's own search does. */
    static String norm(String s) {
        String t = java.text.Normalizer.normalize(s == null ? "" : s, java.text.Normalizer.Form.NFKD)
            .replaceAll("[\\p{M}\u0640]", "").toLowerCase(Locale.ROOT)
            .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').replace('ى', 'ي').replace('ة', 'ه');
        return t.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    static String maskEmail(String e) {
        int at = e.indexOf('@');
        if (at < 1) return e;
        return e.substring(0, Math.min(2, at)) + "***" + e.substring(at);
    }

    static String maskPhone(String p) { return p.length() < 7 ? p : p.substring(0, 3) + "****" + p.substring(p.length() - 3); }

    static void log(String line) { OUT.println(line); }

    // ================================================================== errors, requests, responses

    static final class ApiError extends RuntimeException {
        final int status;
        final String code;
        final Map<String, Object> errors;
        Integer retryAfter;

        ApiError(int status, String code, String message, Map<String, Object> errors) {
            super(message);
            this.status = status; this.code = code; this.errors = errors;
        }
    }

    static ApiError fail(int status, String code, String message) { return new ApiError(status, code, message, null); }
    static ApiError notFound(String what) { return fail(404, "not_found", what + (FEMININE.contains(what) ? " غير موجودة." : " غير موجود.")); }
    static final Set<String> FEMININE = Set.of("التذكرة", "الحركة", "الخدمة", "الدعوة", "الرسالة", "الصفحة", "صورة المتابعة", "الصورة");
    static ApiError invalid(String field, String message) {
        return new ApiError(422, "validation_failed", message, m(field, List.of(message)));
    }
    static ApiError tooMany(int seconds) { return tooMany(seconds, "محاولات كثيرة. حاول لاحقًا."); }
    static ApiError tooMany(int seconds, String message) {
        ApiError e = fail(429, "too_many_attempts", message);
        e.retryAfter = seconds;
        return e;
    }

    /** Collects field errors so a request can report several at once. */
    static final class Errors {
        final Map<String, Object> map = new LinkedHashMap<>();
        void add(String field, String message) { map.putIfAbsent(field, new ArrayList<>(List.of(message))); }
        void throwIfAny() {
            if (map.isEmpty()) return;
            String first = str(list(map.values().iterator().next()).get(0));
            throw new ApiError(422, "validation_failed", first, map);
        }
    }

    static final class Part {
        String name, filename, contentType;
        byte[] data;
        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    static final class Req {
        final Map<String, String> params = new HashMap<>();
        Map<String, String> query = new HashMap<>();
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, Part> parts = new LinkedHashMap<>();
        Headers headers;
        Session session;
        Account account;

        String p(String k) { return params.get(k); }
        String q(String k) { return query.getOrDefault(k, "").trim(); }
        String s(String k) { Object v = body.get(k); return v instanceof Map || v instanceof List ? "" : str(v); }
        String raw(String k) { Object v = body.get(k); return v instanceof String ? (String) v : str(v); } // untrimmed (passwords)
        boolean b(String k) { return bool(body.get(k), false); }
        Map<String, Object> obj(String k) { return map(body.get(k)); }

        Account user() {
            if (account == null) throw fail(401, "unauthenticated", "انتهت جلسة تسجيل الدخول. سجّل الدخول من جديد.");
            return account;
        }

        /** A signed-in account whose registration is complete. */
        Account active() {
            Account a = user();
            if (!a.status.equals("active"))
                throw fail(403, "registration_verification_required", "أكمل توثيق حسابك أولًا.");
            return a;
        }
    }

    static final class Resp {
        final Object data;
        String message = "";
        Map<String, Object> meta;
        Resp(Object data) { this.data = data; }
    }

    static Resp ok(Object data, String message) { Resp r = new Resp(data); r.message = message; return r; }

    // ================================================================== routing

    interface Handler { Object handle(Req r) throws Exception; }

    enum Auth { NONE, OPTIONAL, REQUIRED }

    record Route(String method, Pattern pattern, List<String> names, Auth auth, Handler handler) {}

    static final List<Route> API = new ArrayList<>();
    static final List<Route> STUB = new ArrayList<>();

    static Route route(String method, String path, Auth auth, Handler h) {
        List<String> names = new ArrayList<>();
        StringBuilder rx = new StringBuilder();
        Matcher mt = Pattern.compile("\\{(\\w+)}").matcher(path);
        int last = 0;
        while (mt.find()) {
            rx.append(Pattern.quote(path.substring(last, mt.start()))).append("([^/]+)");
            names.add(mt.group(1));
            last = mt.end();
        }
        rx.append(Pattern.quote(path.substring(last)));
        return new Route(method, Pattern.compile(rx.toString()), names, auth, h);
    }

    /** API paths that answer 503 until cleared: POST /__stub/fail {path, on}. */
    static final Set<String> FAILING = new HashSet<>();

    static void get(String path, Auth auth, Handler h) { API.add(route("GET", path, auth, h)); }
    static void post(String path, Auth auth, Handler h) { API.add(route("POST", path, auth, h)); }
    static void delete(String path, Auth auth, Handler h) { API.add(route("DELETE", path, auth, h)); }
    static void stub(String method, String path, Handler h) { STUB.add(route(method, path, Auth.NONE, h)); }

    static void exchange(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String raw = ex.getRequestURI().getRawPath();
        int status = 500;
        Req r = new Req();
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            Object result;
            r.headers = ex.getRequestHeaders();
            r.query = parseQuery(ex.getRequestURI().getRawQuery());
            List<Route> table;
            String sub;
            if (raw.startsWith("/api/v1/")) { table = API; sub = raw.substring("/api/v1/".length()); }
            else if (raw.startsWith("/__stub/")) { table = STUB; sub = raw.substring("/__stub/".length()); }
            else if (raw.startsWith("/media/")) { // images named in catalog.json: a generated 64x64 PNG
                java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
                javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(status = 200, png.size());
                try (OutputStream os = ex.getResponseBody()) { png.writeTo(os); }
                return;
            }
            else throw fail(404, "not_found", "المسار غير موجود.");
            synchronized (LOCK) {
                if (table == API && FAILING.contains(sub)) throw fail(503, "server_unavailable", "الخدمة غير متاحة مؤقتًا.");
                Route found = null;
                boolean pathKnown = false;
                for (Route rt : table) {
                    Matcher mt = rt.pattern.matcher(sub);
                    if (!mt.matches()) continue;
                    pathKnown = true;
                    if (!rt.method.equals(method)) continue;
                    found = rt;
                    for (int k = 0; k < rt.names.size(); k++)
                        r.params.put(rt.names.get(k), URLDecoder.decode(mt.group(k + 1), StandardCharsets.UTF_8));
                    break;
                }
                if (found == null) {
                    if (pathKnown) throw fail(405, "method_not_allowed", "طريقة الطلب غير مدعومة لهذا المسار.");
                    throw fail(404, "not_found", "المسار غير موجود.");
                }
                readBody(r, ex.getRequestHeaders().getFirst("Content-Type"), in);
                if (found.auth != Auth.NONE) authenticate(r, found.auth == Auth.REQUIRED);
                result = found.handler.handle(r);
            }
            Resp resp = result instanceof Resp ? (Resp) result : new Resp(result);
            Map<String, Object> env = m("success", true, "message", resp.message, "data", resp.data);
            if (resp.meta != null) env.put("meta", resp.meta);
            status = 200;
            send(ex, status, env, null);
        } catch (ApiError e) {
            status = e.status;
            Map<String, Object> env = m("success", false, "message", e.getMessage(), "code", e.code);
            if (e.errors != null) env.put("errors", e.errors);
            send(ex, status, env, e.retryAfter);
        } catch (Throwable t) {
            t.printStackTrace();
            status = 500;
            send(ex, status, m("success", false, "message", "حدث خطأ في الخادم.", "code", "server_error"), null);
        } finally { log(method + " " + raw + " -> " + status + (r.account == null ? "" : " account " + r.account.id)); ex.close(); }
    }

    static void send(HttpExchange ex, int status, Map<String, Object> body, Integer retryAfter) {
        try {
            byte[] out = Json.write(body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            if (retryAfter != null) ex.getResponseHeaders().set("Retry-After", String.valueOf(retryAfter));
            if (status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } catch (Exception ignored) {
            // the client went away; nothing to do
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.put(k, v);
        }
        return q;
    }

    static void readBody(Req r, String contentType, byte[] in) {
        String ct = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (ct.startsWith("multipart/form-data")) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!b.find()) throw fail(400, "invalid_body", "صيغة الطلب غير صالحة.");
            r.parts = parseMultipart(in, b.group(1));
            for (Part p : r.parts.values()) if (p.filename == null) r.body.put(p.name, p.text());
            return;
        }
        String text = new String(in, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return;
        try {
            Object parsed = Json.parse(text);
            if (!(parsed instanceof Map)) throw new IllegalArgumentException();
            r.body = map(parsed);
        } catch (IllegalArgumentException e) {
            throw fail(400, "invalid_json", "صيغة الطلب غير صالحة.");
        }
    }

    /** Splits a multipart/form-data body into named parts (text fields and files). */
    static Map<String, Part> parseMultipart(byte[] body, String boundary) {
        Map<String, Part> parts = new LinkedHashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            int next = indexOf(body, delim, headerEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (n.find()) p.name = n.group(1);
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (f.find()) p.filename = f.group(1);
            Matcher c = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
            if (c.find()) p.contentType = c.group(1).trim();
            int end = next - 2; // CRLF before the next boundary
            p.data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end));
            if (p.name != null) parts.put(p.name, p);
            pos = next;
        }
        return parts;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int k = Math.max(0, from); k <= hay.length - needle.length; k++) {
            for (int j = 0; j < needle.length; j++) if (hay[k + j] != needle[j]) continue outer;
            return k;
        }
        return -1;
    }

    static void authenticate(Req r, boolean required) {
        String h = r.headers.getFirst("Authorization");
        if (h == null || !h.startsWith("Bearer ")) {
            if (required) throw fail(401, "unauthenticated", "انتهت جلسة تسجيل الدخول. سجّل الدخول من جديد.");
            return;
        }
        Session s = S.sessions.get(h.substring(7).trim());
        Account a = s == null ? null : S.accounts.get(s.accountId);
        if (a == null || a.status.equals("deleted"))
            throw fail(401, "unauthenticated", "انتهت جلسة تسجيل الدخول. سجّل الدخول من جديد.");
        s.lastActivity = now();
        r.session = s;
        r.account = a;
    }

    // ================================================================== state

    static final class Account {
        long id, customerNumber;
        String name, email, phone, method, status = "pending_verification";
        String passwordHash, createdAt, lastLoginAt, termsAcceptedAt, emailVerifiedAt;
        boolean emailVerified, phoneVerified;
        int identityLevel = 1;
        String mfaMode = "off", publicKey;
        long available, held;
        Challenge registration;           // current registration code (email, then phone)
        final Map<String, String> accepted = new HashMap<>();   // legal slug -> accepted version
        final Set<Long> favorites = new LinkedHashSet<>();
        Map<String, Object> consent, kycConsent, deletion, identityChallenge;
        Map<String, Object> paymentHold, depositLimit;   // set by the operator (/__stub/accounts/{email}/...)
        final List<Long> loginFailures = new ArrayList<>();
    }

    static final class Session { String token, id, createdAt, lastActivity, deviceId, platform, appVersion; long accountId; }

    /** A code sent to an email or phone for one purpose. */
    static final class Challenge {
        long id, expiresAt, sentAt;
        String purpose, channel, to, code, createdAt;
        int attempts;
        boolean used;
    }

    static final class Txn {
        String ref, type, label, reason, createdAt, link, status = "posted";
        long accountId, amount, availDelta, heldDelta, before, after;
    }

    static final class Order {
        long id, accountId, quantity, unitMinor, subtotal, discount, couponDiscount, total, serviceId, createdMs;
        String ref, idemKey, fingerprint, status = "pending", packageName, couponCode, createdAt, completedAt, cancelledAt;
        String providerMessage, codeResponseStatus = "", followupText = "", followupUrl = "";
        byte[] followupImage;
        int followupVersion;
        boolean codeRequested;
        List<Map<String, Object>> fields = new ArrayList<>();
        List<String> execution = new ArrayList<>();
        Map<String, Object> completionLink, codeRequest, invitation;
        final List<Map<String, Object>> messages = new ArrayList<>();
    }

    static final class Payment {
        long accountId, methodId, netMinor, feeMinor;
        String ref, clientKey, status = "awaiting_payment", amount, currency, createdAt, message = "", invoiceState = "pending";
        String proofKind, txnRef, transactionNumber;
        byte[] proof;
        Map<String, Object> answers, offer, receipt;
    }

    static final class Msg {
        long id;
        String sender, body, createdAt;
        byte[] image, pdf;
        Map<String, Object> catalog;
    }

    static final class Ticket {
        long accountId;
        String ref, type, subject, related, status = "open", createdAt, updatedAt;
        final List<Msg> messages = new ArrayList<>();
        final Set<String> clientIds = new HashSet<>();
        Special special;
    }

    static final class Special {
        long id, accountId, serviceId, held;
        String status = "pending", finalReason, ticketRef;
        Map<String, Object> quote, input;
    }

    static final class State {
        long seq = 1000;
        final Map<Long, Account> accounts = new LinkedHashMap<>();
        final Map<String, Session> sessions = new LinkedHashMap<>();
        final List<Challenge> challenges = new ArrayList<>();
        final List<Txn> txns = new ArrayList<>();
        final List<Order> orders = new ArrayList<>();
        final List<Payment> payments = new ArrayList<>();
        final List<Ticket> tickets = new ArrayList<>();
        final Map<Long, Special> specials = new LinkedHashMap<>();
        final List<Map<String, Object>> notifications = new ArrayList<>();
        final List<Map<String, Object>> identityRequests = new ArrayList<>();
        final Map<String, Map<String, Object>> flows = new HashMap<>();     // account email/phone change steps
        final Map<String, Map<String, Object>> passwordResets = new HashMap<>();
        final Map<String, Map<String, Object>> mfa = new HashMap<>();       // login second-factor challenges
        final Map<String, Map<String, Object>> securityChanges = new HashMap<>();
        final Map<String, Object> runtime = copy(map(catalog.get("runtime")));
        final Map<String, Object> registration = copy(map(catalog.get("registration")));
        final Map<String, Object> support = copy(map(catalog.get("support")));
        final Map<String, Object> legal = copy(map(catalog.get("legal")));
        long next() { return ++seq; }
    }

    // ================================================================== accounts, codes, sessions

    static String hashPassword(String password) {
        try {
            byte[] salt = new byte[16];
            RND.nextBytes(salt);
            return HexFormat.of().formatHex(salt) + ":" + pbkdf2(password, salt);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static boolean checkPassword(Account a, String password) {
        try {
            String[] parts = a.passwordHash.split(":");
            return MessageDigest.isEqual(parts[1].getBytes(), pbkdf2(password, HexFormat.of().parseHex(parts[0])).getBytes());
        } catch (Exception e) { return false; }
    }

    static String pbkdf2(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10_000, 256);
        return HexFormat.of().formatHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    }

    static Account byEmail(String email) {
        for (Account a : S.accounts.values())
            if (!a.status.equals("deleted") && a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    static Account byPhone(String phone) {
        for (Account a : S.accounts.values())
            if (!a.status.equals("deleted") && phone.equals(a.phone)) return a;
        return null;
    }

    static int codeTtl() { return (int) num(S.registration.get("code_ttl_seconds"), 600); }
    static int resendAfter() { return (int) num(S.registration.get("resend_after_seconds"), 60); }

    /** Creates and "sends" a 6-digit code: it is only logged and kept for /__stub/codes. */
    static Challenge issue(String purpose, String channel, String to) {
        Challenge c = new Challenge();
        c.id = S.next();
        c.purpose = purpose;
        c.channel = channel;
        c.to = to;
        c.code = digits(6);
        c.sentAt = nowMs();
        c.createdAt = now();
        c.expiresAt = c.sentAt + codeTtl() * 1000L;
        S.challenges.add(c);
        log("CODE " + to + " " + purpose + " " + c.code);
        return c;
    }

    /** Checks a code against a challenge; five wrong tries or expiry kill it. */
    static void verifyCode(Challenge c, String code, String field) {
        if (c == null || c.used) throw invalid(field, "رمز التحقق غير صالح. اطلب رمزًا جديدًا.");
        if (nowMs() > c.expiresAt) throw invalid(field, "انتهت صلاحية رمز التحقق. اطلب رمزًا جديدًا.");
        if (c.attempts >= 5) throw invalid(field, "تجاوزت عدد المحاولات. اطلب رمزًا جديدًا.");
        if (!c.code.equals(code.trim())) { c.attempts++; throw invalid(field, "رمز التحقق غير صحيح."); }
        c.used = true;
    }

    static Session openSession(Account a, Req r) {
        Session s = new Session();
        s.token = a.id + "|" + hex(20);
        s.id = hex(6);
        s.accountId = a.id;
        s.createdAt = s.lastActivity = now();
        s.deviceId = Objects.toString(r.headers.getFirst("X-Device-Id"), "");
        s.platform = Objects.toString(r.headers.getFirst("X-Platform"), "android");
        s.appVersion = Objects.toString(r.headers.getFirst("X-App-Version"), "");
        S.sessions.put(s.token, s);
        a.lastLoginAt = now();
        return s;
    }

    static void endSessions(Account a, String keepToken) {
        S.sessions.values().removeIf(s -> s.accountId == a.id && !s.token.equals(keepToken));
    }

    static boolean phoneRequired() { return bool(S.registration.get("phone_required"), false); }

    static Map<String, Object> walletJson(Account a) {
        return m("currency", currency(), "available_balance_minor", a.available, "held_balance_minor", a.held,
            "total_balance_minor", a.available + a.held, "currency_precision", precision());
    }

    static Map<String, Object> userJson(Account a) {
        return m("id", a.id, "customer_number", a.customerNumber, "name", a.name, "email", a.email, "phone", a.phone,
            "phone_country_iso", a.phone == null ? null : a.phone.startsWith("963") ? "SY" : null,
            "registration_access_allowed", a.status.equals("active"), "registration_method", a.method,
            "identity_verification", m("level", a.identityLevel), "account_status", a.status,
            "email_verified", a.emailVerified, "email_verified_at", a.emailVerifiedAt, "phone_verified", a.phoneVerified,
            "is_active", !a.status.equals("deleted"), "must_change_password", false, "terms_accepted_at", a.termsAcceptedAt,
            "created_at", a.createdAt, "last_login_at", a.lastLoginAt, "wallet", walletJson(a), "payment_hold", a.paymentHold);
    }

    static Map<String, Object> ticketOf(Challenge c) {
        if (c == null) return null;
        long resend = Math.max(0, (c.sentAt + resendAfter() * 1000L - nowMs() + 999) / 1000);
        return m("challenge_id", c.id, "expires_in_seconds", Math.max(0, (c.expiresAt - nowMs()) / 1000),
            "resend_after_seconds", resend, "channel", c.channel,
            "destination_masked", c.channel.equals("email") ? maskEmail(c.to) : maskPhone(c.to));
    }

    /** Sends the code for the next registration step: email first, then the phone when required. */
    static Challenge nextRegistrationStep(Account a) {
        if (!a.emailVerified) return a.registration = issue("registration_email", "email", a.email);
        if (phoneRequired() && !a.phoneVerified) return a.registration = issue("registration_phone", "phone", a.phone);
        a.registration = null;
        a.status = "active";
        return null;
    }

    static Map<String, Object> registrationResult(Account a, Challenge next) {
        return m("completed", a.status.equals("active"), "user", userJson(a), "verification", ticketOf(next), "delivery_error", null);
    }

    static String validPhone(String raw, Errors errors) {
        String p = raw == null ? "" : raw.replaceAll("\\D", "");
        if (p.isEmpty()) { if (phoneRequired()) errors.add("phone", "رقم الهاتف مطلوب."); return null; }
        if (!p.matches("[1-9]\\d{7,14}")) { errors.add("phone", "رقم الهاتف غير صالح."); return null; }
        return p;
    }

    // ================================================================== auth endpoints

    static void authRoutes() {
        get("auth/registration/config", Auth.NONE, r -> m("mode", S.registration.get("mode"),
            "whatsapp_verification_enabled", S.registration.get("whatsapp_verification_enabled"),
            "phone_required", phoneRequired(), "phone_format", S.registration.get("phone_format"),
            "phone_example", S.registration.get("phone_example")));

        post("auth/register", Auth.NONE, r -> {
            Errors errors = new Errors();
            String name = r.s("name"), email = r.s("email").toLowerCase(Locale.ROOT), password = r.raw("password");
            if (name.length() < 2 || name.length() > 80) errors.add("name", "اكتب اسمك الكامل (حرفان على الأقل).");
            if (!validEmail(email)) errors.add("email", "البريد الإلكتروني غير صالح.");
            else if (byEmail(email) != null) errors.add("email", "البريد الإلكتروني مستخدم مسبقًا.");
            String phone = validPhone(r.s("phone"), errors);
            if (phone != null && byPhone(phone) != null) errors.add("phone", "رقم الهاتف مستخدم مسبقًا.");
            if (password.length() < 8) errors.add("password", "كلمة المرور يجب أن تكون 8 أحرف على الأقل.");
            else if (!password.equals(r.raw("password_confirmation"))) errors.add("password_confirmation", "تأكيد كلمة المرور غير مطابق.");
            if (!r.b("terms_accepted")) errors.add("terms_accepted", "يجب الموافقة على الشروط لإنشاء الحساب.");
            errors.throwIfAny();
            Account a = new Account();
            a.id = S.next();
            a.customerNumber = 100000 + a.id;
            a.name = name; a.email = email; a.phone = phone;
            a.method = phoneRequired() ? "email_phone" : "email";
            a.passwordHash = hashPassword(password);
            a.createdAt = a.termsAcceptedAt = now();
            for (Map<String, Object> page : maps(S.legal.get("pages"))) a.accepted.put(str(page.get("slug")), str(page.get("version")));
            Map<String, Object> consent = r.obj("capture_consent");
            if (bool(consent.get("accepted"), false)) {
                a.consent = consent;
                if (str(consent.get("version")).equals(str(map(S.legal.get("account_policy")).get("version"))))
                    a.accepted.put("account-policy", str(consent.get("version")));
            }
            S.accounts.put(a.id, a);
            Challenge c = nextRegistrationStep(a);
            Session s = openSession(a, r);
            return ok(m("token", s.token, "user", userJson(a), "requires_verification", c != null,
                "verification", ticketOf(c), "delivery_error", null), "تم إنشاء الحساب. أدخل رمز التحقق.");
        });

        post("auth/login", Auth.NONE, r -> {
            String email = r.s("email").toLowerCase(Locale.ROOT), password = r.raw("password");
            Errors errors = new Errors();
            if (email.isEmpty()) errors.add("email", "يرجى إدخال البريد الإلكتروني.");
            if (password.isEmpty()) errors.add("password", "يرجى إدخال كلمة السر.");
            errors.throwIfAny();
            Account a = byEmail(email);
            if (a != null) { a.loginFailures.removeIf(t -> t < nowMs() - 300_000); if (a.loginFailures.size() >= 5) throw tooMany(60); }
            if (a == null || !checkPassword(a, password)) {
                if (a != null) a.loginFailures.add(nowMs());
                throw fail(422, "invalid_credentials", "البريد الإلكتروني أو كلمة المرور غير صحيحة.");
            }
            a.loginFailures.clear();
            if (a.status.equals("active") && !a.mfaMode.equals("off")) {
                String token = hex(16);
                Map<String, Object> ch = m("challenge", token, "method", a.mfaMode, "nonce", hex(16),
                    "account", a.id, "expires", nowMs() + 300_000, "attempts", 0L);
                if (a.mfaMode.equals("email")) ch.put("code", issue("login_2fa", "email", a.email));
                S.mfa.put(token, ch);
                return ok(m("mfa", m("method", a.mfaMode, "challenge", token, "nonce", ch.get("nonce"),
                    "expires_in_seconds", 300, "email_masked", maskEmail(a.email), "contacts", supportContacts())),
                    a.mfaMode.equals("email") ? "أرسلنا رمز الدخول إلى بريدك." : "أكّد الدخول ببصمة الجهاز.");
            }
            return ok(loginData(a, r), "تم تسجيل الدخول.");
        });

        post("auth/security/email", Auth.NONE, r -> {
            Map<String, Object> ch = liveMfa(r.s("challenge"));
            Challenge last = (Challenge) ch.get("code");
            if (last != null && nowMs() - last.sentAt < 30_000) throw tooMany((int) ((last.sentAt + 30_000 - nowMs()) / 1000) + 1, "أرسلنا رمزًا قبل قليل. انتظر قبل طلب رمز جديد.");
            Account a = S.accounts.get((Long) ch.get("account"));
            ch.put("code", issue("login_2fa", "email", a.email));
            return ok(m("sent", true), "تم إرسال رمز إلى بريدك الإلكتروني.");
        });

        post("auth/security/verify", Auth.NONE, r -> {
            Map<String, Object> ch = liveMfa(r.s("challenge"));
            Account a = S.accounts.get((Long) ch.get("account"));
            String proof = r.s("proof");
            if (r.b("signature")) {
                if (a.publicKey == null || !verifySignature(a.publicKey, str(ch.get("nonce")), proof))
                    throw invalid("proof", "تعذر التحقق من البصمة. استخدم رمز البريد.");
            } else {
                Challenge c = (Challenge) ch.get("code");
                if (c == null) throw invalid("proof", "اطلب رمز البريد أولًا.");
                verifyCode(c, proof, "proof");
            }
            S.mfa.remove(r.s("challenge"));
            return ok(loginData(a, r), "تم تسجيل الدخول.");
        });

        get("auth/me", Auth.REQUIRED, r -> userJson(r.user()));

        post("auth/logout", Auth.REQUIRED, r -> { S.sessions.remove(r.session.token); return ok(null, "تم تسجيل الخروج."); });

        post("auth/logout-all", Auth.REQUIRED, r -> { endSessions(r.user(), ""); return ok(null, "تم تسجيل الخروج من جميع الأجهزة."); });

        get("auth/registration/status", Auth.REQUIRED, r -> {
            Account a = r.user();
            if (a.status.equals("active")) return m("completed", true, "verification", m(), "user", userJson(a));
            if (a.registration == null || a.registration.used) nextRegistrationStep(a);
            return m("completed", false, "verification", ticketOf(a.registration), "user", userJson(a));
        });

        post("auth/registration/resend", Auth.REQUIRED, r -> {
            Account a = r.user();
            if (a.status.equals("active")) throw fail(409, "already_verified", "الحساب موثق بالفعل.");
            Challenge c = a.registration;
            if (c != null && nowMs() - c.sentAt < resendAfter() * 1000L)
                throw tooMany((int) ((c.sentAt + resendAfter() * 1000L - nowMs()) / 1000) + 1, "انتظر قليلًا قبل طلب رمز جديد.");
            if (c != null) c.used = true;
            Challenge next = nextRegistrationStep(a);
            return ok(m("verification", ticketOf(next), "delivery_error", null), "تم إرسال رمز جديد.");
        });

        post("auth/registration/verify", Auth.REQUIRED, r -> {
            Account a = r.user();
            if (a.status.equals("active")) return ok(registrationResult(a, null), "الحساب موثق بالفعل.");
            Challenge c = a.registration;
            if (c == null || c.id != num(r.body.get("challenge_id"), -1))
                throw invalid("code", "انتهت خطوة التحقق هذه. اطلب رمزًا جديدًا.");
            verifyCode(c, r.s("code"), "code");
            if (c.channel.equals("email")) { a.emailVerified = true; a.emailVerifiedAt = now(); }
            else a.phoneVerified = true;
            Challenge next = nextRegistrationStep(a);
            Map<String, Object> data = registrationResult(a, next);
            data.put("token", r.session.token);
            return ok(data, next == null ? "تم توثيق الحساب بنجاح." : "تم توثيق البريد الإلكتروني. أدخل رمز واتساب.");
        });

        post("auth/registration/identity", Auth.REQUIRED, r -> {
            Account a = r.user();
            if (a.status.equals("active")) throw fail(409, "already_verified", "لا يمكن تعديل البيانات بعد اكتمال التوثيق.");
            Errors errors = new Errors();
            if (r.s("type").equals("email")) {
                String email = r.s("email").toLowerCase(Locale.ROOT);
                if (!validEmail(email)) errors.add("email", "البريد الإلكتروني غير صالح.");
                else if (byEmail(email) != null && byEmail(email) != a) errors.add("email", "البريد الإلكتروني مستخدم مسبقًا.");
                errors.throwIfAny();
                a.email = email;
                a.emailVerified = false;
                a.emailVerifiedAt = null;
            } else if (r.s("type").equals("phone")) {
                String phone = validPhone(r.s("phone"), errors);
                if (phone == null) errors.add("phone", "رقم الهاتف مطلوب.");
                else if (byPhone(phone) != null && byPhone(phone) != a) errors.add("phone", "رقم الهاتف مستخدم مسبقًا.");
                errors.throwIfAny();
                a.phone = phone;
                a.phoneVerified = false;
            } else throw invalid("type", "نوع التعديل غير معروف.");
            if (a.registration != null) a.registration.used = true;
            return ok(registrationResult(a, nextRegistrationStep(a)), "تم تحديث البيانات وإرسال رمز جديد.");
        });

        post("auth/password/forgot", Auth.NONE, r -> {
            String email = r.s("email").toLowerCase(Locale.ROOT);
            if (!validEmail(email)) throw invalid("email", "البريد الإلكتروني غير صالح.");
            String token = hex(20);
            Account a = byEmail(email);
            Map<String, Object> reset = m("account", a == null ? 0L : a.id, "expires", nowMs() + codeTtl() * 1000L);
            if (a != null) reset.put("code", issue("password_reset", "email", a.email));
            S.passwordResets.put(token, reset);
            return ok(m("request_token", token, "expires_in_seconds", codeTtl()), "إذا كان البريد مسجلًا فستصلك رسالة برمز الاستعادة.");
        });

        post("auth/password/reset", Auth.NONE, r -> {
            Map<String, Object> reset = S.passwordResets.get(r.s("request_token"));
            if (reset == null || nowMs() > (Long) reset.get("expires"))
                throw invalid("code", "انتهت صلاحية طلب الاستعادة. ابدأ من جديد.");
            Challenge c = (Challenge) reset.get("code");
            if (c == null) throw invalid("code", "رمز التحقق غير صحيح.");
            verifyCode(c, r.s("code"), "code");
            String password = r.raw("password");
            Errors errors = new Errors();
            if (password.length() < 8) errors.add("password", "كلمة المرور يجب أن تكون 8 أحرف على الأقل.");
            else if (!password.equals(r.raw("password_confirmation"))) errors.add("password_confirmation", "تأكيد كلمة المرور غير مطابق.");
            if (!errors.map.isEmpty()) c.used = false; // a bad password does not burn the code
            errors.throwIfAny();
            Account a = S.accounts.get((Long) reset.get("account"));
            a.passwordHash = hashPassword(password);
            endSessions(a, "");
            S.passwordResets.remove(r.s("request_token"));
            return ok(null, "تم تغيير كلمة المرور. سجّل الدخول بكلمة المرور الجديدة.");
        });
    }

    static Map<String, Object> loginData(Account a, Req r) {
        Session s = openSession(a, r);
        return m("token", s.token, "user", userJson(a), "requires_verification", !a.status.equals("active"),
            "requires_email_verification", !a.emailVerified);
    }

    static Map<String, Object> liveMfa(String token) {
        Map<String, Object> ch = S.mfa.get(token);
        if (ch == null || nowMs() > (Long) ch.get("expires"))
            throw invalid("challenge", "انتهت مهلة التحقق. سجّل الدخول من جديد.");
        long attempts = (Long) ch.get("attempts") + 1;
        ch.put("attempts", attempts);
        if (attempts > 10) { S.mfa.remove(token); throw tooMany(60); }
        return ch;
    }

    /** Checks an Android-keystore ECDSA (P-256, SHA-256) signature of the nonce with the stored PEM key. */
    static boolean verifySignature(String pem, String nonce, String signatureB64) {
        try {
            String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(key);
            sig.update(nonce.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getDecoder().decode(signatureB64.replaceAll("\\s", "")));
        } catch (Exception e) {
            return false;
        }
    }

    static List<Object> supportContacts() {
        return list(map(S.runtime.get("communication")).get("contacts"));
    }

    // ================================================================== account endpoints

    static void accountRoutes() {
        get("account/security", Auth.REQUIRED, r -> securityJson(r.active()));

        post("account/security", Auth.REQUIRED, r -> {
            Account a = r.active();
            if (!checkPassword(a, r.raw("password"))) throw invalid("password", "كلمة المرور غير صحيحة.");
            String mode = r.s("mode");
            if (!List.of("email", "biometric", "off").contains(mode)) throw invalid("mode", "اختر وسيلة حماية صحيحة.");
            String key = r.s("public_key");
            if (mode.equals("biometric") && !key.contains("BEGIN PUBLIC KEY")) throw invalid("public_key", "مفتاح البصمة غير صالح.");
            String token = hex(16);
            S.securityChanges.put(token, m("account", a.id, "mode", mode, "public_key", key,
                "code", issue("security_settings", "email", a.email)));
            return ok(m("challenge", token), "أرسلنا رمز تأكيد إلى بريدك.");
        });

        post("account/security/confirm", Auth.REQUIRED, r -> {
            Account a = r.active();
            Map<String, Object> change = S.securityChanges.get(r.s("challenge"));
            if (change == null || (Long) change.get("account") != a.id) throw invalid("code", "انتهت صلاحية الطلب. ابدأ من جديد.");
            verifyCode((Challenge) change.get("code"), r.s("code"), "code");
            a.mfaMode = str(change.get("mode"));
            a.publicKey = a.mfaMode.equals("biometric") ? str(change.get("public_key")) : null;
            S.securityChanges.remove(r.s("challenge"));
            return ok(securityJson(a), "تم حفظ إعداد الحماية.");
        });

        post("account/password", Auth.REQUIRED, r -> {
            Account a = r.active();
            Errors errors = new Errors();
            String password = r.raw("password");
            if (!checkPassword(a, r.raw("current_password"))) errors.add("current_password", "كلمة المرور الحالية غير صحيحة.");
            if (password.length() < 8) errors.add("password", "كلمة المرور يجب أن تكون 8 أحرف على الأقل.");
            else if (!password.equals(r.raw("password_confirmation"))) errors.add("password_confirmation", "تأكيد كلمة المرور غير مطابق.");
            errors.throwIfAny();
            a.passwordHash = hashPassword(password);
            if (r.b("logout_others")) endSessions(a, r.session.token);
            return ok(null, "تم تغيير كلمة المرور.");
        });

        // Changing email or phone: password -> code to current email -> new value -> code to it -> complete.
        post("account/email/start", Auth.REQUIRED, r -> {
            Account a = r.active();
            if (!checkPassword(a, r.raw("current_password"))) throw invalid("current_password", "كلمة المرور الحالية غير صحيحة.");
            String purpose = r.s("purpose").equals("phone") ? "phone" : "email";
            Map<String, Object> flow = newFlow(a, purpose, "identity", issue(purpose + "_change_identity", "email", a.email));
            return ok(m("stage", "identity", "id", flow.get("id")), "أرسلنا رمز تأكيد إلى بريدك الحالي.");
        });

        post("account/verify-email/start", Auth.REQUIRED, r -> {
            Account a = r.active();
            if (!checkPassword(a, r.raw("current_password"))) throw invalid("current_password", "كلمة المرور الحالية غير صحيحة.");
            if (a.emailVerified) throw fail(409, "already_verified", "بريدك الإلكتروني موثق بالفعل.");
            Map<String, Object> flow = newFlow(a, "verify_email", "code", issue("email_verify", "email", a.email));
            return ok(m("stage", "code", "id", flow.get("id")), "أرسلنا رمز التوثيق إلى بريدك.");
        });

        post("account/verify-email/confirm", Auth.REQUIRED, r -> {
            Account a = r.active();
            Map<String, Object> flow = flow(r, a, "verify_email", "code");
            verifyCode((Challenge) flow.get("challenge"), r.s("code"), "code");
            a.emailVerified = true;
            a.emailVerifiedAt = now();
            S.flows.remove(str(flow.get("id")));
            return ok(m("stage", "complete", "id", flow.get("id")), "تم توثيق بريدك الإلكتروني.");
        });

        post("account/email/identity", Auth.REQUIRED, r -> {
            Account a = r.active();
            Map<String, Object> flow = flow(r, a, null, "identity");
            verifyCode((Challenge) flow.get("challenge"), r.s("code"), "code");
            flow.put("stage", "authorized");
            boolean phone = flow.get("kind").equals("phone");
            return ok(m("stage", "authorized", "id", flow.get("id")), phone ? "تم التحقق. أدخل رقم الهاتف الجديد." : "تم التحقق. أدخل البريد الجديد.");
        });

        post("account/email/candidate", Auth.REQUIRED, r -> {
            Account a = r.active();
            Map<String, Object> flow = flow(r, a, "email", "authorized");
            String email = r.s("email").toLowerCase(Locale.ROOT);
            if (!validEmail(email)) throw invalid("email", "البريد الإلكتروني غير صالح.");
            if (byEmail(email) != null) throw invalid("email", "البريد الإلكتروني مستخدم مسبقًا.");
            flow.put("value", email);
            flow.put("challenge", issue("email_change_new", "email", email));
            flow.put("stage", "confirm");
            return ok(m("stage", "confirm", "id", flow.get("id")), "أرسلنا رمزًا إلى البريد الجديد.");
        });

        post("account/phone/candidate", Auth.REQUIRED, r -> {
            Account a = r.active();
            Map<String, Object> flow = flow(r, a, "phone", "authorized");
            String phone = r.s("phone").replaceAll("\\D", "");
            if (!phone.matches("[1-9]\\d{7,14}")) throw invalid("phone", "رقم الهاتف غير صالح.");
            if (byPhone(phone) != null) throw invalid("phone", "رقم الهاتف مستخدم مسبقًا.");
            flow.put("value", phone);
            flow.put("challenge", issue("phone_change_new", "phone", phone));
            flow.put("stage", "confirm");
            return ok(m("stage", "confirm", "id", flow.get("id")), "أرسلنا رمزًا عبر واتساب إلى الرقم الجديد.");
        });

        post("account/email/confirm", Auth.REQUIRED, r -> confirmContact(r, "email"));
        post("account/phone/confirm", Auth.REQUIRED, r -> confirmContact(r, "phone"));

        get("account/sessions", Auth.REQUIRED, r -> {
            List<Object> rows = new ArrayList<>();
            for (Session s : S.sessions.values()) {
                if (s.accountId != r.user().id) continue;
                rows.add(m("id", s.id, "current", s == r.session, "type", "mobile", "name", "تطبيق " + s.platform,
                    "os", s.platform.equals("android") ? "Android" : s.platform, "location", "غير معروف",
                    "login_at", s.createdAt, "last_activity", s.lastActivity));
            }
            Collections.reverse(rows);
            return rows;
        });

        post("account/sessions/end", Auth.REQUIRED, r -> {
            Account a = r.user();
            Session target = null;
            for (Session s : S.sessions.values()) if (s.accountId == a.id && s.id.equals(r.s("id"))) target = s;
            if (target == null) throw notFound("الجهاز");
            S.sessions.remove(target.token);
            return ok(null, r.b("unrecognized") ? "تم إنهاء الجلسة. ننصحك بتغيير كلمة المرور." : "تم إنهاء الجلسة.");
        });

        get("account/deletion", Auth.REQUIRED, r -> { Account a = r.user(); return a.deletion == null ? m("status", "none") : a.deletion; });

        post("account/deletion", Auth.REQUIRED, r -> {
            Account a = r.user();
            if (!checkPassword(a, r.raw("password"))) throw invalid("password", "كلمة المرور غير صحيحة.");
            if (!r.b("confirm_immediate")) {
                a.deletion = m("status", "pending", "reason", r.s("reason"), "requested_at", now(), "scheduled_at", iso(nowMs() + 86_400_000L));
                return ok(a.deletion, "تم تسجيل طلب الحذف وسيُنفذ بعد 24 ساعة.");
            }
            a.deletion = m("status", "processed", "reason", r.s("reason"), "requested_at", now(), "processed_at", now());
            a.status = "deleted";
            endSessions(a, "");
            return ok(a.deletion, "تم حذف الحساب.");
        });

        post("account/deletion/cancel", Auth.REQUIRED, r -> {
            Account a = r.user();
            if (a.deletion == null || !"pending".equals(a.deletion.get("status"))) throw fail(409, "no_pending_deletion", "لا يوجد طلب حذف معلّق.");
            a.deletion = m("status", "cancelled", "cancelled_at", now());
            return ok(a.deletion, "تم إلغاء طلب الحذف.");
        });
    }

    static Map<String, Object> securityJson(Account a) {
        return m("mode", a.mfaMode, "available", true, "email_masked", maskEmail(a.email), "contacts", supportContacts());
    }

    static Map<String, Object> newFlow(Account a, String kind, String stage, Challenge c) {
        Map<String, Object> flow = m("id", hex(8), "account", a.id, "kind", kind, "stage", stage, "challenge", c, "expires", nowMs() + 1_800_000L);
        S.flows.put(str(flow.get("id")), flow);
        return flow;
    }

    static Map<String, Object> flow(Req r, Account a, String kind, String stage) {
        Map<String, Object> flow = S.flows.get(r.s("id"));
        if (flow == null || (Long) flow.get("account") != a.id || nowMs() > (Long) flow.get("expires"))
            throw fail(404, "flow_not_found", "انتهت صلاحية هذه العملية. ابدأ من جديد.");
        if ((kind != null && !kind.equals(flow.get("kind"))) || !stage.equals(flow.get("stage")))
            throw fail(409, "invalid_stage", "هذه الخطوة غير متاحة الآن. ابدأ من جديد.");
        return flow;
    }

    static Object confirmContact(Req r, String kind) {
        Account a = r.active();
        Map<String, Object> flow = flow(r, a, kind, "confirm");
        verifyCode((Challenge) flow.get("challenge"), r.s("code"), "code");
        if (kind.equals("email")) {
            if (byEmail(str(flow.get("value"))) != null) throw invalid("email", "البريد الإلكتروني مستخدم مسبقًا.");
            a.email = str(flow.get("value"));
            a.emailVerified = true;
            a.emailVerifiedAt = now();
        } else {
            if (byPhone(str(flow.get("value"))) != null) throw invalid("phone", "رقم الهاتف مستخدم مسبقًا.");
            a.phone = str(flow.get("value"));
            a.phoneVerified = true;
        }
        S.flows.remove(str(flow.get("id")));
        return ok(m("stage", "complete", "id", flow.get("id")), kind.equals("email") ? "تم تغيير البريد الإلكتروني." : "تم تغيير رقم الهاتف.");
    }

    // ================================================================== catalog

    static List<Map<String, Object>> categories() { return maps(catalog.get("categories")); }
    static List<Map<String, Object>> services() { return maps(catalog.get("services")); }

    static Map<String, Object> category(String slugOrId) {
        for (Map<String, Object> c : categories())
            if (str(c.get("slug")).equals(slugOrId) || str(c.get("id")).equals(slugOrId)) return c;
        return null;
    }

    static Map<String, Object> service(String slugOrId) {
        for (Map<String, Object> s : services())
            if (str(s.get("slug")).equals(slugOrId) || str(s.get("id")).equals(slugOrId)) return s;
        return null;
    }

    static Map<String, Object> categoryJson(Map<String, Object> c) {
        return m("id", c.get("id"), "name", c.get("name"), "slug", c.get("slug"), "description", c.get("description"),
            "image_url", c.get("image_url"), "icon_key", c.getOrDefault("icon_key", "apps"),
            "show_on_home", c.getOrDefault("show_on_home", true), "display_order", c.getOrDefault("display_order", 0));
    }

    /** Hash of the request form, so a special request made against an older form is refused. */
    static String schemaHash(Map<String, Object> svc) {
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> f : maps(svc.get("order_fields")))
            b.append(f.get("key")).append(':').append(f.get("type")).append(':').append(bool(f.get("required"), false)).append(';');
        return sha256(b.toString()).substring(0, 16);
    }

    static Map<String, Object> packageJson(Map<String, Object> p, boolean defaultAvailable) {
        Map<String, Object> out = new LinkedHashMap<>(p);
        out.remove("price_minor");
        out.put("price", money(num(p.get("price_minor"), 0), precision()));
        out.put("price_minor", num(p.get("price_minor"), 0));
        out.putIfAbsent("is_available", defaultAvailable);
        out.putIfAbsent("fulfillment_type", "manual");
        return out;
    }

    /** The service as the app reads it (S7SHApiParsers.service): catalog entry plus derived fields. */
    static Map<String, Object> serviceJson(Map<String, Object> svc) {
        Map<String, Object> out = new LinkedHashMap<>(svc);
        Map<String, Object> cat = category(str(svc.get("category")));
        out.remove("category");
        out.put("category_id", cat == null ? 0 : cat.get("id"));
        out.put("category_slug", cat == null ? null : cat.get("slug"));
        out.put("category_name", cat == null ? null : cat.get("name"));
        long priceMinor = num(svc.get("price_minor"), 0);
        out.put("price", money(priceMinor, precision()));
        out.put("price_minor", priceMinor);
        out.put("currency", currency());
        out.putIfAbsent("is_available", true);
        out.putIfAbsent("icon_key", "apps");
        Map<String, Object> pricing = copy(map(svc.get("pricing")));
        pricing.putIfAbsent("mode", "fixed");
        pricing.put("currency_precision", precision());
        List<Object> packages = new ArrayList<>();
        for (Map<String, Object> p : maps(pricing.get("packages"))) packages.add(packageJson(p, true));
        pricing.put("packages", packages);
        out.put("pricing", pricing);
        if (svc.get("purchase_sections") != null) {
            List<Object> sections = new ArrayList<>();
            for (Map<String, Object> sec : maps(svc.get("purchase_sections"))) {
                Map<String, Object> s = new LinkedHashMap<>(sec);
                s.put("price", money(num(sec.get("price_minor"), 0), precision()));
                List<Object> pk = new ArrayList<>();
                for (Map<String, Object> p : maps(sec.get("packages"))) pk.add(packageJson(p, false));
                s.put("packages", pk);
                sections.add(s);
            }
            out.put("purchase_sections", sections);
        }
        out.put("request_schema_hash", schemaHash(svc));
        out.put("fast_order_window", fastWindow());
        out.putIfAbsent("support_service_enabled", bool(svc.get("is_available"), true));
        return out;
    }

    static Map<String, Object> fastWindow() {
        Map<String, Object> w = map(S.support.get("fast_order_window"));
        return m("open", bool(w.get("open"), true), "mode", w.getOrDefault("mode", "always"),
            "server_time", nowMs() / 1000, "opens_at", w.get("opens_at"), "message", w.getOrDefault("message", ""));
    }

    static boolean matches(Map<String, Object> svc, String q) {
        if (q.isEmpty()) return true;
        Map<String, Object> cat = category(str(svc.get("category")));
        String hay = norm(svc.get("name") + " " + svc.get("description") + " " + svc.get("slug") + " " + (cat == null ? "" : cat.get("name")));
        for (String term : norm(q).split(" ")) if (!term.isEmpty() && !hay.contains(term)) return false;
        return true;
    }

    static List<Map<String, Object>> servicesIn(Map<String, Object> cat) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> s : services()) if (str(s.get("category")).equals(str(cat.get("slug")))) r.add(s);
        r.sort(Comparator.comparingLong(s -> num(s.get("display_order"), 0)));
        return r;
    }

    static void catalogRoutes() {
        get("health", Auth.NONE, r -> ok(m("status", "ok", "time", now()), "الخادم يعمل."));

        get("home", Auth.NONE, r -> {
            Map<String, Object> home = map(catalog.get("home"));
            List<Object> cats = new ArrayList<>();
            for (Map<String, Object> c : categories())
                if (bool(c.getOrDefault("show_on_home", true), true))
                    cats.add(m("id", c.get("id"), "name", c.get("name"), "slug", c.get("slug"), "description", c.get("description"),
                        "icon_key", c.getOrDefault("icon_key", "apps"), "display_order", c.getOrDefault("display_order", 0)));
            return m("settings", home.get("settings"), "banners", home.get("banners"), "social_links", home.get("social_links"),
                "categories", cats, "trust_items", home.get("trust_items"));
        });

        get("catalog/categories", Auth.OPTIONAL, r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : categories()) out.add(categoryJson(c));
            return out;
        });

        get("catalog/categories/{slug}/services", Auth.OPTIONAL, r -> {
            Map<String, Object> cat = category(r.p("slug"));
            if (cat == null) throw notFound("القسم");
            int perPage = 15;
            if (!r.q("per_page").isEmpty()) {
                try { perPage = Integer.parseInt(r.q("per_page")); } catch (NumberFormatException e) { perPage = -1; }
                if (perPage < 1 || perPage > 50) throw invalid("per_page", "عدد العناصر في الصفحة غير صالح.");
            }
            perPage = (int) Math.min(perPage, num(S.runtime.get("services_page_size"), 50)); // a test's smaller page (/__stub/runtime)
            int offset = 0;
            if (!r.q("cursor").isEmpty()) {
                try { offset = Integer.parseInt(new String(Base64.getUrlDecoder().decode(r.q("cursor")), StandardCharsets.UTF_8)); }
                catch (Exception e) { throw invalid("cursor", "مؤشر الصفحة غير صالح."); }
            }
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> s : servicesIn(cat)) if (matches(s, r.q("q"))) all.add(s);
            List<Object> page = new ArrayList<>();
            for (int k = offset; k < Math.min(all.size(), offset + perPage); k++) page.add(serviceJson(all.get(k)));
            String next = offset + perPage < all.size()
                ? Base64.getUrlEncoder().withoutPadding().encodeToString(String.valueOf(offset + perPage).getBytes(StandardCharsets.UTF_8)) : null;
            return m("category", categoryJson(cat), "services", page,
                "pagination", m("next_cursor", next, "total", all.size(), "per_page", perPage));
        });

        get("catalog/services", Auth.OPTIONAL, r -> {
            Map<String, Object> cat = category(!r.q("category_slug").isEmpty() ? r.q("category_slug") : r.q("category_id"));
            if (cat == null && !(r.q("category_slug") + r.q("category_id")).isEmpty()) throw notFound("القسم");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> s : cat == null ? services() : servicesIn(cat)) out.add(serviceJson(s));
            return out;
        });

        get("catalog/services/{slug}", Auth.OPTIONAL, r -> {
            Map<String, Object> s = service(r.p("slug"));
            if (s == null) throw notFound("الخدمة");
            return serviceJson(s);
        });

        get("catalog/search", Auth.OPTIONAL, r -> {
            if (norm(r.q("q")).length() < 2) throw invalid("q", "اكتب حرفين على الأقل للبحث.");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> s : services()) if (matches(s, r.q("q")) && out.size() < 30) out.add(serviceJson(s));
            return out;
        });

        get("favorites", Auth.REQUIRED, r -> {
            List<Object> out = new ArrayList<>();
            for (Long id : r.active().favorites) { Map<String, Object> s = service(String.valueOf(id)); if (s != null) out.add(serviceJson(s)); }
            return out;
        });

        post("favorites/{id}", Auth.REQUIRED, r -> {
            Map<String, Object> s = service(r.p("id"));
            if (s == null || !r.p("id").matches("\\d+")) throw notFound("الخدمة");
            r.active().favorites.add(num(s.get("id"), 0));
            Map<String, Object> out = serviceJson(s);
            out.put("favorited", true);
            return ok(out, "أضيفت الخدمة إلى المفضلة.");
        });

        delete("favorites/{id}", Auth.REQUIRED, r -> {
            if (!r.active().favorites.remove(num(r.p("id"), -1))) throw fail(404, "not_found", "الخدمة ليست في المفضلة.");
            return ok(m("id", num(r.p("id"), 0), "favorited", false), "أزيلت الخدمة من المفضلة.");
        });
    }

    // ================================================================== pricing and orders

    /** Result of pricing one order request against the catalog. */
    static final class Quote {
        Map<String, Object> svc, section, pkg, coupon;
        long quantity = 1, unitMinor, subtotal, discount, couponDiscount;
        String packageName;
        List<Map<String, Object>> fields = new ArrayList<>();
        long total() { return subtotal - discount - couponDiscount; }
    }

    static Quote price(Req r, Account a, String couponCode) {
        Map<String, Object> svc = service(str(r.body.get("service_id")));
        if (svc == null || !str(r.body.get("service_id")).matches("\\d+")) throw invalid("service_id", "الخدمة غير موجودة.");
        if (!bool(svc.getOrDefault("is_available", true), true)) throw fail(422, "service_unavailable", "الخدمة غير متاحة حاليًا.");
        Quote q = new Quote();
        q.svc = svc;
        Map<String, Object> payload = r.obj("input_payload");
        Map<String, Object> pricing = map(svc.get("pricing"));
        String mode = str(pricing.getOrDefault("mode", "fixed"));
        long unit = num(svc.get("price_minor"), 0), min = num(svc.getOrDefault("min_quantity", 1), 1),
            max = num(svc.getOrDefault("max_quantity", 1), 1), step = Math.max(1, num(svc.getOrDefault("quantity_step", 1), 1));
        List<Map<String, Object>> packages = maps(pricing.get("packages"));
        List<Map<String, Object>> formFields = maps(svc.get("order_fields"));
        Map<String, Object> amountCfg = map(pricing.get("customer_amount"));
        long markup = num(pricing.get("customer_markup_basis_points"), 0), unverifiedMarkup = num(pricing.get("unverified_cost_markup_basis_points"), 0);
        String packageId = str(r.body.get("package_id"));
        if (svc.get("purchase_sections") != null) {
            String sectionId = str(payload.get("_section_id"));
            for (Map<String, Object> sec : maps(svc.get("purchase_sections"))) if (str(sec.get("id")).equals(sectionId)) q.section = sec;
            if (q.section == null) throw invalid("input_payload._section_id", "اختر طريقة الشراء.");
            if (!bool(q.section.get("is_available"), false)) throw fail(422, "section_unavailable", "طريقة الشراء هذه غير متاحة حاليًا.");
            mode = str(q.section.get("type"));
            if (mode.equals("customer_amount")) { amountCfg = map(q.section.get("customer_amount")); amountCfg.putIfAbsent("is_available", true); }
            unit = num(q.section.get("price_minor"), 0);
            min = num(q.section.getOrDefault("min_quantity", 1), 1);
            max = num(q.section.getOrDefault("max_quantity", 1), 1);
            step = Math.max(1, num(q.section.getOrDefault("quantity_step", 1), 1));
            packages = maps(q.section.get("packages"));
            if (q.section.get("order_fields") != null) formFields = maps(q.section.get("order_fields"));
            markup = num(q.section.get("customer_markup_basis_points"), 0);
            unverifiedMarkup = num(q.section.get("unverified_cost_markup_basis_points"), 0);
            if (packageId.isEmpty()) packageId = str(payload.get("_section_option_id"));
        }
        if (mode.equals("quantity") && bool(pricing.get("quantity_packages"), false) && !packageId.isEmpty()) mode = "package";
        BigDecimal unitPrice;
        switch (mode) {
            case "package": {
                for (Map<String, Object> p : packages) if (str(p.get("id")).equals(packageId)) q.pkg = p;
                if (q.pkg == null) throw invalid("package_id", "اختر باقة من الباقات المتاحة.");
                boolean defaultAvailable = q.section == null;
                if (!bool(q.pkg.getOrDefault("is_available", defaultAvailable), defaultAvailable)) throw invalid("package_id", "هذه الباقة غير متاحة حاليًا.");
                q.packageName = str(q.pkg.get("name"));
                unitPrice = BigDecimal.valueOf(num(q.pkg.get("price_minor"), 0), precision());
                break;
            }
            case "quantity": {
                q.quantity = num(r.body.get("quantity"), 0);
                if (q.quantity < min || q.quantity > max || (q.quantity - min) % step != 0)
                    throw invalid("quantity", "الكمية يجب أن تكون بين " + min + " و" + max + " بخطوة " + step + ".");
                unitPrice = BigDecimal.valueOf(unit, precision());
                break;
            }
            case "customer_amount": {
                if (!bool(amountCfg.getOrDefault("is_available", true), true)) throw fail(422, "amount_unavailable", "المبلغ المخصص غير متاح حاليًا.");
                BigDecimal amount = decimal(str(payload.get("_customer_amount")).replace(',', '.'));
                if (amount == null || amount.signum() <= 0) throw invalid("input_payload._customer_amount", "أدخل مبلغًا صحيحًا.");
                BigDecimal lo = decimal(str(amountCfg.get("min"))), hi = decimal(str(amountCfg.get("max")));
                if (lo != null && amount.compareTo(lo) < 0) throw invalid("input_payload._customer_amount", "أقل مبلغ مسموح هو " + lo.toPlainString() + ".");
                if (hi != null && amount.compareTo(hi) > 0) throw invalid("input_payload._customer_amount", "أعلى مبلغ مسموح هو " + hi.toPlainString() + ".");
                if (bool(amountCfg.get("requires_verification_code"), false) && str(payload.get("_verification_code")).isEmpty())
                    throw invalid("input_payload._verification_code", "رمز التحقق مطلوب لهذا المبلغ.");
                BigDecimal feeValue = Optional.ofNullable(decimal(str(amountCfg.get("fee_value")))).orElse(BigDecimal.ZERO);
                String feeType = str(amountCfg.getOrDefault("fee_type", "none")).toLowerCase(Locale.ROOT);
                BigDecimal fee = feeType.equals("percentage") ? amount.multiply(feeValue).divide(BigDecimal.valueOf(100), 12, RoundingMode.HALF_UP)
                    : feeType.equals("fixed") ? feeValue : BigDecimal.ZERO;
                long extraBps = a.identityLevel >= 2 ? 0 : unverifiedMarkup;
                unitPrice = amount.add(fee).multiply(BigDecimal.ONE.add(BigDecimal.valueOf(markup, 4)))
                    .add(amount.multiply(BigDecimal.valueOf(extraBps, 4)));
                q.fields.add(m("key", "_customer_amount", "label", "المبلغ", "value", amount.toPlainString()));
                break;
            }
            default: unitPrice = BigDecimal.valueOf(unit, precision());
        }
        Errors errors = new Errors();
        for (Map<String, Object> f : formFields) {
            String key = str(f.get("key")), value = str(payload.get(key)), label = str(f.get("label"));
            List<String> options = new ArrayList<>();
            for (Object o : list(f.get("options"))) options.add(str(o));
            String field = "input_payload." + key;
            if (value.isEmpty()) { if (bool(f.get("required"), false)) errors.add(field, "يرجى إدخال " + label + "."); continue; }
            if (f.get("min_length") != null && value.length() < num(f.get("min_length"), 0)) errors.add(field, label + ": النص أقصر من المسموح.");
            if (f.get("max_length") != null && value.length() > num(f.get("max_length"), 0)) errors.add(field, label + ": النص أطول من المسموح.");
            String type = str(f.getOrDefault("type", "text"));
            if (type.equals("number") && !value.matches("\\d+")) errors.add(field, label + ": أدخل أرقامًا فقط.");
            if (type.equals("decimal") && decimal(value) == null) errors.add(field, label + ": أدخل رقمًا صحيحًا.");
            if (type.equals("email") && !validEmail(value)) errors.add(field, label + ": البريد غير صالح.");
            if (type.equals("phone") && !value.matches("\\+?\\d{6,15}")) errors.add(field, label + ": الرقم غير صالح.");
            if (type.equals("select") && !options.contains(value)) errors.add(field, "اختر قيمة صحيحة لـ " + label + ".");
            String shown = type.equals("select") ? str(map(f.get("option_labels")).getOrDefault(value, value)) : value;
            q.fields.add(m("key", key, "label", label, "value", shown));
        }
        errors.throwIfAny();
        q.unitMinor = toMinor(unitPrice);
        q.subtotal = toMinor(unitPrice.multiply(BigDecimal.valueOf(q.quantity)));
        if (q.subtotal <= 0) throw fail(422, "invalid_price", "تعذر حساب سعر الطلب.");
        long userDiscount = Math.min(10_000, Math.max(0, num(pricing.get("user_discount_basis_points"), 0)));
        q.discount = q.subtotal * userDiscount / 10_000;
        if (couponCode != null && !couponCode.isBlank()) applyCoupon(q, couponCode.trim().toUpperCase(Locale.ROOT));
        return q;
    }

    static void applyCoupon(Quote q, String code) {
        Map<String, Object> coupon = null;
        for (Map<String, Object> c : maps(catalog.get("coupons"))) if (str(c.get("code")).equalsIgnoreCase(code)) coupon = c;
        String field = "coupon_code";
        if (coupon == null) throw invalid(field, "كود الخصم غير صحيح.");
        if (coupon.get("expires_at") != null && OffsetDateTime.parse(str(coupon.get("expires_at"))).toInstant().toEpochMilli() < nowMs())
            throw invalid(field, "انتهت صلاحية كود الخصم.");
        List<Object> ids = list(coupon.get("service_ids"));
        if (!ids.isEmpty() && ids.stream().noneMatch(id -> num(id, -1) == num(q.svc.get("id"), -2)))
            throw invalid(field, "كود الخصم لا ينطبق على هذه الخدمة.");
        long base = q.subtotal - q.discount;
        if (base < num(coupon.get("min_subtotal_minor"), 0))
            throw invalid(field, "قيمة الطلب أقل من الحد الأدنى لاستخدام الكود.");
        long used = S.orders.stream().filter(o -> code.equals(o.couponCode)).count();
        if (coupon.get("max_uses") != null && used >= num(coupon.get("max_uses"), 0)) throw invalid(field, "انتهى عدد استخدامات كود الخصم.");
        long off = str(coupon.get("type")).equals("percent") ? base * num(coupon.get("value"), 0) / 100 : num(coupon.get("value_minor"), 0);
        q.couponDiscount = Math.max(0, Math.min(off, base));
        q.coupon = coupon;
    }

    static final Map<String, String> ORDER_LABELS = Map.of("pending", "قيد الانتظار", "processing", "قيد التنفيذ",
        "completed", "مكتمل", "cancelled", "ملغي", "rejected", "مرفوض", "failed", "فشل");

    static boolean terminal(Order o) { return List.of("completed", "cancelled", "rejected", "failed").contains(o.status); }

    static Map<String, Object> orderJson(Order o) {
        Map<String, Object> svc = service(String.valueOf(o.serviceId));
        Map<String, Object> cat = svc == null ? null : category(str(svc.get("category")));
        long unlock = num(map(catalog.get("order_experience")).get("support_unlock_minutes"), 15) * 60_000L;
        String account = o.fields.stream().filter(f -> !str(f.get("key")).startsWith("_")).map(f -> str(f.get("value"))).findFirst().orElse(null);
        return m("id", o.id, "reference", o.ref, "status", o.status, "status_label", ORDER_LABELS.get(o.status),
            "public_status", o.status, "public_status_label", ORDER_LABELS.get(o.status),
            "service", m("id", o.serviceId, "name", svc == null ? "" : svc.get("name"), "category_name", cat == null ? "" : cat.get("name"),
                "icon_key", svc == null ? "apps" : svc.getOrDefault("icon_key", "apps")),
            "package", o.packageName == null ? null : m("name", o.packageName),
            "quantity", o.quantity, "unit_price_minor", o.unitMinor, "subtotal_minor", o.subtotal, "discount_minor", o.discount,
            "coupon", o.couponCode == null ? null : m("code", o.couponCode, "discount_minor", o.couponDiscount),
            "total_minor", o.total, "currency", currency(), "currency_precision", precision(), "submitted_fields", o.fields,
            "created_at", o.createdAt, "completed_at", o.completedAt, "cancelled_at", o.cancelledAt,
            "provider_result", List.of(), "provider_message", o.providerMessage,
            "conversation_open", !terminal(o), "code_response_status", o.codeResponseStatus, "code_requested", o.codeRequested,
            "account_identifier", account, "completion_link", o.completionLink, "source", "app",
            "player_name", o.fields.stream().filter(f -> f.get("key").equals("player_name")).map(f -> f.get("value")).findFirst().orElse(null),
            "share_text", "طلبت " + (svc == null ? "خدمة" : svc.get("name")) + " — رقم الطلب " + o.ref,
            "execution_result", o.execution,
            "followup", m("text", o.followupText, "url", o.followupUrl, "has_image", o.followupImage != null, "version", String.valueOf(o.followupVersion)),
            "after_order_instructions", svc == null ? null : map(svc.get("instructions")).get("warning"),
            "support", m("remaining_seconds", Math.max(0, (o.createdMs + unlock - nowMs()) / 1000)));
    }

    static Order order(Req r) {
        for (Order o : S.orders) if (o.ref.equals(r.p("ref")) && o.accountId == r.active().id) return o;
        throw notFound("الطلب");
    }

    static Txn ledger(Account a, String type, String label, long availDelta, long heldDelta, String reason, String link) {
        Txn t = new Txn();
        t.ref = "TX-" + hex(5).toUpperCase(Locale.ROOT);
        t.accountId = a.id;
        t.type = type; t.label = label; t.reason = reason; t.link = link;
        t.before = a.available;
        a.available += availDelta;
        a.held += heldDelta;
        t.after = a.available;
        t.availDelta = availDelta; t.heldDelta = heldDelta;
        t.amount = Math.abs(availDelta != 0 ? availDelta : heldDelta);
        t.createdAt = now();
        S.txns.add(t);
        return t;
    }

    static void setOrderStatus(Order o, String status, String message) {
        Account a = S.accounts.get(o.accountId);
        boolean wasTerminal = terminal(o);
        o.status = status;
        if (status.equals("completed")) o.completedAt = now();
        if (List.of("cancelled", "rejected", "failed").contains(status)) {
            o.cancelledAt = now();
            if (!wasTerminal) ledger(a, "refund", "استرجاع قيمة طلب", o.total, 0, "استرجاع الطلب " + o.ref, o.ref);
        }
        if (message != null && !message.isBlank()) o.providerMessage = message;
        notify(a, "تحديث طلبك", "أصبح طلبك " + o.ref + " " + ORDER_LABELS.get(status) + ".", "order", "order", o.ref,
            status.equals("completed") || status.equals("rejected"), m("event_key", "order:" + o.ref + ":" + status));
    }

    static void orderRoutes() {
        get("orders", Auth.REQUIRED, r -> {
            Account a = r.active();
            String q = norm(r.q("q")), group = r.q("group"), from = r.q("from");
            long fromMs = 0;
            if (!from.isEmpty()) {
                try { fromMs = from.matches("\\d{1,4}") ? nowMs() - Long.parseLong(from) * 86_400_000L
                    : LocalDate.parse(from.substring(0, 10)).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(); }
                catch (Exception e) { throw invalid("from", "تاريخ البداية غير صالح."); }
            }
            List<Object> out = new ArrayList<>();
            for (int k = S.orders.size() - 1; k >= 0; k--) {
                Order o = S.orders.get(k);
                if (o.accountId != a.id || o.createdMs < fromMs) continue;
                boolean inGroup = switch (group) {
                    case "accepted", "completed" -> o.status.equals("completed");
                    case "pending", "active" -> !terminal(o);
                    case "rejected", "cancelled" -> terminal(o) && !o.status.equals("completed");
                    default -> true;
                };
                Map<String, Object> json = orderJson(o);
                if (inGroup && (q.isEmpty() || norm(o.ref + " " + map(json.get("service")).get("name")).contains(q))) out.add(json);
            }
            return out;
        });

        post("orders/balance-check", Auth.REQUIRED, r -> {
            Account a = r.active();
            Quote q = price(r, a, r.s("coupon_code"));
            long total = q.total();
            return m("sufficient", a.available >= total, "currency", currency(), "currency_precision", precision(),
                "available_minor", a.available, "subtotal_minor", q.subtotal, "discount_minor", q.discount + q.couponDiscount,
                "total_minor", total, "shortfall_minor", Math.max(0, total - a.available));
        });

        post("coupons/preview", Auth.REQUIRED, r -> {
            Account a = r.active();
            if (r.s("code").isEmpty()) throw invalid("code", "أدخل كود الخصم.");
            Quote q;
            try { q = price(r, a, r.s("code")); }
            catch (ApiError e) {
                if (e.errors != null && e.errors.containsKey("coupon_code")) throw invalid("code", e.getMessage());
                throw e;
            }
            return ok(m("code", str(q.coupon.get("code")), "subtotal_minor", q.subtotal, "discount_minor", q.discount + q.couponDiscount,
                "final_minor", q.total(), "currency", currency(), "currency_precision", precision()), "تم تطبيق كود الخصم.");
        });

        post("orders", Auth.REQUIRED, r -> {
            Account a = r.active();
            String key = r.s("idempotency_key");
            if (key.length() < 8 || key.length() > 100) throw invalid("idempotency_key", "مرجع الطلب غير صالح. أعد المحاولة.");
            Map<String, Object> fp = new TreeMap<>(r.body);
            fp.keySet().removeAll(List.of("idempotency_key", "expected_total_minor", "expected_subtotal_minor"));
            String fingerprint = sha256(Json.write(fp));
            for (Order o : S.orders) {
                if (o.accountId != a.id || !o.idemKey.equals(key)) continue;
                if (!o.fingerprint.equals(fingerprint)) throw fail(409, "idempotency_conflict", "هذا المرجع استُخدم لطلب مختلف. أعد تحميل الصفحة.");
                return ok(orderJson(o), "تم استلام طلبك مسبقًا.");
            }
            Quote q = price(r, a, r.s("coupon_code"));
            long total = q.total();
            if (r.body.get("expected_total_minor") != null && num(r.body.get("expected_total_minor"), -1) != total)
                throw fail(409, "price_changed", "تغير سعر الطلب. راجع الإجمالي الجديد ثم أعد المحاولة.");
            if (a.available < total) {
                ApiError e = new ApiError(422, "insufficient_balance", "رصيدك غير كافٍ. ينقصك " + money(total - a.available, precision()) + " " + currency() + ".",
                    m("balance", List.of("رصيدك غير كافٍ لإتمام الطلب.")));
                throw e;
            }
            Order o = new Order();
            o.id = S.next();
            o.ref = "ORD-" + (100000 + o.id);
            o.accountId = a.id;
            o.idemKey = key;
            o.fingerprint = fingerprint;
            o.serviceId = num(q.svc.get("id"), 0);
            o.packageName = q.packageName != null ? q.packageName : q.section == null ? null : str(q.section.get("name"));
            o.quantity = q.quantity; o.unitMinor = q.unitMinor; o.subtotal = q.subtotal;
            o.discount = q.discount; o.couponDiscount = q.couponDiscount; o.total = total;
            o.couponCode = q.coupon == null ? null : str(q.coupon.get("code"));
            o.fields = q.fields;
            o.createdMs = nowMs();
            o.createdAt = now();
            S.orders.add(o);
            ledger(a, "order", "شراء خدمة", -total, 0, "طلب " + q.svc.get("name"), o.ref);
            String fulfillment = str(q.pkg != null ? q.pkg.getOrDefault("fulfillment_type", q.svc.get("fulfillment_type")) : q.svc.get("fulfillment_type"));
            if (fulfillment.equals("automatic")) {
                o.status = "completed";
                o.completedAt = now();
                o.execution.add("كود البطاقة: " + hex(4).toUpperCase(Locale.ROOT) + "-" + hex(4).toUpperCase(Locale.ROOT));
            }
            return ok(orderJson(o), "تم إنشاء طلبك بنجاح.");
        });

        get("orders/attention", Auth.REQUIRED, r -> {
            Account a = r.active();
            List<Object> out = new ArrayList<>();
            for (Order o : S.orders) {
                if (o.accountId != a.id) continue;
                Map<String, Object> svc = service(String.valueOf(o.serviceId));
                if (o.codeRequest != null)
                    out.add(m("reference", o.ref, "code_request_id", o.codeRequest.get("id"), "service", svc == null ? "" : svc.get("name"),
                        "instructions", o.codeRequest.get("instructions"), "invitation_id", null, "ticket_reference", null));
                if (o.invitation != null && !bool(o.invitation.get("acked"), false))
                    out.add(m("reference", o.ref, "code_request_id", null, "service", svc == null ? "" : svc.get("name"),
                        "invitation_id", o.invitation.get("id"), "ticket_reference", o.invitation.get("ticket_reference")));
            }
            return out;
        });

        post("orders/{ref}/attention-ack", Auth.REQUIRED, r -> {
            Order o = order(r);
            if (o.invitation == null || !str(o.invitation.get("id")).equals(r.s("invitation_id"))) throw notFound("الدعوة");
            o.invitation.put("acked", true);
            return ok(m("reference", o.ref, "acknowledged", true), "");
        });

        post("orders/{ref}/code-response", Auth.REQUIRED, r -> {
            Order o = order(r);
            if (o.codeRequest == null || !str(o.codeRequest.get("id")).equals(r.s("request_id"))) throw notFound("طلب الكود");
            String outcome = r.s("outcome");
            if (outcome.equals("received")) {
                if (r.s("code").length() < 2) throw invalid("code", "أدخل الكود كما وصلك.");
                o.messages.add(msg("customer", "الكود: " + r.s("code")));
            } else if (!outcome.equals("not_received")) throw invalid("outcome", "اختر ردًا صحيحًا.");
            o.codeResponseStatus = outcome;
            o.codeRequest = null;
            o.codeRequested = false;
            return ok(orderJson(o), "وصل ردك إلى الإدارة.");
        });

        get("orders/{ref}", Auth.REQUIRED, r -> orderJson(order(r)));

        get("orders/{ref}/conversation", Auth.REQUIRED, r -> order(r).messages);

        post("orders/{ref}/conversation", Auth.REQUIRED, r -> {
            Order o = order(r);
            if (terminal(o)) throw fail(422, "conversation_closed", "المحادثة مغلقة لهذا الطلب.");
            String text = r.s("message");
            if (text.isEmpty() || text.length() > 2000) throw invalid("message", "اكتب رسالة قصيرة واضحة.");
            o.messages.add(msg("customer", text));
            return ok(o.messages, "تم إرسال الرسالة.");
        });

        post("orders/{ref}/code", Auth.REQUIRED, r -> {
            Order o = order(r);
            if (!o.codeRequested) throw fail(422, "code_not_requested", "لم تطلب الإدارة كودًا لهذا الطلب.");
            if (r.s("code").length() < 2) throw invalid("code", "أدخل الكود كما وصلك.");
            o.messages.add(msg("customer", "الكود: " + r.s("code")));
            o.codeResponseStatus = "received";
            o.codeRequested = false;
            o.codeRequest = null;
            return ok(orderJson(o), "تم إرسال الكود.");
        });

        get("orders/{ref}/followup-image", Auth.REQUIRED, r -> {
            Order o = order(r);
            if (o.followupImage == null) throw notFound("صورة المتابعة");
            return m("image", Base64.getEncoder().encodeToString(o.followupImage), "version", String.valueOf(o.followupVersion));
        });

        get("orders/{ref}/support-context", Auth.REQUIRED, r -> {
            Order o = order(r);
            String ticket = S.tickets.stream().filter(t -> o.ref.equals(t.related) && !t.status.equals("closed")).map(t -> t.ref).findFirst().orElse(null);
            Map<String, Object> json = orderJson(o);
            return m("reference", o.ref, "order", json, "service_name", map(json.get("service")).get("name"),
                "status", o.status, "status_label", ORDER_LABELS.get(o.status), "total_minor", o.total, "currency", currency(),
                "created_at", o.createdAt, "ticket_reference", ticket, "can_open_ticket", ticket == null,
                "relation", m("type", "order", "reference", o.ref, "title", map(json.get("service")).get("name")));
        });

        get("order-experience", Auth.REQUIRED, r -> { r.active(); return catalog.get("order_experience"); });
    }

    static Map<String, Object> msg(String sender, String text) {
        return m("id", S.next(), "sender_type", sender, "message", text, "created_at", now());
    }

    // ================================================================== wallet and payments

    static final Map<String, String> PAY_LABELS = Map.of("awaiting_payment", "بانتظار الدفع", "checking", "قيد التحقق",
        "review", "قيد المراجعة", "awaiting_confirmation", "بانتظار موافقتك على المبلغ", "credited", "تمت إضافة الرصيد",
        "rejected", "مرفوض", "refunded", "مسترد", "cancelled", "ملغي", "expired", "منتهي");

    static Map<String, Object> method(long id) {
        for (Map<String, Object> pm : maps(catalog.get("payment_methods"))) if (num(pm.get("id"), -1) == id) return pm;
        return null;
    }

    static Map<String, Object> txnJson(Txn t) {
        return m("reference", t.ref, "type", t.type, "type_label", t.label, "amount_minor", t.amount,
            "available_delta_minor", t.availDelta, "held_delta_minor", t.heldDelta, "available_before_minor", t.before,
            "available_after_minor", t.after, "reason", t.reason, "created_at", t.createdAt, "status", t.status, "status_label", "مسجلة");
    }

    /** Converts an amount in the method's currency to USD minor units, fee deducted. */
    static long[] quoteAmounts(Map<String, Object> pm, String amountText, String cur) {
        BigDecimal amount = decimal(amountText);
        if (amount == null || amount.signum() <= 0) throw invalid("amount", "أدخل مبلغًا صحيحًا.");
        BigDecimal rate = null;
        for (Map<String, Object> o : maps(pm.get("currency_options"))) if (str(o.get("code")).equals(cur)) rate = decimal(str(o.get("rate")));
        if (rate == null) throw invalid("currency", "العملة غير مدعومة لهذه الطريقة.");
        BigDecimal usd = amount.divide(rate, 8, RoundingMode.HALF_UP);
        BigDecimal min = decimal(str(pm.get("min_usd"))), max = decimal(str(pm.get("max_usd")));
        if (min != null && usd.compareTo(min) < 0) throw invalid("amount", "أقل مبلغ للشحن " + min.toPlainString() + " $.");
        if (max != null && usd.compareTo(max) > 0) throw invalid("amount", "أعلى مبلغ للشحن " + max.toPlainString() + " $.");
        BigDecimal feePct = Optional.ofNullable(decimal(str(pm.get("fee_percent")))).orElse(BigDecimal.ZERO);
        long gross = toMinor(usd);
        long fee = toMinor(usd.multiply(feePct).divide(BigDecimal.valueOf(100), 8, RoundingMode.HALF_UP));
        return new long[]{gross - fee, fee};
    }

    static Map<String, Object> paymentJson(Payment p) {
        Map<String, Object> pm = method(p.methodId);
        String engine = str(pm.get("engine"));
        return m("reference", p.ref, "status", p.status, "status_label", PAY_LABELS.get(p.status), "engine", engine,
            "method_id", p.methodId, "method_name", pm.get("name"), "amount", p.amount, "currency", p.currency,
            "net_usd", money(p.netMinor, precision()), "fee_usd", money(p.feeMinor, precision()),
            "payment_url", engine.equals("oxapay") ? "https://pay.oxapay.com/" + p.ref : null, "qr_url", null,
            "invoice_state", p.invoiceState, "receive", pm.get("receive"), "guide", pm.get("guide"), "questions", pm.get("questions"),
            "payment_proof", m("mode", pm.getOrDefault("proof_mode", "optional"), "attached", p.proof != null, "kind", p.proofKind),
            "transaction_number", p.transactionNumber, "amount_offer", p.offer,
            "allows_new_request", List.of("credited", "rejected", "refunded", "cancelled", "expired").contains(p.status),
            "message", p.message, "receipt", p.receipt, "created_at", p.createdAt);
    }

    static Payment payment(Req r) {
        for (Payment p : S.payments) if (p.ref.equals(r.p("ref")) && p.accountId == r.active().id) return p;
        throw notFound("طلب الشحن");
    }

    /**
     * The account's deposit limit as GET payments sends it, null when none is set: a daily cap
     * (limit_minor, USD before the fee) less today's credited deposits and those under review.
     * Any other key the operator gave (exempt, unverified, display, presentation, ...) is sent as given.
     */
    static Map<String, Object> depositLimitJson(Account a) {
        if (a.depositLimit == null) return null;
        long cap = num(a.depositLimit.get("limit_minor"), 0), used = 0, reserved = 0;
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (Payment p : S.payments) {
            if (p.accountId != a.id) continue;
            if (p.status.equals("credited") && p.createdAt.startsWith(today.toString())) used += p.netMinor + p.feeMinor;
            if (blocking(p)) reserved += p.netMinor + p.feeMinor;
        }
        long remaining = Math.max(0, cap - used - reserved);
        List<Object> shown = new ArrayList<>();
        for (String key : List.of("title", "remaining", "progress", "used", "reserved", "blocked", "note", "reset")) shown.add(m("key", key, "enabled", true));
        Map<String, Object> out = m("enabled", true, "exempt", false, "unverified", false, "limit_minor", cap, "used_minor", used,
            "reserved_minor", reserved, "remaining_minor", remaining, "maximum_request_minor", remaining, "can_deposit", remaining > 0,
            "resets_at", today.plusDays(1) + "T00:00:00+00:00", "reset_label", "غدًا",
            "display", m("visibility", "always", "position", "after_amount", "parts", shown));
        out.putAll(a.depositLimit);
        return out;
    }

    static boolean blocking(Payment p) { return List.of("checking", "review", "awaiting_confirmation").contains(p.status); }

    static void credit(Payment p, long netMinor) {
        Account a = S.accounts.get(p.accountId);
        long before = a.available;
        Txn t = ledger(a, "deposit", "شحن رصيد", netMinor, 0, "شحن عبر " + method(p.methodId).get("name"), p.ref);
        p.txnRef = t.ref;
        p.status = "credited";
        p.netMinor = netMinor;
        p.message = "تمت إضافة الرصيد إلى محفظتك.";
        p.receipt = m("reference", p.ref, "amount_minor", netMinor, "currency", currency(), "net_usd", money(netMinor, precision()),
            "before_minor", before, "after_minor", a.available, "credited_at", now(), "method_name", method(p.methodId).get("name"),
            "transaction_reference", t.ref);
        notify(a, "تم شحن محفظتك", "أضيف " + money(netMinor, precision()) + " $ إلى رصيدك.", "wallet", "payment_request", p.ref, true,
            m("event_key", "payment:" + p.ref + ":credited", "wallet_amount_minor", netMinor, "wallet_currency", currency(), "wallet_credit", true,
                "wallet_before_minor", before, "wallet_after_minor", a.available, "amount_text", money(netMinor, precision()) + " $"));
    }

    static void walletRoutes() {
        get("wallet", Auth.REQUIRED, r -> {
            Account a = r.active();
            Map<String, Object> w = walletJson(a);
            w.put("transaction_count", S.txns.stream().filter(t -> t.accountId == a.id).count());
            return w;
        });

        get("wallet/transactions", Auth.REQUIRED, r -> {
            Account a = r.active();
            int page = (int) Math.max(1, num(r.q("page"), 1)), per = 20;
            List<Txn> rows = new ArrayList<>();
            for (int k = S.txns.size() - 1; k >= 0; k--) {
                Txn t = S.txns.get(k);
                if (t.accountId == a.id && (r.q("type").isEmpty() || t.type.equals(r.q("type")))) rows.add(t);
            }
            List<Object> out = new ArrayList<>();
            for (int k = (page - 1) * per; k < Math.min(rows.size(), page * per); k++) out.add(txnJson(rows.get(k)));
            Resp resp = new Resp(out);
            resp.meta = m("total", rows.size(), "page", page, "per_page", per, "has_more", page * per < rows.size());
            return resp;
        });

        get("wallet/transactions/{ref}", Auth.REQUIRED, r -> {
            Account a = r.active();
            for (Txn t : S.txns) {
                if (!t.ref.equals(r.p("ref")) || t.accountId != a.id) continue;
                Map<String, Object> out = txnJson(t);
                for (Payment p : S.payments) {
                    if (!p.ref.equals(t.link) || !t.type.equals("deposit")) continue;
                    out.put("payment", m("reference", p.ref, "status", p.status, "status_label", PAY_LABELS.get(p.status),
                        "net_usd", money(p.netMinor, precision()), "method_name", method(p.methodId).get("name"), "paid", p.amount,
                        "currency", p.currency, "payment_url", paymentJson(p).get("payment_url"),
                        "transaction_number", p.transactionNumber, "message", p.message));
                }
                return out;
            }
            throw notFound("الحركة");
        });

        get("wallet/reports", Auth.REQUIRED, r -> {
            Account a = r.active();
            long deposits = 0, depositCount = 0, spent = 0, orders = 0;
            for (Txn t : S.txns) if (t.accountId == a.id && t.type.equals("deposit")) { deposits += t.amount; depositCount++; }
            List<Object> purchases = new ArrayList<>();
            Map<String, long[]> daily = new TreeMap<>(Comparator.reverseOrder());
            for (Order o : S.orders) {
                if (o.accountId != a.id) continue;
                orders++;
                if (!List.of("cancelled", "rejected", "failed").contains(o.status)) spent += o.total;
                Map<String, Object> svc = service(String.valueOf(o.serviceId));
                purchases.add(0, m("reference", o.ref, "service_name", svc == null ? "" : svc.get("name"), "amount_minor", o.total,
                    "currency", currency(), "status_label", ORDER_LABELS.get(o.status), "created_at", o.createdAt));
                long[] d = daily.computeIfAbsent(o.createdAt.substring(0, 10), k -> new long[4]);
                if (!List.of("cancelled", "rejected", "failed").contains(o.status)) d[0] += o.total;
                d[1]++;
                if (o.status.equals("completed")) d[2]++;
                if (List.of("cancelled", "rejected", "failed").contains(o.status)) d[3]++;
            }
            List<Object> days = new ArrayList<>();
            daily.forEach((day, d) -> days.add(m("day", day, "spent_minor", d[0], "orders_count", d[1], "completed_count", d[2], "cancelled_count", d[3])));
            return m("summary", m("currency", currency(), "deposits_minor", deposits, "deposits_count", depositCount,
                "orders_count", orders, "spent_minor", spent), "purchases", purchases, "daily", days);
        });

        get("payments/support-state", Auth.REQUIRED, r -> m("payment_hold", r.active().paymentHold));

        get("payments/updates", Auth.REQUIRED, r -> {
            Account a = r.active();
            List<Object> offers = new ArrayList<>();
            for (Payment p : S.payments)
                if (p.accountId == a.id && p.offer != null && p.status.equals("awaiting_confirmation"))
                    offers.add(m("reference", p.ref, "amount_offer", p.offer));
            return m("amount_offers", offers);
        });

        get("payments", Auth.REQUIRED, r -> {
            Account a = r.active();
            Payment latest = null, pending = null;
            for (Payment p : S.payments) {
                if (p.accountId != a.id) continue;
                if (p.status.equals("awaiting_payment") || blocking(p)) latest = p;
                if (blocking(p)) pending = p;
            }
            List<Object> methods = new ArrayList<>();
            for (Map<String, Object> pm : maps(catalog.get("payment_methods"))) {
                Map<String, Object> row = new LinkedHashMap<>(pm);
                row.put("enabled", true);
                methods.add(row);
            }
            return m("methods", methods, "request", latest == null ? null : paymentJson(latest),
                "pending_request", pending == null ? null : paymentJson(pending), "deposit_limit", depositLimitJson(a),
                "wallet", walletJson(a));
        });

        post("payments/quote", Auth.REQUIRED, r -> {
            r.active();
            Map<String, Object> pm = method(num(r.body.get("method_id"), -1));
            if (pm == null) throw invalid("method_id", "اختر طريقة شحن متاحة.");
            long[] net = quoteAmounts(pm, r.s("amount"), r.s("currency"));
            return m("method_id", pm.get("id"), "amount", r.s("amount"), "currency", r.s("currency"),
                "net_usd", money(net[0], precision()), "fee_usd", money(net[1], precision()), "net_minor", net[0],
                "limits", m("min_usd", pm.get("min_usd"), "max_usd", pm.get("max_usd")));
        });

        post("payments", Auth.REQUIRED, r -> {
            Account a = r.active();
            String key = r.s("client_key");
            if (key.length() < 8) throw invalid("client_key", "مرجع الطلب غير صالح.");
            for (Payment p : S.payments)
                if (p.accountId == a.id && key.equals(p.clientKey)) return ok(paymentJson(p), "طلب الشحن محفوظ مسبقًا.");
            for (Payment p : S.payments)
                if (p.accountId == a.id && blocking(p))
                    throw fail(409, "wallet_review_pending", "لديك طلب شحن قيد المراجعة. انتظر نتيجته قبل طلب جديد.");
            if (a.paymentHold != null) throw fail(403, "payment_hold", str(a.paymentHold.get("message")));
            Map<String, Object> pm = method(num(r.body.get("method_id"), -1));
            if (pm == null) throw invalid("method_id", "اختر طريقة شحن متاحة.");
            long[] net = quoteAmounts(pm, r.s("amount"), r.s("currency"));
            Map<String, Object> limit = depositLimitJson(a);
            if (limit != null && bool(limit.get("enabled"), false) && !bool(limit.get("exempt"), false)) {
                long most = num(limit.get("maximum_request_minor"), num(limit.get("remaining_minor"), 0));
                if (net[0] + net[1] > most) throw invalid("amount", "تجاوز المبلغ حد الإيداع المتاح لك: " + money(most, precision()) + " $.");
            }
            for (Payment p : S.payments)
                if (p.accountId == a.id && p.status.equals("awaiting_payment")) { p.status = "cancelled"; p.message = "أُلغي عند إنشاء طلب جديد."; }
            Payment p = new Payment();
            p.ref = "PAY-" + (100000 + S.next());
            p.accountId = a.id;
            p.clientKey = key;
            p.methodId = num(pm.get("id"), 0);
            p.amount = decimal(r.s("amount")).toPlainString();
            p.currency = r.s("currency");
            p.netMinor = net[0];
            p.feeMinor = net[1];
            p.createdAt = now();
            p.message = str(pm.get("guide"));
            S.payments.add(p);
            return ok(paymentJson(p), "تم إنشاء طلب الشحن.");
        });

        get("payments/{ref}/status", Auth.REQUIRED, r -> {
            Payment p = payment(r);
            return m("reference", p.ref, "status", p.status, "status_label", PAY_LABELS.get(p.status), "message", p.message, "receipt", p.receipt);
        });

        post("payments/{ref}/proof", Auth.REQUIRED, r -> {
            Payment p = payment(r);
            if (!List.of("awaiting_payment", "checking").contains(p.status)) throw fail(409, "payment_closed", "لا يمكن إرفاق إشعار لهذا الطلب الآن.");
            String kind = r.s("kind");
            if (!List.of("image", "pdf").contains(kind)) throw invalid("kind", "نوع الملف غير مدعوم.");
            byte[] data = base64(r.s("content"), "content", 8 << 20);
            p.proof = data;
            p.proofKind = kind;
            return ok(paymentJson(p), "تم حفظ إشعار الدفع.");
        });

        post("payments/{ref}/submit", Auth.REQUIRED, r -> {
            Payment p = payment(r);
            if (!p.status.equals("awaiting_payment")) throw fail(409, "payment_closed", "تم إرسال هذا الطلب مسبقًا.");
            Map<String, Object> pm = method(p.methodId);
            Map<String, Object> answers = r.obj("answers");
            Errors errors = new Errors();
            for (Map<String, Object> qn : maps(pm.get("questions")))
                if (bool(qn.get("required"), false) && str(answers.get(qn.get("key"))).isEmpty())
                    errors.add("answers." + qn.get("key"), "يرجى إدخال " + qn.get("label") + ".");
            if ("required".equals(pm.get("proof_mode")) && p.proof == null) errors.add("proof", "أرفق إشعار الدفع أولًا.");
            errors.throwIfAny();
            p.answers = answers;
            p.transactionNumber = str(answers.get("transaction_number"));
            p.status = "checking";
            p.message = "نتحقق من دفعتك، سيصلك إشعار عند إضافة الرصيد.";
            return ok(paymentJson(p), "تم إرسال الطلب للتحقق.");
        });

        post("payments/{ref}/amount-decision", Auth.REQUIRED, r -> {
            Payment p = payment(r);
            if (p.offer == null || !p.status.equals("awaiting_confirmation") || !str(p.offer.get("token")).equals(r.s("token")))
                throw fail(409, "offer_expired", "انتهى هذا العرض. حدّث الصفحة.");
            long offered = num(p.offer.get("net_minor"), 0);
            p.offer = null;
            if (r.b("accept")) credit(p, offered);
            else { p.status = "rejected"; p.message = "رفضت المبلغ المعدل؛ سيتواصل معك الدعم لإعادة المبلغ."; }
            return ok(paymentJson(p), r.b("accept") ? "تم قبول المبلغ وإضافته إلى رصيدك." : "تم تسجيل رفضك.");
        });

        post("payments/{ref}/oxapay-refresh", Auth.REQUIRED, r -> {
            Payment p = payment(r);
            if (!"oxapay".equals(method(p.methodId).get("engine"))) throw fail(422, "not_oxapay", "هذا الطلب ليس فاتورة OxaPay.");
            return ok(paymentJson(p), p.status.equals("credited") ? "تم الدفع." : "لم يصل الدفع بعد.");
        });

        post("payments/{ref}/choose-method", Auth.REQUIRED, r -> {
            Payment p = payment(r);
            if (!List.of("awaiting_payment", "checking").contains(p.status)) throw fail(409, "payment_closed", "لا يمكن تغيير طريقة هذا الطلب الآن.");
            if (p.status.equals("checking") && !r.b("not_paid")) throw fail(409, "payment_submitted", "أرسلت هذا الطلب للتحقق؛ انتظر النتيجة.");
            p.status = "cancelled";
            p.message = "أُلغي الطلب لاختيار طريقة أخرى.";
            return ok(paymentJson(p), "يمكنك اختيار طريقة شحن أخرى.");
        });

        post("payments/{ref}/cancel", Auth.REQUIRED, r -> {
            Payment p = payment(r);
            if (!p.status.equals("awaiting_payment")) throw fail(409, "payment_closed", "لا يمكن إلغاء هذا الطلب الآن.");
            p.status = "cancelled";
            p.message = "تم إلغاء طلب الشحن.";
            return ok(paymentJson(p), "تم إلغاء طلب الشحن.");
        });
    }

    static byte[] base64(String value, String field, int maxBytes) {
        String v = value.contains(",") && value.startsWith("data:") ? value.substring(value.indexOf(',') + 1) : value;
        byte[] data;
        try { data = Base64.getMimeDecoder().decode(v); } catch (IllegalArgumentException e) { throw invalid(field, "الملف المرفق غير صالح."); }
        if (data.length == 0) throw invalid(field, "الملف المرفق فارغ.");
        if (data.length > maxBytes) throw invalid(field, "حجم الملف أكبر من المسموح.");
        return data;
    }

    // ================================================================== support

    static final Map<String, String> TICKET_LABELS = Map.of("open", "بانتظار الدعم", "answered", "تم الرد", "closed", "مغلقة");
    static final Map<String, String> SPECIAL_LABELS = Map.of("pending", "بانتظار عرض السعر", "quoted", "تم إرسال عرض السعر",
        "paid", "تم الدفع وجارٍ التنفيذ", "revision_requested", "طلبت تعديل العرض", "cancelled", "ملغي", "completed", "مكتمل");

    static Map<String, Object> specialJson(Special sp) {
        return sp == null ? null : m("id", sp.id, "status", sp.status, "status_label", SPECIAL_LABELS.get(sp.status), "held_minor", sp.held,
            "final_reason", sp.finalReason, "quote", sp.quote == null ? null : quoteWithPayability(sp), "service_id", sp.serviceId);
    }

    static Map<String, Object> quoteWithPayability(Special sp) {
        Map<String, Object> q = new LinkedHashMap<>(sp.quote);
        // Payable while quoted; a short balance is the app's to handle (its top-up prompt), the pay call refuses it.
        q.put("can_pay", sp.status.equals("quoted"));
        return q;
    }

    static Map<String, Object> ticketJson(Ticket t) {
        List<Object> messages = new ArrayList<>();
        for (Msg x : t.messages)
            messages.add(m("id", x.id, "sender", x.sender, "body", x.body, "has_image", x.image != null, "has_pdf", x.pdf != null,
                "catalog", x.catalog, "created_at", x.createdAt, "reference", t.ref));
        Msg last = t.messages.isEmpty() ? null : t.messages.get(t.messages.size() - 1);
        return m("reference", t.ref, "type", t.type, "subject", t.subject, "status", t.status, "status_label", TICKET_LABELS.get(t.status),
            "related_reference", t.related, "created_at", t.createdAt, "updated_at", t.updatedAt,
            "last_message", last == null ? null : last.body, "messages", messages, "special", specialJson(t.special));
    }

    static Ticket ticket(Req r) {
        for (Ticket t : S.tickets) if (t.ref.equals(r.p("ref")) && t.accountId == r.active().id) return t;
        throw notFound("التذكرة");
    }

    static Msg addMessage(Ticket t, String sender, String body) {
        Msg x = new Msg();
        x.id = S.next();
        x.sender = sender;
        x.body = body;
        x.createdAt = t.updatedAt = now();
        t.messages.add(x);
        return x;
    }

    static Ticket newTicket(Account a, String type, String subject, String related) {
        Ticket t = new Ticket();
        t.ref = "TCK-" + (100000 + S.next());
        t.accountId = a.id;
        t.type = type; t.subject = subject; t.related = related;
        t.createdAt = t.updatedAt = now();
        S.tickets.add(t);
        return t;
    }

    static int dailyRemaining(Account a) {
        String today = now().substring(0, 10);
        long used = S.tickets.stream().filter(t -> t.accountId == a.id && !t.clientIds.isEmpty() && t.createdAt.startsWith(today)).count();
        return (int) Math.max(0, num(S.support.get("daily_limit"), 5) - used);
    }

    static boolean supportNeedsIdentity(Account a, String key) { return bool(S.support.get(key), false) && a.identityLevel < 2; }

    static void requireSupportIdentity(Account a, String key) {
        if (supportNeedsIdentity(a, key))
            throw fail(403, "support_identity_required", "وثّق هويتك أولًا لتتمكن من مراسلة الدعم.");
    }

    static boolean ownsReference(Account a, String ref) {
        return S.orders.stream().anyMatch(o -> o.accountId == a.id && o.ref.equals(ref))
            || S.payments.stream().anyMatch(p -> p.accountId == a.id && p.ref.equals(ref))
            || S.txns.stream().anyMatch(t -> t.accountId == a.id && t.ref.equals(ref))
            || service(ref) != null;
    }

    static void supportRoutes() {
        get("support", Auth.REQUIRED, r -> {
            Account a = r.active();
            boolean needsId = supportNeedsIdentity(a, "requires_verification"), specialNeedsId = supportNeedsIdentity(a, "special_requires_verification");
            int remaining = dailyRemaining(a);
            List<Object> tickets = new ArrayList<>();
            for (int k = S.tickets.size() - 1; k >= 0; k--) if (S.tickets.get(k).accountId == a.id) {
                Map<String, Object> t = ticketJson(S.tickets.get(k));
                t.remove("messages");
                tickets.add(t);
            }
            return m("availability", m("enabled", true, "can_create", remaining > 0 && !needsId, "requires_verification", needsId,
                    "daily_remaining", remaining, "message", remaining > 0 ? "فريق الدعم متاح للرد على استفساراتك." : "وصلت إلى حد الاستفسارات اليومي."),
                "special_availability", m("can_create", !specialNeedsId, "state", "open", "wallet_prompt_enabled", false,
                    "requires_verification", specialNeedsId, "message", specialNeedsId ? "وثّق هويتك لإرسال طلب خاص." : ""),
                "fast_order_window", fastWindow(), "tickets", tickets);
        });

        post("support", Auth.REQUIRED, r -> {
            Account a = r.active();
            String clientId = r.s("client_request_id");
            for (Ticket t : S.tickets)
                if (t.accountId == a.id && !clientId.isEmpty() && t.clientIds.contains(clientId)) return ok(ticketJson(t), "تم استلام الاستفسار مسبقًا.");
            requireSupportIdentity(a, "requires_verification");
            Errors errors = new Errors();
            if (!r.s("type").matches("[a-z_]{2,40}")) errors.add("type", "اختر نوع الاستفسار.");
            if (r.s("subject").length() < 3 || r.s("subject").length() > 150) errors.add("subject", "اكتب عنوانًا واضحًا (3 أحرف على الأقل).");
            if (r.s("message").length() < 2 || r.s("message").length() > 4000) errors.add("message", "اكتب رسالتك.");
            if (clientId.length() < 8) errors.add("client_request_id", "مرجع الطلب غير صالح.");
            if (!r.s("related_reference").isEmpty() && !ownsReference(a, r.s("related_reference")))
                errors.add("related_reference", "العملية المرتبطة غير موجودة في حسابك.");
            errors.throwIfAny();
            byte[] image = r.s("image").isEmpty() ? null : base64(r.s("image"), "image", 5 << 20);
            if (dailyRemaining(a) <= 0) throw fail(429, "support_daily_limit", "وصلت إلى حد الاستفسارات اليومي. حاول غدًا.");
            Ticket t = newTicket(a, r.s("type"), r.s("subject"), r.s("related_reference").isEmpty() ? null : r.s("related_reference"));
            t.clientIds.add(clientId);
            addMessage(t, "user", r.s("message")).image = image;
            return ok(ticketJson(t), "تم إرسال الاستفسار إلى الدعم.");
        });

        get("support/relations", Auth.REQUIRED, r -> {
            Account a = r.active();
            String type = r.q("type"), q = norm(r.q("q"));
            int page = (int) Math.max(1, num(r.q("page"), 1)), per = 10;
            List<Map<String, Object>> items = new ArrayList<>();
            if (type.equals("service_problem")) {
                for (Map<String, Object> s : services()) if (matches(s, r.q("q"))) {
                    Map<String, Object> cat = category(str(s.get("category")));
                    items.add(m("title", s.get("name"), "reference", s.get("slug"), "subtitle", cat == null ? "" : cat.get("name"), "category", cat == null ? "" : cat.get("name")));
                }
            } else if (type.contains("payment") || type.contains("deposit") || type.contains("wallet")) {
                for (int k = S.payments.size() - 1; k >= 0; k--) {
                    Payment p = S.payments.get(k);
                    String title = "شحن عبر " + method(p.methodId).get("name");
                    if (p.accountId == a.id && (q.isEmpty() || norm(title + " " + p.ref + " " + Objects.toString(p.transactionNumber, "")).contains(q)))
                        items.add(m("title", title, "reference", p.ref, "transaction_number", p.transactionNumber,
                            "status_label", PAY_LABELS.get(p.status), "amount", p.amount, "currency", p.currency));
                }
            } else {
                for (int k = S.orders.size() - 1; k >= 0; k--) {
                    Order o = S.orders.get(k);
                    Map<String, Object> svc = service(String.valueOf(o.serviceId));
                    String title = svc == null ? "" : str(svc.get("name"));
                    if (o.accountId == a.id && (q.isEmpty() || norm(title + " " + o.ref).contains(q)))
                        items.add(m("title", title, "reference", o.ref, "subtitle", o.packageName, "status_label", ORDER_LABELS.get(o.status),
                            "amount", money(o.total, precision()), "currency", currency()));
                }
            }
            int from = Math.min(items.size(), (page - 1) * per);
            return m("items", items.subList(from, Math.min(items.size(), page * per)), "has_more", page * per < items.size());
        });

        get("support/{ref}", Auth.REQUIRED, r -> ticketJson(ticket(r)));

        post("support/{ref}/reply", Auth.REQUIRED, r -> {
            Ticket t = ticket(r);
            Account a = r.active();
            String clientId = r.s("client_request_id");
            if (!clientId.isEmpty() && t.clientIds.contains(clientId)) return ok(ticketJson(t), "تم استلام الرد مسبقًا.");
            requireSupportIdentity(a, "requires_verification");
            if (t.status.equals("closed")) throw fail(422, "ticket_closed", "هذه التذكرة مغلقة. افتح استفسارًا جديدًا.");
            if (r.s("message").isEmpty() && r.s("image").isEmpty() && r.s("pdf").isEmpty()) throw invalid("message", "اكتب رسالتك أو أرفق ملفًا.");
            if (r.s("message").length() > 4000) throw invalid("message", "الرسالة طويلة جدًا.");
            byte[] image = r.s("image").isEmpty() ? null : base64(r.s("image"), "image", 5 << 20);
            byte[] pdf = r.s("pdf").isEmpty() ? null : base64(r.s("pdf"), "pdf", 10 << 20);
            if (pdf != null && !new String(pdf, 0, Math.min(5, pdf.length), StandardCharsets.ISO_8859_1).startsWith("%PDF"))
                throw invalid("pdf", "الملف ليس PDF صالحًا.");
            Msg x = addMessage(t, "user", r.s("message"));
            x.image = image;
            x.pdf = pdf;
            t.clientIds.add(clientId);
            t.status = "open";
            return ok(ticketJson(t), "تم إرسال الرد.");
        });

        get("support/{ref}/messages/{id}/pdf", Auth.REQUIRED, r -> m("pdf", Base64.getEncoder().encodeToString(attachment(r, true))));
        get("support/{ref}/messages/{id}/image", Auth.REQUIRED, r -> m("image", Base64.getEncoder().encodeToString(attachment(r, false))));

        post("support/{ref}/messages/{id}/choose", Auth.REQUIRED, r -> {
            Ticket t = ticket(r);
            Msg x = t.messages.stream().filter(mm -> String.valueOf(mm.id).equals(r.p("id"))).findFirst().orElseThrow(() -> notFound("الرسالة"));
            List<Map<String, Object>> offers = maps(x.catalog == null ? null : x.catalog.get("offers"));
            int option = (int) num(r.body.get("option"), -1), qty = (int) num(r.body.get("quantity"), 1);
            if (option < 0 || option >= offers.size()) throw invalid("option", "اختر عرضًا من القائمة.");
            Map<String, Object> offer = offers.get(option);
            long min = num(offer.get("min"), 1), max = num(offer.get("max"), 1_000_000);
            if (qty < Math.max(1, min) || qty > Math.min(1_000_000, max)) throw invalid("quantity", "الكمية خارج الحدود المسموحة.");
            BigDecimal unitPrice = decimal(str(offer.get("price")));
            if (unitPrice == null) throw fail(422, "offer_invalid", "هذا العرض غير صالح.");
            BigDecimal total = unitPrice.multiply(BigDecimal.valueOf(bool(offer.get("unit"), false) ? qty : 1)).setScale(2, RoundingMode.HALF_UP);
            if (t.special != null && List.of("paid", "completed").contains(t.special.status)) throw fail(409, "special_paid", "تم دفع عرض سابق في هذه التذكرة.");
            Special sp = t.special != null ? t.special : newSpecial(r.active(), t, 0, m());
            sp.status = "quoted";
            sp.quote = m("total_minor", toMinor(total), "revision", num(sp.quote == null ? 0 : sp.quote.get("revision"), 0) + 1,
                "details", offer.get("title") + " × " + qty, "eta", offer.getOrDefault("eta", ""),
                "expires_at", iso(nowMs() + 86_400_000L), "accepted_at", null);
            return ok(ticketJson(t), "تم تجهيز عرض الدفع.");
        });

        post("special-requests/{id}/{action}", Auth.REQUIRED, r -> {
            Account a = r.active();
            Special sp = S.specials.get(num(r.p("id"), -1));
            if (sp == null || sp.accountId != a.id) throw notFound("الطلب الخاص");
            if (sp.quote == null || !sp.status.equals("quoted")) throw fail(409, "special_not_quoted", "لا يوجد عرض سعر بانتظار قرارك.");
            if (num(r.body.get("revision"), -1) != num(sp.quote.get("revision"), -2)) throw fail(409, "quote_changed", "تم تحديث العرض. راجع العرض الجديد.");
            requireSupportIdentity(a, "special_requires_verification");
            Ticket t = S.tickets.stream().filter(x -> x.ref.equals(sp.ticketRef)).findFirst().orElseThrow();
            switch (r.p("action")) {
                case "pay": {
                    long total = num(sp.quote.get("total_minor"), 0);
                    if (a.available < total) throw fail(422, "insufficient_balance", "رصيدك غير كافٍ لدفع العرض. اشحن محفظتك أولًا.");
                    ledger(a, "special_request", "دفع طلب خاص", -total, total, "حجز قيمة الطلب الخاص " + t.ref, t.ref);
                    sp.held = total;
                    sp.status = "paid";
                    sp.quote.put("accepted_at", now());
                    addMessage(t, "system", "تم دفع العرض وحجز المبلغ. سنبدأ التنفيذ.");
                    break;
                }
                case "decline":
                    sp.status = "cancelled";
                    sp.finalReason = "رفضت عرض السعر.";
                    addMessage(t, "system", "رفض العميل عرض السعر.");
                    break;
                case "revise":
                    sp.status = "revision_requested";
                    addMessage(t, "system", "طلب العميل تعديل العرض.");
                    break;
                default: throw notFound("الإجراء");
            }
            return ok(ticketJson(t), "تم تنفيذ الإجراء.");
        });

        post("services/{id}/support-request", Auth.REQUIRED, r -> {
            Account a = r.active();
            Map<String, Object> svc = service(r.p("id"));
            if (svc == null || !r.p("id").matches("\\d+")) throw notFound("الخدمة");
            String clientId = r.s("client_request_id");
            for (Ticket t : S.tickets)
                if (t.accountId == a.id && !clientId.isEmpty() && t.clientIds.contains(clientId)) return ok(ticketJson(t), "تم استلام طلبك مسبقًا.");
            if (!bool(svc.get("special_request_enabled"), false)) throw fail(422, "special_disabled", "هذه الخدمة لا تقبل الطلبات الخاصة.");
            if (!bool(fastWindow().get("open"), true)) throw fail(422, "window_closed", "استقبال الطلبات متوقف حاليًا.");
            requireSupportIdentity(a, "special_requires_verification");
            if (!r.s("request_schema_hash").equals(schemaHash(svc))) throw fail(409, "schema_changed", "تم تحديث نموذج الطلب. أعد فتح الخدمة.");
            if (clientId.length() < 8) throw invalid("client_request_id", "مرجع الطلب غير صالح.");
            Map<String, Object> input = r.obj("input_payload");
            Errors errors = new Errors();
            StringBuilder summary = new StringBuilder();
            for (Map<String, Object> f : maps(svc.get("order_fields"))) {
                String v = str(input.get(f.get("key")));
                if (v.isEmpty() && bool(f.get("required"), false)) errors.add("input_payload." + f.get("key"), "يرجى إدخال " + f.get("label") + ".");
                if (f.get("min_length") != null && !v.isEmpty() && v.length() < num(f.get("min_length"), 0)) errors.add("input_payload." + f.get("key"), f.get("label") + ": النص أقصر من المسموح.");
                if (!v.isEmpty()) summary.append(f.get("label")).append(": ").append(v).append('\n');
            }
            errors.throwIfAny();
            Ticket t = newTicket(a, "special_request", "طلب خاص: " + svc.get("name"), str(svc.get("slug")));
            t.clientIds.add(clientId);
            addMessage(t, "user", summary.toString().trim());
            newSpecial(a, t, num(svc.get("id"), 0), input);
            return ok(ticketJson(t), "تم إرسال طلبك إلى الدعم.");
        });
    }

    static Special newSpecial(Account a, Ticket t, long serviceId, Map<String, Object> input) {
        Special sp = new Special();
        sp.id = S.next();
        sp.accountId = a.id;
        sp.serviceId = serviceId;
        sp.input = input;
        sp.ticketRef = t.ref;
        t.special = sp;
        S.specials.put(sp.id, sp);
        return sp;
    }

    static byte[] attachment(Req r, boolean pdf) {
        Ticket t = ticket(r);
        for (Msg x : t.messages)
            if (String.valueOf(x.id).equals(r.p("id")) && (pdf ? x.pdf : x.image) != null) return pdf ? x.pdf : x.image;
        throw notFound(pdf ? "ملف PDF" : "الصورة");
    }

    // ================================================================== notifications, app, legal, identity

    static void notify(Account a, String title, String body, String type, String targetType, String targetRef, boolean important, Map<String, Object> extra) {
        Map<String, Object> n = m("id", S.next(), "account", a.id, "title", title, "body", body, "type", type,
            "target_type", targetType, "target_reference", targetRef, "coupon_code", null, "important", important, "is_read", false,
            "created_at", now(), "presentation_group", type + ":" + Objects.toString(targetRef, ""), "customer_name", a.name,
            "attention_prompt", false, "wallet_amount_minor", null, "wallet_before_minor", null, "wallet_after_minor", null);
        n.putAll(extra);
        n.putIfAbsent("event_key", "notification:" + n.get("id"));
        S.notifications.add(n);
    }

    static Map<String, Object> notificationJson(Map<String, Object> n) {
        Map<String, Object> out = new LinkedHashMap<>(n);
        out.remove("account");
        return out;
    }

    static Map<String, Object> pageBySlug(String slug) {
        for (Map<String, Object> p : maps(S.legal.get("pages"))) if (str(p.get("slug")).equals(slug)) return p;
        return null;
    }

    static Map<String, Object> accountPolicy() {
        Map<String, Object> pol = map(S.legal.get("account_policy"));
        List<Object> pages = new ArrayList<>();
        for (Map<String, Object> p : maps(S.legal.get("pages")))
            pages.add(m("slug", p.get("slug"), "version", p.get("version"), "title", p.get("title"), "content", p.get("content")));
        return m("version", pol.get("version"), "text", pol.get("text"), "legal_pages", pages);
    }

    static Map<String, Object> identityChallenge(Account a) {
        if (a.identityChallenge == null || num(a.identityChallenge.get("expires_at"), 0) <= nowMs() / 1000 + 60) {
            List<String> gestures = List.of("ارفع يدك اليمنى", "أدر رأسك يمينًا", "أدر رأسك يسارًا", "ابتسم", "المس أنفك");
            List<Object> steps = new ArrayList<>();
            for (int k = 0; k < 4; k++) steps.add(gestures.get(RND.nextInt(gestures.size())));
            a.identityChallenge = m("token", hex(16), "gesture", steps.get(0), "steps", steps, "step_seconds", 5, "video_seconds", 20,
                "expires_at", nowMs() / 1000 + 1800, "camera", "front");
        }
        return a.identityChallenge;
    }

    static Map<String, Object> identityJson(Map<String, Object> req) {
        Map<String, Object> out = new LinkedHashMap<>(req);
        out.remove("account");
        Map<String, Object> media = new LinkedHashMap<>();
        map(req.get("media")).forEach((k, v) -> media.put(k, m("bytes", ((byte[]) map(v).get("data")).length, "content_type", map(v).get("content_type"))));
        out.put("media", media);
        return out;
    }

    static Map<String, Object> latestIdentity(Account a) {
        Map<String, Object> last = null;
        for (Map<String, Object> req : S.identityRequests) if ((Long) req.get("account") == a.id) last = req;
        return last;
    }

    static void storeUpload(Map<String, Object> req, String field, Part part) {
        map(req.get("media")).put(field, m("data", part.data, "content_type", part.contentType, "filename", part.filename));
        req.put("updated_at", now());
    }

    static void appRoutes() {
        get("notifications", Auth.REQUIRED, r -> {
            Account a = r.user();
            List<Object> items = new ArrayList<>();
            long unread = 0;
            for (int k = S.notifications.size() - 1; k >= 0; k--) {
                Map<String, Object> n = S.notifications.get(k);
                if ((Long) n.get("account") != a.id) continue;
                if (!bool(n.get("is_read"), false)) unread++;
                if (items.size() < 100) items.add(notificationJson(n));
            }
            return m("items", items, "unread_count", unread, "user_id", a.id);
        });

        post("notifications/read-all", Auth.REQUIRED, r -> {
            Account a = r.user();
            for (Map<String, Object> n : S.notifications) if ((Long) n.get("account") == a.id) n.put("is_read", true);
            return ok(m("unread_count", 0), "تم تعليم كل الإشعارات كمقروءة.");
        });

        post("notifications/{id}/read", Auth.REQUIRED, r -> {
            for (Map<String, Object> n : S.notifications)
                if (str(n.get("id")).equals(r.p("id")) && (Long) n.get("account") == r.user().id) {
                    n.put("is_read", true);
                    return notificationJson(n);
                }
            throw notFound("الإشعار");
        });

        get("app/popups", Auth.REQUIRED, r -> { r.user(); return catalog.get("popups"); });

        get("app/runtime", Auth.NONE, r -> {
            Map<String, Object> rt = copy(S.runtime);
            map(rt.get("communication")).put("generated_at_ms", nowMs());
            return rt;
        });

        get("account-policy", Auth.NONE, r -> accountPolicy());

        get("content/legal/{slug}", Auth.NONE, r -> {
            if (r.p("slug").equals("account-policy")) {
                Map<String, Object> pol = accountPolicy();
                return m("title", "سياسة الحساب والموافقات", "summary", "", "content", pol.get("text"), "version", pol.get("version"), "updated_at", null);
            }
            Map<String, Object> p = pageBySlug(r.p("slug"));
            if (p == null) throw notFound("الصفحة");
            return m("title", p.get("title"), "summary", p.get("summary"), "content", p.get("content"), "version", p.get("version"), "updated_at", p.get("updated_at"));
        });

        get("legal/consent-status", Auth.REQUIRED, r -> {
            Account a = r.user();
            List<Object> items = new ArrayList<>();
            String policyVersion = str(map(S.legal.get("account_policy")).get("version"));
            items.add(m("slug", "account-policy", "version", policyVersion, "accepted", policyVersion.equals(a.accepted.get("account-policy"))));
            for (Map<String, Object> p : maps(S.legal.get("pages")))
                items.add(m("slug", p.get("slug"), "version", p.get("version"), "accepted", str(p.get("version")).equals(a.accepted.get(str(p.get("slug"))))));
            return m("items", items);
        });

        post("legal/accept", Auth.REQUIRED, r -> {
            Account a = r.user();
            if (!r.b("accepted")) throw invalid("accepted", "يجب الموافقة للمتابعة.");
            List<Map<String, Object>> items = maps(r.body.get("items"));
            if (items.isEmpty()) throw invalid("items", "لا توجد سياسات للموافقة عليها.");
            for (Map<String, Object> it : items) {
                String slug = str(it.get("slug"));
                String current = slug.equals("account-policy") ? str(map(S.legal.get("account_policy")).get("version"))
                    : pageBySlug(slug) == null ? null : str(pageBySlug(slug).get("version"));
                if (current == null) throw invalid("items", "سياسة غير معروفة.");
                if (!current.equals(str(it.get("version")))) throw fail(409, "legal_version_changed", "تم تحديث السياسة. أعد تحميل الصفحة.");
            }
            for (Map<String, Object> it : items) a.accepted.put(str(it.get("slug")), str(it.get("version")));
            return ok(m("accepted", true), "شكرًا، تم حفظ موافقتك.");
        });

        get("identity/simple", Auth.REQUIRED, r -> {
            Account a = r.active();
            Map<String, Object> last = latestIdentity(a);
            return m("form", m("enabled", true, "name_label", "الاسم كما في الهوية", "photo_label", "صورة الهوية",
                    "video_label", "فيديو التحقق", "max_video_mb", 12),
                "request", last == null ? null : identityJson(last), "identity", m("level", a.identityLevel),
                "challenge", a.identityLevel >= 2 ? null : identityChallenge(a));
        });

        // Simple identity submission (the app's IdentityMultipartTransport is missing; this is the assumed form).
        post("identity/simple", Auth.REQUIRED, r -> {
            Account a = r.active();
            String key = r.s("client_reference");
            for (Map<String, Object> req : S.identityRequests)
                if ((Long) req.get("account") == a.id && key.equals(req.get("client_reference"))) return ok(identityJson(req), "تم استلام الطلب مسبقًا.");
            if (a.identityLevel >= 2) throw fail(409, "already_verified", "هويتك موثقة بالفعل.");
            Errors errors = new Errors();
            if (key.length() < 8) errors.add("client_reference", "مرجع الطلب غير صالح.");
            if (r.s("name").length() < 2) errors.add("name", "اكتب الاسم كما في الهوية.");
            if (!r.parts.containsKey("photo")) errors.add("photo", "صوّر الهوية أولًا.");
            if (!r.parts.containsKey("video")) errors.add("video", "صوّر فيديو التحقق أولًا.");
            else if (r.parts.get("video").data.length > 12 << 20) errors.add("video", "حجم الفيديو أكبر من المسموح.");
            Map<String, Object> ch = a.identityChallenge;
            String token = !r.s("challenge_token").isEmpty() ? r.s("challenge_token") : r.s("challenge");
            if (ch == null || !str(ch.get("token")).equals(token) || num(ch.get("expires_at"), 0) < nowMs() / 1000)
                errors.add("challenge_token", "انتهت صلاحية الإيماءة. حدّث الحالة وأعد تصوير الفيديو.");
            errors.throwIfAny();
            Map<String, Object> req = m("id", S.next(), "account", a.id, "kind", "simple", "client_reference", key, "name", r.s("name"),
                "status", "pending", "status_label", "قيد المراجعة", "created_at", now(), "updated_at", now(), "media", new LinkedHashMap<>());
            storeUpload(req, "photo", r.parts.get("photo"));
            storeUpload(req, "video", r.parts.get("video"));
            S.identityRequests.add(req);
            a.identityChallenge = null;
            return ok(identityJson(req), "تم إرسال طلب التوثيق للمراجعة.");
        });

        post("identity/account-consent", Auth.REQUIRED, r -> {
            Account a = r.active();
            a.kycConsent = new LinkedHashMap<>(r.body);
            a.kycConsent.put("accepted_at", now());
            return ok(m("accepted", true, "accepted_at", a.kycConsent.get("accepted_at")), "تم حفظ موافقتك.");
        });

        // KYC (KycViewModel): status, a draft request with a video ticket, then one upload per photo field and the video.
        get("identity/status", Auth.REQUIRED, r -> {
            Account a = r.active();
            Map<String, Object> last = latestIdentity(a);
            boolean verified = a.identityLevel >= 2;
            return m("setup_required", a.kycConsent == null, "location_shared", false,
                "schema", m("enabled", true, "fields", List.of(m("key", "id_front", "label", "وجه الهوية", "help", "صوّر وجه الهوية الأمامي بوضوح.",
                    "guide_url", null, "camera", "back"))),
                "request", last == null ? null : identityJson(last),
                "identity", m("level", a.identityLevel, "status", verified ? "verified" : "unverified", "method", verified ? "kyc" : null,
                    "verified_at", verified && last != null ? last.get("updated_at") : null),
                "server_time_ms", nowMs());
        });

        post("identity/requests", Auth.REQUIRED, r -> {
            Account a = r.active();
            if (a.kycConsent == null) throw fail(409, "consent_required", "وافق على شروط التوثيق أولًا.");
            if (a.identityLevel >= 2) throw fail(409, "already_verified", "هويتك موثقة بالفعل.");
            Map<String, Object> last = latestIdentity(a);
            if (last != null && List.of("draft", "pending").contains(str(last.get("status")))) return identityJson(last);
            Map<String, Object> req = m("id", S.next(), "account", a.id, "kind", "kyc", "status", "draft", "status_label", "مسودة", "review_note", null,
                "created_at", now(), "updated_at", now(), "media", new LinkedHashMap<>(),
                "video_ticket", m("label", "فيديو التوثيق", "help", "صوّر وجهك مع الهوية ثم اضغط إيقاف.", "max_mb", 20, "camera", "front", "nonce", hex(12)));
            S.identityRequests.add(req);
            return ok(identityJson(req), "تم فتح نموذج التوثيق.");
        });

        post("identity/requests/{id}/media/{field}", Auth.REQUIRED, r -> upload(r, false));
        post("identity/requests/{id}/video", Auth.REQUIRED, r -> upload(r, true));
    }

    static Object upload(Req r, boolean video) {
        Account a = r.active();
        Map<String, Object> req = null;
        for (Map<String, Object> x : S.identityRequests) if (str(x.get("id")).equals(r.p("id")) && (Long) x.get("account") == a.id) req = x;
        if (req == null) throw notFound("طلب التوثيق");
        if (!List.of("draft", "pending").contains(str(req.get("status")))) throw fail(409, "request_closed", "لا يمكن تعديل هذا الطلب الآن.");
        Part file = r.parts.get("file");
        if (file == null || file.data.length == 0) throw invalid("file", "أرفق الملف.");
        if (file.data.length > 20 << 20) throw invalid("file", "حجم الملف أكبر من المسموح.");
        if (video && r.s("nonce").isEmpty()) throw invalid("nonce", "رمز الفيديو مفقود.");
        storeUpload(req, video ? "video" : r.p("field"), file);
        if (video) { req.put("status", "pending"); req.put("status_label", "قيد المراجعة"); }
        return ok(identityJson(req), video ? "تم رفع الفيديو." : "تم رفع الصورة.");
    }

    // ================================================================== STUB (operator side; never called by the app)

    static Account stubAccount(String email) {
        Account a = byEmail(email);
        if (a == null) throw notFound("الحساب");
        return a;
    }

    static Order stubOrder(Req r) {
        return S.orders.stream().filter(o -> o.ref.equals(r.p("ref"))).findFirst().orElseThrow(() -> notFound("الطلب"));
    }

    static Payment stubPayment(Req r) {
        return S.payments.stream().filter(p -> p.ref.equals(r.p("ref"))).findFirst().orElseThrow(() -> notFound("طلب الشحن"));
    }

    static void stubRoutes() {
        // GET /__stub/codes?to=<email|phone>[&purpose=] -> latest code sent there
        stub("GET", "codes", r -> {
            String to = r.q("to").toLowerCase(Locale.ROOT).replaceFirst("^\\+", "");
            for (int k = S.challenges.size() - 1; k >= 0; k--) {
                Challenge c = S.challenges.get(k);
                if (c.to.equalsIgnoreCase(to) && (r.q("purpose").isEmpty() || c.purpose.equals(r.q("purpose"))))
                    return m("to", c.to, "purpose", c.purpose, "code", c.code, "channel", c.channel, "used", c.used,
                        "created_at", c.createdAt, "expires_at", iso(c.expiresAt));
            }
            throw notFound("الرمز");
        });

        // POST /__stub/payments/{ref}/paid {amount?: "12.50" net USD} -> credits the wallet
        stub("POST", "payments/{ref}/paid", r -> {
            Payment p = stubPayment(r);
            if (!List.of("awaiting_payment", "checking", "review").contains(p.status)) throw fail(409, "payment_closed", "لا يمكن اعتماد هذا الطلب.");
            BigDecimal amount = decimal(r.s("amount"));
            if (p.status.equals("awaiting_payment")) p.invoiceState = "paid";
            credit(p, amount == null ? p.netMinor : toMinor(amount));
            return paymentJson(p);
        });

        // POST /__stub/payments/{ref}/offer {amount: "9.00" net USD, paid?, currency?} -> asks the customer to accept another amount
        stub("POST", "payments/{ref}/offer", r -> {
            Payment p = stubPayment(r);
            BigDecimal amount = decimal(r.s("amount"));
            if (amount == null) throw invalid("amount", "المبلغ مطلوب.");
            if (!List.of("awaiting_payment", "checking", "review").contains(p.status)) throw fail(409, "payment_closed", "لا يمكن تعديل هذا الطلب.");
            p.status = "awaiting_confirmation";
            p.offer = m("token", hex(12), "requires_first_review", false, "net_usd", amount.toPlainString(), "net_minor", toMinor(amount),
                "original_paid", p.amount, "original_currency", p.currency,
                "paid", r.s("paid").isEmpty() ? amount.toPlainString() : r.s("paid"), "currency", r.s("currency").isEmpty() ? "USD" : r.s("currency"));
            p.message = "وصلنا مبلغ مختلف عن المطلوب. راجع العرض.";
            notify(S.accounts.get(p.accountId), "راجع مبلغ الشحن", "وصلنا مبلغ مختلف في طلب " + p.ref + ".", "payment", "payment_request", p.ref, true, m());
            return paymentJson(p);
        });

        // POST /__stub/support/{ref}/answer {message, image?, pdf? (base64), catalog?, close?}
        stub("POST", "support/{ref}/answer", r -> {
            Ticket t = S.tickets.stream().filter(x -> x.ref.equals(r.p("ref"))).findFirst().orElseThrow(() -> notFound("التذكرة"));
            Msg x = addMessage(t, "support", r.s("message"));
            if (!r.s("image").isEmpty()) x.image = base64(r.s("image"), "image", 10 << 20);
            if (!r.s("pdf").isEmpty()) x.pdf = base64(r.s("pdf"), "pdf", 10 << 20);
            if (r.body.get("catalog") instanceof Map) x.catalog = r.obj("catalog");
            t.status = r.b("close") ? "closed" : "answered";
            notify(S.accounts.get(t.accountId), "رد جديد من الدعم", r.s("message"), "support", "support_ticket", t.ref, false, m());
            return ticketJson(t);
        });

        // POST /__stub/orders/{ref}/status {status, message?, execution_result?[], followup_text?, followup_url?, followup_image? (base64), completion_link?, age_days?}
        stub("POST", "orders/{ref}/status", r -> {
            Order o = stubOrder(r);
            String status = r.s("status");
            if (!ORDER_LABELS.containsKey(status)) throw invalid("status", "حالة غير معروفة.");
            if (terminal(o) && !status.equals(o.status)) throw fail(409, "order_closed", "الطلب في حالة نهائية.");
            for (Object line : list(r.body.get("execution_result"))) o.execution.add(str(line));
            if (r.body.containsKey("followup_text") || r.body.containsKey("followup_image") || r.body.containsKey("followup_url")) {
                o.followupText = r.s("followup_text");
                o.followupUrl = r.s("followup_url");
                if (!r.s("followup_image").isEmpty()) o.followupImage = base64(r.s("followup_image"), "followup_image", 10 << 20);
                o.followupVersion++;
            }
            if (r.body.get("completion_link") instanceof Map) o.completionLink = r.obj("completion_link");
            o.createdMs -= num(r.body.get("age_days"), 0) * 86_400_000L;
            if (!r.s("message").isEmpty()) o.messages.add(msg("staff", r.s("message")));
            if (!status.equals(o.status)) setOrderStatus(o, status, r.s("message"));
            return orderJson(o);
        });

        // POST /__stub/orders/{ref}/request-code {instructions?} -> the app's attention host asks for a code
        stub("POST", "orders/{ref}/request-code", r -> {
            Order o = stubOrder(r);
            if (terminal(o)) throw fail(409, "order_closed", "الطلب في حالة نهائية.");
            o.codeRequested = true;
            o.codeResponseStatus = "requested";
            o.codeRequest = m("id", String.valueOf(S.next()), "instructions", r.s("instructions").isEmpty() ? "أرسل الكود الذي وصلك الآن." : r.s("instructions"));
            notify(S.accounts.get(o.accountId), "الإدارة بانتظار الكود", "أرسل الكود لطلبك " + o.ref + ".", "order", "order", o.ref, true, m("attention_prompt", true));
            return orderJson(o);
        });

        // POST /__stub/orders/{ref}/invite {message?} -> opens a support ticket for the order and invites the customer to it
        stub("POST", "orders/{ref}/invite", r -> {
            Order o = stubOrder(r);
            Ticket t = newTicket(S.accounts.get(o.accountId), "order", "متابعة الطلب " + o.ref, o.ref);
            addMessage(t, "support", r.s("message").isEmpty() ? "نحتاج بعض التفاصيل لإكمال طلبك." : r.s("message"));
            t.status = "answered";
            o.invitation = m("id", String.valueOf(S.next()), "ticket_reference", t.ref, "acked", false);
            return m("order", orderJson(o), "ticket", ticketJson(t));
        });

        // POST /__stub/notifications {email, title, body, important?, type?, target_type?, target_reference?, coupon_code?}
        stub("POST", "notifications", r -> {
            Account a = stubAccount(r.s("email"));
            if (r.s("title").isEmpty()) throw invalid("title", "العنوان مطلوب.");
            String type = r.s("type").isEmpty() ? "general" : r.s("type");
            notify(a, r.s("title"), r.s("body"), type, r.s("target_type").isEmpty() ? null : r.s("target_type"),
                r.s("target_reference").isEmpty() ? null : r.s("target_reference"), r.b("important"),
                m("coupon_code", r.s("coupon_code").isEmpty() ? null : r.s("coupon_code")));
            return notificationJson(S.notifications.get(S.notifications.size() - 1));
        });

        // POST /__stub/special-requests/{id}/quote {total_minor, details?, eta?} -> the customer sees a price to pay
        stub("POST", "special-requests/{id}/quote", r -> {
            Special sp = S.specials.get(num(r.p("id"), -1));
            if (sp == null) throw notFound("الطلب الخاص");
            if (List.of("paid", "completed", "cancelled").contains(sp.status)) throw fail(409, "special_closed", "الطلب الخاص مغلق.");
            long total = num(r.body.get("total_minor"), 0);
            if (total <= 0) throw invalid("total_minor", "المبلغ مطلوب.");
            sp.status = "quoted";
            sp.quote = m("total_minor", total, "revision", num(sp.quote == null ? 0 : sp.quote.get("revision"), 0) + 1,
                "details", r.s("details"), "eta", r.s("eta"), "expires_at", iso(nowMs() + 86_400_000L), "accepted_at", null);
            Ticket t = S.tickets.stream().filter(x -> x.ref.equals(sp.ticketRef)).findFirst().orElseThrow();
            addMessage(t, "support", "أرسلنا لك عرض السعر: " + money(total, precision()) + " $");
            t.status = "answered";
            notify(S.accounts.get(sp.accountId), "عرض سعر لطلبك الخاص", "راجع العرض وأكّد الدفع.", "support", "support_ticket", t.ref, true, m());
            return ticketJson(t);
        });

        // POST /__stub/identity/{email}/approve {} -> identity level 2, latest identity request approved
        stub("POST", "identity/{email}/approve", r -> {
            Account a = stubAccount(r.p("email"));
            a.identityLevel = 2;
            Map<String, Object> last = latestIdentity(a);
            if (last != null) { last.put("status", "approved"); last.put("status_label", "تم التوثيق"); }
            notify(a, "تم توثيق هويتك", "أصبح حسابك موثقًا.", "general", null, null, true, m());
            return userJson(a);
        });

        // POST /__stub/accounts/{email}/unverify-email {} -> the account's email is left unverified, as for an account made before email checks
        stub("POST", "accounts/{email}/unverify-email", r -> {
            Account a = stubAccount(r.p("email"));
            a.emailVerified = false;
            a.emailVerifiedAt = null;
            return userJson(a);
        });

        // POST /__stub/accounts/{email}/payment-hold {on, message?, contacts?[]} -> deposits held: the app shows the hold's contact screen; off lifts it
        stub("POST", "accounts/{email}/payment-hold", r -> {
            Account a = stubAccount(r.p("email"));
            a.paymentHold = !r.b("on") ? null : m("message", r.s("message").isEmpty() ? "تم إيقاف الإيداع لحسابك مؤقتًا. تواصل مع الدعم لرفعه." : r.s("message"),
                "contacts", r.body.get("contacts") instanceof List ? r.body.get("contacts") : supportContacts());
            return userJson(a);
        });

        // POST /__stub/accounts/{email}/deposit-limit {on, limit_minor (daily, USD before the fee), any other deposit_limit keys} -> off removes it
        stub("POST", "accounts/{email}/deposit-limit", r -> {
            Account a = stubAccount(r.p("email"));
            a.depositLimit = r.b("on") ? new LinkedHashMap<>(r.body) : null;
            if (a.depositLimit != null) a.depositLimit.remove("on");
            return m("deposit_limit", depositLimitJson(a));
        });

        // POST /__stub/runtime {any app/runtime keys..., registration?: {...}, support?: {...}} -> merged into the live settings
        stub("POST", "runtime", r -> {
            for (Map.Entry<String, Object> e : r.body.entrySet()) {
                if (e.getKey().equals("registration")) S.registration.putAll(map(e.getValue()));
                else if (e.getKey().equals("support")) S.support.putAll(map(e.getValue()));
                else S.runtime.put(e.getKey(), e.getValue());
            }
            return m("runtime", S.runtime, "registration", S.registration, "support", S.support);
        });

        // POST /__stub/legal/version {slug?} -> bumps the version of one page (or of all pages and the account policy)
        stub("POST", "legal/version", r -> {
            String slug = r.s("slug");
            List<Map<String, Object>> targets = new ArrayList<>();
            if (slug.isEmpty() || slug.equals("account-policy")) targets.add(map(S.legal.get("account_policy")));
            for (Map<String, Object> p : maps(S.legal.get("pages"))) if (slug.isEmpty() || slug.equals(p.get("slug"))) { targets.add(p); p.put("updated_at", now()); }
            if (targets.isEmpty()) throw notFound("الصفحة");
            for (Map<String, Object> t : targets) t.put("version", String.valueOf(num(t.get("version"), 0) + 1));
            return accountPolicy();
        });

        // POST /__stub/reset {} -> wipes every account, order, payment, ticket and setting change
        stub("POST", "reset", r -> { S = new State(); FAILING.clear(); return m("reset", true); });

        // POST /__stub/fail {path, on} -> that API path answers 503 while on (a server outage)
        stub("POST", "fail", r -> {
            String path = String.valueOf(r.body.get("path"));
            if (Boolean.TRUE.equals(r.body.get("on"))) FAILING.add(path); else FAILING.remove(path);
            return m("failing", new ArrayList<>(FAILING));
        });
    }

    static void registerRoutes() {
        authRoutes();
        accountRoutes();
        catalogRoutes();
        orderRoutes();
        walletRoutes();
        supportRoutes();
        appRoutes();
        stubRoutes();
    }
}
