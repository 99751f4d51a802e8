/*
 * Stand-in for the brokerage's servers: the login path. Maintenance switch, the CAS server
 * (ticketsExt with two-factor OTP, ST redemption, grantServiceTicket), user.logon with the service
 * URLs, the static data fetched after login, password change and reset, and the streaming token.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LoginService {

    /** The days a newly set password lasts. */
    private static final int PASSWORD_LIFE = 90;

    static void register(StandInServer s) {
        s.routeOpen("service.example/maintenance.json", LoginService::maintenance);
        s.routeOpen("cas/v1/ticketsExt", LoginService::ticketsExt);
        s.routeOpen("j_spring_cas_security_check", LoginService::redeemTicket);
        s.routeOpen("grantServiceTicket", LoginService::grantServiceTicket);
        s.routeOpen("iweb-admin/ajax/user/forgetPassword", LoginService::forgetPassword);
        s.route("user.logon", LoginService::logon);
        s.route("user.changePassword", LoginService::changePassword);
        s.route("trade.getStatic", LoginService::tradeStatic);
        s.route("quote.getUserPrincipal", LoginService::userPrincipal);
        s.route("service/token/icsCoreToken", LoginService::streamingToken);
    }

    static Object maintenance(Call c) {
        if (!c.state.maintenance) {
            c.status = 404;
            return "Not found";
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("maintenance", true);
        return reply;
    }

    static Object ticketsExt(Call c) {
        JsonObject reply = new JsonObject();
        State.User user = c.state.user(base64(c.param("username")));
        if (user == null || !user.password.equals(base64(c.param("password")))) {
            reply.addProperty("authResult", "BAD_CREDENTIAL");
            return reply;
        }
        if (user.locked) {
            reply.addProperty("authResult", "BAD_STATUS");
            return reply;
        }
        if (user.twoFactor) {
            String channel = c.param("otpChannel");
            if ("sendOtp".equals(c.param("objective"))) {
                if (!user.otpChannels.contains(channel)) {
                    reply.addProperty("authResult", "ERROR");
                    return reply;
                }
                user.otp = State.randomDigits(6, "0123456789");
                System.out.println("stand-in: OTP for " + user.username + " by " + channel + ": " + user.otp);
                reply.addProperty("authResult", "TWO_FACTOR_AUTH_OTP_SENT");
                return reply;
            }
            if (!c.has("token")) {
                reply.addProperty("authResult", "TWO_FACTOR_AUTH_TOKEN_REQUIRED");
                JsonArray channels = new JsonArray();
                user.otpChannels.forEach(channels::add);
                reply.add("otpChannelList", channels);
                return reply;
            }
            if (user.otp == null || !user.otp.equals(c.param("token"))) {
                reply.addProperty("authResult", "BAD_TWO_FACTOR_AUTH_TOKEN");
                return reply;
            }
            user.otp = null;
        }
        State.Tgt tgt = c.state.login(user);
        JsonArray stList = new JsonArray();
        for (String service : c.param("services").split(",")) {
            stList.add(c.state.issueTicket(tgt, service).id);
        }
        reply.addProperty("authResult", "SUCCESS");
        reply.addProperty("tgt", tgt.id);
        reply.add("stList", stList);
        return reply;
    }

    private static String base64(String s) {
        try {
            return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** GET https://host[:port]/ctx/j_spring_cas_security_check?ticket=ST: a session for host/ctx. */
    static Object redeemTicket(Call c) {
        String service = "https://" + c.host + c.path;
        State.Session session = c.state.redeem(c.param("ticket"), service, c.host + "/" + c.ctx);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", session != null);
        if (session != null) {
            reply.addProperty("jsessionid", session.id);
        }
        return reply;
    }

    /** POST /cas/v1/tickets/{TGT}/grantServiceTicket, form service. */
    static Object grantServiceTicket(Call c) {
        String[] segments = c.path.split("/");
        State.Tgt tgt = segments.length >= 2 ? c.state.tgt(segments[segments.length - 2]) : null;
        JsonObject reply = new JsonObject();
        if (tgt == null) {
            reply.addProperty("success", false);
            reply.addProperty("reason", "INVALID_TICKET");
        } else if (tgt.reason != null) {
            reply.addProperty("success", false);
            reply.addProperty("reason", tgt.reason);
        } else {
            reply.addProperty("success", true);
            reply.addProperty("ticket", c.state.issueTicket(tgt, c.param("service")).id);
        }
        return reply;
    }

    static Object logon(Call c) {
        State.User user = c.user();
        JsonObject reply = Call.ok();
        JsonArray accounts = new JsonArray();
        user.accounts.forEach(accounts::add);
        reply.add("account_ids", accounts);

        String iweb = "https://trade.example/iweb/ws";
        String[][] services = {
                {"financial", "https://trade.example/scp/ws"}, {"app", iweb}, {"market", iweb},
                {"trade", iweb}, {"news", iweb}, {"quote", "https://hkfeed.example/feed-hk/ws"},
                {"alert", iweb}, {"user", iweb}, {"app2", "https://trade.example/iwebi/ws"},
                {"streaming", "https://trade.example/iwebi/streaming/"},
                {"quote_sh", "https://mainland-feed.example/feed-cn/ws"}};
        JsonObject serviceMap = new JsonObject();
        for (String[] s : services) {
            JsonObject service = new JsonObject();
            service.addProperty("service", s[1]);
            serviceMap.add(s[0], service);
        }
        reply.add("services", serviceMap);

        JsonArray permissions = new JsonArray();
        user.permissions.forEach(permissions::add);
        reply.add("sub_function_info_ids", permissions);
        JsonObject policy = new JsonObject();
        policy.addProperty("password_life", user.passwordLife);
        reply.add("password_policys", policy);
        reply.addProperty("supported_version", c.state.supportedVersion);
        reply.addProperty("most_updated_version", c.state.mostUpdatedVersion);
        return reply;
    }

    static Object changePassword(Call c) {
        State.User user = c.user();
        String oldPassword = c.param("old_password");
        String newPassword = c.param("new_password");
        if (oldPassword.isEmpty()) {
            return Call.error("OLDPASSWORD_EMPTY");
        }
        if (newPassword.isEmpty()) {
            return Call.error("NEWPASSWORD_EMPTY");
        }
        if (!oldPassword.equals(user.password)) {
            return Call.error("OLD_PASSWORD_NOT_MATCH");
        }
        if (newPassword.length() < 6 || !newPassword.matches(".*\\d.*") || !newPassword.matches(".*[A-Za-z].*")
                || newPassword.matches(".*\\s.*")) {
            return Call.error("NEW_PASSWORD_PATTERN_NOT_MATCH");
        }
        user.password = newPassword;
        user.passwordLife = PASSWORD_LIFE;
        return Call.ok();
    }

    /** POST form email, uid, cid, locale; the reply is the bare text OK, INVALID_INPUT or TRY_TOO_MANY. */
    static Object forgetPassword(Call c) {
        State.User user = c.state.user(c.param("uid"));
        if (user == null || !user.email.equalsIgnoreCase(c.param("email").trim())) {
            return "INVALID_INPUT";
        }
        if (user.locked) {
            return "TRY_TOO_MANY";
        }
        System.out.println("stand-in: password reset mail sent to " + user.email);
        return "OK";
    }

    /** Raw: exchanges with their markets' order types (names in the locale) and spread tables, fee names. */
    static Object tradeStatic(Call c) {
        State.Exchanges data = c.state.exchanges;
        String locale = c.locale();
        c.state.part(Locales.class, Locales::new).put(c.user().username, locale);
        JsonObject spreadTable = new JsonObject();
        for (Map.Entry<String, List<double[]>> table : data.spreadTables.entrySet()) {
            JsonArray rows = new JsonArray();
            for (double[] r : table.getValue()) {
                JsonObject row = new JsonObject();
                row.addProperty("from_price", String.format(Locale.ROOT, "%.3f", r[0]));
                row.addProperty("to_price", String.format(Locale.ROOT, "%.3f", r[1]));
                row.addProperty("minimum_spread", String.format(Locale.ROOT, "%.3f", r[2]));
                rows.add(row);
            }
            spreadTable.add(table.getKey(), rows);
        }
        JsonArray exchanges = new JsonArray();
        for (State.Exchange e : data.exchanges) {
            JsonArray markets = new JsonArray();
            for (Map.Entry<String, Map<String, List<String>>> m : e.markets.entrySet()) {
                JsonArray orderTypes = new JsonArray();
                for (Map.Entry<String, List<String>> t : m.getValue().entrySet()) {
                    JsonArray schedules = new JsonArray();
                    for (String period : t.getValue()) {
                        JsonObject schedule = new JsonObject();
                        schedule.addProperty("from", period.substring(0, 6));
                        schedule.addProperty("to", period.substring(7));
                        schedules.add(schedule);
                    }
                    JsonObject orderType = new JsonObject();
                    orderType.addProperty("order_type_id", t.getKey());
                    orderType.addProperty("order_type_show", localized(data.orderTypes.get(t.getKey()), locale));
                    orderType.add("schedules", schedules);
                    orderTypes.add(orderType);
                }
                JsonObject market = new JsonObject();
                market.addProperty("market_id", m.getKey());
                market.add("order_types", orderTypes);
                markets.add(market);
            }
            JsonObject exchange = new JsonObject();
            exchange.addProperty("exchange_id", e.exchangeId);
            exchange.add("markets", markets);
            exchange.add("spread_table", spreadTable);
            exchanges.add(exchange);
        }
        JsonObject fees = new JsonObject();
        for (Map.Entry<String, Map<String, String>> f : data.fees.entrySet()) {
            fees.addProperty(f.getKey(), localized(f.getValue(), locale));
        }
        JsonObject reply = new JsonObject();
        reply.add("exchanges", exchanges);
        reply.add("transaction_fee_maps", fees);
        return reply;
    }

    /** The locale each user last asked trade.getStatic for. */
    static class Locales extends HashMap<String, String> {
    }

    public static String lastLocale(State state, String username) {
        return state.part(Locales.class, Locales::new).get(username);
    }

    private static String localized(Map<String, String> names, String locale) {
        String name = names.get(locale);
        return name == null ? names.get("en_US") : name;
    }

    /** Raw: user_principal of the session's user. */
    static Object userPrincipal(Call c) {
        JsonArray overQuota = new JsonArray();
        c.user().allowOverQuoteMarket.forEach(overQuota::add);
        JsonObject principal = new JsonObject();
        principal.addProperty("subscribe_hsi", c.user().subscribeHsi);
        principal.add("allow_over_quote_market", overQuota);
        JsonObject reply = new JsonObject();
        reply.add("user_principal", principal);
        return reply;
    }

    /** The whole body is the token; one per session. */
    static Object streamingToken(Call c) {
        if (c.session.token == null) {
            c.session.token = State.randomDigits(32, "0123456789abcdef");
        }
        return c.session.token;
    }
}
