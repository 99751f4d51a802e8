/*
 * Stand-in for the brokerage's servers: the real-time quote meter. Each user has, per quote market
 * (SEHK, S, Z), a monthly allowance (base + extra from quote_meters.json) and the real-time quotes
 * taken this month: used, of which full (detailed) and half (list) quotes.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

public class QuoteMeter {

    public static final String[] MARKETS = {"SEHK", "S", "Z"};

    /** market -> {base, extra}. */
    private final Map<String, Meter> allowances;
    /** username + market -> meter. */
    private final Map<String, Meter> meters = new HashMap<>();

    private QuoteMeter() {
        try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("standin.data", "stubs/server/data"))
                .resolve("quote_meters.json"), StandardCharsets.UTF_8)) {
            allowances = new Gson().fromJson(in, new TypeToken<Map<String, Meter>>() {}.getType());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static QuoteMeter of(Call c) {
        return c.state.part(QuoteMeter.class, QuoteMeter::new);
    }

    /**
     * Counts one real-time quote of the market (SEHK, S or Z) for the caller's user: a full
     * (detailed) or a half (list) quote. False, and nothing counted, when the month's allowance is
     * used up and the user may not go over it in this market (the quote is then NO_REMAIN_QUOTE).
     */
    public static boolean count(Call c, String market, boolean full) {
        Meter m = of(c).meter(c.user(), market);
        if (m.used >= m.base + m.extra && !c.user().allowOverQuoteMarket.contains(market)) {
            return false;
        }
        m.used++;
        if (full) {
            m.fullCount++;
        } else {
            m.halfCount++;
        }
        return true;
    }

    Meter meter(State.User user, String market) {
        return meters.computeIfAbsent(user.username + "/" + market, k -> {
            Meter m = new Meter();
            m.base = allowances.get(market).base;
            m.extra = allowances.get(market).extra;
            return m;
        });
    }

    /** {used, base, extra, full_count, half_count, start_date, end_date}: this calendar month. */
    JsonObject json(State.User user, String market) {
        Meter m = meter(user, market);
        LocalDate start = State.now().toLocalDate().withDayOfMonth(1);
        JsonObject o = new JsonObject();
        o.addProperty("used", m.used);
        o.addProperty("base", m.base);
        o.addProperty("extra", m.extra);
        o.addProperty("full_count", m.fullCount);
        o.addProperty("half_count", m.halfCount);
        o.addProperty("start_date", State.DATE.format(start));
        o.addProperty("end_date", State.DATE.format(start.plusMonths(1).minusDays(1)));
        return o;
    }

    static class Meter {
        int base;
        int extra;
        int used;
        int fullCount;
        int halfCount;
    }
}
