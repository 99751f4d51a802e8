/*
 * Stand-in for the brokerage's servers: what the settings screens call besides the login path's
 * user.changePassword: the quote meter, a flat object for HK on the quote host, keyed by market on
 * the quote_sh host.
 */
package stub.server;

import com.google.gson.JsonObject;

public class SettingsService {

    static void register(StandInServer s) {
        s.route("feed-hk/ws/quote.getQuoteMeter", SettingsService::hkQuoteMeter);
        s.route("feed-cn/ws/quote.getQuoteMeter", SettingsService::quoteMeters);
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
