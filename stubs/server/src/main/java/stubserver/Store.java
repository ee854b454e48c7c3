// Stand-in for the app's backend server: the logic requests, with state kept as JSON files in the data folder.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class Store {
    static final int MAX_USERS = 8;
    static final int PAGE_SIZE = 10;
    static final long CODE_LIFE_MS = 10 * 60 * 1000;
    static final Type LIST_OF_MAPS = new TypeToken<List<Map<String, String>>>() { }.getType();

    static class Account {
        String phone, salt, hash, session, defaultUser, defaultDevice;
        Map<String, String> doctor;
        List<Map<String, String>> users = new ArrayList<>();
    }

    static class Binding {
        String phone, mac, alias, primary, effdate, expdate;
    }

    static class Code {
        String code;
        long expires;
    }

    static class State {
        Map<String, Account> accounts = new LinkedHashMap<>();
        Map<String, Code> codes = new HashMap<>();
        List<Binding> bindings = new ArrayList<>();
        List<Map<String, String>> tests = new ArrayList<>();
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final File dir;
    private final File stateFile;
    private final EcgServer server;
    private State state;

    Store(File dir, EcgServer server) throws IOException {
        this.dir = dir;
        this.server = server;
        stateFile = new File(dir, "state.json");
        state = stateFile.exists() ? gson.fromJson(read(stateFile), State.class) : new State();
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private void save() throws IOException {
        Files.write(stateFile.toPath(), gson.toJson(state).getBytes(StandardCharsets.UTF_8));
    }

    /** A seed/admin file of the data folder (doctors.json, devices.json, advice.json), read on each use. */
    List<Map<String, String>> seed(String name) throws IOException {
        File f = new File(dir, name);
        List<Map<String, String>> list = f.exists() ? gson.<List<Map<String, String>>>fromJson(read(f), LIST_OF_MAPS) : null;
        return list == null ? new ArrayList<Map<String, String>>() : list;
    }

    static Map<String, Object> reply(String code, String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("result_code", code);
        r.put("result_msg", msg);
        r.put("data", new ArrayList<>());
        return r;
    }

    static Map<String, Object> ok(List<List<Map<String, String>>> rows) {
        Map<String, Object> r = reply(rows.isEmpty() ? "407" : "100", rows.isEmpty() ? "无数据" : "成功");
        r.put("data", rows);
        return r;
    }

    /** One reply row from name, value, name, value, ... */
    static List<Map<String, String>> row(String... nv) {
        List<Map<String, String>> row = new ArrayList<>();
        for (int i = 0; i < nv.length; i += 2) {
            Map<String, String> f = new LinkedHashMap<>();
            f.put("field_name", nv[i]);
            f.put("field_value", nv[i + 1] == null ? "" : nv[i + 1]);
            row.add(f);
        }
        return row;
    }

    static List<Map<String, String>> row(Map<String, String> m, String... names) {
        String[] nv = new String[names.length * 2];
        for (int i = 0; i < names.length; i++) {
            nv[2 * i] = names[i];
            nv[2 * i + 1] = m.get(names[i]);
        }
        return row(nv);
    }

    static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static String digest(String alg, String text) {
        try {
            return hex(MessageDigest.getInstance(alg).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SQL-like match with % as wildcard. */
    static boolean match(String value, String op, String pattern) {
        if (op.equals("=")) return value.equals(pattern);
        List<String> parts = new ArrayList<>();
        for (String part : pattern.split("%", -1)) parts.add(Pattern.quote(part));
        boolean m = Pattern.compile(String.join(".*", parts), Pattern.DOTALL).matcher(value).matches();
        return op.equals("not like") != m;
    }

    // ---- SMS codes (HTTP) ----

    synchronized Map<String, Object> issueCode(String phone, String purpose) throws IOException {
        boolean known = state.accounts.containsKey(phone);
        if (purpose.equals("registe") && known) return reply("302", "该手机号已注册");
        if (purpose.equals("resetpassword") && !known) return reply("303", "该手机号未注册");
        Code c = new Code();
        c.code = String.format("%04d", random.nextInt(10000));
        c.expires = System.currentTimeMillis() + CODE_LIFE_MS;
        state.codes.put(phone + "/" + purpose, c);
        save();
        server.log("SMS " + phone + " " + purpose + " " + c.code);
        return reply("100", "验证码已发送");
    }

    private boolean takeCode(String phone, String purpose, String code) {
        Code c = state.codes.get(phone + "/" + purpose);
        if (c == null || c.expires < System.currentTimeMillis() || !c.code.equals(code)) return false;
        state.codes.remove(phone + "/" + purpose);
        return true;
    }

    private void setPassword(Account a, String clientHash) {
        byte[] s = new byte[8];
        random.nextBytes(s);
        a.salt = hex(s);
        a.hash = digest("SHA-256", a.salt + clientHash);
    }

    // ---- logic channel ----

    synchronized Map<String, Object> handle(String resource, String op, List<String> v, List<String> ops) throws IOException {
        Account a = null;
        if (!resource.equals("userSession") && !resource.equals("userInfo")
                && !resource.equals("deviceClassify") && !resource.equals("doctorList")) {
            for (Account x : state.accounts.values()) {
                if (v.get(0).equals(x.session)) a = x;
            }
            if (a == null) return reply("202", "登录已失效，请重新登录");
        }
        String key = resource + "/" + op;
        switch (key) {
            case "userSession/get":
                for (Account x : state.accounts.values()) {
                    if (v.get(0).equals(x.session)) return ok(List.of(row("phoneno", x.phone)));
                }
                return reply("201", "会话无效，请重新登录");
            case "userSession/update": {
                Account x = state.accounts.get(v.get(0));
                if (x == null || !digest("SHA-256", x.salt + v.get(1)).equals(x.hash) || v.get(2).isEmpty()) {
                    return reply("305", "账号或密码错误");
                }
                x.session = v.get(2);
                save();
                return reply("100", "登录成功");
            }
            case "userInfo/update": {
                String phone = v.get(0), type = v.get(3);
                Account x = state.accounts.get(phone);
                if (type.equals("0")) {
                    if (x != null) return reply("302", "该手机号已注册");
                    if (!takeCode(phone, "registe", v.get(2))) return reply("306", "验证码错误或已过期");
                    x = new Account();
                    x.phone = phone;
                    state.accounts.put(phone, x);
                } else if (type.equals("1")) {
                    if (x == null) return reply("303", "该手机号未注册");
                    if (!takeCode(phone, "resetpassword", v.get(2))) return reply("306", "验证码错误或已过期");
                    x.session = null;
                } else {
                    return reply("304", "未知的操作类型");
                }
                setPassword(x, digest("MD5", phone + v.get(1) + "110119"));
                save();
                return reply("100", type.equals("0") ? "注册成功" : "修改成功");
            }
            case "testUser/get": {
                List<List<Map<String, String>>> rows = new ArrayList<>();
                for (Map<String, String> u : a.users) {
                    rows.add(row(u, "userid", "username", "sex", "age", "height", "weight", "life", "food", "point", "anamnesis"));
                }
                return ok(rows);
            }
            case "testUser/update":
                return updateUser(a, v);
            case "defaultUser/get":
                return a.defaultUser == null ? ok(new ArrayList<>()) : ok(List.of(row("phoneno", a.phone, "userid", a.defaultUser)));
            case "defaultUser/update":
                a.defaultUser = v.get(1);
                save();
                return reply("100", "设置成功");
            case "userBind/get": {
                List<List<Map<String, String>>> rows = new ArrayList<>();
                for (Binding b : state.bindings) {
                    if (!b.phone.equals(a.phone) || !active(b)) continue;
                    StringBuilder sub = new StringBuilder();
                    for (Binding o : state.bindings) {
                        if (o.mac.equals(b.mac) && !o.phone.equals(a.phone) && active(o)) {
                            sub.append(sub.length() > 0 ? "," : "").append(o.phone);
                        }
                    }
                    rows.add(row("devicemac", b.mac, "devicealias", b.alias, "primaryuser", b.primary,
                            "effdate", b.effdate, "subuser", sub.toString()));
                }
                Map<String, Object> r = reply("100", "成功");
                r.put("data", rows);
                return r;
            }
            case "userBind/update":
                return updateBinding(a, v);
            case "defaultDevice/get":
                return a.defaultDevice == null ? ok(new ArrayList<>()) : ok(List.of(row("phoneno", a.phone, "devicemac", a.defaultDevice)));
            case "defaultDevice/update":
                a.defaultDevice = v.get(1);
                save();
                return reply("100", "设置成功");
            case "deviceClassify/get": {
                List<List<Map<String, String>>> rows = new ArrayList<>();
                for (Map<String, String> d : seed("devices.json")) {
                    if (v.get(0).equalsIgnoreCase(d.get("devicemac"))) rows.add(row(d, "devicemac", "protoversion", "dataform"));
                }
                return ok(rows);
            }
            case "doctorList/get": {
                List<List<Map<String, String>>> rows = new ArrayList<>();
                for (Map<String, String> d : seed("doctors.json")) rows.add(row(d, "doctorname", "doctorid"));
                return ok(rows);
            }
            case "doctorBind/get":
                return a.doctor == null ? ok(new ArrayList<>()) : ok(List.of(row(a.doctor, "doctorname", "doctorid", "effdate", "expdate")));
            case "doctorBind/update": {
                a.doctor = new LinkedHashMap<>();
                a.doctor.put("doctorname", v.get(1));
                a.doctor.put("doctorid", v.get(2));
                a.doctor.put("effdate", v.get(3));
                a.doctor.put("expdate", v.get(4));
                save();
                return reply("100", "绑定成功");
            }
            case "doctorAdvice/get": {
                List<List<Map<String, String>>> rows = new ArrayList<>();
                for (Map<String, String> d : seed("advice.json")) {
                    if (a.phone.equals(d.get("phoneno")) && v.get(1).equals(d.get("userid")) && v.get(2).equals(d.get("startdatetime"))) {
                        rows.add(row(d, "advice", "doctorsign"));
                    }
                }
                return ok(rows);
            }
            case "testInfo/get":
                return getTests(a, v, ops);
            case "testInfo/update":
                return updateTest(a, v);
            case "logInfo/update":
                Files.write(new File(dir, "loginfo.log").toPath(),
                        (now() + " " + a.phone + " " + v.get(1) + " " + v.get(2) + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return reply("100", "成功");
            default:
                return reply("400", "未知请求 " + key);
        }
    }

    private static boolean active(Binding b) {
        return b.expdate != null && b.expdate.compareTo(now()) > 0;
    }

    private Map<String, Object> updateUser(Account a, List<String> v) throws IOException {
        String[] names = {"userid", "username", "sex", "age", "weight", "height", "address", "life", "food", "point", "anamnesis"};
        Map<String, String> u = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) u.put(names[i], v.get(i + 1));
        int index = -1;
        for (int i = 0; i < a.users.size(); i++) {
            Map<String, String> o = a.users.get(i);
            if (o.get("userid").equals(u.get("userid"))) index = i;
            else if (o.get("username").equals(u.get("username"))) return reply("307", "用户不能重名");
        }
        if (index < 0 && a.users.size() >= MAX_USERS) return reply("306", "用户数已达上限");
        if (index < 0) a.users.add(u);
        else a.users.set(index, u);
        save();
        return reply("100", "保存成功");
    }

    private Map<String, Object> updateBinding(Account a, List<String> v) throws IOException {
        String mac = v.get(2);
        Binding b = null;
        boolean otherActive = false;
        for (Binding o : state.bindings) {
            if (o.mac.equals(mac) && o.phone.equals(a.phone)) b = o;
            else if (o.mac.equals(mac) && active(o)) otherActive = true;
        }
        if (b == null) {
            b = new Binding();
            b.phone = a.phone;
            b.mac = mac;
            b.alias = mac;
            state.bindings.add(b);
        }
        if (!active(b)) b.primary = otherActive ? "N" : "Y";
        if (!v.get(3).isEmpty()) b.alias = v.get(3);
        if (!v.get(5).isEmpty()) b.effdate = v.get(5);
        b.expdate = v.get(6);
        save();
        return reply("100", "保存成功");
    }

    /** The .dat file the data port wrote for a test, found by its name (mode 00 or 01). */
    File datFile(String userId, String mac, String date) {
        StringBuilder dev = new StringBuilder(mac);
        while (dev.length() < 24) dev.append('0');
        String id = userId.length() > 18 ? userId.substring(0, 18) : userId;
        for (String mode : new String[]{"00", "01"}) {
            File f = new File(dir, "orgdata/" + mode + "_" + id + "_" + dev + "_" + date + ".dat");
            if (f.exists()) return f;
        }
        return new File(dir, "orgdata/00_" + id + "_" + dev + "_" + date + ".dat");
    }

    static int pageBytes(String fileName) {
        return (fileName.charAt(1) - '0') % 2 == 1 ? 6000 : 3000;
    }

    private Map<String, Object> updateTest(Account a, List<String> v) throws IOException {
        Map<String, String> t = null;
        for (Map<String, String> o : state.tests) {
            if (o.get("phoneno").equals(a.phone) && o.get("userid").equals(v.get(1))
                    && o.get("deviceid").equals(v.get(2)) && o.get("startdatetime").equals(v.get(3))) t = o;
        }
        if (t == null) {
            t = new LinkedHashMap<>();
            t.put("testid", String.valueOf(state.tests.size() + 1));
            t.put("phoneno", a.phone);
            state.tests.add(t);
        }
        String[] names = {"userid", "deviceid", "startdatetime", "existflag", "testalias", "teststatus", "pephone", "peid"};
        for (int i = 0; i < names.length; i++) t.put(names[i], v.get(i + 1));
        save();
        return reply("100", "保存成功");
    }

    /** A test record as a reply row, with sourcefile and filesize (pages) from the stored .dat file. */
    List<Map<String, String>> testRow(Map<String, String> t) {
        File f = datFile(t.get("userid"), t.get("deviceid"), t.get("startdatetime"));
        return row("startdatetime", t.get("startdatetime"), "userid", t.get("userid"), "sourcefile", f.getName(),
                "filesize", String.valueOf(f.length() / pageBytes(f.getName())), "teststatus", t.get("teststatus"),
                "pephone", t.get("pephone"), "peid", t.get("peid"), "testid", t.get("testid"));
    }

    synchronized List<Map<String, String>> tests() {
        List<Map<String, String>> list = new ArrayList<>(state.tests);
        list.sort((x, y) -> y.get("startdatetime").compareTo(x.get("startdatetime")));
        return list;
    }

    private Map<String, Object> getTests(Account a, List<String> v, List<String> ops) {
        // v: session, page, userid, teststatus pattern twice, pephone pattern, peid pattern
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> t : tests()) {
            if (!t.get("phoneno").equals(a.phone)) continue;
            if (!v.get(2).equals("*") && !match(t.get("userid"), ops.get(2), v.get(2))) continue;
            if (match(t.get("teststatus"), ops.get(3), v.get(3)) && match(t.get("teststatus"), ops.get(4), v.get(4))
                    && match(t.get("pephone"), ops.get(5), v.get(5)) && match(t.get("peid"), ops.get(6), v.get(6))) {
                found.add(t);
            }
        }
        int page = Integer.parseInt(v.get(1));
        int pages = (found.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        List<List<Map<String, String>>> rows = new ArrayList<>();
        for (int i = page * PAGE_SIZE; i >= 0 && i < found.size() && i < (page + 1) * PAGE_SIZE; i++) {
            rows.add(testRow(found.get(i)));
        }
        Map<String, Object> r = ok(rows);
        r.put("pagecount", String.valueOf(pages));
        return r;
    }
}
