/*
 * Stand-in for the brokerage's quote feeds: real-time detail and list quotes (HK feed and mainland
 * feed hosts), delayed quotes (financial and market services), chart bars, the quote meters and
 * the HK streaming feed.
 * Every figure is computed from the instrument data: minute prices are a seeded walk from the
 * previous close (seeded per instrument and day), daily bars a seeded walk back from it (seeded per
 * instrument); MA10, RSI9 and the 52-week range come from those bars. Real-time quotes count
 * against the user's meter per market.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class QuoteService {

    /** Daily bars kept per instrument: five years of weekdays. */
    private static final int DAYS = 1300;
    /** Delayed quotes lag this many minutes. */
    private static final int DELAY = 15;
    /** The streamed quotes' time, e.g. 2024-03-05T03:00:00.000Z. */
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    static void register(StandInServer s) {
        s.route("quote.getAMS", QuoteService::ams);
        s.route("quote.getAMSDelay", QuoteService::amsDelay);
        s.route("quote.getQuote", QuoteService::quotes);
        s.route("quote.getQuoteMeter", QuoteService::meters);
        s.route("quote.getAnalystChart", QuoteService::chart);
        s.route("quote/getQuoteList", QuoteService::quoteList);
        s.routeOpen("streaming/cometd", QuoteService::streaming);
    }

    /** The service's state: the meters per user and market, and the time quotes are computed for. */
    public static class Book {
        /** null: the wall clock. */
        public ZonedDateTime at;
        public final Map<String, Map<String, Meter>> meters = new HashMap<>();
    }

    public static class Meter {
        public int base;
        public int extra;
        public int used;
        public int fullCount;
        public int halfCount;
    }

    public static Book book(State s) {
        return s.part(Book.class, Book::new);
    }

    /** The user's meter of a quote market (SEHK, S, Z); base and extra from quote_meters.json. */
    public static Meter meter(State s, String username, String market) {
        return book(s).meters.computeIfAbsent(username, u -> new HashMap<>()).computeIfAbsent(market, m -> {
            Map<String, Map<String, int[]>> data = Data.METERS;
            Map<String, int[]> user = data.getOrDefault(username, data.get("default"));
            int[] v = user.getOrDefault(market, data.get("default").get(market));
            Meter meter = new Meter();
            meter.base = v[0];
            meter.extra = v[1];
            return meter;
        });
    }

    /** One bar: start time, open, high, low, close, volume. */
    public static class Bar {
        public LocalDateTime time;
        public double open, high, low, close;
        public long volume;
    }

    /** A quote at one moment. */
    public static class Quote {
        public State.Instrument instrument;
        public ZonedDateTime time;
        public double prevClose, nominal, open, high, low, bid, ask, turnover, yearHigh, yearLow, ma10, rsi9;
        public long volume;
        public long[][] bidDepth = new long[5][2], askDepth = new long[5][2];
    }

    public static ZonedDateTime now(State s) {
        ZonedDateTime at = book(s).at;
        return at != null ? at : State.now();
    }

    /** The quote of the instrument at time t, computed from today's minute bars and the daily bars. */
    public static Quote quote(State s, State.Instrument i, ZonedDateTime t) {
        Quote q = new Quote();
        q.instrument = i;
        q.time = t;
        q.prevClose = i.prevClose;
        List<Bar> minutes = minutes(s, i, t.toLocalDate(), i.prevClose, t.toLocalTime());
        q.nominal = q.open = q.high = q.low = i.prevClose;
        if (!minutes.isEmpty()) {
            q.open = minutes.get(0).open;
            q.nominal = minutes.get(minutes.size() - 1).close;
        }
        for (Bar b : minutes) {
            q.high = Math.max(q.high, b.high);
            q.low = Math.min(q.low, b.low);
            q.volume += b.volume;
            q.turnover += b.volume * (b.high + b.low) / 2;
        }
        if (minutes.isEmpty()) {
            q.high = q.low = 0;
        }
        double tick = tick(s, i, q.nominal);
        q.bid = q.nominal;
        q.ask = round(q.nominal + tick, 3);
        Random r = new Random(seed(i.code, t.toLocalDate()) + t.toLocalTime().toSecondOfDay() / 60);
        for (int k = 0; k < 5; k++) {
            q.bidDepth[k][0] = i.lot * (1 + r.nextInt(40));
            q.bidDepth[k][1] = 1 + r.nextInt(9);
            q.askDepth[k][0] = i.lot * (1 + r.nextInt(40));
            q.askDepth[k][1] = 1 + r.nextInt(9);
        }
        List<Bar> days = daily(s, i, t.toLocalDate());
        q.yearHigh = Math.max(q.high, 0);
        q.yearLow = q.low > 0 ? q.low : Double.MAX_VALUE;
        for (Bar b : days.subList(days.size() - 250, days.size())) {
            q.yearHigh = Math.max(q.yearHigh, b.high);
            q.yearLow = Math.min(q.yearLow, b.low);
        }
        double sum = 0, up = 0, down = 0;
        for (int k = days.size() - 10; k < days.size(); k++) {
            sum += days.get(k).close;
            if (k > days.size() - 10) {
                double change = days.get(k).close - days.get(k - 1).close;
                up += Math.max(change, 0);
                down += Math.max(-change, 0);
            }
        }
        q.ma10 = sum / 10;
        q.rsi9 = up + down == 0 ? 50 : 100 * up / (up + down);
        return q;
    }

    /** The session's one-minute bars of the day up to (not including) the minute that holds t. */
    public static List<Bar> minutes(State s, State.Instrument i, LocalDate day, double prevClose, LocalTime upTo) {
        boolean hk = i.market.equals("SEHK");
        LocalTime[][] sessions = {{LocalTime.of(9, 30), LocalTime.of(hk ? 12 : 11, hk ? 0 : 30)},
                {LocalTime.of(13, 0), LocalTime.of(hk ? 16 : 15, 0)}};
        Random r = new Random(seed(i.code, day));
        List<Bar> bars = new ArrayList<>();
        double price = prevClose;
        for (LocalTime[] session : sessions) {
            for (LocalTime m = session[0]; m.isBefore(session[1]) && m.plusMinutes(1).compareTo(upTo) <= 0; m = m.plusMinutes(1)) {
                Bar b = new Bar();
                b.time = day.atTime(m);
                b.open = price;
                double next = price * (1 + 0.0015 * r.nextGaussian());
                next = Math.max(prevClose * 0.92, Math.min(prevClose * 1.08, next));
                b.close = price = tickRound(s, i, next);
                b.high = Math.max(b.open, b.close) + r.nextInt(2) * tick(s, i, b.close);
                b.low = Math.min(b.open, b.close) - r.nextInt(2) * tick(s, i, b.close);
                b.volume = (long) i.lot * (1 + r.nextInt(20));
                bars.add(b);
            }
        }
        return bars;
    }

    /** Daily bars of the DAYS weekdays before today, the last one closing at the previous close. */
    public static List<Bar> daily(State s, State.Instrument i, LocalDate today) {
        Random r = new Random(i.code.hashCode());
        double[] close = new double[DAYS];
        close[DAYS - 1] = i.prevClose;
        for (int k = DAYS - 1; k > 0; k--) {
            close[k - 1] = tickRound(s, i, close[k] / (1 + 0.015 * r.nextGaussian()));
        }
        LocalDate[] dates = new LocalDate[DAYS];
        LocalDate d = today;
        for (int k = DAYS - 1; k >= 0; k--) {
            do {
                d = d.minusDays(1);
            } while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY);
            dates[k] = d;
        }
        List<Bar> bars = new ArrayList<>();
        for (int k = 0; k < DAYS; k++) {
            Bar b = new Bar();
            b.time = dates[k].atStartOfDay();
            b.close = close[k];
            b.open = tickRound(s, i, (k == 0 ? close[0] : close[k - 1]) * (1 + 0.005 * r.nextGaussian()));
            b.high = tickRound(s, i, Math.max(b.open, b.close) * (1 + 0.004 * Math.abs(r.nextGaussian())));
            b.low = tickRound(s, i, Math.min(b.open, b.close) * (1 - 0.004 * Math.abs(r.nextGaussian())));
            b.volume = (long) i.lot * (200 + r.nextInt(2000));
            bars.add(b);
        }
        return bars;
    }

    /** The bars of a chart interval, as the app asks for them, at time t. */
    public static List<Bar> bars(State s, State.Instrument i, String interval, ZonedDateTime t) {
        LocalDate today = t.toLocalDate();
        List<Bar> days = daily(s, i, today);
        switch (interval) {
            case "2_year_daily":
                return days.subList(DAYS - 520, DAYS);
            case "5_year_weekly": {
                List<Bar> weeks = new ArrayList<>();
                WeekFields wf = WeekFields.ISO;
                for (Bar b : days) {
                    Bar w = weeks.isEmpty() ? null : weeks.get(weeks.size() - 1);
                    if (w == null || w.time.get(wf.weekOfWeekBasedYear()) != b.time.get(wf.weekOfWeekBasedYear())
                            || ChronoUnit.DAYS.between(w.time, b.time) > 6) {
                        weeks.add(w = copy(b));
                    } else {
                        merge(w, b);
                        w.time = b.time;
                    }
                }
                return weeks.subList(weeks.size() - 260, weeks.size());
            }
            default: {
                int[] spec = interval.equals("intra_1_min") ? new int[]{1, 1}
                        : interval.equals("2_day_5_min") ? new int[]{2, 5}
                        : new int[]{5, interval.equals("5_day_10_min") ? 10 : 15};
                List<Bar> bars = new ArrayList<>();
                for (int n = spec[0] - 1; n >= 0; n--) {
                    List<Bar> minutes = n == 0
                            ? minutes(s, i, today, i.prevClose, t.toLocalTime())
                            : minutes(s, i, days.get(DAYS - n).time.toLocalDate(), days.get(DAYS - n - 1).close, LocalTime.MAX);
                    for (int k = 0; k < minutes.size(); k += spec[1]) {
                        Bar b = copy(minutes.get(k));
                        for (int j = k + 1; j < Math.min(k + spec[1], minutes.size()); j++) {
                            merge(b, minutes.get(j));
                        }
                        bars.add(b);
                    }
                }
                return bars;
            }
        }
    }

    private static Bar copy(Bar b) {
        Bar c = new Bar();
        c.time = b.time;
        c.open = b.open;
        c.high = b.high;
        c.low = b.low;
        c.close = b.close;
        c.volume = b.volume;
        return c;
    }

    private static void merge(Bar into, Bar b) {
        into.high = Math.max(into.high, b.high);
        into.low = Math.min(into.low, b.low);
        into.close = b.close;
        into.volume += b.volume;
    }

    private static long seed(String code, LocalDate day) {
        return code.hashCode() * 1_000_003L + day.toEpochDay();
    }

    /** The price step at this price from the instrument's spread table. */
    static double tick(State s, State.Instrument i, double price) {
        for (double[] row : s.exchanges.spreadTables.get(i.spread)) {
            if (price >= row[0] - 1e-9 && price < row[1]) {
                return row[2];
            }
        }
        return 0.01;
    }

    static double tickRound(State s, State.Instrument i, double price) {
        double tick = tick(s, i, price);
        return round(Math.max(tick, Math.round(price / tick) * tick), 3);
    }

    private static double round(double v, int places) {
        double f = Math.pow(10, places);
        return Math.round(v * f) / f;
    }

    public static String price(double v) {
        return String.format(Locale.ROOT, "%.3f", v);
    }

    static String signed(double v) {
        return String.format(Locale.ROOT, "%+.3f", round(v, 3) + 0.0);
    }

    /** The instrument of a code as the app sends it (5, 00005, 000700 for 00700, 600000), else null. */
    public static State.Instrument find(State s, String code) {
        if (code.isEmpty()) {
            return null;
        }
        State.Instrument i = s.instrument(code);
        if (i == null && code.matches("0\\d{5}")) {
            i = s.instrument(code.substring(1));
        }
        return i != null && (i.market.equals("SEHK") || i.market.equals("S") || i.market.equals("Z")) ? i : null;
    }

    /**
     * Counts n real-time quotes of the market against the session user's meter; false when the
     * meter has too few left and the market is not in the user's allow_over_quote_market.
     */
    private static boolean count(Call c, String market, int n, boolean full) {
        Meter m = meter(c.state, c.user().username, market);
        if (m.base + m.extra - m.used < n && !c.user().allowOverQuoteMarket.contains(market)) {
            return false;
        }
        m.used += n;
        if (full) {
            m.fullCount += n;
        } else {
            m.halfCount += n;
        }
        return true;
    }

    /** The core_quote fields shared by the detail replies. */
    private static JsonObject core(State s, Quote q, String locale) {
        State.Instrument i = q.instrument;
        JsonObject core = new JsonObject();
        core.addProperty("stock_symbol", i.code);
        core.addProperty("stock_name", i.name(locale));
        core.addProperty("nominal", price(q.nominal));
        core.addProperty("change", signed(q.nominal - q.prevClose));
        core.addProperty("change_percent", String.format(Locale.ROOT, "%+.2f", (q.nominal - q.prevClose) * 100 / q.prevClose));
        core.addProperty("bid_price", price(q.bid));
        core.addProperty("ask_price", price(q.ask));
        core.addProperty("previous_close", price(q.prevClose));
        core.addProperty("open", price(q.open));
        core.addProperty("day_high", price(q.high));
        core.addProperty("day_low", price(q.low));
        core.addProperty("volume", String.valueOf(q.volume));
        core.addProperty("turnover", String.format(Locale.ROOT, "%.0f", q.turnover));
        core.addProperty("year_high", price(q.yearHigh));
        core.addProperty("year_low", price(q.yearLow));
        if (!i.market.equals("SEHK")) {
            core.addProperty("rise_stop", price(tickRound(s, i, q.prevClose * 1.1)));
            core.addProperty("fall_stop", price(tickRound(s, i, q.prevClose * 0.9)));
        }
        return core;
    }

    private static JsonObject extra(Quote q) {
        JsonObject extra = new JsonObject();
        extra.addProperty("lot_size", String.valueOf(q.instrument.lot));
        extra.addProperty("ma10", price(q.ma10));
        extra.addProperty("rsi9", String.format(Locale.ROOT, "%.2f", q.rsi9));
        extra.addProperty("fluc_percent", q.low == 0 ? "0.00" : String.format(Locale.ROOT, "%.2f", (q.high - q.low) * 100 / q.low));
        return extra;
    }

    private static JsonArray depth(long[][] levels) {
        JsonArray a = new JsonArray();
        for (long[] l : levels) {
            JsonObject o = new JsonObject();
            o.addProperty("volume", String.valueOf(l[0]));
            o.addProperty("no_of_order", String.valueOf(l[1]));
            a.add(o);
        }
        return a;
    }

    /** quote.getAMS?stock_symbol&exchange_id (HK feed: SEHK; mainland feed: S|Z): counts one quote. */
    static Object ams(Call c) {
        State.Instrument i = find(c.state, c.param("stock_symbol"));
        if (i == null || !i.market.equals(c.param("exchange_id"))) {
            return Call.error("INVALID_STOCK");
        }
        if (!count(c, i.market, 1, true)) {
            return Call.error("NO_REMAIN_QUOTE");
        }
        Quote q = quote(c.state, i, now(c.state));
        JsonObject ams = new JsonObject();
        ams.add("core_quote", core(c.state, q, c.locale()));
        ams.add("equity_extra_data", extra(q));
        ams.add("bid_orders", depth(q.bidDepth));
        ams.add("ask_orders", depth(q.askDepth));
        ams.addProperty("mini_chart_url", "/mini/" + i.code + ".png");
        ams.addProperty("last_updated", State.time(q.time));
        JsonObject reply = Call.ok();
        reply.add("ams", ams);
        return reply;
    }

    /** financial quote.getAMSDelay?stock_symbols=<code>: the quote DELAY minutes ago, not counted. */
    static Object amsDelay(Call c) {
        State.Instrument i = find(c.state, c.param("stock_symbols"));
        if (i == null) {
            return Call.error("INVALID_STOCK");
        }
        Quote q = quote(c.state, i, now(c.state).minusMinutes(DELAY));
        JsonObject core = core(c.state, q, c.locale());
        core.addProperty("lot_size", String.valueOf(i.lot));
        core.addProperty("currency_code", i.currency);
        JsonObject ams = new JsonObject();
        ams.add("core_quote", core);
        ams.add("equity_extra_data", extra(q));
        ams.addProperty("last_updated", State.time(q.time));
        JsonObject reply = Call.ok();
        reply.add("ams", ams);
        return reply;
    }

    /**
     * quote.getQuote?stock_symbols=a,b: real-time half quotes on the feed hosts (HK feed: SEHK;
     * mainland feed: exchange_id S|Z), one counted per code; on the financial service
     * quote.getQuote/<SEHK|S|Z> gives delayed ones, not counted.
     */
    static Object quotes(Call c) {
        boolean delayed = !c.rest.isEmpty();
        String market = delayed ? c.rest : c.has("exchange_id") ? c.param("exchange_id") : "SEHK";
        List<State.Instrument> list = new ArrayList<>();
        for (String code : c.param("stock_symbols").split(",")) {
            if (code.isEmpty()) {
                continue;
            }
            State.Instrument i = find(c.state, code);
            if (i == null || !i.market.equals(market)) {
                return Call.error("INVALID_STOCK");
            }
            list.add(i);
        }
        if (list.isEmpty()) {
            return Call.error("INVALID_STOCK");
        }
        if (!delayed && !count(c, market, list.size(), false)) {
            return Call.error("NO_REMAIN_QUOTE");
        }
        ZonedDateTime t = delayed ? now(c.state).minusMinutes(DELAY) : now(c.state);
        JsonArray half = new JsonArray();
        for (State.Instrument i : list) {
            Quote q = quote(c.state, i, t);
            JsonObject core = new JsonObject();
            core.addProperty("stock_symbol", i.code);
            core.addProperty("stock_name", i.name(c.locale()));
            core.addProperty("nominal", price(q.nominal));
            core.addProperty("change", signed(q.nominal - q.prevClose));
            core.addProperty("change_percent", String.format(Locale.ROOT, "%+.2f", (q.nominal - q.prevClose) * 100 / q.prevClose));
            core.addProperty("currency_code", i.currency);
            core.addProperty("bid_price", price(q.bid));
            core.addProperty("ask_price", price(q.ask));
            JsonObject item = new JsonObject();
            item.add("core_quote", core);
            half.add(item);
        }
        JsonObject reply = Call.ok();
        reply.addProperty("last_updated", State.time(t));
        reply.add("half_quotes", half);
        return reply;
    }

    private static JsonObject meterJson(Meter m, LocalDate today) {
        JsonObject o = new JsonObject();
        o.addProperty("base", String.valueOf(m.base));
        o.addProperty("extra", String.valueOf(m.extra));
        o.addProperty("used", String.valueOf(m.used));
        o.addProperty("full_count", String.valueOf(m.fullCount));
        o.addProperty("half_count", String.valueOf(m.halfCount));
        o.addProperty("start_date", State.DATE.format(today.withDayOfMonth(1)));
        o.addProperty("end_date", State.DATE.format(today.withDayOfMonth(today.lengthOfMonth())));
        return o;
    }

    /** quote.getQuoteMeter: flat SEHK meter on the HK feed, keyed SEHK/S/Z on the mainland feed. */
    static Object meters(Call c) {
        LocalDate today = now(c.state).toLocalDate();
        String user = c.user().username;
        JsonElement meters;
        if (c.ctx.equals("feed-cn")) {
            JsonObject keyed = new JsonObject();
            for (String market : new String[]{"SEHK", "S", "Z"}) {
                keyed.add(market, meterJson(meter(c.state, user, market), today));
            }
            meters = keyed;
        } else {
            meters = meterJson(meter(c.state, user, "SEHK"), today);
        }
        JsonObject reply = Call.ok();
        reply.add("quote_meters", meters);
        return reply;
    }

    /** quote.getAnalystChart?stock_symbol&type&interval&chart_type&realtime[&ta_options]: flat bar strings. */
    static Object chart(Call c) {
        State.Instrument i = find(c.state, c.param("stock_symbol"));
        if (i == null) {
            return Call.error("INVALID_STOCK");
        }
        ZonedDateTime t = c.param("realtime").equals("false") ? now(c.state).minusMinutes(DELAY) : now(c.state);
        boolean intraday = c.param("type").equals("INTRADAY");
        JsonArray data = new JsonArray();
        for (Bar b : bars(c.state, i, c.param("interval"), t)) {
            data.add(State.DATE.format(b.time));
            if (intraday) {
                data.add(String.format(Locale.ROOT, "%02d%02d00", b.time.getHour(), b.time.getMinute()));
            }
            data.add(price(b.open));
            data.add(price(b.high));
            data.add(price(b.low));
            data.add(price(b.close));
            data.add(String.valueOf(b.volume));
        }
        JsonObject chartData = new JsonObject();
        chartData.addProperty("stock_name", i.name(c.locale()));
        chartData.add("data", data);
        JsonObject reply = Call.ok();
        reply.addProperty("type", c.param("type"));
        reply.addProperty("stock_symbol", i.code);
        reply.addProperty("chart_type", c.param("chart_type"));
        reply.addProperty("ta_options", c.param("ta_options"));
        reply.addProperty("interval", c.param("interval"));
        reply.addProperty("last_updated", State.time(t));
        reply.add("chart_data", chartData);
        return reply;
    }

    /** Raw array: market quote/getQuoteList/<code>, the delayed quote with prices ×1000. */
    static Object quoteList(Call c) {
        JsonArray reply = new JsonArray();
        State.Instrument i = find(c.state, c.rest);
        if (i == null) {
            return reply;
        }
        Quote q = quote(c.state, i, now(c.state).minusMinutes(DELAY));
        JsonObject o = new JsonObject();
        o.addProperty("pvClose", Math.round(q.prevClose * 1000));
        o.addProperty("high", Math.round(q.high * 1000));
        o.addProperty("low", Math.round(q.low * 1000));
        o.addProperty("open", Math.round(q.open * 1000));
        o.addProperty("lastPrice", Math.round(q.nominal * 1000));
        o.addProperty("ask", Math.round(q.ask * 1000));
        o.addProperty("bid", Math.round(q.bid * 1000));
        o.addProperty("volume", q.volume);
        o.addProperty("turnOver", Math.round(q.turnover));
        o.addProperty("yearHigh", Math.round(q.yearHigh * 1000));
        o.addProperty("yearLow", Math.round(q.yearLow * 1000));
        o.addProperty("lotSize", i.lot);
        o.addProperty("updateTime", q.time.toInstant().toEpochMilli());
        o.addProperty("change", price(q.nominal - q.prevClose));
        o.addProperty("changePercentage", round((q.nominal - q.prevClose) * 100 / q.prevClose, 3));
        o.addProperty("ma10", price(q.ma10));
        o.addProperty("limitUp", Math.round(q.prevClose * 1100));
        o.addProperty("limitDown", Math.round(q.prevClose * 900));
        JsonObject name = new JsonObject();
        for (String locale : new String[]{"zh_CN", "zh_TW", "en_US"}) {
            name.addProperty(locale, i.name(locale));
        }
        o.add("name", name);
        reply.add(o);
        return reply;
    }

    /**
     * Raw array: streaming/cometd?token&codes=00001,00005, polled by in2.html. For a token that
     * service/token/icsCoreToken gave a session of a user with HK streaming (230010), one
     * /quote/SEHK/<code> message per HK code with the real-time nominal and previous close (×1000)
     * and the time in UTC; any other token gets 403.
     */
    static Object streaming(Call c) {
        State.Session session = c.state.streamingSession(c.param("token"));
        if (session == null || !session.user.permissions.contains(230010)) {
            c.status = 403;
            return "Forbidden";
        }
        ZonedDateTime t = now(c.state);
        JsonArray reply = new JsonArray();
        for (String code : c.param("codes").split(",")) {
            State.Instrument i = find(c.state, code);
            if (i != null && i.market.equals("SEHK")) {
                Quote q = quote(c.state, i, t);
                JsonObject content = new JsonObject();
                content.addProperty("nominal", Math.round(q.nominal * 1000));
                content.addProperty("pvClose", Math.round(q.prevClose * 1000));
                content.addProperty("dateTime", UTC.format(t));
                JsonObject data = new JsonObject();
                data.add("content", content);
                JsonObject message = new JsonObject();
                message.addProperty("channel", "/quote/SEHK/" + i.code);
                message.add("data", data);
                reply.add(message);
            }
        }
        return reply;
    }

    /** quote_meters.json: user name (or "default") -> market -> [base, extra]. */
    private static class Data {
        static final Map<String, Map<String, int[]>> METERS = load();

        private static Map<String, Map<String, int[]>> load() {
            try {
                return new com.google.gson.Gson().fromJson(
                        Files.readString(Paths.get(System.getProperty("standin.data", "stubs/server/data"), "quote_meters.json")),
                        new com.google.gson.reflect.TypeToken<Map<String, Map<String, int[]>>>() {}.getType());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
