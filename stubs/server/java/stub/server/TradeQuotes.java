/*
 * Stand-in for the brokerage's quote servers, only as far as order entry needs them: the list
 * quote (quote.getQuote on the HK and mainland quote hosts) and the delayed detail quote
 * (quote.getAMSDelay), from the instrument data and the trading server's current prices.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

public class TradeQuotes {

    static void register(StandInServer s) {
        s.route("quote.getQuote", TradeQuotes::quote);
        s.route("quote.getAMSDelay", TradeQuotes::amsDelay);
    }

    static JsonObject core(Call c, State.Instrument i) {
        TradeService.Book b = TradeService.book(c);
        double last = b.last(i);
        JsonObject q = new JsonObject();
        q.addProperty("stock_symbol", i.code);
        q.addProperty("stock_name", i.name(c.locale()));
        q.addProperty("nominal", TradeService.price(last));
        q.addProperty("change", String.format(Locale.ROOT, "%+.3f", last - i.prevClose));
        q.addProperty("change_percent", String.format(Locale.ROOT, "%+.2f", (last - i.prevClose) * 100 / i.prevClose));
        q.addProperty("currency_code", i.currency);
        q.addProperty("bid_price", TradeService.price(TradeService.bid(c.state, b, i)));
        q.addProperty("ask_price", TradeService.price(TradeService.ask(c.state, b, i)));
        return q;
    }

    /** ?stock_symbols=a,b (a trailing comma may follow). */
    static Object quote(Call c) {
        JsonArray quotes = new JsonArray();
        for (String code : c.param("stock_symbols").split(",")) {
            State.Instrument i = code.isEmpty() ? null : c.state.instrument(code);
            if (i == null) {
                return Call.error("INVALID_STOCK");
            }
            JsonObject q = new JsonObject();
            q.add("core_quote", core(c, i));
            quotes.add(q);
        }
        JsonObject reply = Call.ok();
        reply.addProperty("last_updated", State.time(State.now()));
        reply.add("half_quotes", quotes);
        return reply;
    }

    static Object amsDelay(Call c) {
        State.Instrument i = c.state.instrument(c.param("stock_symbols"));
        if (i == null) {
            return Call.error("INVALID_STOCK");
        }
        JsonObject core = core(c, i);
        core.addProperty("lot_size", String.valueOf(i.lot));
        core.addProperty("previous_close", TradeService.price(i.prevClose));
        JsonObject extra = new JsonObject();
        extra.addProperty("ma10", TradeService.price(i.ma10));
        extra.addProperty("rsi9", String.format(Locale.ROOT, "%.1f", i.rsi9));
        JsonObject ams = new JsonObject();
        ams.add("core_quote", core);
        ams.add("equity_extra_data", extra);
        ams.addProperty("last_updated", State.time(State.now()));
        JsonObject reply = Call.ok();
        reply.add("ams", ams);
        return reply;
    }
}
