/*
 * Stand-in for the brokerage's servers: the financial service's indices (main screen HSI, index
 * tabs) computed from the index data, and the holiday check from the holiday list.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Locale;

public class IndexService {

    static void register(StandInServer s) {
        s.route("financial.getIndices", IndexService::indices);
        s.route("quote.todayIsHoliday", IndexService::todayIsHoliday);
    }

    /** financial.getIndices/{HONGKONG|CHINA|GLOBAL}[?index_symbols=A,B]&locale; turnover in billions. */
    static Object indices(Call c) {
        String updated = State.time(State.now());
        JsonArray indices = new JsonArray();
        for (State.Index i : c.state.indices) {
            if (!i.region.equals(c.rest)
                    || c.has("index_symbols") && !Arrays.asList(c.param("index_symbols").split(",")).contains(i.symbol)) {
                continue;
            }
            double change = i.value - i.prevClose;
            JsonObject index = new JsonObject();
            index.addProperty("name", i.name(c.locale()));
            index.addProperty("value", String.format(Locale.ROOT, "%.2f", i.value));
            index.addProperty("change", String.format(Locale.ROOT, "%+.2f", change));
            index.addProperty("pct_change", String.format(Locale.ROOT, "%+.2f", change * 100 / i.prevClose));
            index.addProperty("turnover", String.format(Locale.ROOT, "%.2f", i.turnover / 1e9));
            index.addProperty("last_updated", updated);
            indices.add(index);
        }
        JsonObject reply = Call.ok();
        reply.add("indices", indices);
        return reply;
    }

    static Object todayIsHoliday(Call c) {
        JsonObject reply = Call.ok();
        reply.addProperty("is_holiday", c.state.holidays.contains(State.DATE.format(State.now())));
        return reply;
    }
}
