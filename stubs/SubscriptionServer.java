// STAND-IN for the subscription/billing service that app.AppConfig.checkSubscription posts to
// (the JAD's Subscription-URL). Not the real service: it prints the form-encoded parameters it
// receives and ALWAYS answers unpaid ("X"). Only a test's own request, POST /paid, makes the
// next single answer paid ("S20500101", what AppConfig expects). Listens on 127.0.0.1 only.
// Run: java stubs/SubscriptionServer.java PORT
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class SubscriptionServer {
    static boolean paidOnce;

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String params = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            String answer;
            synchronized (SubscriptionServer.class) {
                if (exchange.getRequestURI().getPath().equals("/paid")) {
                    paidOnce = true;
                    answer = "OK";
                } else {
                    answer = paidOnce ? "S20500101" : "X";
                    paidOnce = false;
                }
            }
            System.out.println("subscription " + exchange.getRequestURI() + " " + params + " -> " + answer);
            byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        System.out.println("subscription stand-in on port " + args[0]);
    }
}
