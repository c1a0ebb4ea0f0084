// Stand-in for Cozy's ad server (can't be had here): the banner request and the impression calls, on the cloud server replacement's port.
package cloudserver;

import static cloudserver.Json.obj;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * GET /adReco/?adid=MEDIA_KEY&subid=AD_UNIT&di=AD_ID&size=WxH answers {"Code", "Message", "data"}, data
 * holding every product it was given: {productName, productPrice, productImage, landingUrl, isRocket,
 * productId, impressionUrl}, or none. GET /cozy/impression/ID answers 200 and is counted; the other
 * /cozy/ paths (the landing pages) answer a small page.
 */
public class CozyAdServer {
    private final String baseUrl;
    private final List<Map<String, Object>> products = new ArrayList<>();
    private int impressions;

    CozyAdServer(HttpServer http, String baseUrl) {
        this.baseUrl = baseUrl;
        http.createContext("/adReco/", this::recommend);
        http.createContext("/cozy/", this::page);
    }

    /** A product to answer from now on; its image is the cloud server's /files/cozy.png. */
    public synchronized void addProduct(String name, int price) {
        long id = products.size() + 1;
        products.add(obj("productName", name, "productPrice", price, "productImage", baseUrl + "/files/cozy.png",
                "landingUrl", baseUrl + "/cozy/landing/" + id, "isRocket", false, "productId", id,
                "impressionUrl", baseUrl + "/cozy/impression/" + id));
    }

    /** How many impression calls came in. */
    public synchronized int getImpressions() {
        return impressions;
    }

    private void recommend(HttpExchange ex) throws IOException {
        String reply;
        synchronized (this) {
            reply = Json.write(obj("Code", "200", "Message", "OK", "data", new ArrayList<>(products)));
        }
        send(ex, "application/json; charset=UTF-8", reply);
    }

    private void page(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith("/cozy/impression/")) {
            synchronized (this) {
                impressions++;
            }
        }
        send(ex, "text/html; charset=UTF-8", "<html><body>Cozy</body></html>");
    }

    private static void send(HttpExchange ex, String type, String text) throws IOException {
        byte[] out = text.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
