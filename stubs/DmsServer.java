/*
 * Stand-in for the DMS server, which can't be had here. It serves the documents that the daemon
 * re-indexes and takes back their text, metadata and languages. JDK only:
 *
 *   java stubs/DmsServer.java PORT FOLDER USER PASSWORD
 *
 * HTTPS on PORT (loopback) with a self-signed certificate for localhost and 127.0.0.1, made by
 * keytool into FOLDER/dms.p12 (password "dmsstandin") unless it is there; the daemon trusts it when
 * started with that file as its javax.net.ssl.trustStore. Basic auth against USER and PASSWORD,
 * 401 otherwise. GET /Dms/rest/reIndex answers the bytes of FOLDER/<tenantId>/[<bucket>/]<id>
 * (headers tenantId, bucket, id), 404 when there is none; PUT writes the body to that name plus
 * ".txt" and the metadata and languages headers to that name plus ".json", and answers 200.
 */
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DmsServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        String user = args[2];
        String password = args[3];

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(folder, "dms.p12"))));
        server.createContext("/Dms/rest/reIndex", exchange -> {
            try {
                handle(exchange, folder);
            } catch (Exception ex) {
                ex.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        }).setAuthenticator(new BasicAuthenticator("Dms") {
            @Override
            public boolean checkCredentials(String u, String p) {
                return user.equals(u) && password.equals(p);
            }
        });
        server.start();
        System.out.println("DMS stand-in on https port " + port + ", folder " + folder.getAbsolutePath());
    }

    private static void handle(HttpExchange exchange, File folder) throws Exception {
        String tenantId = exchange.getRequestHeaders().getFirst("tenantId");
        String bucket = exchange.getRequestHeaders().getFirst("bucket");
        String id = exchange.getRequestHeaders().getFirst("id");
        if (tenantId == null || id == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        File dir = new File(folder, tenantId);
        if (bucket != null && !bucket.isEmpty()) {
            dir = new File(dir, bucket);
        }
        File document = new File(dir, id);
        System.out.println(exchange.getRequestMethod() + " " + document);

        if ("GET".equals(exchange.getRequestMethod())) {
            if (!document.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = Files.readAllBytes(document.toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            try (InputStream body = exchange.getRequestBody()) {
                Files.write(new File(dir, id + ".txt").toPath(), body.readAllBytes());
            }
            String json = "{\"metadata\":" + exchange.getRequestHeaders().getFirst("metadata")
                    + ",\"languages\":" + exchange.getRequestHeaders().getFirst("languages") + "}";
            Files.write(new File(dir, id + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(405, -1);
        }
    }

    private static SSLContext sslContext(File keystore) throws Exception {
        char[] secret = "dmsstandin".toCharArray();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        keystore.getAbsoluteFile().getParentFile().mkdirs();
        Process process = keystore.exists() ? null : new ProcessBuilder(keytool, "-genkeypair", "-alias", "dms", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "365", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", new String(secret), "-keypass", new String(secret))
                .inheritIO().start();
        if (process != null && process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, secret);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, secret);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        return sslContext;
    }
}
