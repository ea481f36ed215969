/*
 * Stand-in for the account server that ManagerUtil.getBeldaviaUrl asks for the web
 * account-opening address (Tools names https://app5bus.beldavia.com, which stubs/hosts points at
 * this machine). It answers from its own broker table: flag "5" and the broker's address while the
 * broker is open, flag "3" and no address while it is closed, flag "0" for a broker it does not
 * know. Mounted on FuturesServer's port 443.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountServer implements HttpHandler {

    public static final String PATH = "/kh/beldaviaUrl";

    /** brokerId -> the broker's web account-opening address. */
    public final Map<String, String> brokers = new ConcurrentHashMap<>();
    /** Brokers that are closed for account opening. */
    public final List<String> closed = new CopyOnWriteArrayList<>();
    /** The client addresses that asked ("<n>-<ip>"). */
    public final List<String> clients = new CopyOnWriteArrayList<>();

    public AccountServer() {
        brokers.put("0113", "https://app5bus.beldavia.com/kh/h5/index.html");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = FuturesServer.params(exchange);
        clients.add(params.get("clientIp"));
        String brokerId = params.get("brokerId");
        String url = brokers.get(brokerId);
        String answer;
        if (url == null) {
            answer = "{\"flag\":\"0\",\"msg\":\"unknown broker\"}";
        } else if (closed.contains(brokerId)) {
            answer = "{\"flag\":\"3\",\"msg\":\"closed\"}";
        } else {
            answer = "{\"flag\":\"5\",\"url\":\"" + url + "\"}";
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        FuturesServer.send(exchange, answer.getBytes(StandardCharsets.UTF_8));
    }
}
