// Part of the server stand-in (see StubServer.java): answers each operation the app posts to
// action.php from the request, the stored state and the data files. The SMS of op 1200 is not
// sent: the code is printed instead ("SMS to <phone>: <code>"), as a sign-in stand-in does.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    /** An operation the server can't answer with yes: the app gets this HTTP status. */
    static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Phone {
        String macCode;
        String smsCode;
    }

    public static class User {
        public int id;
        public String nickname, userName, password, dueDate, registerDate, mobileNo;
        public int pregnancyDay, changeCount;
        final TreeMap<Integer, String[]> weights = new TreeMap<>();
        final Map<Integer, Integer> bagChecks = new TreeMap<>();
        final Map<Integer, Integer> sismooniChecks = new TreeMap<>();
    }

    private static final Pattern TRAILING_NUMBER = Pattern.compile("(\\d+)\\s*$");

    /** The server's clock; a test may fix it to another day. The zone defaults to Asia/Tehran. */
    public volatile Clock clock = Clock.system(ZoneId.of(System.getProperty("stub.zone", "Asia/Tehran")));
    /** How many due-date changes (op 6010) one user may make. */
    public volatile int changeLimit = Integer.getInteger("stub.changeLimit", 3);
    /** While true every operation is answered 503, as a server that is down. */
    public volatile boolean outage;
    /** While set, every operation is answered with this text, as a server that sends an error page. */
    public volatile String errorPage;
    /** While set, the reply of that name (as "report7010") holds its activation gate as 0 and nothing else. */
    public volatile String closedGate;

    private final Data data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Phone> phones = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private int lastId;

    Backend(Data data) {
        this.data = data;
    }

    /** The SMS code last sent to a phone, which the user reads from the printed SMS. */
    public synchronized String smsCode(String phone) {
        Phone p = phones.get(phone);
        return p == null ? null : p.smsCode;
    }

    public synchronized User user(String phone) {
        return users.get(phone);
    }

    synchronized String handle(Map<String, String> f) {
        if (outage) {
            throw new Refusal(503, "server down");
        }
        if (errorPage != null) {
            return errorPage;
        }
        String auth = f.containsKey("authcode") ? f.get("authcode") : f.containsKey("clientcode") ? f.get("clientcode") : f.get("tomcode");
        String time = trailingNumber(decode(auth));
        if (time == null) {
            throw new Refusal(403, "bad auth code");
        }
        String op = String.valueOf(f.get("operation"));
        String phone = f.get("phonenumber");
        if (op.equals("1020")) {
            ZonedDateTime now = ZonedDateTime.now(clock);
            return report("report20", row("hour", now.getHour(), "minute", now.getMinute(), "serverdate", ymd(now.toLocalDate(), "-")));
        }
        if (op.equals("1100")) {
            require(phone != null, 400, "no phone number");
            Phone p = phones.computeIfAbsent(phone, k -> new Phone());
            StringBuilder token = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                token.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(36)));
            }
            p.macCode = token.toString();
            return report("report100", row("PhoneNumber", phone, "MacCode", Base64.getEncoder().encodeToString(p.macCode.getBytes(StandardCharsets.UTF_8))));
        }
        Phone p = phones.get(phone);
        String mac = decode(f.get("maccode"));
        require(p != null && p.macCode != null && mac != null && mac.startsWith(p.macCode)
                && time.equals(trailingNumber(mac)), 403, "bad mac code");
        switch (op) {
            case "1200":
                p.smsCode = String.format("%05d", random.nextInt(100000));
                System.out.println("SMS to " + phone + ": " + p.smsCode);
                return report("report200", row("sendverify", 1));
            case "1300":
                boolean accepted = p.smsCode != null && p.smsCode.equals(f.get("verifycode"));
                return report("report300", row("acceptverify", accepted ? 1 : 0, "phonenumbercount", users.containsKey(phone) ? 1 : 0));
            case "1400": {
                require(!users.containsKey(phone), 409, "this number already has an account");
                User user = new User();
                user.id = ++lastId;
                user.registerDate = ymd(today(), "-");
                register(user, phone, f);
                return report("report400", row("activeuser", 1));
            }
            case "1600":
                register(userOf(phone), phone, f);
                return report("report600", row("activeuser", 1));
            case "1500": {
                User user = userOf(phone);
                boolean match = sameName(user.userName, f.get("shenaseh")) && user.password.equals(f.get("password"));
                return report("report500", row("updateuser", match ? 1 : 0));
            }
            case "1700": {
                for (Map.Entry<String, User> entry : new ArrayList<>(users.entrySet())) {
                    User user = entry.getValue();
                    if (sameName(user.userName, f.get("shenaseh")) && user.password.equals(f.get("password"))) {
                        users.remove(entry.getKey());
                        user.mobileNo = phone;
                        users.put(phone, user);
                        return report("report700", row("updateuser", 1));
                    }
                }
                return report("report700", row("updateuser", 0));
            }
            case "1850": {
                boolean free = true;
                for (User user : users.values()) {
                    free &= !sameName(user.userName, f.get("shenaseh"));
                }
                return report("report850", row("CheckUnique", free ? 1 : 0));
            }
            case "4510": {
                User u = userOf(phone);
                LocalDate due = date(u.dueDate, "-");
                return report("profilereport", row("Activation", 1, "Userid", u.id, "Nickname", u.nickname, "nam", "",
                        "Famil", "", "Sen", "", "ZaiemanDate", u.dueDate,
                        "BardariRooz", 281 - ChronoUnit.DAYS.between(today(), due), "TavalodDate", "", "Email", "",
                        "TelNo", "", "MobileNo", u.mobileNo, "PostalCode", "", "Adress", "", "UserPicAddress", "",
                        "RegisterDate", u.registerDate, "CheckRegistry", 1, "CountOfChange", u.changeCount));
            }
            case "6010": {
                User u = userOf(phone);
                boolean allowed = u.changeCount < changeLimit;
                if (allowed) {
                    u.dueDate = ymd(date(f.get("ZaiemanDate"), "/"), "-");
                    u.pregnancyDay = number(f.get("BardariRooz"));
                    u.changeCount++;
                }
                return report("report5010", row("activationuser", 1, "updateprofile", allowed ? 1 : 0));
            }
            case "2000":
                return report("report", dailyContent(f.get("day")));
            case "4090": {
                Map<String, String> t = texts();
                return report("reportertebatbama", row("Activation", 1, "ertebatonvan", t.get("contact_title"),
                        "ertebatmatn", t.get("contact_text"), "ertebattamas", t.get("contact_info")));
            }
            case "4080": {
                Map<String, String> t = texts();
                return report("reportghavanin", row("Activation", 1, "ghavaninonvan", t.get("rules_title"), "ghavaninmatn", t.get("rules_text")));
            }
            default:
                return lists(op, phone, f);
        }
    }

    private String lists(String op, String phone, Map<String, String> f) {
        switch (op) {
            case "4010": {
                List<Map<String, Object>> names = new ArrayList<>();
                for (Map<String, String> n : data.rows("names")) {
                    if (n.get("Gens").equals(f.get("jensiat")) && n.get("Zaban").equals(f.get("zaban"))) {
                        names.add(new LinkedHashMap<>(n));
                    }
                }
                return report("reportesm", page(names, f.get("esmfirstrow"), f.get("esmlastrow")));
            }
            case "4030":
                return report("reportshahr", page(copy(data.rows("cities")), null, null));
            case "4040":
            case "4050": {
                boolean doctors = op.equals("4040");
                String city = f.get(doctors ? "pezeshk_shahrcode" : "marakez_shahrcode");
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, String> place : data.rows(doctors ? "doctors" : "centers")) {
                    if (place.get("city").equals(city)) {
                        Map<String, Object> row = new LinkedHashMap<>(place);
                        row.remove("city");
                        found.add(row);
                    }
                }
                if (found.isEmpty()) {
                    // The app takes a reply under 21 characters as "no result for this city".
                    return doctors ? "{\"reportpezeshk\":[]}" : "{}";
                }
                return doctors ? report("reportpezeshk", page(found, f.get("pezeshkfirstrow"), f.get("pezeshklastrow")))
                        : report("reportmarakeztashkhis", page(found, f.get("marakezfirstrow"), f.get("marakezlastrow")));
            }
            case "4020": {
                User u = userOf(phone);
                int from = number(f.get("ebteda_bardarirooz")), to = number(f.get("enteha_bardarirooz"));
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map.Entry<Integer, String[]> w : u.weights.entrySet()) {
                    if (w.getKey() >= from && w.getKey() <= to) {
                        rows.add(row("id", w.getValue()[0], "userid", u.id, "vazn", w.getValue()[1], "bardarirooz", w.getKey()));
                    }
                }
                return report("reportvazn", page(rows, f.get("vaznfirstrow"), f.get("vaznlastrow")));
            }
            case "8010": {
                User u = userOf(phone);
                String weight = f.get("vazn");
                int day = number(f.get("vazn_bardarirrooz"));
                if (weight == null || !weight.matches("\\d+\\.\\d") || day < 1 || day > 280) {
                    return report("report7010", row("activationuser", 1, "insertvazn", 0, "id", "", "userid", u.id, "vazn", "", "bardarirooz", ""));
                }
                String id = String.valueOf(++lastId);
                u.weights.put(day, new String[]{id, weight});
                return report("report7010", row("activationuser", 1, "insertvazn", 1, "id", id, "userid", u.id, "vazn", weight, "bardarirooz", day));
            }
            case "6020": {
                User u = userOf(phone);
                String weight = f.get("uservazn_vazn");
                for (String[] w : u.weights.values()) {
                    if (w[0].equals(f.get("uservazn_id"))) {
                        boolean valid = weight != null && weight.matches("\\d+\\.\\d");
                        if (valid) {
                            w[1] = weight;
                        }
                        return report("report5020", row("activationuser", 1, "updatevazn", valid ? 1 : 0));
                    }
                }
                throw new Refusal(404, "no such weight");
            }
            case "4060":
            case "4070": {
                boolean bag = op.equals("4060");
                User u = userOf(phone);
                List<Map<String, String>> catalogue = data.rows(bag ? "bag" : "sismooni");
                Map<Integer, Integer> checks = bag ? u.bagChecks : u.sismooniChecks;
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, String> item : catalogue) {
                    Integer check = checks.get(number(item.get("kalacode")));
                    Map<String, Object> row = new LinkedHashMap<>(item);
                    row.put("kharidid", check == null ? "null" : check);
                    row.put("userid", check == null ? "null" : u.id);
                    rows.add(row);
                }
                return bag ? report("reportuserkif", page(rows, null, null))
                        : report("reportusersysmooni", page(rows, f.get("usersysmoonifirstrow"), f.get("usersysmoonilastrow")));
            }
            case "8020":
            case "8030": {
                boolean bag = op.equals("8020");
                User u = userOf(phone);
                String code = f.get(bag ? "kif_kalaid" : "sysmooni_kalaid");
                int item = number(code);
                require(item >= 1 && item <= data.rows(bag ? "bag" : "sismooni").size(), 404, "no such item");
                Map<Integer, Integer> checks = bag ? u.bagChecks : u.sismooniChecks;
                if (!checks.containsKey(item)) {
                    checks.put(item, ++lastId);
                }
                return bag ? report("report7020", row("activationuser", 1, "insertkalakif", 1, "id", checks.get(item), "userid", u.id, "kalakifid", code))
                        : report("report7030", row("activationuser", 1, "insertusersysmooni", 1, "id", checks.get(item), "userid", u.id, "kalasysmooniid", code));
            }
            case "10010":
            case "10020": {
                boolean bag = op.equals("10010");
                User u = userOf(phone);
                String check = f.get(bag ? "kif_kharidid" : "sysmooni_kharidid");
                (bag ? u.bagChecks : u.sismooniChecks).values().removeIf(id -> String.valueOf(id).equals(check));
                return bag ? report("report9010", row("activationuser", 1, "deleteuserkif", 1))
                        : report("report9020", row("activationuser", 1, "deleteusersysmooni", 1));
            }
            default:
                throw new Refusal(400, "unknown operation " + op);
        }
    }

    /** Op 2000: the day's, week's and month's content, every key the app's parser reads. */
    private Map<String, Object> dailyContent(String requestedDay) {
        int day = Math.max(1, Math.min(280, number(requestedDay)));
        int week = day / 7 + 1, month = day / 30 + 1;
        Map<String, String> d = pick("days", day), w = pick("weeks", week), m = pick("months", month);
        Map<String, String> q = pick("questions", day), blog = pick("blog", day);
        Map<String, Object> c = row("Activation", 1, "mah", month, "khoshamadmatn1", fill(d.get("welcome1"), day),
                "khoshamadmatn2", fill(d.get("welcome2"), day), "khoshamadmatn2notification", fill(d.get("welcome2"), day),
                "q", q.get("question"), "a", q.get("answer"),
                "onvane-doaie-mah", m.get("prayTitle"), "matnearabi-doaie-mah", m.get("prayArabic"), "matnefarsi-doaie-mah", m.get("prayPersian"),
                "rooz", requestedDay, "onvane-hadis-roozh", d.get("hadithTitle"), "matnearabi-hadis-rooz", d.get("hadithArabic"),
                "matnefarsi-hadis-rooz", d.get("hadithPersian"), "manba-hadis-rooz", d.get("hadithSource"),
                "janinroshd-hafteh", week, "janinroshd-onvan", fill(w.get("growthTitle"), day), "janinroshd-tozih", fill(w.get("growthText"), day),
                "khorak-id", day, "khorak-rooz", day, "khorak-onvan", fill(d.get("foodTitle"), day), "khorak-like", 0, "khorak-dislike", 0,
                "khorak-tozih", fill(d.get("foodText"), day),
                "salamat-id", day, "salamat-rooz", day, "salamat-onvan", fill(d.get("healthTitle"), day), "salamat-like", 0,
                "salamat-dislike", 0, "salamat-tozih", fill(d.get("healthText"), day),
                "varzesh-mah", month, "varzesh-onvan", m.get("sportTitle"), "varzesh-tozih", m.get("sportText"), "varzesh-url", m.get("sportUrl"),
                "mivehtashaboh-hafteh", week, "mivehtashaboh-esmemiveh", w.get("fruit"), "mivehtashaboh-vazn", w.get("fruitWeight"),
                "mivehtashaboh-andazeh", w.get("fruitLength"),
                "blog-onvan", blog.get("title"), "blog-aks", blog.get("image"), "blog-tozih", blog.get("text"), "blog-url", blog.get("page"));
        List<Map<String, String>> ads = data.rows("ads");
        c.put("tablighcount", ads.size());
        for (int i = 0; i < ads.size(); i++) {
            c.put("tbligh-picurl" + (i + 1), ads.get(i).get("image"));
        }
        for (String kind : new String[]{"salamat", "khorak"}) {
            int count = 0;
            for (Map<String, String> link : data.rows("links")) {
                if (link.get("kind").equals(kind)) {
                    count++;
                    c.put(kind + "-link-onvan" + count, link.get("title"));
                    c.put(kind + "-link-url" + count, link.get("url"));
                }
            }
            c.put(kind + "linkcount", count);
        }
        return c;
    }

    private Map<String, String> pick(String file, int number) {
        List<Map<String, String>> rows = data.rows(file);
        return rows.get((number - 1) % rows.size());
    }

    private static String fill(String template, int day) {
        return template.replace("{day}", String.valueOf(day)).replace("{week}", String.valueOf(day / 7 + 1))
                .replace("{month}", String.valueOf(day / 30 + 1));
    }

    private Map<String, String> texts() {
        Map<String, String> texts = new HashMap<>();
        for (Map<String, String> row : data.rows("texts")) {
            texts.put(row.get("key"), row.get("text"));
        }
        return texts;
    }

    private void register(User user, String phone, Map<String, String> f) {
        user.nickname = f.get("Nickname");
        user.userName = f.get("shenaseh");
        user.password = f.get("password");
        user.dueDate = ymd(date(f.get("ZaiemanDate"), "/"), "-");
        user.pregnancyDay = number(f.get("BardariRooz"));
        user.mobileNo = phone;
        users.put(phone, user);
    }

    /**
     * Registration makes the user name from the phone number with its "+", which the login screen
     * does not let anyone type, so names compare without it.
     */
    private static boolean sameName(String stored, String given) {
        return given != null && stored.replace("+", "").equals(given.replace("+", ""));
    }

    private User userOf(String phone) {
        User user = users.get(phone);
        require(user != null, 404, "no user for " + phone);
        return user;
    }

    private LocalDate today() {
        return LocalDate.now(clock);
    }

    /** Rows firstrow.. taking lastrow of them (SQL's LIMIT firstrow, lastrow), each with recordcount = all rows. */
    private static List<Map<String, Object>> page(List<Map<String, Object>> rows, String first, String count) {
        int from = first == null ? 0 : Math.min(rows.size(), number(first));
        int to = count == null ? rows.size() : Math.min(rows.size(), from + number(count));
        List<Map<String, Object>> page = new ArrayList<>(rows.subList(from, to));
        for (Map<String, Object> row : page) {
            row.put("recordcount", rows.size());
        }
        return page;
    }

    private static List<Map<String, Object>> copy(List<Map<String, String>> rows) {
        List<Map<String, Object>> copies = new ArrayList<>();
        for (Map<String, String> row : rows) {
            copies.add(new LinkedHashMap<>(row));
        }
        return copies;
    }

    private static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    private String report(String key, Map<String, Object> row) {
        if (key.equals(closedGate)) {
            row = row(row.keySet().iterator().next(), 0);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row);
        return report(key, rows);
    }

    /** {"key":[{...},...]} with every value as a JSON string. */
    private static String report(String key, List<Map<String, Object>> rows) {
        StringBuilder json = new StringBuilder("{").append(quote(key)).append(":[");
        for (int i = 0; i < rows.size(); i++) {
            json.append(i > 0 ? "," : "").append('{');
            int n = 0;
            for (Map.Entry<String, Object> e : rows.get(i).entrySet()) {
                json.append(n++ > 0 ? "," : "").append(quote(e.getKey())).append(':').append(quote(String.valueOf(e.getValue())));
            }
            json.append('}');
        }
        return json.append("]}").toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                out.append('\\').append(ch);
            } else if (ch < 0x20) {
                out.append(String.format("\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.append('"').toString();
    }

    private static String decode(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String trailingNumber(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = TRAILING_NUMBER.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static LocalDate date(String text, String separator) {
        try {
            String[] parts = text.trim().split(Pattern.quote(separator));
            return LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (RuntimeException e) {
            throw new Refusal(400, "bad date " + text);
        }
    }

    private static String ymd(LocalDate date, String separator) {
        return date.getYear() + separator + date.getMonthValue() + separator + date.getDayOfMonth();
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            throw new Refusal(400, "not a number: " + text);
        }
    }

    private static void require(boolean condition, int status, String message) {
        if (!condition) {
            throw new Refusal(status, message);
        }
    }
}
