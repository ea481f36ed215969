package stubs.gm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the CA server (MAuthServer) that the GM SDK talks to, on 127.0.0.1 and an
 * ephemeral port: registers devices and returns the SDK configuration, signs users up with their
 * sign code, issues and renews SM2 certificates from the device's P10 under its own SM2 CA,
 * reports the user's certificate state and locks users. Switched to collaborative, its config
 * says so (A11) and it holds the server's share of each user's SM2 key: it hands out that share's
 * public point, gives the signed-up device an OTP seed, and does its step of each two-party SM2
 * signature (see ShadowJointer) once the device's OTP checks. With API check type 2 or 3 it checks
 * each request's HMAC with the app id and secret it is configured with (and in type 3 opens the
 * SM4-encrypted parameters and encrypts its answers).
 */
public class MAuthServer {

    private static final String PREFIX = "/MAuthServer";

    private final HttpServer server;
    private final int apiCheckType;
    private final String appId;
    private final String appSecret;
    private final KeyPair caKey;
    private final X509CertificateHolder caCert;
    private final AsymmetricCipherKeyPair fieldKey = Gm.sm2RawKeyPair();
    private final Map<String, String> signCodes = new HashMap<>();
    private final Set<String> devices = new HashSet<>();
    private final Set<String> locked = new HashSet<>();
    private final Set<String> revoked = new HashSet<>();
    private final Map<String, X509CertificateHolder> certs = new HashMap<>();
    private final Map<String, Map<String, String>> identities = new HashMap<>();
    private final Map<String, byte[]> otpSeeds = new HashMap<>();
    private final Map<String, BigInteger> keyShares = new HashMap<>();
    private boolean collaborative;

    public MAuthServer(int apiCheckType, String appId, String appSecret) throws Exception {
        this.apiCheckType = apiCheckType;
        this.appId = appId;
        this.appSecret = appSecret;
        caKey = Gm.sm2KeyPair();
        X500Name caName = new X500Name("CN=Stand-in GM CA");
        caCert = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 3650L * 86400000L), caName, caKey.getPublic())
                .build(signer());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PREFIX + "/", this::handle);
        server.start();
    }

    /** The address as the page gives it in mAuthUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A user that the CA has enrolled, with the sign code given to the user. */
    public synchronized void addUser(String userName, String signCode) {
        signCodes.put(userName, signCode);
    }

    /** The config handed out at the next registration asks for collaborative keys and signing. */
    public synchronized void setCollaborative(boolean collaborative) {
        this.collaborative = collaborative;
    }

    public synchronized X509CertificateHolder issuedCert(String userName) {
        return certs.get(userName);
    }

    public synchronized Map<String, String> identity(String userName) {
        return identities.get(userName);
    }

    /** The CA revokes the user's certificate; the user may renew it. */
    public synchronized void revoke(String userName) {
        revoked.add(userName);
    }

    public synchronized boolean isLocked(String userName) {
        return locked.contains(userName);
    }

    public synchronized Set<String> devices() {
        return new HashSet<>(devices);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.equals("/mobile/register.action")) {
                answer = register(params);
            } else {
                params = checked(params);
                synchronized (this) {
                    answer = params == null ? fail("900001", "请求校验失败") : serve(path, params);
                }
                if (apiCheckType == 3) {
                    byte[] key = Gm.sm3(appSecret.getBytes());
                    byte[] data = Gm.sm4Cbc(true, Arrays.copyOf(key, 16), Arrays.copyOfRange(key, 16, 32),
                            answer.toString().getBytes(StandardCharsets.UTF_8));
                    answer = new JSONObject().put("data", Base64.getEncoder().encodeToString(data));
                }
            }
        } catch (Exception e) {
            answer = fail("900000", String.valueOf(e));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject serve(String path, Map<String, String> params) throws Exception {
        String user = params.get("username");
        switch (path) {
            case "/log/uploadLog.action":
                return ok();
            case "/user/getUserInfo.do":
                if (user == null || !params.get("tattedcode").equals(signCodes.get(user))) {
                    return fail("100001", "签约码错误");
                }
                JSONObject profile = ok().put("realname", user).put("iscert", 1).put("istoken", 0)
                        .put("algorithm", "SM2").put("keylength", 256);
                if (collaborative && params.containsKey("sm2pubkey")) {
                    byte[] seed = new byte[16];
                    new SecureRandom().nextBytes(seed);
                    otpSeeds.put(user, seed);
                    profile.put("seed", b64(Gm.sm2Encrypt(Base64.getDecoder().decode(params.get("sm2pubkey")), seed)));
                }
                return profile;
            case "/user/genenrateKey.do":
                if (!collaborative || !signCodes.containsKey(user)) {
                    return fail("300001", "用户不能生成协同密钥");
                }
                if ("1".equals(params.get("isnew")) || !keyShares.containsKey(user)) {
                    keyShares.put(user, Gm.scalar());
                }
                BigInteger inverse = keyShares.get(user).modInverse(Gm.DOMAIN.getN());
                return ok().put("publickey", b64(Gm.raw(Gm.DOMAIN.getG().multiply(inverse))))
                        .put("algorithm", "SM2").put("keylength", 256);
            case "/user/getSignedValNew.do":
                return collaborativeSign(user, params);
            case "/user/getUserState.do":
                return ok().put("certstate", locked.contains(user) ? 4 : revoked.contains(user) ? 6 : certs.containsKey(user) ? 3 : 1);
            case "/user/lockUser.action":
                locked.add(user);
                return ok();
            case "/cert/requestCert.action":
            case "/cert/updateCert.action":
                return issue(user, params, path.endsWith("updateCert.action"));
            default:
                return fail("404000", "未知接口");
        }
    }

    private JSONObject register(Map<String, String> params) throws Exception {
        devices.add(params.get("imei"));
        JSONObject config = ok();
        String[] values = {"0", "1", "1", "0", "SM2", "256", "0", "300000", "6", "60000", collaborative ? "1" : "0", "0", "0",
                String.valueOf(apiCheckType), "5", "10240", "200", "0", "0", "0", "0"};
        for (int i = 0; i < values.length; i++) {
            config.put(String.format("A%02d", i + 1), b64(values[i].getBytes()));
        }
        byte[] fieldPublic = Gm.rawPublic((ECPublicKeyParameters) fieldKey.getPublic());
        return config.put("A23", b64(b64(fieldPublic).getBytes()));
    }

    private JSONObject issue(String user, Map<String, String> params, boolean update) throws Exception {
        if (!signCodes.containsKey(user) || locked.contains(user) || update != certs.containsKey(user)) {
            return fail("200001", update ? "没有可更新的证书" : "用户不能申请证书");
        }
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.getDecoder().decode(params.get("p10")));
        if (!p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(Gm.BC).build(p10.getSubjectPublicKeyInfo()))) {
            return fail("200002", "P10签名无效");
        }
        Map<String, String> identity = new HashMap<>();
        for (String field : new String[]{"name", "idType", "idNo"}) {
            if (params.containsKey(field)) {
                identity.put(field, new String(Gm.sm2Decrypt((ECPrivateKeyParameters) fieldKey.getPrivate(),
                        Base64.getDecoder().decode(params.get(field))), StandardCharsets.UTF_8));
            }
        }
        identities.put(user, identity);
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(caCert.getSubject(),
                new BigInteger(64, new SecureRandom()), new Date(now - 60000), new Date(now + 365L * 86400000L),
                p10.getSubject(), p10.getSubjectPublicKeyInfo());
        X509CertificateHolder cert = builder.build(signer());
        certs.put(user, cert);
        revoked.remove(user);
        CMSSignedDataGenerator p7b = new CMSSignedDataGenerator();
        p7b.addCertificate(cert);
        p7b.addCertificate(caCert);
        return ok().put("p7b", b64(p7b.generate(new CMSProcessableByteArray(new byte[0]), false).getEncoded()));
    }

    /**
     * The server's step of a two-party SM2 signature for a user whose OTP checks: from
     * initdata = Q1 || e, with k2, k3 random, (x1, y1) = k3 * Q1 + k2 * G, r = e + x1,
     * s2 = d2 * k3, s3 = d2 * (r + k2) (mod n); data = r || s2 || s3.
     */
    private JSONObject collaborativeSign(String user, Map<String, String> params) throws Exception {
        byte[] seed = otpSeeds.get(user);
        BigInteger d2 = keyShares.get(user);
        long step = System.currentTimeMillis() / 60000L;
        String num = params.get("num");
        if (seed == null || d2 == null || locked.contains(user)
                || !(Gm.otp(seed, step, 6).equals(num) || Gm.otp(seed, step - 1, 6).equals(num))) {
            return fail("300002", "动态口令错误");
        }
        byte[] init = Base64.getDecoder().decode(params.get("initdata"));
        BigInteger n = Gm.DOMAIN.getN();
        BigInteger e = new BigInteger(1, Arrays.copyOfRange(init, 64, 96));
        BigInteger k2;
        BigInteger k3;
        BigInteger r;
        do {
            k2 = Gm.scalar();
            k3 = Gm.scalar();
            BigInteger x1 = Gm.point(Arrays.copyOf(init, 64)).multiply(k3).add(Gm.DOMAIN.getG().multiply(k2))
                    .normalize().getAffineXCoord().toBigInteger();
            r = e.add(x1).mod(n);
        } while (r.signum() == 0);
        byte[] data = Gm.concat(Gm.concat(Gm.bytes32(r), Gm.bytes32(d2.multiply(k3).mod(n))),
                Gm.bytes32(d2.multiply(r.add(k2)).mod(n)));
        return ok().put("data", b64(data));
    }

    /** The parameters as signed (type 2) or opened (type 3), or null when the check fails. */
    private Map<String, String> checked(Map<String, String> params) throws Exception {
        if (apiCheckType < 2) {
            return params;
        }
        if (!appId.equals(params.get("s_appid"))) {
            return null;
        }
        Map<String, String> plain = new HashMap<>(params);
        if (apiCheckType == 3) {
            byte[] key = Gm.sm3((appSecret + params.get("s_random")).getBytes());
            byte[] data = Gm.sm4Cbc(false, Arrays.copyOf(key, 16), Arrays.copyOfRange(key, 16, 32),
                    Base64.getDecoder().decode(params.get("encdata")));
            plain.remove("encdata");
            plain.putAll(form(new String(data, StandardCharsets.UTF_8)));
        }
        List<String> keys = new ArrayList<>(plain.keySet());
        keys.remove("s_hash");
        Collections.sort(keys);
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            text.append(plain.get(key));
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(appSecret), "HmacSHA256"));
        String hash = b64(mac.doFinal(text.toString().getBytes()));
        return hash.equals(params.get("s_hash")) ? plain : null;
    }

    private ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SM3withSM2").setProvider(Gm.BC).build(caKey.getPrivate());
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static JSONObject ok() {
        return fail("000000", "成功");
    }

    private static JSONObject fail(String code, String message) {
        try {
            return new JSONObject().put("resultcode", code).put("resultmsg", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
