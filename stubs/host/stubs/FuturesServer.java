/*
 * Stand-in for the futures API servers that FuturesApi calls (hsapp.broker.example:8700 and
 * :8082, apicdn.broker-cdn.example): stubs/hosts points those names at this machine, and this
 * server answers on loopback over HTTPS with the key that the JVM's settings name (pom.xml).
 * It computes its answers: the account-opening hours from its settings, a captcha image for a
 * code it keeps per cookie session, an SMS code per session and phone, a mac code, invite
 * records with duplicates refused, and the trade calendar (weekdays that are not holidays).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

public class FuturesServer {

    private static final String SESSION = "JSESSIONID";
    private static final SecureRandom random = new SecureRandom();

    /** Account-opening hours, HHmm. */
    public volatile String startTime = "0845";
    public volatile String endTime = "1745";
    /** Days (yyyyMMdd) that are not trading days although they are weekdays. */
    public final Set<String> holidays = ConcurrentHashMap.newKeySet();

    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private volatile String lastCaptcha;
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, String> macCodes = new ConcurrentHashMap<>();
    private final Set<String> invited = ConcurrentHashMap.newKeySet();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private final List<HttpsServer> servers = new ArrayList<>();

    /** Starts the servers on the ports that FuturesApi's URLs name, plus the extra handlers. */
    public static FuturesServer start(Map<String, HttpHandler> port443Handlers) throws Exception {
        FuturesServer server = new FuturesServer();
        HttpsServer kaiHuTime = server.listen(8700);
        kaiHuTime.createContext("/thx_register_acc/do/4250.57", server.handler(server::kaiHuTime));
        HttpsServer invite = server.listen(8082);
        invite.createContext("/sharefriends-front/captcha/image", server::captcha);
        invite.createContext("/sharefriends-front/web/invite/getSmsCode", server.handler(server::smsCode));
        invite.createContext("/sharefriends-front/web/invite/getMacCode", server.handler(server::macCode));
        invite.createContext("/sharefriends-front/web/invite/AddInviteInfo", server.handler(server::addInviteInfo));
        HttpsServer cdn = server.listen(443);
        cdn.createContext("/operation/config/hotlicaiAc/trade_calendar.json", server.handler(server::tradeCalendar));
        for (Map.Entry<String, HttpHandler> entry : port443Handlers.entrySet()) {
            cdn.createContext(entry.getKey(), entry.getValue());
        }
        for (HttpsServer s : server.servers) {
            s.start();
        }
        return server;
    }

    public static FuturesServer start() throws Exception {
        return start(new HashMap<>());
    }

    public void stop() {
        for (HttpsServer s : servers) {
            s.stop(0);
        }
    }

    /** How many requests reached the path. */
    public int requests(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }

    /** The code that the last captcha image shows. */
    public String lastCaptcha() {
        return lastCaptcha;
    }

    /** The SMS code last sent to the phone. */
    public String smsCodeSentTo(String phone) {
        for (Map.Entry<String, String> entry : smsCodes.entrySet()) {
            if (entry.getKey().endsWith(":" + phone)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private HttpsServer listen(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        servers.add(server);
        return server;
    }

    private interface JsonAnswer {
        String answer(Map<String, String> params, String session);
    }

    private HttpHandler handler(JsonAnswer answer) {
        return exchange -> {
            count(exchange);
            byte[] body = answer.answer(params(exchange), session(exchange)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            send(exchange, body);
        };
    }

    private String kaiHuTime(Map<String, String> params, String session) {
        return "{\"code\":\"0\",\"data\":{\"starttime\":\"" + startTime + "\",\"endtime\":\"" + endTime + "\"}}";
    }

    private void captcha(HttpExchange exchange) throws IOException {
        count(exchange);
        String session = session(exchange);
        if (session == null) {
            session = UUID.randomUUID().toString();
            exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + session + "; Path=/");
        }
        String code = String.format("%04d", random.nextInt(10000));
        captchas.put(session, code);
        lastCaptcha = code;
        BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 30);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
        g.drawString(code, 12, 22);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, out.toByteArray());
    }

    private String smsCode(Map<String, String> params, String session) {
        String captcha = session == null ? null : captchas.get(session);
        if (captcha == null || !captcha.equalsIgnoreCase(params.get("imgcheckcode"))) {
            return "{\"success\":false,\"msg\":\"图形验证码错误\"}";
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(session + ":" + params.get("mobile_tel"), code);
        return "{\"success\":true,\"msg\":\"{\\\"result\\\":\\\"短信验证码已发送\\\"}\"}";
    }

    private String macCode(Map<String, String> params, String session) {
        String phone = params.get("telephone");
        String code = smsCodes.get(session + ":" + phone);
        if (code == null || !code.equals(params.get("checkcode"))) {
            return "{\"success\":false,\"msg\":\"短信验证码错误\"}";
        }
        String mac = sha256(phone + ":" + code + ":" + params.get("invitecode") + ":" + session).substring(0, 16);
        macCodes.put(phone, mac);
        return "{\"success\":true,\"data\":\"" + mac + "\"}";
    }

    private String addInviteInfo(Map<String, String> params, String session) {
        String phone = params.get("telephone");
        String mac = macCodes.get(phone);
        if (mac == null || !mac.equals(params.get("macCode"))) {
            return "{\"success\":false,\"msg\":\"邀请校验码错误\"}";
        }
        if (!invited.add(phone)) {
            return "{\"success\":false,\"msg\":\"该手机号已被邀请\"}";
        }
        return "{\"success\":true,\"msg\":\"邀请成功\"}";
    }

    private String tradeCalendar(Map<String, String> params, String session) {
        LocalDate day = LocalDate.now().withDayOfYear(1);
        int year = day.getYear();
        StringBuilder sb = new StringBuilder("{\"year\":\"" + year + "\",\"tradeDays\":[");
        boolean first = true;
        for (; day.getYear() == year; day = day.plusDays(1)) {
            String date = day.format(DateTimeFormatter.BASIC_ISO_DATE);
            if (day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY
                    && !holidays.contains(date)) {
                sb.append(first ? "" : ",").append('"').append(date).append('"');
                first = false;
            }
        }
        return sb.append("]}").toString();
    }

    private void count(HttpExchange exchange) {
        requests.computeIfAbsent(exchange.getRequestURI().getPath(), p -> new AtomicInteger()).incrementAndGet();
    }

    private static String session(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(SESSION)) {
                        return pair[1];
                    }
                }
            }
        }
        return null;
    }

    public static Map<String, String> params(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    public static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
