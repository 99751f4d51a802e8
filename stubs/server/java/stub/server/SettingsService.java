/*
 * Stand-in for the brokerage's servers: what the settings screens call besides the login path's
 * user.changePassword: the quote meter, a flat object for HK on the quote host, keyed by market on
 * the quote_sh host; and a minimal HK real-time list quote (at the previous close) that the meter
 * counts.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

public class SettingsService {

    static void register(StandInServer s) {
        s.route("feed-hk/ws/quote.getQuoteMeter", SettingsService::hkQuoteMeter);
        s.route("feed-cn/ws/quote.getQuoteMeter", SettingsService::quoteMeters);
        s.route("feed-hk/ws/quote.getQuote", SettingsService::hkQuote);
    }

    /** GET quote/quote.getQuote?locale&stock_symbols=a,b: one half quote per code, each counted. */
    static Object hkQuote(Call c) {
        JsonArray quotes = new JsonArray();
        for (String code : c.param("stock_symbols").split(",")) {
            State.Instrument i = code.isEmpty() ? null : c.state.instrument(code);
            if (i == null || !i.market.equals("SEHK")) {
                return Call.error("INVALID_STOCK");
            }
            if (!QuoteMeter.count(c, "SEHK", false)) {
                return Call.error("NO_REMAIN_QUOTE");
            }
            String price = String.format(Locale.ROOT, "%.3f", i.prevClose);
            JsonObject core = new JsonObject();
            core.addProperty("stock_symbol", i.code);
            core.addProperty("stock_name", i.name(c.locale()));
            core.addProperty("nominal", price);
            core.addProperty("change", "0.000");
            core.addProperty("change_percent", "0.00");
            core.addProperty("currency_code", i.currency);
            core.addProperty("bid_price", price);
            core.addProperty("ask_price", price);
            JsonObject quote = new JsonObject();
            quote.add("core_quote", core);
            quotes.add(quote);
        }
        JsonObject reply = Call.ok();
        reply.addProperty("last_updated", State.time(State.now()));
        reply.add("half_quotes", quotes);
        return reply;
    }

    /** GET quote/quote.getQuoteMeter?all_mkt=true: quote_meters is the SEHK meter itself. */
    static Object hkQuoteMeter(Call c) {
        JsonObject reply = Call.ok();
        reply.add("quote_meters", QuoteMeter.of(c).json(c.user(), "SEHK"));
        return reply;
    }

    /** GET quote_sh/quote.getQuoteMeter?all_mkt=true: quote_meters {SEHK, S, Z}. */
    static Object quoteMeters(Call c) {
        JsonObject meters = new JsonObject();
        for (String market : QuoteMeter.MARKETS) {
            meters.add(market, QuoteMeter.of(c).json(c.user(), market));
        }
        JsonObject reply = Call.ok();
        reply.add("quote_meters", meters);
        return reply;
    }
}
