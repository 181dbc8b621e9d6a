package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the networks' servers (api.twitter.com, www.google.com, mail.google.com,
 * api.linkedin.com, graph.facebook.com): one server on 127.0.0.1, port 80 and port 443 (TLS with
 * the key pair in stubs/apiserver.p12, whose certificate names those hosts). stubs/hosts points
 * the names here.
 *
 * The OAuth 1.0a token endpoints answer fresh random tokens and check no signatures; the authorize
 * pages answer a small HTML page. Every other request answers the file DATA_DIR/host/path (query
 * left out; a path ending in / answers the file "index" in it), or 404.
 *
 * By hand: java stubs/phone/standin/ApiServer.java DATA_DIR [KEYSTORE]
 */
public final class ApiServer {

    static final List<String> REQUEST_TOKEN = Arrays.asList("/oauth/request_token",
            "/accounts/OAuthGetRequestToken", "/uas/oauth/requestToken");

    static final List<String> ACCESS_TOKEN = Arrays.asList("/oauth/access_token",
            "/accounts/OAuthGetAccessToken", "/uas/oauth/accessToken");

    static final List<String> AUTHORIZE = Arrays.asList("/oauth/authorize",
            "/accounts/OAuthAuthorizeToken", "/uas/oauth/authorize");

    private final File dataDir;

    private final HttpServer http;

    private final HttpsServer https;

    /** Every request answered, as scheme://host/path. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    private ApiServer(File dataDir, File keyStore) throws Exception {
        this.dataDir = dataDir;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "radiome".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "radiome".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, new SecureRandom());

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] { http, https }) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    /** Starts both ports; the key store is the one the JVM trusts (javax.net.ssl.trustStore). */
    public static ApiServer start(File dataDir) throws Exception {
        return new ApiServer(dataDir, new File(System.getProperty("javax.net.ssl.trustStore")));
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        requests.add((exchange instanceof HttpsExchange ? "https://" : "http://") + host + path);
        byte[] body;
        String type;
        int status = 200;
        // Any method, parameters or Authorization header get fresh tokens here. The networks'
        // access-token endpoints also need the request token and the verifier from the authorize
        // step.
        if (REQUEST_TOKEN.contains(path) || ACCESS_TOKEN.contains(path)) {
            type = "application/x-www-form-urlencoded";
            body = ("oauth_token=" + token() + "&oauth_token_secret=" + token()
                    + (REQUEST_TOKEN.contains(path) ? "&oauth_callback_confirmed=true" : ""))
                    .getBytes(StandardCharsets.UTF_8);
        } else if (AUTHORIZE.contains(path)) {
            // A fixed page with no form, so it never sends the browser on to the callback with a
            // verifier, as the networks' authorize pages do.
            type = "text/html";
            body = "<html><body><p>Sign in to allow RadioMe.</p></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(new File(dataDir, host), path.endsWith("/") ? path + "index" : path);
            type = "application/octet-stream";
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                body = ("not found: " + host + path).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getRequestBody().readAllBytes();
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        new ApiServer(new File(args[0]), new File(args.length > 1 ? args[1] : "stubs/apiserver.p12"));
        System.out.println("Serving " + args[0] + " on 127.0.0.1 ports 80 and 443");
    }
}
