/*
 * A stand-in for the club's SOAP server, which cannot be had here. It answers the 36 operations
 * that the app's SoapCall sends (SOAP 1.1 in, a JSON text in <OPERATIONResult> out) from a live
 * state that is loaded from stubs/server/seed.json and changed by the requests. It also serves the
 * placeholder images it hands out (GET /images/NAME.png), the mails it would have sent
 * (GET /outbox?to=EMAIL) and the chat page (GET /chat).
 *
 * Standalone: java -cp json.jar stubs/server/clubserver/ClubServer.java [port]  (from the project
 * root). It uses only the JDK and the part of org.json that Android's org.json also has.
 */
package clubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntBinaryOperator;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class ClubServer {
    static final String NAMESPACE = "http://rewardclub.garladex.com/";
    static final String SEED = "stubs/server/seed.json";
    static final int PAGE_SIZE = 10;

    static final Set<String> OPERATIONS = new HashSet<String>(Arrays.asList(
            "getSettings", "getLoginpage", "login", "getRegistrationForm", "saveMember", "resetPassword",
            "getCms", "getProgram", "getNotification", "getNews", "readNotif", "getHomeObjects",
            "getEditProfileForm", "saveProfile", "uploadPic", "getTestimoniForm", "saveTestimoni",
            "changePassword", "feedSwitch", "getTransactionhist", "getRedemptionhist", "getDiscountpage",
            "getCataloglist", "getRedeemForm", "saveRedeem", "getCategorylist", "getMerchantlist",
            "getVoucherdetail", "redeemMerchant", "invalidate", "redeemVouchers", "invalidate_outside",
            "getSoscanHist", "getSoscanform", "getSoscanformdetail", "saveSoscan"));
    /** The mapping names the app shows read-only on the edit-profile form (EditprofileActivity). */
    static final String[] READ_ONLY = {"Nama", "Jenis Keanggotaan", "Email", "No Telp", "No HP"};
    /** The mapping names the registration form requires (RegisterFragment). */
    static final List<String> REQUIRED = Arrays.asList("Nama", "No Telp", "No HP", "Tempat Lahir",
            "Tanggal Lahir", "Jenis Kelamin", "Alamat 1", "Alamat 3", "Alamat 5");
    static final DateTimeFormatter FORM_DATE =
            DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT);

    /** The live state: the seed, changed by the requests. Lock on it to read it while serving. */
    public final JSONObject state;
    private final HttpServer http;
    private final String base;
    private final SecureRandom random = new SecureRandom();

    private ClubServer(JSONObject state, HttpServer http) {
        this.state = state;
        this.http = http;
        this.base = "http://localhost:" + http.getAddress().getPort();
    }

    /** Starts on the port (0 = a free one) of 127.0.0.1, with the state loaded from the seed. */
    public static ClubServer start(int port) throws IOException {
        JSONObject seed;
        try {
            seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad " + SEED + ": " + e, e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final ClubServer server = new ClubServer(seed, http);
        http.createContext("/", exchange -> server.serve(exchange));
        http.start();
        return server;
    }

    /** The address for SoapCall.address. */
    public String url() {
        return base + "/ClubService";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ClubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Club stand-in server at " + server.url());
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/ClubService") && exchange.getRequestMethod().equals("POST")) {
                soap(exchange);
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                String name = path.substring("/images/".length(), path.length() - 4);
                send(exchange, 200, "image/png", image(name, 160, 100));
            } else if (path.equals("/outbox")) {
                String to = query(exchange, "to");
                String text = null;
                synchronized (state) {
                    JSONArray outbox = state.getJSONArray("outbox");
                    for (int i = 0; i < outbox.length(); i++) {
                        if (outbox.getJSONObject(i).optString("to").equalsIgnoreCase(to.trim())) {
                            text = outbox.getJSONObject(i).optString("text");
                        }
                    }
                }
                send(exchange, text == null ? 404 : 200, "text/plain; charset=utf-8",
                        (text == null ? "no message for " + to : text).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/chat")) {
                String page = "<html><body><h3>Member chat</h3><p>Our agents answer on "
                        + state.getJSONObject("cms").optString("csno") + ".</p></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String query(HttpExchange exchange, String name) throws Exception {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(part.substring(eq + 1).replace("+", "%2B"), "UTF-8");
                }
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private void soap(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        String operation;
        Params params = new Params();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(null);
            Document document = builder.parse(new ByteArrayInputStream(bytes.toByteArray()));
            Element body = child(document.getDocumentElement(), "Body");
            Element call = body == null ? null : child(body, null);
            if (!"Envelope".equals(document.getDocumentElement().getLocalName()) || call == null) {
                fault(exchange, "soap:Client", "Malformed request: no operation in soap:Body");
                return;
            }
            operation = call.getLocalName();
            for (Node node = call.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    params.add(node.getLocalName(), node.getTextContent());
                }
            }
        } catch (Exception e) {
            fault(exchange, "soap:Client", "Malformed request: " + e.getMessage());
            return;
        }
        if (!OPERATIONS.contains(operation)) {
            fault(exchange, "soap:Client", "Unknown operation: " + operation);
            return;
        }
        String json;
        try {
            synchronized (state) {
                json = handle(operation, params).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            fault(exchange, "soap:Server", operation + " failed: " + e);
            return;
        }
        String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + operation + "Response xmlns=\"" + NAMESPACE + "\"><" + operation + "Result>" + xml(json)
                + "</" + operation + "Result></" + operation + "Response></soap:Body></soap:Envelope>";
        send(exchange, 200, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private static Element child(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }

    private static void fault(HttpExchange exchange, String code, String text) throws IOException {
        String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>" + code + "</faultcode><faultstring>" + xml(text) + "</faultstring>"
                + "</soap:Fault></soap:Body></soap:Envelope>";
        send(exchange, 500, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The request's parameters; a name may repeat, the first value counts, a missing one is "". */
    static class Params {
        final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

        void add(String name, String value) {
            if (!values.containsKey(name)) {
                values.put(name, new ArrayList<String>());
            }
            values.get(name).add(value == null ? "" : value);
        }

        String get(String name) {
            List<String> list = values.get(name);
            return list == null ? "" : list.get(0);
        }
    }

    // ---------------------------------------------------------------- operations

    private JSONObject handle(String op, Params p) throws Exception {
        switch (op) {
            case "getSettings": return getSettings();
            case "getLoginpage":
                return ok().put("loginbackground", imageBase64("loginbackground", 90, 160))
                        .put("homelogo", imageBase64("homelogo", 128, 128));
            case "login": return login(p);
            case "getRegistrationForm": return lists(ok().put("memberColumns", memberColumns(null)));
            case "saveMember": return saveMember(p);
            case "resetPassword": return resetPassword(p);
            case "getSoscanform": return soscanForm("head", "headOptions", "soscanColumns");
            case "getSoscanformdetail": return soscanForm("detail", "detailOptions", "soscandetailColumns");
            default: break; // the others need a login
        }
        JSONObject m = member(p.get("member_id"));
        if (m == null || m.optString("authId").length() == 0 || !m.optString("authId").equals(p.get("auth_id"))) {
            return fail("invalid_session");
        }
        JSONObject profile = m.getJSONObject("profile");
        switch (op) {
            case "getCms": return getCms(m);
            case "getProgram":
                return ok().put("programs", page(state.getJSONArray("programs"), p, "title", "program", "image"))
                        .put("statusval", m.optString("validated"));
            case "getNotification":
                return ok().put("notification", page(state.getJSONArray("notifications"), p,
                        "id", "title", "notification", "image", "notificationdate"));
            case "getNews":
                return ok().put("news", page(state.getJSONArray("news"), p, "title", "newsdate", "news", "image"));
            case "readNotif": {
                if (find(state.getJSONArray("notifications"), "id", p.get("id")) == null) {
                    return fail("notification_not_found");
                }
                m.getJSONObject("readNotifications").put(p.get("id"), true);
                return ok();
            }
            case "getHomeObjects": return getHomeObjects(m);
            case "getEditProfileForm": return lists(ok().put("memberColumns", memberColumns(m)));
            case "saveProfile": return saveProfile(m, p);
            case "uploadPic": {
                String photo = base64(p.get("image"));
                if (photo == null || photo.length() == 0) {
                    return fail("invalid_image");
                }
                m.put("photo", photo);
                return ok().put("memberPhoto", photo);
            }
            case "getTestimoniForm":
                return ok().put("memberid", m.getString("id")).put("namamember", profile.optString(fieldOf("Nama")));
            case "saveTestimoni": {
                if (p.get("message").trim().length() == 0) {
                    return fail("Please write your testimonial.");
                }
                String name = p.get("nama").length() > 0 ? p.get("nama") : profile.optString(fieldOf("Nama"));
                state.getJSONArray("testimonials").put(new JSONObject().put("id", seq("testimonial"))
                        .put("member_id", m.getString("id")).put("nama", name).put("title", p.get("title"))
                        .put("message", p.get("message")).put("date", today()));
                return ok();
            }
            case "changePassword": {
                if (!p.get("oldpassword").equals(m.optString("password"))) {
                    return fail("invalid_password");
                }
                if (p.get("newpassword").length() == 0) {
                    return fail("invalid_new_password");
                }
                m.put("password", p.get("newpassword"));
                m.put("authId", token());
                return ok().put("authenticationID", m.getString("authId"));
            }
            case "feedSwitch": {
                String flag = p.get("feedswitch");
                if (!flag.equals("0") && !flag.equals("1")) {
                    return fail("invalid_feedswitch");
                }
                m.put("isupdate", flag);
                return ok();
            }
            case "getTransactionhist": {
                List<JSONObject> rows = list(m.getJSONArray("transactions"));
                Collections.sort(rows, (a, b) -> b.optString("tgltrans").compareTo(a.optString("tgltrans")));
                JSONArray out = new JSONArray();
                for (JSONObject t : slice(rows, p)) {
                    out.put(new JSONObject().put("jmltrans", number(t.optDouble("jmltrans", 0)))
                            .put("reward", number(t.optDouble("reward", 0))).put("tgltrans", t.optString("tgltrans"))
                            .put("nofaktur", t.optString("nofaktur")));
                }
                return ok().put("transColumns", out);
            }
            case "getRedemptionhist": return getRedemptionhist(m, p);
            case "getDiscountpage":
                return ok().put("data", new JSONObject().put("memberName", profile.optString(fieldOf("Nama")))
                        .put("expired", m.optString("expired"))
                        .put("card", url(state.getJSONObject("cms").optString("card")))
                        .put("barcode", barcode(m.getString("id"))));
            case "getCataloglist": return getCataloglist(p);
            case "getRedeemForm": return getRedeemForm(m, p);
            case "saveRedeem": return saveRedeem(m, p);
            case "getCategorylist": {
                JSONArray out = new JSONArray();
                JSONArray categories = state.getJSONArray("categories");
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject c = categories.getJSONObject(i);
                    out.put(new JSONObject().put("id", c.optString("id")).put("category", c.optString("category")));
                }
                return ok().put("categoryColumns", out);
            }
            case "getMerchantlist": return getMerchantlist(p);
            case "getVoucherdetail": {
                JSONObject v = find(state.getJSONArray("merchantVouchers"), "kode", p.get("kodebarang"));
                if (v == null) {
                    return fail("voucher_not_found");
                }
                return ok().put("voucherDetail", new JSONObject().put("product", v.optString("product"))
                        .put("reward", number(v.optDouble("reward", 0)))
                        .put("description", v.optString("description")));
            }
            case "redeemMerchant": return redeemMerchant(m, p);
            case "invalidate": return invalidate(m, p);
            case "redeemVouchers": return redeemVouchers(m, p);
            case "invalidate_outside": return invalidateOutside(m, p);
            case "getSoscanHist": return getSoscanHist(m, p);
            case "saveSoscan": return saveSoscan(m, p);
            default: throw new IllegalStateException("no handler for " + op);
        }
    }

    private JSONObject getSettings() throws Exception {
        JSONArray rows = new JSONArray();
        JSONArray settings = state.getJSONArray("settings");
        for (int i = 0; i < settings.length(); i++) {
            JSONObject s = settings.getJSONObject(i);
            JSONObject row = new JSONObject();
            for (String key : new String[] {"key1", "key2", "key3", "value1", "value2", "value3"}) {
                row.put(key, s.optString(key, ""));
            }
            if (s.optString("key1").equals("logo") || s.optString("key1").equals("homelogo")) {
                row.put("value1", url(s.optString("value1")));
            }
            rows.put(row);
        }
        return ok().put("settings", rows).put("homelogo", imageBase64("homelogo", 128, 128));
    }

    private JSONObject login(Params p) throws Exception {
        JSONObject m = memberByEmail(p.get("email"));
        if (m == null) {
            return fail("invalid_username");
        }
        if (!p.get("password").equals(m.optString("password"))) {
            return fail("invalid_password");
        }
        if (!m.optString("validated").equals("1")) {
            return fail("not_validate");
        }
        m.put("authId", token());
        m.put("firebaseToken", p.get("firebase_token"));
        return ok().put("authenticationID", m.getString("authId")).put("memberID", m.getString("id"));
    }

    private JSONObject saveMember(Params p) throws Exception {
        JSONObject in;
        try {
            in = new JSONObject(p.get("json"));
        } catch (Exception e) {
            return fail("invalid_json");
        }
        JSONObject profile = new JSONObject();
        String pin = "";
        JSONArray columns = state.getJSONArray("memberColumns");
        for (int i = 0; i < columns.length(); i++) {
            JSONObject c = columns.getJSONObject(i);
            if (!c.optString("col_comment").contains("showInWebRegister")) {
                continue;
            }
            String value = in.optString(c.optString("field"), "").trim();
            if (value.length() == 0 && REQUIRED.contains(c.optString("mappingname"))) {
                return fail("required_" + c.optString("field"));
            }
            if (c.optString("pgsqltype").equals("date") && value.length() > 0) {
                value = serverDate(value);
                if (value == null) {
                    return fail("invalid_date");
                }
            }
            if (c.optString("mappingname").equals("PIN")) {
                pin = value;
            } else {
                profile.put(c.optString("field"), value);
            }
        }
        String email = profile.optString(fieldOf("Email"));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail("invalid_email");
        }
        if (memberByEmail(email) != null) {
            return fail("email_registered");
        }
        String cardNumber = profile.optString(fieldOf("No Member"));
        String id;
        if (cardNumber.length() > 0) {
            JSONObject card = find(state.getJSONArray("cards"), "number", cardNumber);
            if (card == null || !card.optString("pin").equals(pin)) {
                return fail("invalid_pin_or_card_number");
            }
            if (card.optString("member_id").length() > 0 || member(cardNumber) != null) {
                return fail("card_number_registered");
            }
            card.put("member_id", cardNumber);
            id = cardNumber;
        } else {
            id = seq("member");
            profile.put(fieldOf("No Member"), id);
        }
        profile.put(fieldOf("Jenis Keanggotaan"), "Regular");
        String password = newPassword();
        JSONObject m = new JSONObject().put("id", id).put("password", password).put("authId", "")
                .put("firebaseToken", "").put("validated", "1")
                .put("isupdate", p.get("receiveupdate").equals("yes") ? "1" : "0").put("photo", "")
                .put("expired", LocalDate.now().plusYears(2).toString()).put("profile", profile)
                .put("transactions", new JSONArray()).put("redemptions", new JSONArray())
                .put("vouchers", new JSONArray()).put("scans", new JSONArray())
                .put("readNotifications", new JSONObject());
        state.getJSONArray("members").put(m);
        mail(email, "Welcome to the club", "Hello " + profile.optString(fieldOf("Nama")) + ",\n\nWelcome to the club. "
                + "Your member number is " + id + ".\nSign in with this e-mail address and your password: "
                + password + "\nYou can change the password in the app's settings.\n");
        return ok();
    }

    private JSONObject resetPassword(Params p) throws Exception {
        JSONObject m = memberByEmail(p.get("email"));
        if (m == null) {
            return fail("email_not_exist");
        }
        String password = newPassword();
        JSONObject profile = m.getJSONObject("profile");
        try {
            mail(profile.optString(fieldOf("Email")), "Your new password", "Hello " + profile.optString(fieldOf("Nama"))
                    + ",\n\nYour password has been reset. Your new password is: " + password
                    + "\nPlease sign in with it and change it in the app's settings.\n");
        } catch (Exception e) {
            return fail("reset_failed"); // the new password could not be delivered; the old one stays
        }
        m.put("password", password);
        return ok();
    }

    private JSONObject getCms(JSONObject m) throws Exception {
        JSONObject cms = state.getJSONObject("cms");
        JSONArray banners = cms.getJSONArray("banners");
        JSONObject out = ok();
        for (int i = 0; i < 5; i++) {
            out.put("homebanner" + (i + 1), i < banners.length() ? url(banners.optString(i)) : "");
        }
        return out.put("faq", cms.optString("faq")).put("csno", cms.optString("csno"))
                .put("chaturl", url(cms.optString("chaturl")))
                .put("memberName", m.getJSONObject("profile").optString(fieldOf("Nama")))
                .put("memberPhoto", m.optString("photo")).put("isupdate", m.optString("isupdate"))
                .put("client", cms.optString("client"));
    }

    private JSONObject getHomeObjects(JSONObject m) throws Exception {
        double spent = sum(m.getJSONArray("transactions"), "jmltrans");
        double earned = sum(m.getJSONArray("transactions"), "reward");
        double redeemed = sum(m.getJSONArray("redemptions"), "reward");
        return ok().put("data", new JSONObject().put("totalTransaction", spent).put("totalPoint", earned)
                .put("totalRedeem", redeemed).put("pointLeft", earned - redeemed)
                .put("titleTotalTransaction", "Total Transaksi").put("titleTotalRedeem", "Total Penukaran")
                .put("titleTotalPoint", "Total Poin").put("titlePoint", "Sisa Poin"));
    }

    private double pointsLeft(JSONObject m) throws Exception {
        return sum(m.getJSONArray("transactions"), "reward") - sum(m.getJSONArray("redemptions"), "reward");
    }

    private JSONObject saveProfile(JSONObject m, Params p) throws Exception {
        JSONObject in;
        try {
            in = new JSONObject(p.get("json"));
        } catch (Exception e) {
            return fail("invalid_json");
        }
        JSONObject changes = new JSONObject();
        JSONArray columns = state.getJSONArray("memberColumns");
        for (int i = 0; i < columns.length(); i++) {
            JSONObject c = columns.getJSONObject(i);
            String field = c.optString("field");
            if (!c.optString("col_comment").contains("showInWebUpdate") || readOnly(c.optString("mappingname"))
                    || !in.has(field)) {
                continue;
            }
            String value = in.optString(field, "").trim();
            if (value.length() == 0 && REQUIRED.contains(c.optString("mappingname"))) {
                return fail("required_" + field);
            }
            if (c.optString("pgsqltype").equals("date") && value.length() > 0) {
                value = serverDate(value);
                if (value == null) {
                    return fail("invalid_date");
                }
            }
            changes.put(field, value);
        }
        JSONObject profile = m.getJSONObject("profile");
        for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            profile.put(key, changes.getString(key));
        }
        return ok();
    }

    private JSONObject getRedemptionhist(JSONObject m, Params p) throws Exception {
        List<JSONObject> rows = list(m.getJSONArray("redemptions"));
        Collections.reverse(rows);
        JSONArray out = new JSONArray();
        for (JSONObject r : slice(rows, p)) {
            String invalidate = "-";
            if (r.optString("kind").equals("voucher")) {
                JSONObject v = find(m.getJSONArray("vouchers"), "voucher", r.optString("code"));
                invalidate = v != null && v.optBoolean("used") ? "Used: " + v.optString("kodeinvalidasi") : "Unused";
            }
            out.put(new JSONObject().put("reward", number(r.optDouble("reward", 0)))
                    .put("transdate", r.optString("transdate")).put("product", r.optString("product"))
                    .put("code", r.optString("code")).put("transno", r.optString("transno"))
                    .put("invalidate", invalidate));
        }
        return ok().put("redempColumns", out);
    }

    private JSONObject getCataloglist(Params p) throws Exception {
        String search = p.get("search").trim().toLowerCase(Locale.ROOT);
        String filter = p.get("filter");
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject item : list(state.getJSONArray("catalog"))) {
            if ((filter.length() == 0 || item.optString("type").equalsIgnoreCase(filter))
                    && item.optString("product").toLowerCase(Locale.ROOT).contains(search)) {
                items.add(item);
            }
        }
        sortByReward(items, p.get("sort"));
        JSONArray out = new JSONArray();
        for (JSONObject item : slice(items, p)) {
            out.put(new JSONObject().put("product", item.optString("product")).put("kode", item.optString("kode"))
                    .put("reward", number(item.optDouble("reward", 0))).put("image", url(item.optString("image")))
                    .put("toc", item.optString("toc")));
        }
        // Terms go out as written: the app shows them with loadDataWithBaseURL.
        return ok().put("catalogColumns", out).put("cms_toc", state.getJSONObject("cms").optString("cms_toc"));
    }

    private JSONObject getMerchantlist(Params p) throws Exception {
        String search = p.get("search").trim().toLowerCase(Locale.ROOT);
        String category = p.get("category");
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (JSONObject v : list(state.getJSONArray("merchantVouchers"))) {
            if ((category.length() == 0 || v.optString("category_id").equals(category))
                    && v.optString("product").toLowerCase(Locale.ROOT).contains(search)) {
                items.add(v);
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject v : slice(items, p)) {
            out.put(new JSONObject().put("product", v.optString("product"))
                    .put("reward", number(v.optDouble("reward", 0))).put("image", url(v.optString("image")))
                    .put("kode", v.optString("kode")).put("toc", v.optString("toc")));
        }
        // Terms go out as written, as for getCataloglist.
        return ok().put("merchantColumns", out).put("cms_toc", state.getJSONObject("cms").optString("cms_toc"));
    }

    private static void sortByReward(List<JSONObject> items, String sort) {
        if (sort.equals("Highest") || sort.equals("Lowest")) {
            final int sign = sort.equals("Highest") ? -1 : 1;
            Collections.sort(items, (a, b) -> sign * Double.compare(a.optDouble("reward", 0), b.optDouble("reward", 0)));
        }
    }

    /** The freight rate per kg for a city, in points. */
    private double freightRate(String city) throws Exception {
        JSONObject rates = state.getJSONObject("freightRates");
        return rates.has(city) ? rates.getDouble(city) : state.getDouble("freightDefault");
    }

    private JSONObject getRedeemForm(JSONObject m, Params p) throws Exception {
        JSONObject item = find(state.getJSONArray("catalog"), "kode", p.get("invcode"));
        if (item == null) {
            return fail("item_not_found");
        }
        JSONObject profile = m.getJSONObject("profile");
        String city = p.get("delivery_city").length() > 0 ? p.get("delivery_city") : profile.optString(fieldOf("Alamat 3"));
        JSONArray columns = new JSONArray();
        JSONArray redeemColumns = state.getJSONArray("redeemColumns");
        for (int i = 0; i < redeemColumns.length(); i++) {
            JSONObject c = redeemColumns.getJSONObject(i);
            columns.put(column(c).put("value", profile.optString(c.optString("source"))));
        }
        return ok().put("sisapoin", pointsLeft(m)).put("memberid", m.getString("id"))
                .put("namamember", profile.optString(fieldOf("Nama"))).put("namabarang", item.optString("product"))
                .put("kodebarang", item.optString("kode")).put("redeempoint", number(item.optDouble("reward", 0)))
                .put("description", item.optString("description")).put("nohp", profile.optString(fieldOf("No HP")))
                .put("alamat", profile.optString(fieldOf("Alamat 1"))).put("kota", profile.optString(fieldOf("Alamat 3")))
                .put("kodepos", profile.optString(fieldOf("Alamat 5"))).put("email", profile.optString(fieldOf("Email")))
                .put("weight", number(item.optDouble("weight", 0))).put("freight", number(freightRate(city)))
                .put("promo_point", item.optString("promo_point", "0")).put("promo_name", item.optString("promo_name"))
                .put("required_insurance", item.optString("required_insurance", "0"))
                .put("insurance_const", number(state.getDouble("insuranceConst")))
                .put("deliverytype", item.optString("deliverytype")).put("droppoint", profile.optString(fieldOf("Drop Point JNE")))
                .put("memberColumns", columns).put("addresskota", state.getJSONObject("lists").getJSONArray("kota"))
                .put("listdroppoint", state.getJSONObject("lists").getJSONArray("dropPoint"));
    }

    /**
     * Costs the redemption as CatalogformActivity previews it: item points (or the promo points) x
     * qty, plus the insurance (points x insurance_const, whole points) when the item requires it,
     * plus the freight (ceil(weight x qty) kg x the city's whole rate per kg).
     */
    private JSONObject saveRedeem(JSONObject m, Params p) throws Exception {
        JSONObject item = find(state.getJSONArray("catalog"), "kode", p.get("invcode"));
        if (item == null) {
            return fail("item_not_found");
        }
        if (!p.get("password").equals(m.optString("password"))) {
            return fail("invalid_password");
        }
        int qty;
        try {
            qty = Integer.parseInt(p.get("qty").trim());
        } catch (NumberFormatException e) {
            qty = 0;
        }
        if (qty <= 0) {
            return fail("qty_null");
        }
        JSONObject profile = m.getJSONObject("profile");
        long promo = Long.parseLong(item.optString("promo_point", "0"));
        long points = (promo != 0 ? promo : (long) item.optDouble("reward", 0)) * qty;
        long insurance = item.optString("required_insurance").equals("1")
                ? (long) (points * state.getDouble("insuranceConst")) : 0;
        String city = p.get("delivery_city").length() > 0 ? p.get("delivery_city") : profile.optString(fieldOf("Alamat 3"));
        long kilograms = (long) Math.ceil(item.optDouble("weight", 0) * qty);
        long freight = kilograms * (long) freightRate(city);
        long total = points + insurance + freight;
        double left = pointsLeft(m);
        if (total > left) {
            return fail("not_enough_point");
        }
        JSONObject delivery = new JSONObject();
        for (String key : new String[] {"name", "phone", "address", "city", "email", "droppoint"}) {
            delivery.put(key, p.get("delivery_" + key));
        }
        m.getJSONArray("redemptions").put(new JSONObject().put("transno", "RDM" + pad(seq("redemption")))
                .put("transdate", today()).put("kind", "catalog").put("kode", item.optString("kode"))
                .put("product", item.optString("product")).put("code", item.optString("kode")).put("qty", qty)
                .put("points", points).put("insurance", insurance).put("freight", freight).put("reward", total)
                .put("delivery", delivery));
        return ok().put("sisapoin", left - total);
    }

    private JSONObject redeemMerchant(JSONObject m, Params p) throws Exception {
        JSONObject v = find(state.getJSONArray("merchantVouchers"), "kode", p.get("kodebarang"));
        if (v == null) {
            return fail("voucher_not_found");
        }
        double cost = v.optDouble("reward", 0);
        if (cost > pointsLeft(m)) {
            return fail("not_enough_point");
        }
        String transno = "EVR" + pad(seq("redemption"));
        String code;
        do {
            code = "EVC" + randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
        } while (voucherIssued(code));
        m.getJSONArray("redemptions").put(new JSONObject().put("transno", transno).put("transdate", today())
                .put("kind", "voucher").put("kode", v.optString("kode")).put("product", v.optString("product"))
                .put("code", code).put("qty", 1).put("reward", cost));
        m.getJSONArray("vouchers").put(new JSONObject().put("voucher", code).put("kode", v.optString("kode"))
                .put("product", v.optString("product")).put("merchant_id", v.optString("merchant_id"))
                .put("transno", transno).put("issued", today()).put("used", false).put("kodeinvalidasi", "")
                .put("merchantcode", ""));
        return ok();
    }

    private boolean voucherIssued(String code) throws Exception {
        for (JSONObject member : list(state.getJSONArray("members"))) {
            if (find(member.getJSONArray("vouchers"), "voucher", code) != null) {
                return true;
            }
        }
        return false;
    }

    /** The merchant ids a merchant code may confirm for, or null for an unknown code. */
    private JSONArray merchantsOf(String merchantCode) throws Exception {
        JSONObject entry = find(state.getJSONArray("merchantCodes"), "code", merchantCode.trim());
        return entry == null ? null : entry.getJSONArray("merchants");
    }

    private JSONObject invalidate(JSONObject m, Params p) throws Exception {
        JSONArray allowed = merchantsOf(p.get("merchantcode"));
        if (allowed == null) {
            return fail("user_null");
        }
        JSONObject v = find(m.getJSONArray("vouchers"), "voucher", p.get("voucher").trim());
        if (v == null) {
            return fail("voucher_not_found");
        }
        if (!contains(allowed, v.optString("merchant_id"))) {
            return fail("Unauthorized");
        }
        if (v.optBoolean("used")) {
            return fail("voucher_already_used");
        }
        String code = invalidationCode();
        v.put("used", true).put("kodeinvalidasi", code).put("merchantcode", p.get("merchantcode").trim())
                .put("usedDate", today());
        return ok().put("kodeinvalidasi", code);
    }

    private static List<String> voucherCodes(String text) {
        List<String> codes = new ArrayList<String>();
        for (String code : text.trim().split("[\\s,;]+")) {
            if (code.length() > 0) {
                codes.add(code.toUpperCase(Locale.ROOT));
            }
        }
        return codes;
    }

    private JSONObject redeemVouchers(JSONObject m, Params p) throws Exception {
        List<String> codes = voucherCodes(p.get("vouchers"));
        if (codes.isEmpty()) {
            return fail("Please enter the voucher code.");
        }
        String value = p.get("value").trim();
        if (value.length() > 0 && parse(value) == null) {
            return fail("The value must be a number.");
        }
        for (String code : codes) {
            JSONObject v = find(state.getJSONArray("outsideVouchers"), "code", code);
            if (v == null) {
                return fail("Voucher " + code + " is not valid.");
            }
            if (v.optBoolean("used")) {
                return fail("Voucher " + code + " has already been used.");
            }
        }
        state.getJSONArray("voucherRedemptions").put(new JSONObject().put("id", seq("voucherRedemption"))
                .put("member_id", m.getString("id")).put("vouchers", new JSONArray(codes)).put("value", value)
                .put("date", today()).put("status", "pending").put("kodeinvalidasi", "").put("merchantcode", ""));
        return ok().put("message", "The vouchers are recorded and wait for the merchant's confirmation.");
    }

    private JSONObject invalidateOutside(JSONObject m, Params p) throws Exception {
        JSONArray allowed = merchantsOf(p.get("merchantcode"));
        if (allowed == null) {
            return fail("user_null");
        }
        List<String> codes = voucherCodes(p.get("vouchers"));
        JSONObject pending = null;
        for (JSONObject r : list(state.getJSONArray("voucherRedemptions"))) {
            if (r.optString("member_id").equals(m.getString("id")) && r.optString("status").equals("pending")
                    && list(r.getJSONArray("vouchers"), codes) && r.optString("value").equals(p.get("value").trim())) {
                pending = r;
            }
        }
        if (pending == null) {
            return fail("no_pending_redemption");
        }
        List<JSONObject> vouchers = new ArrayList<JSONObject>();
        for (String code : codes) {
            JSONObject v = find(state.getJSONArray("outsideVouchers"), "code", code);
            if (v.optBoolean("used")) {
                return fail("Voucher " + code + " has already been used.");
            }
            if (!contains(allowed, v.optString("merchant_id"))) {
                return fail("Unauthorized");
            }
            vouchers.add(v);
        }
        String code = invalidationCode();
        for (JSONObject v : vouchers) {
            v.put("used", true).put("kodeinvalidasi", code).put("member_id", m.getString("id"));
        }
        pending.put("status", "used").put("kodeinvalidasi", code).put("merchantcode", p.get("merchantcode").trim());
        return ok().put("kodeinvalidasi", code);
    }

    private JSONObject soscanForm(String columnsKey, String optionsKey, String replyKey) throws Exception {
        JSONObject soscan = state.getJSONObject("soscan");
        JSONArray columns = new JSONArray();
        JSONArray defined = soscan.getJSONArray(columnsKey);
        for (int i = 0; i < defined.length(); i++) {
            JSONObject c = defined.getJSONObject(i);
            JSONObject row = new JSONObject();
            for (String key : new String[] {"field", "label", "label_en", "type", "is_required", "is_visible", "field_mapping"}) {
                row.put(key, c.optString(key));
            }
            columns.put(row);
        }
        JSONObject out = ok().put(replyKey, columns);
        JSONObject options = soscan.getJSONObject(optionsKey);
        for (int n = 1; n <= 10; n++) {
            JSONObject o = options.optJSONObject("field_" + n);
            out.put("field_" + n, o != null ? o : new JSONObject().put("id", new JSONArray()).put("en", new JSONArray()));
        }
        if (columnsKey.equals("head")) {
            out.put("enablesalesvalidation", soscan.optString("enablesalesvalidation"));
        }
        return out;
    }

    private JSONObject saveSoscan(JSONObject m, Params p) throws Exception {
        JSONObject soscan = state.getJSONObject("soscan");
        JSONObject headIn;
        JSONArray detailIn;
        JSONObject images;
        try {
            headIn = new JSONObject(p.get("headjson"));
            detailIn = new JSONArray(p.get("detailjson"));
            images = new JSONObject(p.get("image").length() > 0 ? p.get("image") : "{}");
        } catch (Exception e) {
            return fail("The receipt could not be read: " + e.getMessage());
        }
        String spg = p.get("spg_code").trim();
        if (!soscan.optString("enablesalesvalidation").equals("0") && !contains(soscan.getJSONArray("spgCodes"), spg)) {
            return fail("The SPG code is not valid.");
        }
        JSONObject head = new JSONObject();
        String totalField = null;
        for (JSONObject c : list(soscan.getJSONArray("head"))) {
            String field = c.optString("field");
            String value = headIn.optString(field, "").trim();
            if (c.optString("field_mapping").equals("2")) {
                totalField = field;
            } else if (value.length() == 0 && c.optString("is_required").equals("1")
                    && c.optString("is_visible").contains("1")) {
                return fail(c.optString("label_en") + " is required.");
            }
            if (c.optString("type").equals("Tanggal") && value.length() > 0) {
                value = serverDate(value);
                if (value == null) {
                    return fail("The " + c.optString("label_en") + " is not a valid date.");
                }
            }
            head.put(field, value);
        }
        if (detailIn.length() == 0) {
            return fail("Please add at least one item.");
        }
        // The app keys each detail row by the position among the visible detail columns.
        String qtyKey = null;
        String priceKey = null;
        int slot = 0;
        for (JSONObject c : list(soscan.getJSONArray("detail"))) {
            if (c.optString("is_visible").contains("1")) {
                slot++;
                if (c.optString("field_mapping").equals("1")) {
                    qtyKey = "field_detail_" + slot;
                } else if (c.optString("field_mapping").equals("2")) {
                    priceKey = "field_detail_" + slot;
                }
            }
        }
        double total = 0;
        for (int i = 0; i < detailIn.length(); i++) {
            JSONObject row = detailIn.getJSONObject(i);
            Double qty = qtyKey == null ? Double.valueOf(1) : parse(row.optString(qtyKey));
            Double price = priceKey == null ? Double.valueOf(0) : parse(row.optString(priceKey));
            if (qty == null || price == null || qty <= 0 || price < 0) {
                return fail("Line " + (i + 1) + " needs a quantity and a price.");
            }
            total += qty * price;
        }
        if (totalField != null) {
            head.put(totalField, number(total));
        }
        for (java.util.Iterator<String> keys = images.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String photo = base64(images.optString(key));
            if (photo == null) {
                return fail("The receipt image " + key + " could not be read.");
            }
            images.put(key, photo);
        }
        m.getJSONArray("scans").put(new JSONObject().put("id", seq("scan")).put("date", today())
                .put("status", soscan.optString("pendingStatus")).put("spg_code", spg).put("head", head)
                .put("details", detailIn).put("images", images));
        return ok().put("message", soscan.optString("savedMessage"));
    }

    private JSONObject getSoscanHist(JSONObject m, Params p) throws Exception {
        List<JSONObject> scans = list(m.getJSONArray("scans"));
        Collections.reverse(scans);
        JSONArray head = state.getJSONObject("soscan").getJSONArray("head");
        JSONArray out = new JSONArray();
        for (JSONObject scan : slice(scans, p)) {
            JSONObject row = new JSONObject().put("status", scan.optString("status"));
            for (int n = 1; n <= 10; n++) {
                JSONObject c = find(head, "field", "field_" + n);
                String type = c == null ? "1" : c.optString("type").equals("Tanggal") ? "3"
                        : c.optString("field_mapping").equals("2") ? "2" : "1";
                row.put("field_" + n, c == null ? "" : scan.getJSONObject("head").optString("field_" + n, ""))
                        .put("view_field_" + n, c == null ? "0" : "1").put("type_field_" + n, type);
            }
            out.put(row);
        }
        return ok().put("soscanColumns", out);
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "00");
    }

    /** A failure; the text goes under both error and message, as callers read one or the other. */
    private static JSONObject fail(String text) throws Exception {
        return new JSONObject().put("status", "01").put("error", text).put("message", text);
    }

    private JSONObject member(String id) throws Exception {
        return id.length() == 0 ? null : find(state.getJSONArray("members"), "id", id);
    }

    private JSONObject memberByEmail(String email) throws Exception {
        String emailField = fieldOf("Email");
        for (JSONObject m : list(state.getJSONArray("members"))) {
            if (m.getJSONObject("profile").optString(emailField).equalsIgnoreCase(email.trim())) {
                return m;
            }
        }
        return null;
    }

    /** The member field whose column has this mapping name. */
    private String fieldOf(String mappingName) throws Exception {
        JSONObject c = find(state.getJSONArray("memberColumns"), "mappingname", mappingName);
        return c == null ? mappingName : c.optString("field");
    }

    private static boolean readOnly(String mappingName) {
        for (String name : READ_ONLY) {
            if (mappingName.contains(name)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject column(JSONObject c) throws Exception {
        JSONObject row = new JSONObject();
        for (String key : new String[] {"tableName", "field", "pgsqltype", "mappingname", "col_comment", "en"}) {
            row.put(key, c.optString(key));
        }
        return row.put("length", c.has("length") ? c.get("length") : JSONObject.NULL);
    }

    /** The member columns; with a member, each carries its value (dates as the form's dd/MM/yyyy). */
    private JSONArray memberColumns(JSONObject m) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray columns = state.getJSONArray("memberColumns");
        for (int i = 0; i < columns.length(); i++) {
            JSONObject c = columns.getJSONObject(i);
            JSONObject row = column(c);
            if (m != null) {
                String value = m.getJSONObject("profile").optString(c.optString("field"), "");
                if (c.optString("pgsqltype").equals("date") && value.length() > 0) {
                    value = LocalDate.parse(value).format(FORM_DATE);
                }
                row.put("value", value);
            }
            out.put(row);
        }
        return out;
    }

    private JSONObject lists(JSONObject reply) throws Exception {
        JSONObject lists = state.getJSONObject("lists");
        for (String key : new String[] {"kota", "kodePos", "pendidikan", "dropPoint"}) {
            reply.put(key, lists.getJSONArray(key));
        }
        return reply;
    }

    /** One page of a content list, with the named fields; image paths made URLs. */
    private JSONArray page(JSONArray source, Params p, String... fields) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject item : slice(list(source), p)) {
            JSONObject row = new JSONObject();
            for (String field : fields) {
                String value = item.optString(field);
                if (field.equals("image")) {
                    value = url(value);
                }
                row.put(field, value);
            }
            out.put(row);
        }
        return out;
    }

    /** Page "1", "2", ... of PAGE_SIZE rows; past the end an empty list. */
    private static List<JSONObject> slice(List<JSONObject> rows, Params p) {
        int page;
        try {
            page = Math.max(1, Integer.parseInt(p.get("page").trim()));
        } catch (NumberFormatException e) {
            page = 1;
        }
        int from = Math.min(rows.size(), (page - 1) * PAGE_SIZE);
        return rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE));
    }

    private static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }

    /** Whether the array holds exactly these strings, in any order. */
    private static boolean list(JSONArray array, List<String> values) throws Exception {
        List<String> have = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            have.add(array.optString(i));
        }
        List<String> want = new ArrayList<String>(values);
        Collections.sort(have);
        Collections.sort(want);
        return have.equals(want);
    }

    private static JSONObject find(JSONArray array, String key, String value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.optString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static double sum(JSONArray array, String key) throws Exception {
        double total = 0;
        for (int i = 0; i < array.length(); i++) {
            total += array.getJSONObject(i).optDouble(key, 0);
        }
        return total;
    }

    private String seq(String name) throws Exception {
        JSONObject seq = state.getJSONObject("seq");
        long next = seq.optLong(name, 0) + 1;
        seq.put(name, next);
        return String.valueOf(next);
    }

    private static String pad(String number) {
        return String.format(Locale.ROOT, "%06d", Long.parseLong(number));
    }

    /** A number as text that Double.parseDouble reads: "1500", "0.6". */
    private static String number(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static Double parse(String text) {
        try {
            double value = Double.parseDouble(text.trim());
            return Double.isNaN(value) || Double.isInfinite(value) ? null : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A path this server serves ("/images/x.png") as a full URL; anything else unchanged. */
    private String url(String path) {
        return path.startsWith("/") ? base + path : path;
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    /** A form date (dd/MM/yyyy, or already yyyy-MM-dd) as the server's yyyy-MM-dd; null if neither. */
    private static String serverDate(String text) {
        try {
            return LocalDate.parse(text, FORM_DATE).toString();
        } catch (Exception e) {
            try {
                return LocalDate.parse(text).toString();
            } catch (Exception e2) {
                return null;
            }
        }
    }

    /** Base64 image text without line breaks, or null when it does not decode. */
    private static String base64(String text) {
        String compact = text.replaceAll("\\s", "");
        try {
            Base64.getDecoder().decode(compact);
            return compact;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private String token() {
        return randomText("0123456789abcdef", 32);
    }

    /** A password that AppUtils.isStrongPassword accepts: 8 characters, letters and digits. */
    private String newPassword() {
        return randomText("abcdefghjkmnpqrstuvwxyz", 4) + randomText("23456789", 4);
    }

    private String invalidationCode() {
        return "INV" + randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
    }

    private String randomText(String alphabet, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    private void mail(String to, String subject, String text) throws Exception {
        state.getJSONArray("outbox").put(new JSONObject().put("to", to).put("subject", subject).put("text", text)
                .put("date", today()));
        System.out.println("[outbox] to " + to + ": " + subject + "\n" + text);
    }

    // ---------------------------------------------------------------- images

    private int colour(String name) {
        String hex = state.optJSONObject("imageColours") == null ? ""
                : state.optJSONObject("imageColours").optString(name, "");
        if (hex.matches("#[0-9A-Fa-f]{6}")) {
            return Integer.parseInt(hex.substring(1), 16);
        }
        // Any other name gets a steady mid-tone colour of its own.
        int h = name.hashCode();
        return ((64 + (h & 0x7F)) << 16) | ((64 + ((h >> 7) & 0x7F)) << 8) | (64 + ((h >> 14) & 0x7F));
    }

    private byte[] image(String name, int width, int height) throws IOException {
        final int rgb = colour(name);
        return png(width, height, (x, y) -> rgb);
    }

    private String imageBase64(String name, int width, int height) throws IOException {
        return Base64.getEncoder().encodeToString(image(name, width, height));
    }

    /** A stripe picture drawn from the member number's bits: a placeholder, not a scannable code. */
    private static String barcode(String text) throws IOException {
        final StringBuilder bits = new StringBuilder("101");
        for (char c : text.toCharArray()) {
            for (int b = 6; b >= 0; b--) {
                bits.append((c >> b) & 1);
            }
            bits.append('0');
        }
        bits.append("101");
        final int module = 2;
        final int quiet = 10;
        return Base64.getEncoder().encodeToString(png(bits.length() * module + 2 * quiet, 60, (x, y) -> {
            int i = (x - quiet) / module;
            boolean bar = x >= quiet && i < bits.length() && bits.charAt(i) == '1';
            return bar ? 0x000000 : 0xFFFFFF;
        }));
    }

    /** An RGB PNG whose pixel colours come from the function (0xRRGGBB). */
    static byte[] png(int width, int height, IntBinaryOperator pixel) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
        for (int y = 0; y < height; y++) {
            deflater.write(0);
            for (int x = 0; x < width; x++) {
                int rgb = pixel.applyAsInt(x, y);
                deflater.write(rgb >> 16);
                deflater.write(rgb >> 8);
                deflater.write(rgb);
            }
        }
        deflater.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
