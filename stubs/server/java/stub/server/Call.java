/*
 * Stand-in for the brokerage's servers: one request as a handler sees it (parameters from the
 * query and the form body, the live session if any, the state) and the HTTP status to answer.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.util.Map;

public class Call {
    public final State state;
    public final String method;
    /** Host header as sent, with the port if any. */
    public final String host;
    /** First path segment, e.g. "iweb"; host + "/" + ctx is the session's host/ctx. */
    public final String ctx;
    public final String path;
    /** The path after the matched route key, e.g. "HONGKONG" for financial.getIndices/HONGKONG. */
    public final String rest;
    public final Map<String, String> params;
    /** The live session of the JSESSIONID cookie for this host/ctx, or null. */
    public final State.Session session;
    public int status = 200;

    Call(State state, String method, String host, String ctx, String path, String rest,
            Map<String, String> params, State.Session session) {
        this.state = state;
        this.method = method;
        this.host = host;
        this.ctx = ctx;
        this.path = path;
        this.rest = rest;
        this.params = params;
        this.session = session;
    }

    /** The parameter, or "" when it is absent. */
    public String param(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    public boolean has(String name) {
        return params.containsKey(name);
    }

    /** en_US, zh_TW or zh_CN; en_US when absent. */
    public String locale() {
        String locale = param("locale");
        return locale.isEmpty() ? "en_US" : locale;
    }

    public State.User user() {
        return session == null ? null : session.user;
    }

    /** A reply with result.error_code NO_ERROR. */
    public static JsonObject ok() {
        return error("NO_ERROR");
    }

    public static JsonObject error(String code) {
        JsonObject result = new JsonObject();
        result.addProperty("error_code", code);
        JsonObject reply = new JsonObject();
        reply.add("result", result);
        return reply;
    }
}
