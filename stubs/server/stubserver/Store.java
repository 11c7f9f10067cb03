// A working replacement for the app's backend, written for this project from the app's own calls:
// the data (seed files in stubs/server/seed, regions from stubs/server/apkUpdate, what the app
// sends kept in memory) and every yswl/<x>.do?action=<y> the app calls.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    static final String SESSION_ERROR = "YSWL_SESSION_ERROR";

    // Keys each screen reads: "out" or "out=column".
    static final String[] GOODS_LIST = {"itemid", "Catid=catid", "title", "Fromarea=fromarea", "Toarea=toarea", "Standard=standard", "editdate"};
    static final String[] GOODS = {"title", "catid", "editdate", "wxtype", "typeid", "fromarea", "toarea", "price", "amount", "model", "standard", "content"};
    static final String[] TRUCK_LIST = {"itemid", "title", "fromarea", "toarea", "standard", "catid", "editdate"};
    static final String[] TRUCK = {"title", "catid", "editdate", "fromarea", "toarea", "brand", "carnum", "amount", "model", "standard", "content"};
    static final String[] COMPANY_LIST = {"userid", "catid", "company", "areaid", "telephone"};
    static final String[] COMPANY = {"company", "catid", "business", "areaid", "telephone", "address"};
    static final String[] STORAGE_LIST = {"itemid", "catid", "title", "model", "standard", "editdate"};
    static final String[] STORAGE = {"title", "catid", "editdate", "areaid", "model", "price", "amount", "truename", "standard", "introduce"};
    static final String[] SELL_LIST = {"itemid", "catid", "title", "areaid", "mobile", "editdate"};
    static final String[] SELL = {"title", "catid", "editdate", "areaid", "brand", "standard", "price", "truename", "mobile", "introduce"};
    static final String[] TRADE_LIST = {"itemid", "catid", "title", "areaid", "model", "editdate"};
    static final String[] TRADE = {"title", "catid", "editdate", "areaid", "gmdate", "price", "xjtype", "truename", "model", "introduce"};
    static final String[] QUOTE_LIST = {"itemid", "catid", "title", "adddate"};
    static final String[] QUOTE = {"title", "catid", "adddate", "introduce"};
    static final String[] POI_LIST = {"itemid", "title", "model", "standard", "brand", "map_lat", "map_lng", "catid"};
    static final String[] POI = {"title", "brand", "model", "standard", "content"};
    static final String[] POINT = {"longitude", "latitude", "uploadtime"};

    private final Map<String, List<Map<String, String>>> rows = new HashMap<>();
    private final Map<String, Map<String, String>> codes = new LinkedHashMap<>();
    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, String[]> regions = new HashMap<>();
    private final Map<String, double[]> places = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Store(Path home) throws IOException {
        Path seed = home.resolve("seed");
        for (String kind : new String[]{"users", "goods", "trucks", "company", "storage", "sell", "trade", "quote", "poi"}) {
            rows.put(kind, tsv(seed.resolve(kind + ".tsv")));
        }
        rows.put("tracks", new ArrayList<>());
        rows.put("crashes", new ArrayList<>());
        for (Map<String, String> r : tsv(seed.resolve("codetypes.tsv"))) {
            codes.computeIfAbsent(r.get("table"), t -> new LinkedHashMap<>()).put(r.get("id"), r.get("name"));
        }
        for (Map<String, String> r : tsv(seed.resolve("settings.tsv"))) {
            settings.put(r.get("key"), r.get("value"));
        }
        for (Map<String, String> r : tsv(seed.resolve("places.tsv"))) {
            places.put(r.get("place"), new double[]{Double.parseDouble(r.get("lat")), Double.parseDouble(r.get("lng"))});
        }
        Pattern el = Pattern.compile("<(?:Province|City|District)\\s([^>]*)>([^<]*)<");
        Pattern attr = Pattern.compile("\\w+=\"([^\"]*)\"");
        for (String f : new String[]{"provinces.xml", "cities.xml", "districts.xml"}) {
            Matcher m = el.matcher(new String(Files.readAllBytes(home.resolve("apkUpdate").resolve(f)), StandardCharsets.UTF_8));
            while (m.find()) {
                List<String> a = new ArrayList<>();
                for (Matcher am = attr.matcher(m.group(1)); am.find(); ) {
                    a.add(am.group(1));
                }
                regions.put(a.get(0), new String[]{m.group(2).trim(), a.size() > 2 ? a.get(2) : ""});
            }
        }
    }

    private static List<Map<String, String>> tsv(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        String[] head = lines.get(0).split("\t", -1);
        List<Map<String, String>> out = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isEmpty()) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            Map<String, String> r = new LinkedHashMap<>();
            for (int i = 0; i < head.length; i++) {
                r.put(head[i], i < cells.length ? cells[i] : "");
            }
            out.add(r);
        }
        return out;
    }

    /** The JSON answer to one call, or null for an action that does not exist. */
    synchronized String call(String action, Map<String, String> p, String sid) {
        Map<String, String> me = sessions.get(sid);
        switch (action) {
            case "login.trylogin_android": return login(p);
            case "login.regedit_validate": return register(p);
            case "login.saveMore": return saveMore(p);
            case "goods.getCodeVersion": return "[{\"serverVersion\":" + StubServer.q(settings.get("codeVersion")) + "}]";
            case "goods.getAreaVersion": return "[{\"serverVersion\":" + StubServer.q(settings.get("areaVersion")) + "}]";
            case "goods.getApkVersion":
                return "[{\"serverVersion\":" + StubServer.q(settings.get("apkVersion")) + ",\"apkName\":" + StubServer.q(settings.get("apkName")) + "}]";
            case "goods.getUpdateSQL": return updateSql(p);
            case "goods.saveCrashReport":
                rows.get("crashes").add(row(p, "filename", "content"));
                return status(true);
            case "goods.autoSearch": {
                List<Predicate<Map<String, String>>> f = new ArrayList<>();
                has(f, area(p.get("strStartPlaceNode")), "fromarea");
                has(f, area(p.get("strEndPlaceNode")), "toarea");
                has(f, code("GoodsType", p.get("strGoodsTypeNode")), "catid");
                keyword(f, p.get("keyWord"));
                near(f, p, "fromarea");
                return page("goods", f, p, "editdate desc", GOODS_LIST);
            }
            case "goods.insert": {
                if (notMember(me)) {
                    return SESSION_ERROR;
                }
                Map<String, String> r = row(p, "title", "model", "standard", "fromaddress", "toaddress", "content", "unit", "price", "amount");
                r.put("catid", code("GoodsType", p.get("catid")));
                r.put("typeid", code("YsType", p.get("typeid")));
                r.put("wxtype", code("WxType", p.get("wxtype")));
                return insert("goods", r, me, p);
            }
            case "goods.detail": return detail("goods", "itemid", p, GOODS);
            case "truck.autoSearch": {
                List<Predicate<Map<String, String>>> f = new ArrayList<>();
                has(f, area(p.get("strStartPlaceNode")), "fromarea");
                has(f, area(p.get("strEndPlaceNode")), "toarea");
                has(f, code("TruckType", p.get("strTruckTypeNode")), "catid");
                keyword(f, p.get("keyWord"));
                near(f, p, "fromarea");
                return page("trucks", f, p, "editdate desc", TRUCK_LIST);
            }
            case "truck.insert": {
                if (notMember(me)) {
                    return SESSION_ERROR;
                }
                Map<String, String> r = row(p, "title", "model", "standard", "brand", "carnum", "fromaddress", "toaddress",
                        "tujing", "unit", "price", "minamount", "amount", "content");
                r.put("catid", code("TruckType", p.get("catid")));
                r.put("typeid", code("YsType", p.get("typeid")));
                r.put("goodstype", code("HwType", p.get("goodstype")));
                return insert("trucks", r, me, p);
            }
            case "truck.detail": return detail("trucks", "itemid", p, TRUCK);
            case "company.search": return search("company", "QyType", p, "userid asc", COMPANY_LIST);
            case "company.detail": return detail("company", "userid", p, COMPANY);
            case "storage.search": {
                List<Predicate<Map<String, String>>> f = new ArrayList<>();
                String where = p.get("model");
                if (!none(where)) {
                    f.add(r -> r.get("model").contains(where) || r.get("areaid").contains(where));
                }
                has(f, code("StorageType", p.get("catid")), "catid");
                keyword(f, p.get("keyword"));
                return page("storage", f, p, "editdate desc", STORAGE_LIST);
            }
            case "storage.detail": return detail("storage", "itemid", p, STORAGE);
            case "sell.search": return search("sell", "GyType", p, "editdate desc", SELL_LIST);
            case "sell.detail": return detail("sell", "itemid", p, SELL);
            case "trade.search": return search("trade", "ClType", p, "editdate desc", TRADE_LIST);
            case "trade.detail": return detail("trade", "itemid", p, TRADE);
            case "quote.search": return search("quote", "HqType", p, "adddate desc", QUOTE_LIST);
            case "quote.detail": return detail("quote", "itemid", p, QUOTE);
            case "map.poiSearch": {
                List<Predicate<Map<String, String>>> f = new ArrayList<>();
                if (!"nearby".equals(p.get("areainfo"))) {
                    has(f, area(p.get("areainfo")), "_area");
                }
                String cat = p.get("catid");
                if (!none(cat)) {
                    f.add(r -> cat.equals(r.get("catid")));
                }
                keyword(f, p.get("keyword"));
                if ("1".equals(p.get("nearby"))) {
                    near(f, p, "_area");
                }
                return page("poi", f, p, "itemid asc", POI_LIST);
            }
            case "map.detail": return detail("poi", "itemid", p, POI);
            case "track.getScXcgjpl": return "[{\"scxcgjpl\":" + StubServer.q(settings.get("scxcgjpl")) + "}]";
            case "track.saveTrack": {
                Map<String, String> r = row(p, "userid", "loginid", "carNumber", "longitude", "latitude", "accuracy", "speed", "cityName", "period", "savedTimes");
                if (none(r.get("carNumber")) || Double.isNaN(num(r.get("longitude"))) || Double.isNaN(num(r.get("latitude")))) {
                    return status(false);
                }
                if (none(r.get("userid")) && me != null) {
                    r.put("userid", me.get("userid"));
                }
                r.put("uploadtime", now("yyyy-MM-dd HH:mm:ss"));
                rows.get("tracks").add(r);
                return status(true);
            }
            case "track.searchTrack": {
                String plate = p.getOrDefault("licenseNumser", "").trim();
                String from = p.getOrDefault("dateFrom", ""), to = p.getOrDefault("dateTo", "");
                List<Predicate<Map<String, String>>> f = new ArrayList<>();
                f.add(r -> r.get("carNumber").trim().equals(plate));
                f.add(r -> r.get("uploadtime").substring(0, 10).compareTo(from) >= 0 && r.get("uploadtime").substring(0, 10).compareTo(to) <= 0);
                Map<String, String> all = new HashMap<>(p);
                all.put("PageIndex", "0");
                all.put("PageSize", String.valueOf(Integer.MAX_VALUE));
                all.remove("OrderBy");
                return page("tracks", f, all, "uploadtime asc", POINT);
            }
            default: return null;
        }
    }

    private String login(Map<String, String> p) {
        for (Map<String, String> u : rows.get("users")) {
            if (u.get("username").equals(p.get("username")) && u.get("password").equals(p.get("pwd"))) {
                String sid = String.format("%032X", new java.math.BigInteger(128, random));
                sessions.put(sid, u);
                String name = none(u.get("truename")) ? u.get("username") : u.get("truename");
                return "{\"flag\":\"1\",\"sessionid\":" + StubServer.q(sid) + ",\"userid\":" + StubServer.q(u.get("userid"))
                        + ",\"loginid\":" + StubServer.q(u.get("username")) + ",\"username\":" + StubServer.q(name)
                        + ",\"groupid\":" + StubServer.q(u.get("groupid")) + "}";
            }
        }
        return "{\"flag\":\"0\"}";
    }

    private String register(Map<String, String> p) {
        String name = p.getOrDefault("username", "").trim();
        String regid = p.getOrDefault("regid", "");
        if (name.isEmpty() || none(p.get("password"))) {
            return flag("会员名和密码不能为空");
        }
        if (!regid.matches("[569]")) {
            return flag("请选择会员类型");
        }
        if (user(name) != null) {
            return flag("会员名" + name + "已被注册，请换一个");
        }
        int id = 1000;
        for (Map<String, String> u : rows.get("users")) {
            id = Math.max(id, Integer.parseInt(u.get("userid")));
        }
        Map<String, String> u = row(p, "username", "password", "truename", "regid");
        u.put("userid", String.valueOf(id + 1));
        u.put("username", name);
        u.put("groupid", regid);
        u.put("areaid", area(p.get("areaid")));
        rows.get("users").add(u);
        return flag(null);
    }

    private String saveMore(Map<String, String> p) {
        Map<String, String> u = user(p.getOrDefault("username", "").trim());
        if (u == null) {
            return flag("会员不存在，请先注册");
        }
        if (!u.get("password").equals(p.get("password"))) {
            return flag("密码不正确");
        }
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().matches("action|username|password|regid|areaid") && !none(e.getValue())) {
                u.put(e.getKey(), e.getValue());
            }
        }
        if (!none(p.get("areaid"))) {
            u.put("areaid", area(p.get("areaid")));
        }
        return flag(null);
    }

    /** True unless a member (not a guest, group "3") is logged in on this session. */
    private static boolean notMember(Map<String, String> me) {
        return me == null || "3".equals(me.get("groupid"));
    }

    private Map<String, String> user(String name) {
        for (Map<String, String> u : rows.get("users")) {
            if (u.get("username").equals(name)) {
                return u;
            }
        }
        return null;
    }

    /** For each code table: deletes of rows the phone holds that differ from the server's, then inserts of the missing ones. */
    private String updateSql(Map<String, String> p) {
        List<String> out = new ArrayList<>();
        String date = now("yyyy-MM-dd");
        for (Map.Entry<String, Map<String, String>> table : codes.entrySet()) {
            String t = table.getKey();
            Map<String, String> phone = new LinkedHashMap<>();
            for (String item : p.getOrDefault(t, "").split("###")) {
                int sep = item.indexOf("&&&");
                if (sep >= 0) {
                    // an id held twice never equals a name, so it is deleted and inserted once again
                    phone.merge(item.substring(0, sep), item.substring(sep + 3), (a, b) -> "\0");
                }
            }
            for (Map.Entry<String, String> e : phone.entrySet()) {
                if (!e.getValue().equals(table.getValue().get(e.getKey()))) {
                    out.add("delete from " + t + " where id=" + sql(e.getKey()));
                }
            }
            for (Map.Entry<String, String> e : table.getValue().entrySet()) {
                if (!e.getValue().equals(phone.get(e.getKey()))) {
                    out.add("insert into " + t + "(id,name,updatetime) values(" + sql(e.getKey()) + "," + sql(e.getValue()) + "," + sql(date) + ")");
                }
            }
        }
        StringBuilder b = new StringBuilder("[");
        for (String s : out) {
            b.append(b.length() > 1 ? "," : "").append("{\"sql\":").append(StubServer.q(s)).append('}');
        }
        return b.append(']').toString();
    }

    private static String sql(String v) {
        return "'" + v.replace("'", "''") + "'";
    }

    /** The list screens of company, sell, trade and quote: place (areaid), type (catid), keyword. */
    private String search(String kind, String types, Map<String, String> p, String order, String[] keys) {
        List<Predicate<Map<String, String>>> f = new ArrayList<>();
        has(f, area(p.get("areaid")), "areaid");
        has(f, code(types, p.get("catid")), "catid");
        keyword(f, p.get("keyword"));
        return page(kind, f, p, order, keys);
    }

    private String insert(String kind, Map<String, String> r, Map<String, String> me, Map<String, String> p) {
        if (none(r.get("title"))) {
            return status(false);
        }
        long id = 0;
        for (Map<String, String> o : rows.get(kind)) {
            id = Math.max(id, Long.parseLong(o.get("itemid")));
        }
        r.put("itemid", String.valueOf(id + 1));
        r.put("fromarea", area(p.get("fromarea")));
        r.put("toarea", area(p.get("toarea")));
        r.put("editdate", now("yyyy-MM-dd HH:mm:ss"));
        r.put("_userid", me.get("userid"));
        rows.get(kind).add(r);
        return status(true);
    }

    private String detail(String kind, String key, Map<String, String> p, String[] keys) {
        for (Map<String, String> r : rows.get(kind)) {
            if (r.get(key).equals(p.get(key))) {
                return "[" + json(r, keys) + "]";
            }
        }
        return "[]";
    }

    /** Filters, orders (OrderBy "column [asc|desc]") and pages (0-based PageIndex, PageSize); element 0 carries dataLength. */
    private String page(String kind, List<Predicate<Map<String, String>>> filters, Map<String, String> p, String order, String[] keys) {
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> r : rows.get(kind)) {
            if (filters.stream().allMatch(f -> f.test(r))) {
                hits.add(r);
            }
        }
        String[] by = (none(p.get("OrderBy")) ? order : p.get("OrderBy")).trim().split("\\s+");
        if (!hits.isEmpty() && hits.get(0).containsKey(by[0])) {
            Comparator<Map<String, String>> c = (a, b) -> {
                String s = a.getOrDefault(by[0], ""), t = b.getOrDefault(by[0], "");
                double x = num(s), y = num(t);
                return Double.isNaN(x) || Double.isNaN(y) ? s.compareTo(t) : Double.compare(x, y);
            };
            hits.sort(by.length > 1 && by[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        double index = num(p.get("PageIndex")), size = num(p.get("PageSize"));
        int n = Double.isNaN(size) || size < 1 ? 10 : (int) size;
        long from = Double.isNaN(index) || index < 0 ? 0 : (long) index * n;
        StringBuilder b = new StringBuilder("[{\"dataLength\":" + hits.size() + "}");
        for (long i = from; i < hits.size() && i < from + n; i++) {
            b.append(',').append(json(hits.get((int) i), keys));
        }
        return b.append(']').toString();
    }

    private static String json(Map<String, String> r, String[] keys) {
        StringBuilder b = new StringBuilder("{");
        for (String k : keys) {
            String[] out = k.split("=");
            b.append(b.length() > 1 ? "," : "").append(StubServer.q(out[0])).append(':')
                    .append(StubServer.q(r.getOrDefault(out[out.length - 1], "")));
        }
        return b.append('}').toString();
    }

    /** A row of the named parameters as sent, "" for those missing or sent as "null". */
    private static Map<String, String> row(Map<String, String> p, String... names) {
        Map<String, String> r = new LinkedHashMap<>();
        for (String n : names) {
            r.put(n, none(p.get(n)) ? "" : p.get(n));
        }
        return r;
    }

    private static void has(List<Predicate<Map<String, String>>> f, String text, String column) {
        if (!none(text)) {
            f.add(r -> r.getOrDefault(column, "").contains(text));
        }
    }

    private static void keyword(List<Predicate<Map<String, String>>> f, String word) {
        if (!none(word)) {
            String w = word.trim();
            f.add(r -> r.entrySet().stream().anyMatch(e -> !e.getKey().startsWith("_") && e.getValue().contains(w)));
        }
    }

    /** Keeps rows within "distance" km (great circle) of latitude/longitude, when all three are sent. */
    private void near(List<Predicate<Map<String, String>>> f, Map<String, String> p, String place) {
        double km = num(p.get("distance")), lat = num(p.get("latitude")), lng = num(p.get("longitude"));
        if (Double.isNaN(km) || Double.isNaN(lat) || Double.isNaN(lng) || lat == 0 && lng == 0) {
            return;
        }
        f.add(r -> {
            double[] at = at(r, place);
            if (at == null) {
                return false;
            }
            double dLat = Math.toRadians(at[0] - lat), dLng = Math.toRadians(at[1] - lng);
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(at[0])) * Math.pow(Math.sin(dLng / 2), 2);
            return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h))) <= km;
        });
    }

    /** A row's position: its map_lat/map_lng, else the seed place whose name its place text contains (longest wins). */
    private double[] at(Map<String, String> r, String place) {
        if (r.containsKey("map_lat")) {
            return new double[]{num(r.get("map_lat")), num(r.get("map_lng"))};
        }
        String best = null;
        for (String name : places.keySet()) {
            if (r.getOrDefault(place, "").contains(name) && (best == null || name.length() > best.length())) {
                best = name;
            }
        }
        return best == null ? null : places.get(best);
    }

    /** A region id as its full name (province, city, district; a city named like its province once), else the text itself. */
    private String area(String id) {
        String[] node = none(id) ? null : regions.get(id.trim());
        if (node == null) {
            return none(id) ? "" : id.trim();
        }
        String parent = node[1].isEmpty() ? "" : area(node[1]);
        return parent.endsWith(node[0]) ? parent : parent + node[0];
    }

    /** A code-table id as its name, else the text itself. */
    private String code(String table, String id) {
        return none(id) ? "" : codes.get(table).getOrDefault(id.trim(), id.trim());
    }

    private static boolean none(String v) {
        return v == null || v.trim().isEmpty() || v.equals("null");
    }

    private static double num(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static String now(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    synchronized String setting(String key, String value) {
        return settings.put(key, value);
    }

    synchronized String setting(String key) {
        return settings.get(key);
    }

    private static String status(boolean ok) {
        return "[{\"status\":\"" + (ok ? 1 : 0) + "\"}]";
    }

    private static String flag(String refusal) {
        return "[{\"flag\":\"" + (refusal == null ? 1 : 0) + "\",\"data\":" + StubServer.q(refusal == null ? "" : refusal) + "}]";
    }
}
