/*
 * A stand-in for the utility's server, which can't be had: a small working replacement on the
 * JDK's HTTP server that keeps its state in memory and computes every reply from that state and
 * the request. It follows the protocol as the screens speak it (shared/protocol.md: request
 * keys, reply keys and their order).
 * Seed data: stubs/utilityserver/seed.txt (read from the working directory). OTPs are not texted:
 * they go to the log and to outbox().
 */
package utilityserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class UtilityServer {
    /** The "no value" placeholder; the app compares with R.string.anyTp. */
    public static final String ANY = "NA";
    static final String NO_DATE = "0000-00-00";
    static final String ERR_REQUEST = "HPMA104", ERR_LOGIN = "HPMAS01", ERR_SESSION = "HPMAS02", ERR_RECORD = "HPMAS03";
    static final long OTP_TTL_MS = 5 * 60 * 1000;
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    record User(String name, String hash) {}
    record Consumer(String id, String name, String sdName, String sdCode, String email, String mobile) {}
    record Bill(String conId, LocalDate month, String units, String amount, LocalDate due, String status, String no) {}
    record Payment(String conId, LocalDate date, String txn, String amount, String mode, String status) {}
    record Complaint(String docket, String userType, String conId, String type, String subType, String location,
                     String mobile, LocalDateTime at, String status, String remarks, String resolution, String desc) {}
    record Otp(String code, long at, boolean ok) {}

    /** The app version this server considers current (version check). */
    public String currentVersion = "2.0.7";

    private HttpServer http;
    private final Random rnd = new Random();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Consumer> consumers = new LinkedHashMap<>();
    private final Map<String, List<String>> links = new HashMap<>();
    private final List<Bill> bills = new ArrayList<>();
    private final List<Payment> payments = new ArrayList<>();
    private final List<Complaint> complaints = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Otp> otps = new HashMap<>();
    private final List<String[]> outbox = new ArrayList<>();
    private int docketSeq;

    public static UtilityServer start(int port) {
        UtilityServer s = new UtilityServer();
        s.reset();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** Each OTP "sent", as {mobile, otp}, oldest first. */
    public synchronized List<String[]> outbox() { return new ArrayList<>(outbox); }

    /** Drops all state (sessions, OTPs, outbox, new records) and loads the seed again. */
    public synchronized void reset() {
        users.clear(); consumers.clear(); links.clear(); bills.clear(); payments.clear(); complaints.clear();
        sessions.clear(); otps.clear(); outbox.clear(); docketSeq = 0;
        LocalDate today = LocalDate.now();
        List<String> lines;
        try {
            lines = Files.readAllLines(Path.of("stubs/utilityserver/seed.txt"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "user" -> users.put(f[1], new User(f[2], md5(f[3])));
                case "consumer" -> consumers.put(f[1], new Consumer(f[1], f[2], f[3], f[4], f[5], f[6]));
                case "link" -> links.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f[2]);
                case "bill" -> bills.add(new Bill(f[1], today.minusMonths(Integer.parseInt(f[2])).withDayOfMonth(1),
                        f[3], f[4], today.plusDays(Integer.parseInt(f[5])), f[6], f[7]));
                case "payment" -> payments.add(new Payment(f[1], today.plusDays(Integer.parseInt(f[2])), f[3], f[4], f[5], f[6]));
                case "complaint" -> complaints.add(new Complaint(f[1], f[2], f[3], f[4], f[5], f[6], f[7],
                        today.plusDays(Integer.parseInt(f[8])).atTime(10, 30), f[9], f[10], f[11], f[12]));
                default -> throw new IllegalStateException("bad seed line: " + line);
            }
        }
    }

    public static void main(String[] args) {
        UtilityServer s = start(Integer.parseInt(args[0]));
        System.out.println("UtilityServer listening on 127.0.0.1:" + s.port());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (ex.getRequestMethod().equals("GET") && name.endsWith(".pdf")) {
                byte[] pdf = pdf(name.substring(0, name.length() - 4));
                if (pdf == null) { ex.sendResponseHeaders(404, -1); return; }
                ex.getResponseHeaders().set("Content-Type", "application/pdf");
                send(ex, pdf);
                return;
            }
            Map<String, String> q = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            Map<String, Object> reply;
            synchronized (this) {
                reply = route(name, q, cookie == null ? null : sessions.get(sid(cookie)), ex);
            }
            if (reply == null) { ex.sendResponseHeaders(404, -1); return; }
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(ex, json(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) { // e.g. a malformed body: a server error, not a hang
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static String sid(String cookie) {
        int i = cookie.indexOf("PHPSESSID=");
        if (i < 0) return "";
        int end = cookie.indexOf(';', i);
        return cookie.substring(i + 10, end < 0 ? cookie.length() : end).trim();
    }

    /** user is the mobile of the session named by the request's cookie, or null. */
    private Map<String, Object> route(String name, Map<String, String> q, String user, HttpExchange ex) {
        String a1 = q.getOrDefault("arg1", ""), a2 = q.getOrDefault("arg2", "");
        Consumer c = consumers.get(a1);
        switch (name) {
            case "": // version check
                if (!"RQ101".equals(q.get("arg0"))) return m("status", 0, "errorCode", ERR_REQUEST);
                return m("status", 1, "successMsg", currentVersion + (currentVersion.equals(a1) ? "#T" : "#F"));
            case "login.php": {
                User u = users.get(a1);
                if (!"RQ111".equals(q.get("arg0"))) return m("status", 0, "errorCode", ERR_REQUEST);
                if (u == null || !u.hash().equals(a2)) return m("status", 0, "errorCode", ERR_LOGIN);
                String id = Long.toHexString(rnd.nextLong()) + Long.toHexString(rnd.nextLong());
                sessions.put(id, a1);
                ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; path=/");
                return m("status", 1, "successMsg", m("msg2", u.name()));
            }
            case "logout.php":
                if (user == null) return m("status", "0");
                sessions.remove(sid(ex.getRequestHeaders().getFirst("Cookie")));
                return m("status", "1");
            case "home.php": {
                if (user == null || !user.equals(a1)) return m("status", "0", "errorCode", ERR_SESSION);
                List<String> vals = new ArrayList<>();
                for (String id : links.getOrDefault(a1, List.of())) {
                    Consumer k = consumers.get(id);
                    Bill b = due(id);
                    vals.addAll(List.of(id, k.name(), b == null ? "0" : b.amount(), b == null ? NO_DATE : b.due().format(DAY),
                            k.sdName(), k.sdCode()));
                }
                return vals.isEmpty() ? m("status", "N") : seq(0, vals, new LinkedHashMap<>());
            }
            case "addCon.php": {
                String op = q.getOrDefault("arg0", "");
                if (user == null || (!op.equals("RQ301") && !user.equals(a1))) return m("status", "0", "errorCode", ERR_SESSION);
                List<String> linked = links.getOrDefault(a1, new ArrayList<>());
                switch (op) {
                    case "RQ301":
                        if (c == null) return m("status", "0", "errorCode", ERR_RECORD);
                        return seq(0, List.of(c.id(), c.name(), c.sdName(), c.sdCode(), or(c.email()), or(c.mobile())), new LinkedHashMap<>());
                    case "RQ311":
                        if (!consumers.containsKey(a2)) return m("status", "E");
                        if (linked.contains(a2)) return m("status", "A");
                        linked.add(a2);
                        links.put(a1, linked);
                        return m("status", "T");
                    case "RQ321":
                        return m("status", linked.remove(a2) ? "T" : "E");
                    default:
                        return m("status", "0", "errorCode", ERR_REQUEST);
                }
            }
            case "osAmt.php": {
                if (user == null || !user.equals(a2)) return m("0", "Session expired, please login again", "1", "X");
                if (!links.getOrDefault(a2, List.of()).contains(a1)) return m("0", "Consumer " + a1 + " is not linked to your account", "1", "X");
                if (billsOf(a1).isEmpty()) return m("0", "No bill found for consumer " + a1, "1", "X");
                return dues(c);
            }
            case "getOS.php":
                if (a1.isEmpty()) return m("status", "0", "errorCode", ERR_REQUEST);
                return c == null || billsOf(a1).isEmpty() ? m("0", a1, "1", "X") : dues(c);
            case "billHistory.php": {
                if (user == null) return m("status", "0", "errorCode", ERR_SESSION);
                List<String> vals = new ArrayList<>();
                for (Bill b : billsOf(a1))
                    vals.addAll(List.of(month(b), b.units(), b.amount(), b.due().format(DAY), b.status(), b.no()));
                return seq(1, vals, m("0", String.valueOf(vals.size() / 6)));
            }
            case "cnsHistory.php": {
                if (user == null) return m("status", "0", "errorCode", ERR_SESSION);
                List<String> vals = new ArrayList<>();
                for (Bill b : billsOf(a1))
                    vals.addAll(List.of(a1, month(b), b.no(), b.units(), b.amount(), b.status()));
                return seq(1, vals, m("0", String.valueOf(vals.size() / 6)));
            }
            case "bilPDFTest.php": {
                if (user == null) return m("status", "0", "errorCode", ERR_SESSION);
                Bill b = bill(a1);
                if (b == null || !b.conId().equals(a2)) return m("status", "0", "errorCode", ERR_RECORD);
                String base = "http://127.0.0.1:" + port() + "/bills";
                // The app names the download link.substring(53): pad the folder so the file name starts there.
                return m("status", base + "_".repeat(52 - base.length()) + "/" + b.no() + ".pdf");
            }
            case "payHistory.php": {
                if (user == null) return m("status", "0", "errorCode", ERR_SESSION);
                List<String> vals = new ArrayList<>();
                payments.stream().filter(p -> p.conId().equals(a1)).sorted(Comparator.comparing(Payment::date).reversed())
                        .forEach(p -> vals.addAll(List.of(p.date().format(DAY), c.name(), p.txn(), c.sdName(), p.amount(), p.mode(), p.status())));
                return vals.isEmpty() ? m("0", "No Details Found") : seq(0, vals, new LinkedHashMap<>());
            }
            case "vwCmpSts.php": {
                if (user == null) return m("status", "0", "errorCode", ERR_SESSION);
                List<String> vals = new ArrayList<>();
                for (Complaint k : complaints)
                    if (k.conId().equals(a1) && k.userType().equals(a2))
                        vals.add(String.join("#", k.docket(), k.userType(), k.at().format(STAMP), k.status(), k.remarks(),
                                dept(k), k.type() + " - " + k.subType(), k.resolution()));
                if (vals.isEmpty()) return m("status", "No Details Found");
                Map<String, Object> r = seq(0, vals, new LinkedHashMap<>());
                r.put("total", String.valueOf(vals.size())); // the screen reads all keys but the last
                return r;
            }
            case "vwNCmpSts.php": {
                if (a1.isEmpty()) return m("0", "E");
                if (!a1.matches("\\d{11}")) return m("status", "No Details Found");
                for (Complaint k : complaints)
                    if (k.docket().equals(a1))
                        return m("0", String.join("#", k.docket(), k.desc(), k.at().format(STAMP), k.type() + " - " + k.subType(),
                                k.status(), k.remarks(), dept(k)));
                return m("0", "F");
            }
            case "regCmp.php":
                return regCmp(q, user);
            case "mpRst.php": {
                String who = q.getOrDefault("arg0", "");
                if (user == null || !user.equals(who)) return m("status", "0", "errorCode", ERR_SESSION);
                User u = users.get(who);
                if (!u.hash().equals(a1)) return m("status", "F");
                users.put(who, new User(u.name(), a2));
                return m("status", "T");
            }
            case "fgtPW.php": {
                User u = users.get(a1);
                switch (q.getOrDefault("arg0", "")) {
                    case "RQ201":
                        if (u == null) return m("status", "F", "errorMsg", "Mobile number " + a1 + " is not registered");
                        sendOtp("F" + a1, a1);
                        return m("status", "T");
                    case "RQ211":
                        return m("status", checkOtp("F" + a1, a2));
                    case "RQ221":
                        if (u == null) return m("status", "N");
                        Otp o = otps.get("F" + a1);
                        if (o == null || !o.ok() || a2.isEmpty()) return m("status", "F");
                        otps.remove("F" + a1);
                        users.put(a1, new User(u.name(), a2));
                        return m("status", "T");
                    default:
                        return m("status", "0", "errorCode", ERR_REQUEST);
                }
            }
            case "ckUser.php":
            case "sndOtp.php": {
                if (a1.isEmpty()) return m("status", "0", "errorCode", ERR_REQUEST);
                if (!a1.matches("[6-9]\\d{9}")) return m("status", "F", "errorMsg", "Invalid mobile number");
                if (users.containsKey(a1)) return m("status", "F", "errorMsg", "Mobile number " + a1 + " is already registered");
                if (name.equals("sndOtp.php")) sendOtp("R" + a1, a1);
                return m("status", "T");
            }
            case "vfyROtp.php":
                if (a1.isEmpty()) return m("status", "0", "errorCode", ERR_REQUEST);
                return m("status", checkOtp("R" + a1, a2));
            case "regUser.php": {
                String hash = q.getOrDefault("arg3", "");
                if (a1.isEmpty()) return m("status", "0", "errorCode", ERR_REQUEST);
                if (users.containsKey(a1)) return m("status", "F", "errorMsg", "Mobile number " + a1 + " is already registered");
                Otp o = otps.get("R" + a1);
                if (o == null || !o.ok()) return m("status", "F", "errorMsg", "Mobile number is not verified");
                if (a2.isBlank() || hash.isEmpty()) return m("status", "F", "errorMsg", "Name and MPIN are required");
                otps.remove("R" + a1);
                users.put(a1, new User(a2.trim(), hash));
                return m("status", "T");
            }
            default:
                return null;
        }
    }

    private Map<String, Object> regCmp(Map<String, String> q, String user) {
        String type = q.getOrDefault("userType", ""), conId = q.getOrDefault("conId", ""), loc = q.getOrDefault("location", "");
        String ct = q.getOrDefault("compType", ""), st = q.getOrDefault("compSubType", ""), mob = q.getOrDefault("mobile", "");
        String desc = q.getOrDefault("desc", "").replace('#', ' ').trim();
        if (type.equals("C") && user == null) return m("status", "0", "errorCode", ERR_SESSION);
        if (!type.equals("C") && !type.equals("N")) return m("0", "E", "1", "Unknown user type");
        if (type.equals("C") && !consumers.containsKey(conId)) return m("0", "E", "1", "Invalid consumer id");
        if (type.equals("N") && !loc.matches("\\d{4}")) return m("0", "E", "1", "Invalid location");
        if (!mob.matches("[7-9]\\d{9}")) return m("0", "E", "1", "Invalid mobile number");
        if (ct.isBlank() || st.isBlank() || desc.isEmpty()) return m("0", "E", "1", "Complaint type and description are required");
        for (Complaint k : complaints) // an open complaint of the same kind from the same consumer or mobile
            if (!k.status().equals("Resolved") && k.type().equals(ct) && k.subType().equals(st)
                    && (type.equals("C") ? k.conId().equals(conId) : k.mobile().equals(mob)))
                return m("0", "F");
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        String docket = now.format(DateTimeFormatter.ofPattern("yyMMdd")) + String.format("%05d", ++docketSeq);
        complaints.add(new Complaint(docket, type, type.equals("C") ? conId : "", ct, st, type.equals("N") ? loc : "", mob, now,
                "Open", "Registered", "Under process", desc));
        return m("0", "T", "1", "", "2", docket);
    }

    // ---- state helpers ----

    /** The consumer's bills, newest month first. */
    private List<Bill> billsOf(String conId) {
        return bills.stream().filter(b -> b.conId().equals(conId)).sorted(Comparator.comparing(Bill::month).reversed()).toList();
    }

    /** Dues rule: what is due is the newest unpaid bill (its amount and due date); no unpaid bill, nothing is due. */
    private Bill due(String conId) {
        return billsOf(conId).stream().filter(b -> !b.status().equals("Paid")).findFirst().orElse(null);
    }

    private Bill bill(String no) {
        return bills.stream().filter(b -> b.no().equals(no)).findFirst().orElse(null);
    }

    /** The summary read by the dashboard (osAmt) and quick pay (getOS). */
    private Map<String, Object> dues(Consumer c) {
        Bill b = due(c.id());
        return m("0", c.id(), "1", "Y", "2", c.name(), "3", c.sdCode(), "4", b == null ? ANY : b.no(),
                "5", b == null ? NO_DATE : b.due().format(DAY), "6", b == null ? "0" : b.amount(),
                "7", c.sdName(), "8", or(c.email()), "9", or(c.mobile()));
    }

    /** The office a complaint goes to: the consumer's sub-division, else the one of the location code. */
    private String dept(Complaint k) {
        String code = k.conId().isEmpty() ? k.location() : consumers.get(k.conId()).sdCode();
        for (Consumer c : consumers.values()) if (c.sdCode().equals(code)) return c.sdName();
        return "Sub-division " + code;
    }

    private byte[] pdf(String billNo) {
        Bill b;
        synchronized (this) { b = bill(billNo); }
        if (b == null) return null;
        return ("%PDF-1.4\n% Bill " + b.no() + " of consumer " + b.conId() + " for " + month(b) + ": " + b.amount() + "\n"
                + "1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 144]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1);
    }

    private void sendOtp(String key, String mobile) {
        String code = String.format("%06d", rnd.nextInt(1_000_000));
        otps.put(key, new Otp(code, System.currentTimeMillis(), false));
        outbox.add(new String[]{mobile, code});
        System.out.println("[UtilityServer] OTP to " + mobile + ": " + code);
    }

    /** "T" right (the OTP is then verified), "W" wrong, "E" expired or never sent. */
    private String checkOtp(String key, String code) {
        Otp o = otps.get(key);
        if (o == null || System.currentTimeMillis() - o.at() > OTP_TTL_MS) return "E";
        if (!o.code().equals(code)) return "W";
        otps.put(key, new Otp(o.code(), o.at(), true));
        return "T";
    }

    private static String month(Bill b) {
        return b.month().format(DateTimeFormatter.ofPattern("MMM, yy", Locale.ENGLISH)).toUpperCase(Locale.ENGLISH);
    }

    private static String or(String s) { return s.isEmpty() ? ANY : s; }

    /** The MPIN hash as the app makes it: md5, Integer.toHexString per byte, no zero padding. */
    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) sb.append(Integer.toHexString(0xFF & b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- flat JSON ----

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Puts vals under the keys "from", "from+1", ... after what m holds. */
    private static Map<String, Object> seq(int from, List<String> vals, Map<String, Object> m) {
        Map<String, Object> out = new LinkedHashMap<>(m);
        for (int i = 0; i < vals.size(); i++) out.put(String.valueOf(from + i), vals.get(i));
        return out;
    }

    /** Writes keys in map order; values are strings, numbers or nested maps. */
    static String json(Map<?, ?> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<?, ?> e : m.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            quote(sb, String.valueOf(e.getKey())).append(':');
            Object v = e.getValue();
            if (v instanceof Number) sb.append(v);
            else if (v instanceof Map<?, ?> sub) sb.append(json(sub));
            else quote(sb, String.valueOf(v));
        }
        return sb.append('}').toString();
    }

    private static StringBuilder quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"');
    }

    /** Reads a flat JSON object of string/number/literal values into strings; null values are left out. */
    static Map<String, String> parse(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        int[] i = {s.indexOf('{') + 1};
        if (i[0] == 0) return out;
        while (true) {
            skip(s, i);
            if (i[0] >= s.length() || s.charAt(i[0]) == '}') return out;
            String key = string(s, i);
            skip(s, i);
            i[0]++; // ':'
            skip(s, i);
            String val;
            if (s.charAt(i[0]) == '"') val = string(s, i);
            else {
                int start = i[0];
                while (i[0] < s.length() && ",}".indexOf(s.charAt(i[0])) < 0) i[0]++;
                val = s.substring(start, i[0]).trim();
                if (val.equals("null")) val = null;
            }
            if (val != null) out.put(key, val);
            skip(s, i);
            if (i[0] < s.length() && s.charAt(i[0]) == ',') i[0]++;
        }
    }

    private static void skip(String s, int[] i) {
        while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++;
    }

    private static String string(String s, int[] i) {
        StringBuilder sb = new StringBuilder();
        i[0]++; // opening quote
        while (s.charAt(i[0]) != '"') {
            char ch = s.charAt(i[0]++);
            if (ch != '\\') { sb.append(ch); continue; }
            char e = s.charAt(i[0]++);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16)); i[0] += 4; }
                default -> sb.append(e);
            }
        }
        i[0]++; // closing quote
        return sb.toString();
    }
}
