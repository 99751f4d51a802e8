/*
 * Stand-in for the brokerage's servers: everything the stand-in server keeps. Users, instruments,
 * indices, holidays and the trading static data are read from stubs/server/data; CAS tickets and
 * sessions live here while it runs. The server handles one call at a time under this object's lock.
 */
package stub.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

public class State {
    public static final ZoneId HK = ZoneId.of("Asia/Hong_Kong");
    /** The app's time format, e.g. 20240105T093015+0800. */
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssZ");
    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    private static final Gson DATA = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** By lower-case user name. */
    public final Map<String, User> users = new LinkedHashMap<>();
    /** By code as the data file writes it: 00005, 600000, AAPL. */
    public final Map<String, Instrument> instruments = new LinkedHashMap<>();
    public List<Index> indices;
    /** yyyyMMdd dates on which the HK market is closed. */
    public List<String> holidays;
    public Exchanges exchanges;

    /** maintenance.json answers 200 while this is on. */
    public boolean maintenance;
    /** Sent by user.logon; versions.json gives the app's own version (no upgrade notice). */
    public String supportedVersion;
    public String mostUpdatedVersion;

    /** Every request received since the last reset, in order, answered or not (for the tests' checks). */
    public final List<Call> calls = new ArrayList<>();

    /** State that a service class keeps for itself (orders, meters, news ...), dropped with the rest on reset. */
    private final Map<Class<?>, Object> parts = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T> T part(Class<T> owner, java.util.function.Supplier<T> create) {
        // Not computeIfAbsent: a part's creation may ask for another part.
        T part = (T) parts.get(owner);
        if (part == null) {
            part = create.get();
            parts.put(owner, part);
        }
        return part;
    }

    private final Map<String, Tgt> tgts = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int serial;

    static State load(Path dir) throws Exception {
        State s = new State();
        for (User u : State.<List<User>>read(dir, "users.json", new TypeToken<List<User>>() {}.getType())) {
            s.users.put(u.username.toLowerCase(), u);
        }
        for (Instrument i : State.<List<Instrument>>read(dir, "instruments.json", new TypeToken<List<Instrument>>() {}.getType())) {
            s.instruments.put(i.code, i);
        }
        s.indices = read(dir, "indices.json", new TypeToken<List<Index>>() {}.getType());
        s.holidays = read(dir, "holidays.json", new TypeToken<List<String>>() {}.getType());
        s.exchanges = read(dir, "exchanges.json", Exchanges.class);
        JsonObject versions = read(dir, "versions.json", JsonObject.class);
        s.supportedVersion = versions.get("supported_version").getAsString();
        s.mostUpdatedVersion = versions.get("most_updated_version").getAsString();
        return s;
    }

    private static <T> T read(Path dir, String file, Type type) throws Exception {
        try (Reader in = Files.newBufferedReader(dir.resolve(file), StandardCharsets.UTF_8)) {
            return DATA.fromJson(in, type);
        }
    }

    public static ZonedDateTime now() {
        return ZonedDateTime.now(HK);
    }

    public static String time(ZonedDateTime t) {
        return TIME.format(t);
    }

    public synchronized User user(String name) {
        return name == null ? null : users.get(name.toLowerCase());
    }

    /** Also finds HK codes sent without their leading zeros (5 for 00005). */
    public synchronized Instrument instrument(String code) {
        Instrument i = instruments.get(code.toUpperCase());
        if (i == null && code.matches("\\d{1,4}")) {
            i = instruments.get(String.format("%05d", Integer.parseInt(code)));
        }
        return i;
    }

    /** Ends every session of the user: grantServiceTicket then answers TIME_OUT. */
    public synchronized void expireSessions(String username) {
        for (Tgt t : tgts.values()) {
            if (t.user.username.equalsIgnoreCase(username) && t.reason == null) {
                t.reason = "TIME_OUT";
            }
        }
    }

    /** The one-time password last sent to the user, or null. */
    public synchronized String otp(String username) {
        User u = user(username);
        return u == null ? null : u.otp;
    }

    /** A new TGT for the user; the user's older TGTs are kicked out. */
    synchronized Tgt login(User user) {
        for (Tgt t : tgts.values()) {
            if (t.user == user && t.reason == null) {
                t.reason = "KICKED_OUT";
            }
        }
        Tgt t = new Tgt();
        t.id = newId("TGT");
        t.user = user;
        tgts.put(t.id, t);
        return t;
    }

    synchronized Tgt tgt(String id) {
        return tgts.get(id);
    }

    synchronized Ticket issueTicket(Tgt tgt, String service) {
        Ticket st = new Ticket();
        st.id = newId("ST");
        st.tgt = tgt;
        st.service = service;
        tickets.put(st.id, st);
        return st;
    }

    /** Uses up the ticket; a session for hostCtx if it was issued for this service and its TGT is valid. */
    synchronized Session redeem(String ticket, String service, String hostCtx) {
        Ticket st = tickets.remove(ticket);
        if (st == null || !st.service.equals(service) || st.tgt.reason != null) {
            return null;
        }
        Session s = new Session();
        s.id = newId("JS").replace("-", "");
        s.user = st.tgt.user;
        s.tgt = st.tgt;
        s.hostCtx = hostCtx;
        sessions.put(s.id, s);
        return s;
    }

    /** The session with this JSESSIONID for this host/ctx while its TGT is valid, else null. */
    synchronized Session session(String id, String hostCtx) {
        Session s = id == null ? null : sessions.get(id);
        return s != null && s.hostCtx.equals(hostCtx) && s.tgt.reason == null ? s : null;
    }

    /** The live session that service/token/icsCoreToken gave this streaming token, else null. */
    synchronized Session streamingSession(String token) {
        for (Session s : sessions.values()) {
            if (token.equals(s.token) && s.tgt.reason == null) {
                return s;
            }
        }
        return null;
    }

    String newId(String prefix) {
        return prefix + "-" + (++serial) + "-" + randomDigits(20, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
    }

    static String randomDigits(int n, String alphabet) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return b.toString();
    }

    public static class User {
        public String username;
        public String password;
        public String email;
        public boolean locked;
        public boolean twoFactor;
        public List<String> otpChannels = new ArrayList<>();
        public List<String> accounts;
        /** sub_function_info_ids: presence grants the feature. */
        public List<Integer> permissions;
        /** Days left before the password expires. */
        public int passwordLife;
        public List<String> allowOverQuoteMarket;
        /** Whether the main screen shows the HSI snapshot. */
        public boolean subscribeHsi;
        /** The pending one-time password. */
        transient String otp;
    }

    public static class Instrument {
        public String code;
        /** Trading exchange id, also the trade market_id: SEHK, MAMK, SZMK, US, TWSE. */
        public String exchange;
        /** Quote market id: SEHK, S, Z, US. */
        public String market;
        public String currency;
        public int lot;
        public String spread;
        public Map<String, String> names;
        public double prevClose;
        public double yearHigh;
        public double yearLow;
        public double ma10;
        public double rsi9;

        public String name(String locale) {
            String n = names.get(locale);
            return n == null ? names.get("en_US") : n;
        }
    }

    public static class Index {
        public String symbol;
        /** HONGKONG, CHINA or GLOBAL. */
        public String region;
        public Map<String, String> names;
        public double prevClose;
        public double value;
        public double turnover;

        public String name(String locale) {
            String n = names.get(locale);
            return n == null ? names.get("en_US") : n;
        }
    }

    /** exchanges.json: what trade.getStatic is built from. */
    public static class Exchanges {
        public List<Exchange> exchanges;
        /** order type id -> name per locale. */
        public Map<String, Map<String, String>> orderTypes;
        /** spread code -> [from, to, tick] rows. */
        public Map<String, List<double[]>> spreadTables;
        /** fee id -> name per locale. */
        public Map<String, Map<String, String>> fees;
    }

    public static class Exchange {
        public String exchangeId;
        /** market id -> order type id -> "HHmmss-HHmmss" periods. */
        public Map<String, Map<String, List<String>>> markets;
    }

    public static class Tgt {
        public String id;
        public User user;
        /** null while valid, else TIME_OUT or KICKED_OUT. */
        public String reason;
    }

    public static class Ticket {
        public String id;
        public String service;
        public Tgt tgt;
    }

    public static class Session {
        public String id;
        public User user;
        public Tgt tgt;
        public String hostCtx;
        /** The streaming token, made on first request. */
        public String token;
    }
}
