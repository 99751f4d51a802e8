/*
 * Stand-in for the brokerage's servers: market information. The top-20 lists ranked from the
 * instruments' quotes now (QuoteService), IPO lists and details, company profiles and dividends, and the news
 * (paged, by category, searched by stock code, details), from stubs/server/data/market.json in the
 * request's locale.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

public class MarketService {

    private static final List<String> LOCALES = Arrays.asList("en_US", "zh_TW", "zh_CN");

    static void register(StandInServer s) {
        s.route("financial.getActiveStock", MarketService::activeStock);
        s.route("market.getUpcomingIPOs", MarketService::upcomingIpos);
        s.route("market.getIPODetails", MarketService::ipoDetails);
        s.route("market.getNewListingIPOs", MarketService::newListings);
        s.route("market.getCompanyProfile", MarketService::companyProfile);
        s.route("market.getDividendHistories", MarketService::dividends);
        s.route("news.getCategories", MarketService::categories);
        s.route("news.get", c -> newsPage(c, n -> !c.has("source_types")
                || Arrays.asList(c.param("source_types").split(",")).contains(n.get("source_type").getAsString())));
        s.route("news.search", MarketService::search);
        s.route("news.getDetails", MarketService::details);
    }

    /** market.json, read again after each reset. */
    private final JsonObject data;

    private MarketService() {
        try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("standin.data", "stubs/server/data"), "market.json"),
                StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject data(Call c) {
        return c.state.part(MarketService.class, MarketService::new).data;
    }

    private static String text(JsonObject o, String field, String locale) {
        return o.getAsJsonObject(field).get(locale).getAsString();
    }

    private static String num(String format, double value) {
        return String.format(Locale.ROOT, format, value);
    }

    /** The instrument's quote now, as the quote screens show it. */
    private static QuoteService.Quote quote(Call c, State.Instrument i) {
        return QuoteService.quote(c.state, i, QuoteService.now(c.state));
    }

    /** financial.getActiveStock?type=RIS|FAL|VOL|TOR: the HK stocks' top 20 of the day, from their quotes now. */
    static Object activeStock(Call c) {
        String type = c.param("type");
        ToDoubleFunction<QuoteService.Quote> key;
        switch (type) {
            case "RIS": key = q -> -(q.nominal - q.prevClose) / q.prevClose; break;
            case "FAL": key = q -> (q.nominal - q.prevClose) / q.prevClose; break;
            case "VOL": key = q -> -q.volume; break;
            case "TOR": key = q -> -q.turnover; break;
            default: return Call.error("INVALID_TYPE");
        }
        List<QuoteService.Quote> list = new ArrayList<>();
        for (State.Instrument i : c.state.instruments.values()) {
            if ("SEHK".equals(i.market)) {
                QuoteService.Quote q = quote(c, i);
                double change = Math.round((q.nominal - q.prevClose) * 1000) / 1000.0;
                if (!(type.equals("RIS") && change <= 0) && !(type.equals("FAL") && change >= 0)) {
                    list.add(q);
                }
            }
        }
        list.sort(Comparator.comparingDouble(key));
        JsonArray stocks = new JsonArray();
        for (QuoteService.Quote q : list.subList(0, Math.min(20, list.size()))) {
            JsonObject s = new JsonObject();
            s.addProperty("stock_symbol", q.instrument.code);
            s.addProperty("stock_name", q.instrument.name(c.locale()));
            s.addProperty("change", QuoteService.signed(q.nominal - q.prevClose));
            s.addProperty("percent_change", num("%+.2f%%", (q.nominal - q.prevClose) * 100 / q.prevClose));
            s.addProperty("volume", String.valueOf(q.volume));
            s.addProperty("turnover", num("%.0f", q.turnover));
            stocks.add(s);
        }
        JsonObject reply = Call.ok();
        reply.addProperty("last_updated", State.time(QuoteService.now(c.state)));
        reply.add("most_active_stocks", stocks);
        return reply;
    }

    private static String listingDate(JsonObject ipo) {
        return State.DATE.format(State.now().plusDays(ipo.get("days").getAsInt()));
    }

    static Object upcomingIpos(Call c) {
        JsonArray ipos = new JsonArray();
        for (JsonElement e : data(c).getAsJsonArray("upcoming_ipos")) {
            JsonObject ipo = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("stock_symbol", ipo.get("code").getAsString());
            o.addProperty("stock_name", text(ipo, "names", c.locale()));
            o.addProperty("listing_date", listingDate(ipo));
            o.addProperty("issue_price", ipo.get("issue_price").getAsString());
            o.addProperty("ipo_details_id", ipo.get("id").getAsInt());
            ipos.add(o);
        }
        JsonObject reply = Call.ok();
        reply.addProperty("last_updated", State.time(State.now()));
        reply.add("ipos", ipos);
        return reply;
    }

    /** market.getIPODetails?ipo_details_id: an HTML table of the upcoming IPO. */
    static Object ipoDetails(Call c) {
        for (JsonElement e : data(c).getAsJsonArray("upcoming_ipos")) {
            JsonObject ipo = e.getAsJsonObject();
            if (ipo.get("id").getAsString().equals(c.param("ipo_details_id"))) {
                JsonArray labels = data(c).getAsJsonObject("ipo_labels").getAsJsonArray(c.locale());
                String[] values = {ipo.get("code").getAsString(), text(ipo, "names", c.locale()), listingDate(ipo),
                        ipo.get("issue_price").getAsString(), ipo.get("lot").getAsString()};
                StringBuilder html = new StringBuilder("<table>");
                for (int k = 0; k < values.length; k++) {
                    html.append("<tr><th>").append(labels.get(k).getAsString()).append("</th><td>").append(values[k]).append("</td></tr>");
                }
                JsonObject details = new JsonObject();
                details.addProperty("details", html.append("</table>").toString());
                JsonObject reply = Call.ok();
                reply.add("ipo", details);
                return reply;
            }
        }
        return Call.error("NO_DATA_FOUND");
    }

    /** market.getNewListingIPOs: percent_change is the nominal now against the issue price. */
    static Object newListings(Call c) {
        JsonArray ipos = new JsonArray();
        for (JsonElement e : data(c).getAsJsonArray("new_listings")) {
            JsonObject ipo = e.getAsJsonObject();
            State.Instrument i = c.state.instrument(ipo.get("code").getAsString());
            double issue = ipo.get("issue_price").getAsDouble();
            JsonObject o = new JsonObject();
            o.addProperty("stock_symbol", i.code);
            o.addProperty("stock_name", i.name(c.locale()));
            o.addProperty("listing_date", listingDate(ipo));
            o.addProperty("percent_change", num("%+.2f%%", (quote(c, i).nominal - issue) * 100 / issue));
            ipos.add(o);
        }
        JsonObject reply = Call.ok();
        reply.addProperty("last_updated", State.time(State.now()));
        reply.add("ipos", ipos);
        return reply;
    }

    private static JsonObject company(Call c) {
        State.Instrument i = c.state.instrument(c.param("stock_symbol"));
        JsonObject companies = data(c).getAsJsonObject("companies");
        return i == null || !companies.has(i.code) ? null : companies.getAsJsonObject(i.code);
    }

    static Object companyProfile(Call c) {
        JsonObject co = company(c);
        if (co == null) {
            return Call.error("INVALID_STOCK");
        }
        State.Instrument i = c.state.instrument(c.param("stock_symbol"));
        long shares = co.get("issued_shares").getAsLong();
        JsonObject p = new JsonObject();
        p.addProperty("stock_name", i.name(c.locale()));
        p.addProperty("homepage_url", co.get("homepage").getAsString());
        p.addProperty("issue_share", String.format(Locale.ROOT, "%,d", shares));
        p.addProperty("market_capital", i.currency + " " + num("%,.0f", shares * quote(c, i).nominal));
        p.addProperty("address", text(co, "address", c.locale()));
        p.addProperty("telephone", co.get("telephone").getAsString());
        p.addProperty("fax", co.get("fax").getAsString());
        p.addProperty("business_nature", text(co, "business_nature", c.locale()));
        p.addProperty("prospect", text(co, "prospect", c.locale()));
        JsonObject reply = Call.ok();
        reply.add("company_profile", p);
        return reply;
    }

    /** market.getDividendHistories: latest ex date first. */
    static Object dividends(Call c) {
        JsonObject co = company(c);
        if (co == null) {
            return Call.error("INVALID_STOCK");
        }
        State.Instrument i = c.state.instrument(c.param("stock_symbol"));
        List<JsonArray> rows = new ArrayList<>();
        co.getAsJsonArray("dividends").forEach(e -> rows.add(e.getAsJsonArray()));
        rows.sort(Comparator.comparing((JsonArray r) -> r.get(0).getAsString()).reversed());
        JsonArray list = new JsonArray();
        for (JsonArray r : rows) {
            JsonObject d = new JsonObject();
            d.addProperty("exercise_date", r.get(0).getAsString());
            d.addProperty("payable_date", r.get(1).getAsString());
            d.addProperty("amount", i.currency + " " + r.get(2).getAsString());
            d.addProperty("type", text(data(c).getAsJsonObject("dividend_types"), r.get(3).getAsString(), c.locale()));
            list.add(d);
        }
        JsonObject reply = Call.ok();
        reply.addProperty("last_updated", State.time(State.now()));
        reply.add("dividend_histories", list);
        return reply;
    }

    static Object categories(Call c) {
        JsonArray list = new JsonArray();
        for (JsonElement e : data(c).getAsJsonArray("categories")) {
            JsonObject o = new JsonObject();
            o.addProperty("name", text(e.getAsJsonObject(), "names", c.locale()));
            o.addProperty("source_type", e.getAsJsonObject().get("source_type").getAsString());
            list.add(o);
        }
        JsonObject reply = Call.ok();
        reply.add("news_categories", list);
        return reply;
    }

    /**
     * The stories that pass the filter, newest first, from first, no_of_records of them. A
     * story's news_id is its id * 10 + the locale's number (1 en_US, 2 zh_TW, 3 zh_CN), because
     * news.getDetails carries no locale.
     */
    private static Object newsPage(Call c, Predicate<JsonObject> filter) {
        List<JsonObject> stories = new ArrayList<>();
        data(c).getAsJsonArray("news").forEach(e -> stories.add(e.getAsJsonObject()));
        stories.removeIf(filter.negate());
        stories.sort(Comparator.comparing((JsonObject n) -> n.get("time").getAsString()).reversed());
        int first = c.param("first").isEmpty() ? 0 : Integer.parseInt(c.param("first"));
        int count = c.param("no_of_records").isEmpty() ? 10 : Integer.parseInt(c.param("no_of_records"));
        JsonArray list = new JsonArray();
        for (JsonObject n : stories.subList(Math.min(first, stories.size()), Math.min(first + count, stories.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("publish_time", n.get("time").getAsString() + "+0800");
            o.addProperty("headline", text(n, "headline", c.locale()));
            o.addProperty("news_id", n.get("id").getAsInt() * 10 + LOCALES.indexOf(c.locale()) + 1);
            list.add(o);
        }
        JsonObject total = new JsonObject();
        total.addProperty("total", stories.size());
        JsonObject reply = Call.ok();
        reply.addProperty("last_updated", State.time(State.now()));
        reply.add("newslist", list);
        reply.add("list_properties", total);
        return reply;
    }

    /** news.search?key=<stock code>: the stories that mention the code, e.g. "(00700)" for 700. */
    static Object search(Call c) {
        String key = c.param("key").trim();
        String code = "(" + (key.matches("\\d{1,4}") ? String.format("%05d", Integer.parseInt(key)) : key.toUpperCase()) + ")";
        Predicate<JsonObject> mentions = n -> (text(n, "headline", c.locale()) + text(n, "contents", c.locale())).contains(code);
        for (JsonElement e : data(c).getAsJsonArray("news")) {
            if (!key.isEmpty() && mentions.test(e.getAsJsonObject())) {
                return newsPage(c, mentions);
            }
        }
        return Call.error("NO_DATA_FOUND");
    }

    static Object details(Call c) {
        int id = c.param("news_id").matches("\\d+") ? Integer.parseInt(c.param("news_id")) : 0;
        for (JsonElement e : data(c).getAsJsonArray("news")) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("id").getAsInt() == id / 10 && id % 10 >= 1 && id % 10 <= 3) {
                String locale = LOCALES.get(id % 10 - 1);
                JsonObject o = new JsonObject();
                o.addProperty("headline", text(n, "headline", locale));
                o.addProperty("contents", text(n, "contents", locale));
                o.addProperty("publish_time", n.get("time").getAsString() + "+0800");
                JsonObject reply = Call.ok();
                reply.add("news", o);
                return reply;
            }
        }
        return Call.error("NO_DATA_FOUND");
    }
}
