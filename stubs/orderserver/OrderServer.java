/*
 * Stand-in for the game maker's order server, https://pay.vendor.example/vivo/, which can't be had
 * here: a JDK HttpsServer on 127.0.0.1:443 answering query/, requestOrder/ and checkOrder/ in JSON
 * from products.json beside this file (app id -> vendor app id and products) and the orders it
 * makes, kept in memory. The JVM reaches it by the settings in pom.xml's argLine only: the hosts
 * file beside this file, and server.p12 (alias pay.vendor.example, password changeit) as trust store.
 */
package orderserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OrderServer {

    private static final String DIR = "stubs/orderserver/";
    private static final AtomicLong lastOrder = new AtomicLong(System.currentTimeMillis());
    /** "client/order number" -> the product ordered. */
    private static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private static JSONObject apps;
    private static HttpsServer server;

    /** Starts the server unless it runs already. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        apps = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "products.json")), StandardCharsets.UTF_8));
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/vivo/", OrderServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            answer = answer(exchange.getRequestURI());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject answer(URI uri) throws JSONException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        String client = query.get("client");
        switch (uri.getPath()) {
            case "/vivo/query/":
                JSONObject app = apps.optJSONObject(query.get("app_id"));
                return app == null ? refusal("未知的应用") : new JSONObject().put("result", 0).put("products", app.getJSONArray("products"));
            case "/vivo/requestOrder/":
                for (Iterator<String> names = apps.keys(); names.hasNext(); ) {
                    JSONObject owner = apps.getJSONObject(names.next());
                    JSONArray products = owner.getJSONArray("products");
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject product = products.getJSONObject(i);
                        if (product.getString("id").equals(query.get("productId"))) {
                            String order = String.valueOf(lastOrder.incrementAndGet());
                            orders.put(client + "/" + order, product);
                            return new JSONObject().put("result", 0).put("orderNumber", order)
                                .put("name", product.getString("name"))
                                .put("desc", product.getString("description"))
                                .put("price", product.getString("price"))
                                .put("accessKey", Integer.toHexString((order + owner.getString("vivoAppId")).hashCode()))
                                .put("appId", owner.getString("vivoAppId"));
                        }
                    }
                }
                return refusal("没有这个商品");
            case "/vivo/checkOrder/":
                JSONObject product = orders.get(client + "/" + query.get("order"));
                return product == null ? refusal("没有这个订单") : new JSONObject().put("result", 0).put("products", new JSONArray().put(product));
            default:
                return refusal("unknown request " + uri.getPath());
        }
    }

    private static JSONObject refusal(String message) throws JSONException {
        return new JSONObject().put("result", 1).put("message", message);
    }
}
