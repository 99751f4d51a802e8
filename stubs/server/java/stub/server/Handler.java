/*
 * Stand-in for the brokerage's servers: one endpoint of the stand-in server. It returns a
 * JsonElement (sent as JSON) or any other object (sent as its text); Call.status sets the HTTP code.
 */
package stub.server;

public interface Handler {
    Object handle(Call call) throws Exception;
}
