// Stands in for the app's panel server (https://vpnpanel.example/avpn/...) and http://ip-api.com/json.
package panel;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import javax.net.ssl.*;

// Ports: -Dpanel.https.port (443), -Dpanel.http.port (80); files: -Dpanel.data, -Dpanel.keystore
public class PanelServer {
    /**
     * Both are null until start() binds them and set back to null by stop().
     */
    static HttpServer https, http;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("panel up: " + https.getAddress() + ", " + http.getAddress());
    }

    /**
     * Synchronized, and it returns early once https is set, so repeated calls start only one pair
     * of servers.
     */
    public static synchronized void start() throws Exception {
        if (https != null) return;
        // The keystore and its key are opened with the same password.
        char[] pass = "panelpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("panel.keystore", "stubs/panel/panel.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its certificate; null trust managers
        // and a null random take the defaults.
        tls.init(kmf.getKeyManagers(), null, null);
        // Both servers listen on the loopback address only.
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("panel.https.port", 443)), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("panel.http.port", 80)), 0);
        https = s;
        // Every path on either server goes through answer(); the flag tells panel requests from
        // ip-api requests.
        https.createContext("/", ex -> answer(ex, true));
        http.createContext("/", ex -> answer(ex, false));
        https.start();
        http.start();
    }

    public static synchronized void stop() {
        if (https == null) return;
        https.stop(0);
        http.stop(0);
        // Clearing both lets a later start() bind the servers again.
        https = http = null;
    }

    /**
     * Any exception while answering becomes a 500 with a JSON error body.
     */
    static void answer(HttpExchange ex, boolean panel) throws IOException {
        try {
            if (panel) panel(ex);
            else if (ex.getRequestURI().getPath().equals("/json")) ipApi(ex);
            else send(ex, 404, "{\"error\":\"not found\"}");
        } catch (Exception e) {
            send(ex, 500, "{\"error\":\"server error\"}");
        }
    }

    static void panel(HttpExchange ex) throws Exception {
        // A POST is read from its form body and a GET from its raw query; param() parses both the
        // same way.
        String query = ex.getRequestMethod().equals("POST")
                ? new String(ex.getRequestBody().readAllBytes(), UTF_8) : ex.getRequestURI().getRawQuery();
        String id = param(query, "device_id");
        switch (ex.getRequestURI().getPath()) {
            case "/avpn/user_pb.php":
                String user = lookup(data("users.json"), id);
                // A device id not found in users.json gets the free status.
                send(ex, 200, user != null ? user : "{\"user_status\":\"free\"}");
                break;
            case "/avpn/new-api/app_settings.php":
                send(ex, 200, data("app_settings.json"));
                break;
            case "/avpn/new-api/tunnel_apps.php":
                send(ex, 200, data("tunnel_apps.json"));
                break;
            case "/avpn/server-api/get_servers.php":
                // Without a device_id there is nothing to key the encryption to; otherwise the
                // String[] is cast to Object[] so that format gets ciphertext, IV and tag as three
                // separate arguments.
                if (id == null) send(ex, 400, "{\"error\":\"device_id is required\"}");
                else send(ex, 200, String.format("{\"encrypted_data\":\"%s\",\"iv\":\"%s\",\"tag\":\"%s\"}",
                        (Object[]) encrypt(data("servers.json"), id)));
                break;
            case "/avpn/purchase_sync.php":
                // The store that would vouch for a purchase isn't here: no purchase is ever verified
                send(ex, 200, "{\"success\":false,\"message\":\"purchase not found\"}");
                break;
            default:
                send(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    // ip-api's answer for the caller's address; addresses it has no record of are reserved ones
    static void ipApi(HttpExchange ex) throws IOException {
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        String known = lookup(data("ip_api.json"), ip);
        send(ex, 200, known != null ? known : "{\"status\":\"fail\",\"message\":\"reserved range\",\"query\":\"" + ip + "\"}");
    }

    // The servers' scheme, read by SecureDecrypt: AES-256-GCM keyed by SHA-256 of the device id, a fresh
    // 12-byte IV; returns Base64 ciphertext, IV and tag
    public static String[] encrypt(String plain, String deviceId) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        // SHA-256 gives 32 bytes, the key length for AES-256; the same device id always gives the
        // same key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes(UTF_8));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] out = c.doFinal(plain.getBytes(UTF_8));
        // Java's GCM appends the 128-bit (16-byte) tag to the ciphertext, so a 100-byte plaintext
        // gives 116 bytes: bytes 0–99 are the ciphertext and bytes 100–115 the tag.
        int n = out.length - 16;
        Base64.Encoder b64 = Base64.getEncoder();
        return new String[] {b64.encodeToString(Arrays.copyOf(out, n)), b64.encodeToString(iv),
                b64.encodeToString(Arrays.copyOfRange(out, n, out.length))};
    }

    // The flat object a data file keeps under key (files are written "key":{...}), or null
    static String lookup(String json, String key) {
        int at = json.indexOf("\"" + key + "\":");
        return at < 0 ? null : json.substring(json.indexOf('{', at), json.indexOf('}', at) + 1);
    }

    static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                // The name must be followed by "=" and a non-empty value, so "device_id=" gives
                // null, just as a missing parameter does.
                if (pair.startsWith(name + "=") && pair.length() > name.length() + 1) {
                    // Values are URL-decoded, so %2D in a query comes back as "-".
                    return URLDecoder.decode(pair.substring(name.length() + 1), UTF_8);
                }
            }
        }
        return null;
    }

    static String data(String file) throws IOException {
        // Data files are read again on every request, so edits take effect without a restart.
        return Files.readString(Path.of(System.getProperty("panel.data", "stubs/panel/data"), file));
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The declared length is the count of UTF-8 bytes, not of characters.
        ex.sendResponseHeaders(code, body.length);
        // Closing the response body ends the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
