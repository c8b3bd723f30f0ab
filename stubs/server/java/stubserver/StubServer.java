/*
 * Stand-in for the app's backend server and for the restaurant's POS, neither of which can be had.
 * It serves every endpoint that the classes in com.albelia.api.methods and com.Drarora.api call,
 * and does the work in memory on the data of stubs/server/seed.json: users (register, login with
 * the session cookie SESSION, profile, 4-digit PIN), payment methods (token flow, PayPal page),
 * coupons and balance, rewards and benefits, client codes and orders. The POS part
 * (POST /pos/openTable, POST /pos/closeTable) opens a table with items for a client code and
 * closes it. Replies are JSON objects with "ErrorCode" (0 = success) and "ReturnString".
 * Distances: Radius is in kilometres, a business's Distance in metres.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final JSONObject mSeed;
    private final JSONObject mSettings;
    private final Map<String, JSONObject> mUsers = new LinkedHashMap<>();     // by lower-case e-mail
    private final Map<String, JSONObject> mSessions = new HashMap<>();        // SESSION -> user
    private final Map<String, JSONObject> mCodes = new LinkedHashMap<>();     // client code -> table
    private final Map<Integer, JSONObject> mOrders = new LinkedHashMap<>();
    private final Map<String, JSONObject> mCardTokens = new HashMap<>();
    private int mNextCode;
    private int mNextOrderId;
    private int mNextId = 5000;
    private byte[] mPng;
    /** The paths asked for, in order, so that a run or a test can see what reached the server. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Stub server on http://127.0.0.1:" + port);
    }

    public static StubServer start(int port) throws IOException, JSONException {
        StubServer server = new StubServer(port);
        server.mServer.start();
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private StubServer(int port) throws IOException, JSONException {
        File seed = new File(System.getProperty("stub.seed", "stubs/server/seed.json"));
        mSeed = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        mSettings = mSeed.getJSONObject("settings");
        mNextCode = mSettings.getInt("FirstCode");
        mNextOrderId = mSettings.getInt("FirstOrderId");
        JSONArray users = mSeed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            mUsers.put(u.getString("Username").toLowerCase(Locale.US), u);
        }
        JSONArray orders = mSeed.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            mOrders.put(o.getInt("OrderID"), computeTotals(o));
        }

        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xC8, 0x5A, 0x1E));
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        mPng = png.toByteArray();

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
    }

    // ---- Requests ----

    private synchronized void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        requests.add(path);
        Map<String, String> p = params(ex);
        JSONObject user = sessionUser(ex);

        if (path.startsWith("/images/")) {
            send(ex, 200, "image/png", mPng);
            return;
        }
        if (path.equals("/benefit")) {
            JSONObject r = find(mSeed.getJSONArray("rewards"), "ID", p.get("id"));
            String html = r == null ? "<html><body><h1>Benefit not found</h1></body></html>"
                    : "<html><body><img src=\"/images/" + r.getString("Image") + "\"><h1>" + r.getString("Name")
                    + "</h1><p>" + r.getString("Description") + "</p><p>" + r.getString("Text")
                    + "</p><p><a href=\"app://close.address\">Close</a></p></body></html>";
            send(ex, r == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/paypal")) {
            ex.getResponseHeaders().add("Location", payPal(user));
            send(ex, 302, "text/plain", new byte[0]);
            return;
        }

        JSONObject reply;
        switch (path) {
            case "/register": reply = register(p, ex); break;
            case "/login": reply = login(p, ex); break;
            case "/ForgotPassword": reply = forgotPassword(p); break;
            case "/getPlaces": reply = getPlaces(p); break;
            case "/GetAppStrings": reply = merge(ok(""), mSeed.getJSONObject("appStrings")); break;
            case "/GetPageContent": reply = ok("").put("Content", mSeed.getJSONObject("pageContent")); break;
            case "/GetPartnersString": reply = merge(ok(""), mSeed.getJSONObject("partners")); break;
            case "/giftCard/act/list": reply = ok("").put("list", filter(mSeed.getJSONArray("giftCards"), "ChainID", p.get("PlaceID"))); break;
            case "/BenfitListAll": reply = rewardList(user, null, p.get("ChainID")); break;
            case "/pos/openTable": reply = openTable(p); break;
            case "/pos/closeTable": reply = closeTable(p); break;
            default:
                if (user == null) {
                    reply = error(2, "Please sign in");
                } else {
                    reply = userCall(path, p, user);
                }
        }
        if (reply == null) {
            send(ex, 404, "text/plain", ("No endpoint " + path).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject userCall(String path, Map<String, String> p, JSONObject u) throws JSONException {
        switch (path) {
            case "/GetUserDetails": return userDetails(u);
            case "/SetUserDetails": return setUserDetails(p, u);
            case "/getCode": return getCode(p, u);
            case "/orderDetails": return orderDetails(p, u);
            case "/GetPreviousOrderDetails": return orderDetails(p, u);
            case "/GetOrderList": return orderList(u);
            case "/GetPaymentMethods": return ok("").put("PaymentMethods", u.getJSONArray("PaymentMethods"));
            case "/GetAddCreditCardToken": return cardToken(u);
            case "/AddCreditCard": return addCard(p, u);
            case "/UpdatePaymentMethod": return updatePaymentMethod(p, u);
            case "/RemovePaymentMethod": return removePaymentMethod(p, u);
            case "/AddCoupon": return addCoupon(p, u);
            case "/couponStats": return ok("").put("Coupons", u.getJSONArray("Coupons"));
            case "/GetUserBalance": return ok("").put("CurrentBalance", u.getDouble("Balance"));
            case "/GetHomeScreenDataDrarora": return homeScreen(u);
            case "/GetTotalBenfit": return ok("").put("Count", totalAvailable(u));
            case "/GetRewardStatus": return rewardStatus(u);
            case "/GetRewardList": return rewardList(u, p.get("BID"), null);
            case "/GetBenfitNikovim": return benefitNikovim(p, u);
            case "/IsBenefitMatchConditionsQuick": return benefitMatch(p, u);
            case "/RegisterBenefit": return registerBenefit(p, u, true);
            case "/CancelBenefit": return registerBenefit(p, u, false);
            case "/benefitStats": return ok("").put("Benefits", u.getJSONArray("BenefitLog"));
            case "/DoPostCategoriesDetails": return categories(p);
            default: return null;
        }
    }

    // ---- Users ----

    private JSONObject register(Map<String, String> p, HttpExchange ex) throws JSONException {
        String name = p.get("Username");
        String pass = p.get("Pass");
        if (isEmpty(name)) {
            return error(10, "Please enter your e-mail");
        }
        if (mUsers.containsKey(name.toLowerCase(Locale.US))) {
            return error(11, "This e-mail is already registered");
        }
        if (pass != null && !pass.matches("\\d{4}")) {
            return error(12, "The PIN must be 4 digits");
        }
        JSONObject u = new JSONObject().put("ID", mNextId++).put("Username", name)
                .put("Pass", pass == null ? "" : pass).put("FName", value(p, "FName")).put("LName", value(p, "LName"))
                .put("BOD", value(p, "DOB")).put("Phone", value(p, "Phone")).put("Subscribed", false)
                .put("Locked", false).put("Balance", 0).put("Visits", 0).put("Spent", 0)
                .put("PaymentMethods", new JSONArray()).put("Coupons", new JSONArray())
                .put("Uses", new JSONObject()).put("BenefitLog", new JSONArray());
        mUsers.put(name.toLowerCase(Locale.US), u);
        return startSession(u, ex, "Welcome to Drarora, " + u.getString("FName"));
    }

    private JSONObject login(Map<String, String> p, HttpExchange ex) throws JSONException {
        JSONObject u = mUsers.get(value(p, "Username").toLowerCase(Locale.US));
        if (u == null || isEmpty(p.get("Pass")) || !p.get("Pass").equals(u.getString("Pass"))) {
            return error(20, "Wrong e-mail or PIN");
        }
        return startSession(u, ex, "");
    }

    private JSONObject startSession(JSONObject u, HttpExchange ex, String text) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        mSessions.put(token, u);
        ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + token + "; Path=/");
        return ok(text).put("UserID", String.valueOf(u.getInt("ID"))).put("FName", u.getString("FName"))
                .put("LName", u.getString("LName")).put("Username", u.getString("Username"));
    }

    private JSONObject userDetails(JSONObject u) throws JSONException {
        return ok("").put("ID", u.getInt("ID")).put("FName", u.getString("FName")).put("LName", u.getString("LName"))
                .put("Username", u.getString("Username")).put("Phone", u.getString("Phone"))
                .put("BOD", u.getString("BOD")).put("Subscribed", u.getBoolean("Subscribed"));
    }

    /**
     * A new e-mail or a new PIN needs the current PIN in Pass (a user without a PIN may set one).
     */
    private JSONObject setUserDetails(Map<String, String> p, JSONObject u) throws JSONException {
        String newEmail = p.get("NewEmail");
        String newPass = p.get("NewPass");
        boolean sensitive = !isEmpty(newEmail) || !isEmpty(newPass);
        if (sensitive && !u.getString("Pass").isEmpty() && !u.getString("Pass").equals(p.get("Pass"))) {
            return error(26, "Wrong PIN");
        }
        if (!isEmpty(newPass) && !newPass.matches("\\d{4}")) {
            return error(12, "The PIN must be 4 digits");
        }
        if (!isEmpty(newEmail)) {
            JSONObject other = mUsers.get(newEmail.toLowerCase(Locale.US));
            if (other != null && other != u) {
                return error(11, "This e-mail is already registered");
            }
            mUsers.remove(u.getString("Username").toLowerCase(Locale.US));
            u.put("Username", newEmail);
            mUsers.put(newEmail.toLowerCase(Locale.US), u);
        }
        if (!isEmpty(newPass)) {
            u.put("Pass", newPass);
        }
        for (String key : new String[] {"FName", "LName", "BOD", "Phone"}) {
            if (p.containsKey(key)) {
                u.put(key, p.get(key));
            }
        }
        if (p.containsKey("Subscribed")) {
            u.put("Subscribed", "1".equals(p.get("Subscribed")));
        }
        return ok("Your details were updated");
    }

    private JSONObject forgotPassword(Map<String, String> p) throws JSONException {
        if (!mUsers.containsKey(value(p, "Username").toLowerCase(Locale.US))) {
            return error(21, "No account with this e-mail");
        }
        return ok("A PIN reminder was sent to " + p.get("Username"));
    }

    // ---- Payment methods ----

    private JSONObject cardToken(JSONObject u) throws JSONException {
        int n = mNextId++;
        JSONObject t = new JSONObject().put("Token", "tok" + n).put("TransactionId", "tx" + n).put("UserID", u.getInt("ID"));
        mCardTokens.put(t.getString("Token"), t);
        return ok("").put("Token", t.getString("Token")).put("Callback", "AddCreditCard")
                .put("ProcessorId", mSettings.getString("ProcessorId")).put("VendorId", mSettings.getString("VendorId"))
                .put("TransactionId", t.getString("TransactionId")).put("ClientRef", "user-" + u.getInt("ID"))
                .put("KountUrl", mSettings.getString("KountUrl")).put("KountMerchantId", mSettings.getString("KountMerchantId"))
                .put("KountSessionId", "ks" + n).put("UserEmail", u.getString("Username"))
                .put("UserName", u.getString("FName") + " " + u.getString("LName"));
    }

    /**
     * Takes a token of GetAddCreditCardToken once; checks the number (Luhn) and the MM/YY expiry.
     */
    private JSONObject addCard(Map<String, String> p, JSONObject u) throws JSONException {
        JSONObject t = mCardTokens.remove(value(p, "Token"));
        if (t == null || t.getInt("UserID") != u.getInt("ID") || !t.getString("TransactionId").equals(p.get("TransactionId"))) {
            return error(31, "Your card session has expired, please try again");
        }
        String number = value(p, "cardNumber").replace(" ", "");
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        if (!number.matches("\\d{12,19}") || sum % 10 != 0) {
            return error(32, "The card number is not valid");
        }
        String expiry = value(p, "expiry");
        String now = new SimpleDateFormat("yyMM", Locale.US).format(new Date());
        if (!expiry.matches("(0[1-9]|1[0-2])/\\d{2}") || (expiry.substring(3) + expiry.substring(0, 2)).compareTo(now) < 0) {
            return error(33, "The expiry date is not valid");
        }
        String brand = number.startsWith("4") ? "Visa" : number.startsWith("5") ? "MasterCard"
                : number.startsWith("3") ? "Amex" : "Card";
        JSONArray methods = u.getJSONArray("PaymentMethods");
        methods.put(new JSONObject().put("ID", mNextId++).put("Type", "CreditCard").put("Extra", brand)
                .put("Identifier", number.substring(number.length() - 4)).put("Preferred", methods.length() == 0)
                .put("Icon", brand.toLowerCase(Locale.US) + ".png").put("Name", u.getString("FName") + " " + u.getString("LName"))
                .put("token", t.getString("Token")).put("authorizerId", value(p, "ProcessorId"))
                .put("appreciation", false).put("Limit", 0));
        return ok("Your " + brand + " card was added");
    }

    /** Adds a PayPal method for the session's user and answers with the app's redirect URL. */
    private String payPal(JSONObject u) throws JSONException {
        String result = "http://www.bogus.com/?result=";
        if (u == null) {
            return result + "1&error=" + encode("Please sign in");
        }
        JSONArray methods = u.getJSONArray("PaymentMethods");
        if (find(methods, "Type", "PayPal") != null) {
            return result + "1&error=" + encode("PayPal is already linked");
        }
        String token = "pp" + mNextId;
        methods.put(new JSONObject().put("ID", mNextId++).put("Type", "PayPal").put("Extra", "PayPal")
                .put("Identifier", u.getString("Username")).put("Preferred", methods.length() == 0)
                .put("Icon", "paypal.png").put("Name", u.getString("FName") + " " + u.getString("LName"))
                .put("token", token).put("authorizerId", "paypal").put("appreciation", false).put("Limit", 0));
        return result + "0&firstName=" + encode(u.getString("FName")) + "&lastName=" + encode(u.getString("LName"))
                + "&email=" + encode(u.getString("Username")) + "&token=" + token;
    }

    private JSONObject updatePaymentMethod(Map<String, String> p, JSONObject u) throws JSONException {
        JSONArray methods = u.getJSONArray("PaymentMethods");
        JSONObject m = find(methods, "ID", p.get("PaymentMethodID"));
        if (m == null || (p.containsKey("Type") && !p.get("Type").equals(m.getString("Type")))) {
            return error(34, "Payment method not found");
        }
        for (int i = 0; i < methods.length(); i++) {
            methods.getJSONObject(i).put("Preferred", methods.getJSONObject(i) == m);
        }
        return ok("");
    }

    private JSONObject removePaymentMethod(Map<String, String> p, JSONObject u) throws JSONException {
        JSONArray methods = u.getJSONArray("PaymentMethods");
        JSONObject m = find(methods, "ID", p.get("PaymentMethodID"));
        if (m == null || "1".equals(p.get("IsPayPal")) != "PayPal".equals(m.getString("Type"))) {
            return error(34, "Payment method not found");
        }
        JSONArray rest = new JSONArray();
        for (int i = 0; i < methods.length(); i++) {
            if (methods.getJSONObject(i) != m) {
                rest.put(methods.getJSONObject(i));
            }
        }
        if (m.getBoolean("Preferred") && rest.length() > 0) {
            rest.getJSONObject(0).put("Preferred", true);
        }
        u.put("PaymentMethods", rest);
        return ok("");
    }

    private JSONObject addCoupon(Map<String, String> p, JSONObject u) throws JSONException {
        String code = value(p, "Code").trim().toUpperCase(Locale.US);
        JSONObject c = find(mSeed.getJSONArray("coupons"), "Code", code);
        if (c == null) {
            return error(50, "This coupon code is not valid");
        }
        if (find(u.getJSONArray("Coupons"), "Code", code) != null) {
            return error(51, "You have already used this coupon");
        }
        String value = String.format(Locale.UK, "\u00a3%.2f", c.getDouble("Value"));
        u.put("Balance", u.getDouble("Balance") + c.getDouble("Value"));
        u.getJSONArray("Coupons").put(new JSONObject().put("Code", code).put("Name", c.getString("Name"))
                .put("Value", value).put("Date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())));
        return ok(value + " was added to your balance");
    }

    // ---- Places, codes and orders ----

    /** Businesses within Radius km of Lat/Lon (all when absent), nearest first, Distance in metres. */
    private JSONObject getPlaces(Map<String, String> p) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = mSeed.getJSONArray("businesses");
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = new JSONObject(all.getJSONObject(i).toString());
            b.remove("Menu");
            if (p.containsKey("ChainID") && !p.get("ChainID").equals(String.valueOf(b.getInt("ChainID")))) {
                continue;
            }
            double metres = 0;
            if (p.containsKey("Lat") && p.containsKey("Lon")) {
                double lat1 = Math.toRadians(Double.parseDouble(p.get("Lat")));
                double lat2 = Math.toRadians(b.getDouble("Latitude"));
                double dLat = lat2 - lat1;
                double dLon = Math.toRadians(b.getDouble("Longitude") - Double.parseDouble(p.get("Lon")));
                double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
                metres = 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            }
            if (p.containsKey("Radius") && metres > Double.parseDouble(p.get("Radius")) * 1000) {
                continue;
            }
            found.add(b.put("Distance", (int) Math.round(metres)));
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.optInt("Distance") - b.optInt("Distance");
            }
        });
        int limit = isEmpty(p.get("AppLimit")) ? found.size() : Math.min(found.size(), Integer.parseInt(p.get("AppLimit")));
        return ok("").put("List", new JSONArray(found.subList(0, limit)));
    }

    /**
     * A user with a table still open at any business, or with a code at this business whose table
     * is not open yet, gets that code again. Otherwise a new code replaces the user's earlier one.
     */
    private JSONObject getCode(Map<String, String> p, JSONObject u) throws JSONException {
        JSONObject biz = find(mSeed.getJSONArray("businesses"), "ID", p.get("BID"));
        if (biz == null) {
            return error(3, "Restaurant not found");
        }
        if (u.getBoolean("Locked")) {
            return error(1000, "Your account is locked. Please contact us.");
        }
        if (u.getString("Pass").isEmpty() || !u.getString("Pass").equals(p.get("Pass"))) {
            return error(26, "Wrong PIN");
        }
        if (u.getJSONArray("PaymentMethods").length() == 0) {
            return error(30, "Please add a payment method first");
        }
        JSONObject table = currentTable(u);
        JSONObject order = table == null ? null : mOrders.get(table.getInt("OrderID"));
        boolean open = order != null && order.getInt("Status") != 2;
        boolean waiting = table != null && order == null && table.getInt("BID") == biz.getInt("ID");
        if (!open && !waiting) {
            table = new JSONObject().put("Code", String.valueOf(mNextCode++)).put("UserID", u.getInt("ID"))
                    .put("BID", biz.getInt("ID")).put("OrderID", 0).put("Registered", new JSONArray());
            mCodes.put(table.getString("Code"), table);
        }
        biz = find(mSeed.getJSONArray("businesses"), "ID", String.valueOf(table.getInt("BID")));
        return ok(table.getString("Code")).put("ShowText", isEmpty(p.get("DisplayText")) ? biz.getString("CodeText") : p.get("DisplayText"))
                .put("PayFull", biz.getBoolean("PayFull"))
                .put("CustomerWeight", u.getInt("Visits") >= mSettings.getInt("VipVisits") ? 2 : 1);
    }

    /** By OrderId (the user's own), else by Code, else the user's latest code. */
    private JSONObject orderDetails(Map<String, String> p, JSONObject u) throws JSONException {
        JSONObject order = null;
        if (p.containsKey("OrderId")) {
            order = mOrders.get(Integer.parseInt(p.get("OrderId")));
            if (order != null && order.getInt("UserID") != u.getInt("ID")) {
                order = null;
            }
        } else {
            JSONObject table = p.containsKey("Code") ? mCodes.get(p.get("Code")) : currentTable(u);
            if (table != null) {
                order = mOrders.get(table.getInt("OrderID"));
            }
        }
        if (order == null) {
            return error(40, "Your table has not been opened yet");
        }
        JSONObject reply = merge(ok(""), order);
        reply.remove("UserID");
        return reply;
    }

    private JSONObject orderList(JSONObject u) throws JSONException {
        JSONArray list = new JSONArray();
        List<JSONObject> orders = new ArrayList<>(mOrders.values());
        Collections.reverse(orders);
        for (JSONObject o : orders) {
            if (o.getInt("UserID") == u.getInt("ID") && o.getInt("Status") == 2) {
                String dateTime = o.getString("DateTime");
                list.put(new JSONObject().put("OrderID", o.getInt("OrderID")).put("BizName", o.getString("BizName"))
                        .put("DateTime", dateTime).put("Date", dateTime.substring(0, 10)).put("Time", dateTime.substring(11))
                        .put("Payment", o.getDouble("TotalBalance")));
            }
        }
        return ok("").put("List", list);
    }

    private JSONObject categories(Map<String, String> p) throws JSONException {
        JSONObject biz = find(mSeed.getJSONArray("businesses"), "ID", p.get("BID"));
        if (biz == null) {
            return error(3, "Restaurant not found");
        }
        return ok("").put("Categories", biz.getJSONArray("Menu"));
    }

    /** POS: opens the table of a client code with Items (JSON array), or adds Items to it. */
    private JSONObject openTable(Map<String, String> p) throws JSONException {
        JSONObject table = mCodes.get(value(p, "Code"));
        if (table == null) {
            return error(60, "Unknown client code");
        }
        JSONObject order = mOrders.get(table.getInt("OrderID"));
        if (order == null || order.getInt("Status") == 2) {
            JSONObject biz = find(mSeed.getJSONArray("businesses"), "ID", String.valueOf(table.getInt("BID")));
            order = new JSONObject().put("OrderID", mNextOrderId++).put("UserID", table.getInt("UserID"))
                    .put("BizID", biz.getInt("ID")).put("BizName", biz.getString("Name"))
                    .put("ClientCode", table.getString("Code")).put("Status", 0)
                    .put("DateTime", new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).format(new Date()))
                    .put("TaxPercent", mSettings.getDouble("TaxPercent")).put("TipPercentage", mSettings.getDouble("TipPercentage"))
                    .put("Items", new JSONArray());
            mOrders.put(order.getInt("OrderID"), order);
            table.put("OrderID", order.getInt("OrderID"));
        }
        JSONArray items = new JSONArray(isEmpty(p.get("Items")) ? "[]" : p.get("Items"));
        JSONArray orderItems = order.getJSONArray("Items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            orderItems.put(item.put("ID", orderItems.length() + 1).put("Quantity", item.optInt("Quantity", 1)).put("Paid", 0));
        }
        computeTotals(order);
        return ok("").put("OrderID", order.getInt("OrderID")).put("Status", order.getInt("Status"));
    }

    /**
     * POS: sets an order's Status (default 2, closed). Closing counts the visit and the spend (a
     * voucher into the balance for every VoucherEvery spent) and uses the benefits registered on
     * the table.
     */
    private JSONObject closeTable(Map<String, String> p) throws JSONException {
        JSONObject order = mOrders.get(Integer.parseInt(isEmpty(p.get("OrderId")) ? "0" : p.get("OrderId")));
        if (order == null) {
            return error(40, "Order not found");
        }
        if (order.getInt("Status") == 2) {
            return error(61, "This table is already closed");
        }
        int status = isEmpty(p.get("Status")) ? 2 : Integer.parseInt(p.get("Status"));
        order.put("Status", status);
        if (status == 2) {
            JSONObject u = userById(order.getInt("UserID"));
            JSONObject table = mCodes.get(order.getString("ClientCode"));
            double spent = u.getDouble("Spent") + order.getDouble("TotalBalance");
            int every = mSettings.getInt("VoucherEvery");
            int vouchers = (int) (spent / every) - (int) (u.getDouble("Spent") / every);
            u.put("Visits", u.getInt("Visits") + 1).put("Spent", spent)
                    .put("Balance", u.getDouble("Balance") + vouchers * mSettings.getDouble("VoucherValue"));
            JSONArray registered = table.getJSONArray("Registered");
            for (int i = 0; i < registered.length(); i++) {
                JSONObject r = find(mSeed.getJSONArray("rewards"), "ID", registered.getString(i));
                JSONObject uses = u.getJSONObject("Uses");
                uses.put(registered.getString(i), uses.optInt(registered.getString(i)) + 1);
                u.getJSONArray("BenefitLog").put(new JSONObject().put("Name", r.getString("Name"))
                        .put("Date", new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).format(new Date())));
            }
            table.put("Registered", new JSONArray());
        }
        return ok("").put("OrderID", order.getInt("OrderID")).put("Status", status);
    }

    private JSONObject computeTotals(JSONObject order) throws JSONException {
        double subTotal = 0;
        JSONArray items = order.getJSONArray("Items");
        for (int i = 0; i < items.length(); i++) {
            subTotal += items.getJSONObject(i).getDouble("Price") * items.getJSONObject(i).optInt("Quantity", 1);
        }
        double tax = Math.round(subTotal * order.getDouble("TaxPercent")) / 100.0;
        return order.put("SubTotal", round2(subTotal)).put("Tax", tax).put("TotalBalance", round2(subTotal + tax));
    }

    // ---- Rewards ----

    /** Uses a user has earned: a visits card (Type 2) one per Quantity visits, others AllowedUses. */
    private int earned(JSONObject r, JSONObject u) throws JSONException {
        return r.getInt("Type") == 2 ? u.getInt("Visits") / r.getInt("Quantity") : r.getInt("AllowedUses");
    }

    private int used(JSONObject r, JSONObject u) throws JSONException {
        return u.getJSONObject("Uses").optInt(String.valueOf(r.getInt("ID")));
    }

    private int available(JSONObject r, JSONObject u) throws JSONException {
        return u == null ? 0 : Math.max(0, earned(r, u) - used(r, u));
    }

    private int totalAvailable(JSONObject u) throws JSONException {
        JSONArray rewards = mSeed.getJSONArray("rewards");
        int count = 0;
        for (int i = 0; i < rewards.length(); i++) {
            count += available(rewards.getJSONObject(i), u);
        }
        return count;
    }

    private JSONObject visitsCard() throws JSONException {
        return find(mSeed.getJSONArray("rewards"), "Type", "2");
    }

    /**
     * Every reward of the chain (bizId null), or those of a business that the user can use now or
     * has registered on the current table ("redeemed").
     */
    private JSONObject rewardList(JSONObject u, String bizId, String chainId) throws JSONException {
        JSONObject table = u == null ? null : currentTable(u);
        JSONArray rewards = mSeed.getJSONArray("rewards");
        JSONArray list = new JSONArray();
        for (int i = 0; i < rewards.length(); i++) {
            JSONObject r = new JSONObject(rewards.getJSONObject(i).toString());
            boolean registered = table != null && bizId != null && bizId.equals(String.valueOf(table.getInt("BID")))
                    && contains(table.getJSONArray("Registered"), String.valueOf(r.getInt("ID")));
            JSONArray bids = (JSONArray) r.remove("BIDs");
            if (chainId != null && !chainId.equals(String.valueOf(r.getInt("ChainID")))) {
                continue;
            }
            if (bizId != null && ((bids.length() > 0 && !contains(bids, bizId))
                    || (available(r, u) == 0 && !registered))) {
                continue;
            }
            int quantity = r.optInt("Quantity", r.optInt("AllowedUses"));
            int marks = r.getInt("Type") == 2 && u != null ? u.getInt("Visits") % quantity : 0;
            list.put(r.put("Count", available(r, u)).put("Quantity", String.valueOf(quantity))
                    .put("MarksTotal", String.valueOf(quantity)).put("MarksCnt", String.valueOf(marks))
                    .put("redeemed", registered));
        }
        return ok("").put("List", list);
    }

    private JSONObject registerBenefit(Map<String, String> p, JSONObject u, boolean register) throws JSONException {
        JSONObject table = currentTable(u);
        JSONObject order = table == null ? null : mOrders.get(table.getInt("OrderID"));
        if (table == null || !String.valueOf(table.getInt("BID")).equals(p.get("BID"))
                || (order != null && order.getInt("Status") == 2)) {
            return error(41, "Please get a code at this restaurant first");
        }
        JSONObject r = find(mSeed.getJSONArray("rewards"), "ID", p.get("RewardID"));
        JSONArray registered = table.getJSONArray("Registered");
        boolean isRegistered = contains(registered, p.get("RewardID"));
        if (register) {
            if (r == null || available(r, u) == 0) {
                return error(42, "This reward is not available");
            }
            if (isRegistered) {
                return error(43, "This reward is already registered");
            }
            registered.put(p.get("RewardID"));
            return ok(r.getString("Name") + " will be applied to your bill");
        }
        if (!isRegistered) {
            return error(44, "This reward is not registered");
        }
        JSONArray rest = new JSONArray();
        for (int i = 0; i < registered.length(); i++) {
            if (!registered.getString(i).equals(p.get("RewardID"))) {
                rest.put(registered.getString(i));
            }
        }
        table.put("Registered", rest);
        return ok("");
    }

    private JSONObject rewardStatus(JSONObject u) throws JSONException {
        JSONObject card = visitsCard();
        JSONArray rewards = mSeed.getJSONArray("rewards");
        JSONArray list = new JSONArray();
        for (int i = 0; i < rewards.length(); i++) {
            JSONObject r = rewards.getJSONObject(i);
            list.put(new JSONObject().put("ID", r.getInt("ID")).put("Name", r.getString("Name")).put("Image", r.getString("Image"))
                    .put("AllowedUses", String.valueOf(earned(r, u))).put("PastUses", String.valueOf(used(r, u))));
        }
        return ok("").put("Visits", u.getInt("Visits"))
                .put("UntilNext", card.getInt("Quantity") - u.getInt("Visits") % card.getInt("Quantity")).put("List", list);
    }

    private JSONObject benefitNikovim(Map<String, String> p, JSONObject u) throws JSONException {
        JSONObject r = find(mSeed.getJSONArray("rewards"), "ID", p.get("BenefitID"));
        if (r == null) {
            return error(45, "Benefit not found");
        }
        boolean card = r.getInt("Type") == 2;
        return ok("").put("Benefit", new JSONObject().put("ID", r.getInt("ID")).put("Name", r.getString("Name"))
                .put("Logo", r.getString("Logo")).put("Type", r.getInt("Type"))
                .put("Quantity", card ? r.getInt("Quantity") : r.getInt("AllowedUses"))
                .put("Count", card ? u.getInt("Visits") % r.getInt("Quantity") : used(r, u))
                .put("IsVip", u.getInt("Visits") >= mSettings.getInt("VipVisits")));
    }

    private JSONObject benefitMatch(Map<String, String> p, JSONObject u) throws JSONException {
        JSONObject r = find(mSeed.getJSONArray("rewards"), "ID", p.get("BenefitID"));
        if (r == null) {
            return error(45, "Benefit not found");
        }
        return available(r, u) > 0 ? ok("") : error(46, "Conditions not met yet");
    }

    /** reward: visits to the next visits-card reward; enlightenment: spend to the next voucher. */
    private JSONObject homeScreen(JSONObject u) throws JSONException {
        JSONObject card = visitsCard();
        int visitsLeft = card.getInt("Quantity") - u.getInt("Visits") % card.getInt("Quantity");
        int every = mSettings.getInt("VoucherEvery");
        int spendLeft = (int) Math.ceil(every - u.getDouble("Spent") % every);
        return ok("").put("reward", new JSONObject().put("Name", card.getString("Name")).put("next_step", visitsLeft)
                        .put("text", (visitsLeft == 1 ? "visit" : "visits") + " to your " + card.getString("Name").toLowerCase(Locale.UK)))
                .put("enlightenment", new JSONObject().put("Name", "Voucher").put("next_step", spendLeft)
                        .put("text", String.format(Locale.UK, "pounds to spend until your next \u00a3%.0f voucher",
                                mSettings.getDouble("VoucherValue"))))
                .put("total_benefits", totalAvailable(u));
    }

    // ---- Helpers ----

    /** The user's latest client code, or null. */
    private JSONObject currentTable(JSONObject u) throws JSONException {
        JSONObject latest = null;
        for (JSONObject table : mCodes.values()) {
            if (table.getInt("UserID") == u.getInt("ID")) {
                latest = table;
            }
        }
        return latest;
    }

    private JSONObject userById(int id) throws JSONException {
        for (JSONObject u : mUsers.values()) {
            if (u.getInt("ID") == id) {
                return u;
            }
        }
        return null;
    }

    private JSONObject sessionUser(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals("SESSION") && mSessions.containsKey(pair[1])) {
                        return mSessions.get(pair[1]);
                    }
                }
            }
        }
        return null;
    }

    /** The query and, for a POST, the form body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        InputStream in = ex.getRequestBody();
        String body = new String(readAll(in), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            String[] pair = part.split("=", 2);
            if (!pair[0].isEmpty()) {
                p.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length == 2 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        }
        return p;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The entry of list whose key equals value as text, or null. */
    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).has(key) && list.getJSONObject(i).get(key).toString().equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean contains(JSONArray list, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.get(i).toString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray filter(JSONArray list, String key, String value) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            if (value == null || list.getJSONObject(i).get(key).toString().equals(value)) {
                result.put(list.getJSONObject(i));
            }
        }
        return result;
    }

    private static JSONObject merge(JSONObject into, JSONObject from) throws JSONException {
        JSONArray names = from.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            into.put(names.getString(i), from.get(names.getString(i)));
        }
        return into;
    }

    private static JSONObject ok(String text) throws JSONException {
        return error(0, text);
    }

    private static JSONObject error(int code, String text) throws JSONException {
        return new JSONObject().put("ErrorCode", code).put("ReturnString", text);
    }

    private static String value(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static double round2(double d) {
        return Math.round(d * 100) / 100.0;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            return s;
        }
    }
}
