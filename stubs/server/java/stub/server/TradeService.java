/*
 * Stand-in for the brokerage's trading server: symbol look-up, order validation (fees, warnings)
 * and submission, the order book with modify and cancel, a matcher that fills open orders against
 * the current price, and the portfolio and account balance derived from the fills. Prices are the
 * quote feed's (QuoteService) at its clock. Start cash, holdings, today's earlier orders, fee
 * schedules and exchange rates come from stubs/server/data/trade.json.
 */
package stub.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class TradeService {

    static void register(StandInServer s) {
        s.route("trade.getSymbols", TradeService::symbols);
        s.route("trade.validateOrder", c -> order(c, false));
        s.route("trade.submitOrder", c -> order(c, true));
        s.route("trade.getOrderBook", TradeService::orderBook);
        s.route("trade.validateModifyOrder", c -> modify(c, false));
        s.route("trade.submitModifyOrder", c -> modify(c, true));
        s.route("trade.cancelOrder", TradeService::cancel);
        s.route("trade.getAccountPortfolio", TradeService::portfolio);
        s.route("trade.getAccountBalance", TradeService::balance);
    }

    // ---- state ----

    /** trade.json. */
    static class Data {
        Map<String, Double> rates;
        /** exchange -> [fee id, % of the consideration, minimum]. */
        Map<String, List<List<String>>> fees;
        Map<String, AccountData> accounts;
        List<OrderData> orders;
    }

    static class AccountData {
        Map<String, Double> cash;
        Map<String, Integer> holdings;
        double creditLimit;
    }

    static class OrderData {
        String account, time, code, side, type, status;
        double price;
        int qty, filled;
    }

    public static class Account {
        public String id;
        public Map<String, Double> cash = new TreeMap<>();
        public Map<String, Integer> positions = new LinkedHashMap<>();
        public double creditLimit;
    }

    public static class Order {
        public String ref, account, side, type, status;
        public State.Instrument stock;
        public double price, filledValue;
        public int qty, filled;
        public ZonedDateTime time;

        boolean open() {
            return status.equals("PENDING") || status.equals("UNFILLED") || status.equals("PARTIALLY_FILLED");
        }

        boolean buy() {
            return side.equals("BUY");
        }
    }

    /** The trading state of one server run: accounts and orders. */
    public static class Book {
        final State state;
        final Data data;
        public final Map<String, Account> accounts = new LinkedHashMap<>();
        public final List<Order> orders = new ArrayList<>();
        int serial = 10000000;

        Book(State state) {
            this.state = state;
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("standin.data", "stubs/server/data"), "trade.json"),
                    StandardCharsets.UTF_8)) {
                data = gson.fromJson(in, Data.class);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            data.accounts.forEach((id, d) -> {
                Account a = new Account();
                a.id = id;
                a.cash.putAll(d.cash);
                a.positions.putAll(d.holdings);
                a.creditLimit = d.creditLimit;
                accounts.put(id, a);
            });
            for (OrderData d : data.orders) {
                Order o = newOrder(d.account, state.instrument(d.code), d.side, d.type, d.price, d.qty);
                o.time = QuoteService.now(state).with(LocalTime.parse(d.time, java.time.format.DateTimeFormatter.ofPattern("HHmmss")));
                if (d.filled > 0) {
                    fill(o, d.filled, d.price);
                }
                if (d.status != null || d.filled == 0) {
                    o.status = d.status != null ? d.status : "UNFILLED";
                }
            }
        }

        Order newOrder(String account, State.Instrument stock, String side, String type, double price, int qty) {
            Order o = new Order();
            o.ref = String.valueOf(++serial);
            o.account = account;
            o.stock = stock;
            o.side = side;
            o.type = type;
            o.price = price;
            o.qty = qty;
            o.status = "PENDING";
            o.time = QuoteService.now(state);
            orders.add(o);
            return o;
        }

        /** The instrument's quote now: its nominal is the last price, and bid and ask are the quote's. */
        QuoteService.Quote quote(State.Instrument i) {
            return QuoteService.quote(state, i, QuoteService.now(state));
        }

        double last(State.Instrument i) {
            return quote(i).nominal;
        }

        double rate(String currency) {
            return data.rates.getOrDefault(currency, 1.0);
        }

        /** [fee id, amount] for the consideration: a percentage with a minimum, in cents. */
        List<Object[]> fees(State.Instrument i, double consideration) {
            List<Object[]> fees = new ArrayList<>();
            for (List<String> f : data.fees.getOrDefault(i.exchange, List.of())) {
                double fee = Math.max(consideration * Double.parseDouble(f.get(1)) / 100, Double.parseDouble(f.get(2)));
                fees.add(new Object[] {f.get(0), Math.round(fee * 100) / 100.0});
            }
            return fees;
        }

        double totalFees(State.Instrument i, double consideration) {
            return fees(i, consideration).stream().mapToDouble(f -> (Double) f[1]).sum();
        }

        /** n more shares of the order traded at the price: position and cash move, fees are paid. */
        void fill(Order o, int n, double price) {
            Account a = accounts.get(o.account);
            double value = n * price;
            double fees = totalFees(o.stock, value);
            a.cash.merge(o.stock.currency, o.buy() ? -value - fees : value - fees, Double::sum);
            a.positions.merge(o.stock.code, o.buy() ? n : -n, Integer::sum);
            o.filled += n;
            o.filledValue += value;
            o.status = o.filled == o.qty ? "FILLED" : "PARTIALLY_FILLED";
        }

        /**
         * The matcher: a buy at or above the ask or a sell at or below the bid trades at the ask /
         * bid, half the quantity (in whole lots, at least one) per run, so in one or two steps. An
         * order that does not cross stays in the queue as UNFILLED.
         */
        void match() {
            for (Order o : orders) {
                if (!o.open()) {
                    continue;
                }
                QuoteService.Quote q = quote(o.stock);
                double bid = q.bid, ask = q.ask;
                if (o.buy() ? o.price >= ask - 1e-9 : o.price <= bid + 1e-9) {
                    int lot = o.stock.lot;
                    int step = Math.max(lot, (o.qty / 2 + lot - 1) / lot * lot);
                    fill(o, Math.min(step, o.qty - o.filled), o.buy() ? ask : bid);
                } else if (o.status.equals("PENDING")) {
                    o.status = "UNFILLED";
                }
            }
        }

        /** Shares the account holds less those in its open sell orders (other than the one given). */
        int availableForSell(Account a, State.Instrument i, Order except) {
            int n = a.positions.getOrDefault(i.code, 0);
            for (Order o : orders) {
                if (o != except && o.open() && !o.buy() && o.account.equals(a.id) && o.stock == i) {
                    n -= o.qty - o.filled;
                }
            }
            return n;
        }

        /** Cash less what the open buy orders in that currency hold back (other than the one given). */
        double availableCash(Account a, String currency, Order except) {
            double cash = a.cash.getOrDefault(currency, 0.0);
            for (Order o : orders) {
                if (o != except && o.open() && o.buy() && o.account.equals(a.id) && o.stock.currency.equals(currency)) {
                    cash -= (o.qty - o.filled) * o.price;
                }
            }
            return cash;
        }

        /** Available cash, plus the credit limit of a margin account for HKD. */
        double buyingPower(Account a, String currency, Order except) {
            return availableCash(a, currency, except) + (currency.equals("HKD") ? a.creditLimit : 0);
        }
    }

    static Book book(Call c) {
        return book(c.state);
    }

    /** The trading state of this server run. */
    public static Book book(State state) {
        return state.part(Book.class, () -> new Book(state));
    }

    /** The account if it is one of the session user's, else null. */
    static Account account(Call c, Book b, String id) {
        return c.user().accounts.contains(id) ? b.accounts.get(id) : null;
    }

    // ---- prices ----

    /** A plain price as the app shows it: 2 decimals, 3 below 1. */
    static String price(double p) {
        return String.format(Locale.ROOT, p >= 1 ? "%.2f" : "%.3f", p);
    }

    /** "$1,234.50", or "($1,234.50)" when negative. */
    static String money(double v) {
        String s = String.format(Locale.US, "$%,.2f", Math.abs(v));
        return v < -0.005 ? "(" + s + ")" : s;
    }

    // ---- order entry ----

    /** ?stock_symbols=A&exchange_id=X[,B...]: the static data of each code, keyed as sent. */
    static Object symbols(Call c) {
        List<String> codes = new ArrayList<>(Arrays.asList(c.param("stock_symbols").split(",")));
        String[] more = c.param("exchange_id").split(",");
        codes.addAll(Arrays.asList(more).subList(1, more.length));
        JsonObject data = new JsonObject();
        for (String code : codes) {
            State.Instrument i = code.isEmpty() ? null : c.state.instrument(code);
            if (i == null) {
                return Call.error("INVALID_STOCK");
            }
            JsonObject s = new JsonObject();
            s.addProperty("exchange_id", i.exchange);
            s.addProperty("market_id", i.exchange);
            s.addProperty("currency_code", i.currency);
            s.addProperty("lot_size", String.valueOf(i.lot));
            s.addProperty("stock_name", i.name(c.locale()));
            s.addProperty("spread_code", i.spread);
            s.addProperty("prvclose", price(i.prevClose));
            data.add(code, s);
        }
        JsonObject reply = Call.ok();
        reply.add("stock_static_data", data);
        return reply;
    }

    static JsonObject error(String code, String description) {
        JsonObject reply = Call.error(code);
        reply.getAsJsonObject("result").addProperty("description", description);
        return reply;
    }

    /**
     * The checks of a new or changed order: an error reply, or null with the warnings added.
     * self is the order being modified (its own shares and cash are not counted against it).
     */
    static JsonObject check(Call c, Book b, Account a, State.Instrument i, boolean buy, String type,
            String priceText, String qtyText, Order self, List<String> warnings) {
        if (a == null) {
            return error("INVALID_ACCOUNT", "Invalid account.");
        }
        if (i == null) {
            return Call.error("INVALID_STOCK");
        }
        double price;
        int qty;
        try {
            price = Double.parseDouble(priceText);
            qty = Integer.parseInt(qtyText.replace(",", ""));
        } catch (NumberFormatException e) {
            return error("INVALID_ORDER", "Invalid price or quantity.");
        }
        if (price <= 0 || qty <= 0 || self != null && qty <= self.filled) {
            return error("INVALID_ORDER", "Invalid price or quantity.");
        }
        double tick = QuoteService.tick(c.state, i, price);
        if (Math.abs(price / tick - Math.round(price / tick)) > 1e-6) {
            return error("INVALID_PRICE", "The price must be a multiple of the spread " + price(tick) + ".");
        }
        if (!offered(c.state, i, type)) {
            return error("INVALID_ORDER_TYPE", "Order type " + type + " is not available.");
        }
        int outstanding = qty - (self == null ? 0 : self.filled);
        if (!buy && outstanding > b.availableForSell(a, i, self)) {
            return error("INSUFFICIENT_QUANTITY", String.format(Locale.US,
                    "The quantity exceeds the %,d shares available for sale.", Math.max(0, b.availableForSell(a, i, self))));
        }
        double value = outstanding * price;
        if (buy && value + b.totalFees(i, value) > b.buyingPower(a, i.currency, self) + 1e-9) {
            return error("INSUFFICIENT_BUYING_POWER", "The order amount exceeds the buying power "
                    + money(b.buyingPower(a, i.currency, self)) + ".");
        }
        if (qty % i.lot != 0) {
            warnings.add(String.format(Locale.US, "The quantity is not a multiple of the board lot (%,d).", i.lot));
        }
        double last = b.last(i);
        if (Math.abs(price - last) > last * 0.1) {
            warnings.add("The price is more than 10% away from the last price " + price(last) + ".");
        }
        return null;
    }

    static boolean offered(State state, State.Instrument i, String type) {
        for (State.Exchange e : state.exchanges.exchanges) {
            if (e.exchangeId.equals(i.exchange)) {
                Map<String, List<String>> types = e.markets.get(i.exchange);
                return types != null && types.containsKey(type);
            }
        }
        return false;
    }

    static JsonObject charges(Book b, State.Instrument i, double consideration, List<String> warnings) {
        JsonArray w = new JsonArray();
        for (String s : warnings) {
            JsonObject o = new JsonObject();
            o.addProperty("description", s);
            w.add(o);
        }
        JsonArray fees = new JsonArray();
        for (Object[] f : b.fees(i, consideration)) {
            JsonObject o = new JsonObject();
            o.addProperty("fee_id", (String) f[0]);
            o.addProperty("value", money((Double) f[1]));
            fees.add(o);
        }
        JsonObject reply = Call.ok();
        reply.add("order_warnings", w);
        reply.add("transaction_charges", fees);
        return reply;
    }

    static boolean wrongPassword(Call c) {
        return !c.user().password.equals(c.param("password"));
    }

    /** validateOrder (fees and warnings, nothing kept) or submitOrder (a PENDING order). */
    static Object order(Call c, boolean submit) {
        Book b = book(c);
        if (submit && wrongPassword(c)) {
            return Call.error("WRONG_PASSWORD");
        }
        Account a = account(c, b, c.param("account_id"));
        State.Instrument i = c.state.instrument(c.param("stock_symbol"));
        boolean buy = c.param("order_side").contains("B");
        String type = c.param("order_type_id");
        List<String> warnings = new ArrayList<>();
        JsonObject error = check(c, b, a, i, buy, type, c.param("order_price"), c.param("order_quantity"), null, warnings);
        if (error != null) {
            return error;
        }
        double price = Double.parseDouble(c.param("order_price"));
        int qty = Integer.parseInt(c.param("order_quantity").replace(",", ""));
        if (submit) {
            Order o = b.newOrder(a.id, i, buy ? "BUY" : "SELL", type, price, qty);
            JsonObject order = new JsonObject();
            order.addProperty("order_reference_no", o.ref);
            JsonObject reply = Call.ok();
            reply.add("order", order);
            return reply;
        }
        JsonObject reply = charges(b, i, price * qty, warnings);
        JsonObject order = new JsonObject();
        order.addProperty("order_price", price(price));
        order.addProperty("order_type_id", type);
        order.addProperty("order_side_show", side(buy, c.locale()));
        order.addProperty("filled_quantity", "0");
        order.addProperty("stock_symbol", i.code);
        order.addProperty("market_id", i.exchange);
        order.addProperty("order_side", buy ? "BUY" : "SELL");
        order.addProperty("currency_code", i.currency);
        reply.add("order", order);
        return reply;
    }

    static String side(boolean buy, String locale) {
        switch (locale) {
            case "zh_TW": return buy ? "買" : "賣";
            case "zh_CN": return buy ? "买" : "卖";
            default: return buy ? "Buy" : "Sell";
        }
    }

    private static final Map<String, String[]> STATUS_NAMES = Map.of(
            "PENDING", new String[] {"Pending", "等待中", "等待中"},
            "UNFILLED", new String[] {"Unfilled", "未成交", "未成交"},
            "PARTIALLY_FILLED", new String[] {"Partially Filled", "部分成交", "部分成交"},
            "FILLED", new String[] {"Filled", "全部成交", "全部成交"},
            "CANCELLED", new String[] {"Cancelled", "已取消", "已取消"},
            "REJECTED", new String[] {"Rejected", "已拒絕", "已拒绝"});

    static String statusName(String status, String locale) {
        return STATUS_NAMES.get(status)[locale.equals("zh_TW") ? 1 : locale.equals("zh_CN") ? 2 : 0];
    }

    // ---- order book, modify, cancel ----

    static Object orderBook(Call c) {
        Book b = book(c);
        b.match();
        JsonObject books = new JsonObject();
        for (String id : c.param("account_ids").split(",")) {
            if (account(c, b, id) == null) {
                return error("INVALID_ACCOUNT", "Invalid account.");
            }
            JsonArray list = new JsonArray();
            for (Order o : b.orders) {
                if (o.account.equals(id)) {
                    list.add(orderJson(o, c.locale()));
                }
            }
            books.add(id, list);
        }
        JsonObject reply = Call.ok();
        reply.addProperty("last_updated", State.time(QuoteService.now(c.state)));
        reply.add("order_books", books);
        return reply;
    }

    static JsonObject orderJson(Order o, String locale) {
        JsonObject order = new JsonObject();
        order.addProperty("order_time", State.time(o.time));
        order.addProperty("order_reference_no", o.ref);
        order.addProperty("status_type_show", statusName(o.status, locale));
        order.addProperty("order_price", String.format(Locale.US, "$%,.3f", o.price));
        order.addProperty("order_type_id", o.type);
        order.addProperty("order_quantity", String.format(Locale.US, "%,d", o.qty));
        order.addProperty("order_side_show", side(o.buy(), locale));
        order.addProperty("filled_quantity", String.format(Locale.US, "%,d", o.filled));
        order.addProperty("stock_symbol", o.stock.code);
        order.addProperty("status_type", o.status);
        order.addProperty("order_side", o.side);
        order.addProperty("currency_code", o.stock.currency);
        JsonObject row = new JsonObject();
        row.addProperty("stock_name", o.stock.name(locale));
        row.addProperty("outstanding_quantity", String.format(Locale.US, "%,d", o.open() ? o.qty - o.filled : 0));
        row.addProperty("market_id", o.stock.exchange);
        row.addProperty("exchange_id", o.stock.exchange);
        row.addProperty("allow_cancel", String.valueOf(o.open()));
        row.addProperty("allow_modify", String.valueOf(o.open()));
        row.addProperty("average_filled_price", String.format(Locale.US, "$%,.3f", o.filled == 0 ? 0 : o.filledValue / o.filled));
        row.add("order", order);
        return row;
    }

    /** The session user's order with this reference number placed on order_date, or null. */
    static Order find(Call c, Book b) {
        for (Order o : b.orders) {
            if (o.ref.equals(c.param("order_reference_no")) && State.DATE.format(o.time).equals(c.param("order_date"))
                    && c.user().accounts.contains(o.account)) {
                return o;
            }
        }
        return null;
    }

    /** validateModifyOrder (fees on the new price and quantity, warnings) or submitModifyOrder. */
    static Object modify(Call c, boolean submit) {
        Book b = book(c);
        if (submit && wrongPassword(c)) {
            return Call.error("WRONG_PASSWORD");
        }
        Order o = find(c, b);
        if (o == null || !o.open()) {
            return error("ORDER_NOT_MODIFIABLE", "The order can no longer be modified.");
        }
        List<String> warnings = new ArrayList<>();
        JsonObject error = check(c, b, b.accounts.get(o.account), o.stock, o.buy(), o.type,
                c.param("new_price"), c.param("new_quantity"), o, warnings);
        if (error != null) {
            return error;
        }
        double price = Double.parseDouble(c.param("new_price"));
        int qty = Integer.parseInt(c.param("new_quantity").replace(",", ""));
        if (!submit) {
            return charges(b, o.stock, price * qty, warnings);
        }
        o.price = price;
        o.qty = qty;
        o.status = o.filled > 0 ? "PARTIALLY_FILLED" : "PENDING";
        return Call.ok();
    }

    static Object cancel(Call c) {
        Book b = book(c);
        if (wrongPassword(c)) {
            return Call.error("WRONG_PASSWORD");
        }
        Order o = find(c, b);
        if (o == null || !o.open()) {
            return error("ORDER_NOT_CANCELLABLE", "The order can no longer be cancelled.");
        }
        o.status = "CANCELLED";
        return Call.ok();
    }

    // ---- portfolio and balance ----

    static Object portfolio(Call c) {
        Book b = book(c);
        b.match();
        boolean streaming = c.user().permissions.contains(230010);
        JsonObject portfolios = new JsonObject();
        for (String id : c.param("account_ids").split(",")) {
            Account a = account(c, b, id);
            if (a == null) {
                return error("INVALID_ACCOUNT", "Invalid account.");
            }
            JsonArray list = new JsonArray();
            a.positions.forEach((code, qty) -> {
                State.Instrument i = c.state.instrument(code);
                if (qty == 0) {
                    return;
                }
                double rate = b.rate(i.currency);
                double last = b.last(i);
                JsonObject row = new JsonObject();
                row.addProperty("stock_name", i.name(c.locale()));
                row.addProperty("stock_symbol", i.code);
                row.addProperty("nominal", price(streaming ? last : i.prevClose));
                row.addProperty("available_for_sell", String.format(Locale.US, "%,d", b.availableForSell(a, i, null)));
                row.addProperty("mktValuePrvCloseCcy", money(qty * i.prevClose));
                row.addProperty("mktValueRealTimeCcy", money(qty * last));
                row.addProperty("market_value_based_on_close_price", money(qty * i.prevClose * rate));
                row.addProperty("market_value", money(qty * last * rate));
                row.addProperty("original_currency_code", i.currency);
                row.addProperty("exchange_id", i.exchange);
                list.add(row);
            });
            portfolios.add(id, list);
        }
        JsonObject reply = Call.ok();
        reply.addProperty("last_updated", State.time(QuoteService.now(c.state)));
        reply.add("portfolios", portfolios);
        return reply;
    }

    /** Cash, cash less open buys, buying power and stock value (previous close) per currency; totals in HKD. */
    static Object balance(Call c) {
        Book b = book(c);
        b.match();
        Account a = account(c, b, c.param("account_ids").split(",")[0]);
        if (a == null) {
            return error("INVALID_ACCOUNT", "Invalid account.");
        }
        TreeSet<String> currencies = new TreeSet<>(a.cash.keySet());
        Map<String, Double> stock = new TreeMap<>();
        a.positions.forEach((code, qty) -> {
            State.Instrument i = c.state.instrument(code);
            currencies.add(i.currency);
            stock.merge(i.currency, qty * i.prevClose, Double::sum);
        });
        double cash = 0, available = 0, value = 0;
        JsonObject balances = new JsonObject();
        for (String ccy : currencies) {
            double rate = b.rate(ccy);
            JsonObject one = new JsonObject();
            one.addProperty("available_cash_balance", money(b.availableCash(a, ccy, null)));
            one.addProperty("buying_power", money(b.buyingPower(a, ccy, null)));
            one.addProperty("stock_market_value", money(stock.getOrDefault(ccy, 0.0)));
            balances.add(ccy, one);
            cash += a.cash.getOrDefault(ccy, 0.0) * rate;
            available += b.availableCash(a, ccy, null) * rate;
            value += stock.getOrDefault(ccy, 0.0) * rate;
        }
        JsonObject consolidated = new JsonObject();
        consolidated.addProperty("currency", "HKD");
        consolidated.addProperty("available_cash_balance", money(available));
        consolidated.addProperty("stock_market_value", money(value));
        consolidated.addProperty("buying_power", money(available + a.creditLimit));
        consolidated.addProperty("available_withdrawal_margin", money(available + a.creditLimit));
        consolidated.addProperty("credit_limit", money(a.creditLimit));
        consolidated.addProperty("cash_balance", money(cash));
        JsonObject account = new JsonObject();
        account.addProperty("margin_account", a.creditLimit > 0);
        account.addProperty("default_account", a.creditLimit == 0);
        account.add("consolidated", consolidated);
        account.add("balances", balances);
        JsonArray accounts = new JsonArray();
        accounts.add(account);
        JsonObject reply = Call.ok();
        reply.addProperty("last_updated", State.time(QuoteService.now(c.state)));
        reply.add("accounts", accounts);
        return reply;
    }
}
