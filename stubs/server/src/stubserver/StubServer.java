package stubserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the shop's server (a small replacement written for this project): the app's HTTP
 * API on 127.0.0.1:8080 (requests AES-decrypted as utilities/common/Crypt encrypts them, images
 * under /resource/), socket.io on 127.0.0.1:8081 and the shipping-cost API over HTTPS on
 * 127.0.0.1:443. The answers come from Shop. System properties: stub.dir (folder of seed.json and
 * outbox.txt), stub.keys (folder of server.p12), stub.key (AES key, App.cryptDefaultKey's value
 * unless set), stub.design (default|dynamic, read at each auth/authglobal).
 */
public class StubServer {
    public static final int HTTP_PORT = 8080;
    public static final int SOCKET_PORT = 8081;
    public static final int HTTPS_PORT = 443;
    // Test classes run in Robolectric's own class loader, so they reach the running server
    // through this system property, which holds a java.util.function.Consumer.
    private static final String EMIT_PROPERTY = "stubserver.emit";
    private static final String IV_ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();

    private final Map<String, UUID> devices = new ConcurrentHashMap<>();
    private Shop shop;
    private HttpServer http;
    private HttpsServer https;
    private SocketIOServer socket;
    private ExecutorService executor;

    public static void main(String[] args) throws Exception {
        final StubServer server = new StubServer();
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
            }
        });
        Thread.currentThread().join();
    }

    /** Starts all three; when one cannot start, the others are stopped again. */
    public void start() throws Exception {
        try {
            startAll();
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    private void startAll() throws Exception {
        System.setProperty("java.awt.headless", "true");
        File dir = new File(System.getProperty("stub.dir", "stubs/server"));
        shop = new Shop(new File(dir, "seed.json"), new File(dir, "outbox.txt"), this);
        executor = Executors.newCachedThreadPool();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleApp(exchange);
            }
        });
        http.setExecutor(executor);
        http.start();
        System.out.println("stub server: HTTP http://127.0.0.1:" + HTTP_PORT + "/ (seed " + new File(dir, "seed.json") + ", outbox " + new File(dir, "outbox.txt") + ")");

        File keyStoreFile = new File(System.getProperty("stub.keys", "target/stub-keys"), "server.p12");
        if (keyStoreFile.exists()) {
            try {
                https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStoreFile)));
                https.createContext("/starter/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        handleShipping(exchange);
                    }
                });
                https.setExecutor(executor);
                https.start();
                System.out.println("stub server: HTTPS https://api.rajaongkir.com:" + HTTPS_PORT + "/starter/ on 127.0.0.1 (" + keyStoreFile + ")");
            } catch (IOException e) {
                https = null;
                System.out.println("stub server: no shipping-cost API, port " + HTTPS_PORT + ": " + e);
            }
        } else {
            System.out.println("stub server: no shipping-cost API, missing " + keyStoreFile);
        }

        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(SOCKET_PORT);
        SocketConfig socketConfig = new SocketConfig();
        socketConfig.setReuseAddress(true);
        configuration.setSocketConfig(socketConfig);
        socket = new SocketIOServer(configuration);
        socket.addEventListener("register", String.class, new DataListener<String>() {
            @Override
            public void onData(SocketIOClient client, String data, AckRequest ackRequest) {
                String device = decrypt(data);
                System.out.println("socket register " + device + " (session " + client.getSessionId() + ")");
                if (!device.equals("")) {
                    devices.put(device, client.getSessionId());
                }
            }
        });
        socket.start();
        System.out.println("stub server: socket.io http://127.0.0.1:" + SOCKET_PORT);

        System.getProperties().put(EMIT_PROPERTY, new Consumer<String[]>() {
            @Override
            public void accept(String[] event) {
                emitToAll(event);
            }
        });
    }

    public void stop() {
        System.getProperties().remove(EMIT_PROPERTY);
        if (socket != null) {
            socket.stop();
        }
        if (https != null) {
            https.stop(0);
        }
        if (http != null) {
            http.stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        System.out.println("stub server: stopped");
    }

    /* What a test calls (in any class loader) ==================================================== */
    /** Stores a notification for everyone and pushes it to every connected device as "broadcast". */
    public static void broadcast(String title, String content) {
        emit(new String[]{"broadcast", title, content});
    }

    /**
     * Stores a notification for everyone without pushing it, then sends "notificationreminder"
     * with its time, so the devices ask for it through checkservernotification.
     */
    public static void remindNotifications(String title, String content) {
        emit(new String[]{"notificationreminder", title, content});
    }

    @SuppressWarnings("unchecked")
    private static void emit(String[] event) {
        Object target = System.getProperties().get(EMIT_PROPERTY);
        if (target == null) {
            throw new IllegalStateException("stub server is not running in this JVM");
        }
        ((Consumer<String[]>) target).accept(event);
    }

    private void emitToAll(String[] event) {
        try {
            JSONObject message = shop.addNotification("", event[1], event[2]);
            if (event[0].equals("notificationreminder")) {
                message = new JSONObject().put("last_notification_time", shop.lastNotificationTime());
            }
            System.out.println("socket " + event[0] + " " + message);
            socket.getBroadcastOperations().sendEvent(event[0], encrypt(message.toString()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends "private" to the registered devices among the given device ids. */
    void sendPrivate(List<String> deviceIds, String message) {
        for (String device : deviceIds) {
            UUID session = devices.get(device);
            SocketIOClient client = session == null || socket == null ? null : socket.getClient(session);
            if (client != null) {
                System.out.println("socket private " + device + " " + message);
                client.sendEvent("private", encrypt(message));
            }
        }
    }

    /* The AES scheme of utilities/common/Crypt: base64(ciphertext) + ":" + base64(iv) ============ */
    private static SecretKeySpec key() {
        String key = System.getProperty("stub.key", "PLACEHOLDER_KEY_");
        while (key.length() < 16) {
            key += "0";
        }
        return new SecretKeySpec(key.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES");
    }

    static String encrypt(String text) {
        try {
            StringBuilder iv = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                iv.append(IV_ALPHABET.charAt(random.nextInt(IV_ALPHABET.length())));
            }
            byte[] ivBytes = iv.toString().getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(ivBytes));
            Base64.Encoder encoder = Base64.getEncoder();
            return encoder.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) + ":" + encoder.encodeToString(ivBytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, or "" when the text is not in the scheme. */
    static String decrypt(String text) {
        try {
            String value = text.trim();
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            int split = value.indexOf(':');
            Base64.Decoder decoder = Base64.getMimeDecoder();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(decoder.decode(value.substring(split + 1))));
            return new String(cipher.doFinal(decoder.decode(value.substring(0, split))), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return "";
        }
    }

    /* HTTP ======================================================================================= */
    private void handleApp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/resource/")) {
                System.out.println(exchange.getRequestMethod() + " " + path);
                sendImage(exchange, path.substring("/resource/".length()));
                return;
            }
            String name = path.replaceAll("^/+|/+$", "");
            byte[] body = readAll(exchange.getRequestBody());
            JSONObject reply;
            if (name.equals("ecommerce/transaction/savebill")) {
                Map<String, byte[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                System.out.println(exchange.getRequestMethod() + " " + path + " " + parts.keySet());
                reply = shop.saveBill(parts.containsKey("id") ? new String(parts.get("id"), StandardCharsets.UTF_8).trim() : "", parts.get("photo"));
            } else {
                String plain = decrypt(new String(body, StandardCharsets.UTF_8));
                System.out.println(exchange.getRequestMethod() + " " + path + " " + plain);
                reply = plain.startsWith("{") ? shop.handle(name, new JSONObject(plain)) : Shop.fail("Permintaan tidak dapat dibaca");
                if (reply == null) {
                    sendJson(exchange, 404, Shop.fail("Alamat tidak dikenal: " + name));
                    return;
                }
            }
            sendJson(exchange, 200, reply);
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(exchange, 500, "{\"status\":\"fail\",\"error\":" + JSONObject.quote("Kesalahan server: " + e) + "}");
        }
    }

    private void handleShipping(HttpExchange exchange) throws IOException {
        System.out.println("HTTPS " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            JSONObject bodyJson = body.startsWith("{") ? new JSONObject(body) : new JSONObject(query(body));
            sendJson(exchange, 200, shop.shipping(exchange.getRequestURI().getPath(), query, bodyJson));
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(exchange, 500, "{\"rajaongkir\":{\"status\":{\"code\":500,\"description\":" + JSONObject.quote(e.toString()) + "}}}");
        }
    }

    private static Map<String, String> query(String query) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : query == null || query.equals("") ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return values;
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String boundary = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 maps each byte to one char and back, so the file bytes survive.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /**
     * An uploaded receipt as sent, or a placeholder PNG drawn for the name: one solid circle,
     * square or triangle in a colour of its own on a light ground.
     */
    private void sendImage(HttpExchange exchange, String name) throws Exception {
        byte[] bytes = shop.receipt(name);
        if (bytes == null) {
            if (!name.endsWith(".png")) {
                sendJson(exchange, 404, Shop.fail("Gambar tidak ditemukan"));
                return;
            }
            // The name's hash, spread so that names alike still get colours and shapes apart.
            int hash = (name.hashCode() * 0x9E3779B9) >>> 1;
            BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(0xF2F2F2));
            graphics.fillRect(0, 0, 160, 160);
            graphics.setColor(Color.getHSBColor((hash >>> 19) / 4096f, 0.75f, 0.8f));
            switch (hash % 3) {
                case 0: graphics.fillOval(24, 24, 112, 112); break;
                case 1: graphics.fillRect(28, 28, 104, 104); break;
                default: graphics.fillPolygon(new int[]{80, 136, 24}, new int[]{24, 136, 136}, 3);
            }
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            bytes = out.toByteArray();
        }
        boolean png = bytes.length > 1 && bytes[0] == (byte) 0x89 && bytes[1] == 'P';
        exchange.getResponseHeaders().set("Content-Type", png ? "image/png" : "image/jpeg");
        send(exchange, 200, bytes);
    }

    private static void sendJson(HttpExchange exchange, int status, Object reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static SSLContext sslContext(File keyStoreFile) throws IOException {
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
