// Replacement for the app's popup-config and ROM servers, which can't be had here.
package stubs.server;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;

public class RomServer {
    private final HttpServer[] servers;

    private RomServer(HttpServer... s) { servers = s; }

    /** Serves folder on 127.0.0.1, HTTPS :443 and HTTP :25461, at rate bytes/s (0 = full speed). */
    public static RomServer start(Path folder, int rate) throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/server.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 25461), 0);
        Path root = folder.toAbsolutePath().normalize();
        for (HttpServer x : new HttpServer[] {s, h}) {
            x.createContext("/", e -> serve(e, root, rate));
            x.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
            x.start();
        }
        return new RomServer(s, h);
    }

    public void stop() { for (HttpServer x : servers) x.stop(0); }

    static void serve(HttpExchange e, Path root, int rate) throws IOException {
        try (e) {
            Path p = root.resolve(e.getRequestURI().getPath().substring(1)).normalize();
            if (!p.startsWith(root) || !Files.isRegularFile(p)) { e.sendResponseHeaders(404, -1); return; }
            byte[] b = Files.readAllBytes(p);
            e.sendResponseHeaders(200, b.length > 0 ? b.length : -1);
            OutputStream o = e.getResponseBody();
            int n = rate > 0 ? Math.max(1, rate / 10) : Math.max(1, b.length);
            for (int i = 0; i < b.length; i += n) {
                o.write(b, i, Math.min(n, b.length - i));
                o.flush();
                if (rate > 0) Thread.sleep(100);
            }
        } catch (InterruptedException x) { }
    }

    public static void main(String[] a) throws Exception {
        start(Path.of(a.length > 0 ? a[0] : "stubs/www"), a.length > 1 ? Integer.parseInt(a[1]) : 0);
        System.out.println("RomServer up");
        Thread.currentThread().join();
    }
}
