/*
 * Stand-in for the passport server, which can't be had here. It serves the GID options document
 * and answers device reports on /v1/push with a GID and a DID worked out from the device's NDID.
 * JDK only, on 127.0.0.1:
 *   java stubs/server/passport/PassportServer.java 8080 stubs/server/android.json
 * (port 0 takes a free port). Tests start the same class in-process.
 */
package passport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PassportServer {

    public static final String OPTIONS_PATH = "/6bMWfDe8BsgCpNKfpU_Y_D3/static/appsapi/conf/appgid/android.json";
    public static final String PUSH_PATH = "/v1/push";
    static final long MAGIC = 4218459028L;
    /** The client's built-in key text for key id 1. */
    static final String DEFAULT_KEY = "PRIVATE_KEY_PLACEHOLDER";
    public static final int ITEM_TPL = 0x34, ITEM_EVENT = 0x36, ITEM_BDUSS = 0x38, ITEM_NDID = 0x5A;
    static final int RECORD_GID = 0x58, RECORD_DID = 0x59;

    /** One report that decoded: the key id it was sealed with and its items by index. */
    public static class Push {
        public final int keyId;
        public final Map<Integer, byte[]> items;

        Push(int keyId, Map<Integer, byte[]> items) {
            this.keyId = keyId;
            this.items = items;
        }

        public String text(int index) {
            byte[] value = items.get(index);
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        }
    }

    private final HttpServer server;
    private volatile String options;
    private final List<Push> pushes = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();

    public PassportServer(int port, String options) throws IOException {
        this.options = options;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : "stubs/server/android.json";
        PassportServer server = new PassportServer(port, new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        System.out.println("passport stand-in on " + server.url() + "  (-Dpassport.host=" + server.url() + ")");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setOptions(String options) {
        this.options = options;
    }

    /** The event names of the reports that decoded, in the order they came. */
    public List<String> events() {
        return events;
    }

    public List<Push> pushes() {
        return pushes;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer;
        int status = 200;
        if (path.equals(OPTIONS_PATH)) {
            System.out.println("GET " + path);
            answer = options.getBytes(StandardCharsets.UTF_8);
        } else if (path.equals(PUSH_PATH) && "POST".equals(exchange.getRequestMethod())) {
            String data = formField(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "data");
            answer = push(data).getBytes(StandardCharsets.UTF_8);
        } else {
            System.out.println("404 " + path);
            status = 404;
            answer = new byte[0];
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String formField(String form, String name) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** The GID this server gives the device with that NDID. */
    public static String gidOf(String ndid) {
        return "GID" + md5("gid|" + ndid);
    }

    /** Decodes a report and answers with code 1 and the device's GID and DID, or code 2. */
    private String push(String data) {
        Push push;
        try {
            push = decode(Base64.getDecoder().decode(data));
        } catch (Exception e) {
            System.out.println("POST " + PUSH_PATH + " undecodable: " + e);
            return answer(2, "bad request", null, null);
        }
        String ndid = push.text(ITEM_NDID);
        String gid = gidOf(ndid);
        String did = "DID" + md5("did|" + ndid + "|" + push.text(ITEM_TPL));
        System.out.println("POST " + PUSH_PATH + " event=" + push.text(ITEM_EVENT) + " gid=" + gid);
        pushes.add(push);
        events.add(push.text(ITEM_EVENT));
        return answer(1, "ok", gid, did);
    }

    Push decode(byte[] bytes) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if ((buffer.getInt() & 0xFFFFFFFFL) != MAGIC) {
            throw new IllegalArgumentException("bad magic");
        }
        buffer.get(); // version
        int keyId = buffer.getShort() & 0xFFFF;
        long time = buffer.getLong();
        long checksum = buffer.getInt() & 0xFFFFFFFFL;
        byte[] ivAndData = Arrays.copyOfRange(bytes, buffer.position(), bytes.length);
        CRC32 crc = new CRC32();
        crc.update(ivAndData);
        if (crc.getValue() != checksum) {
            throw new IllegalArgumentException("bad checksum");
        }
        String keyText = keyText(keyId);
        if (keyText == null) {
            throw new IllegalArgumentException("unknown key id " + keyId);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey(keyId, keyText, time), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(ivAndData, 0, 16)));
        byte[] plain = cipher.doFinal(ivAndData, 16, ivAndData.length - 16);
        return new Push(keyId, items(plain));
    }

    /** Key id 1 is the built-in key; any other id must be the current options' key_id. */
    private String keyText(int keyId) {
        if (keyId == 1) {
            return DEFAULT_KEY;
        }
        Matcher id = Pattern.compile("\"key_id\"\\s*:\\s*(\\d+)").matcher(options);
        Matcher key = Pattern.compile("\"private_key\"\\s*:\\s*\"([^\"]*)\"").matcher(options);
        if (id.find() && Integer.parseInt(id.group(1)) == keyId && key.find() && !key.group(1).isEmpty()) {
            return key.group(1);
        }
        return null;
    }

    /** SHA-256 of key id, key text and masked time, rotated left by the key id. */
    static byte[] aesKey(int keyId, String keyText, long time) throws Exception {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) keyId).array());
        in.write(keyText.getBytes());
        in.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(time ^ 0x1AFAFAFA56454545L).array());
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(in.toByteArray());
        byte[] key = new byte[digest.length];
        for (int i = 0; i < digest.length; i++) {
            key[i] = digest[(i + keyId) % digest.length];
        }
        return key;
    }

    /** Items are [index][length][bytes], but for the fixed-width indexes, [index][bytes]. */
    static Map<Integer, byte[]> items(byte[] plain) {
        Map<Integer, byte[]> items = new LinkedHashMap<>();
        int pos = 0;
        while (pos < plain.length) {
            int index = plain[pos++] & 0xFF;
            int length;
            if (index == 0x35 || index == 0x37) {
                length = 1;
            } else if ((index >= 0x23 && index <= 0x27) || (index >= 0x42 && index <= 0x44) || index == 0x54 || index == 0x57) {
                length = 8;
            } else {
                length = plain[pos++] & 0xFF;
            }
            items.put(index, Arrays.copyOfRange(plain, pos, pos + length));
            pos += length;
        }
        return items;
    }

    /** uint32 magic, version, 2 reserved bytes, status, code uint16, message, then records. */
    private static String answer(int code, String message, String gid, String did) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) MAGIC).array());
        out.write(1);
        out.write(0);
        out.write(0);
        out.write(code == 1 ? 0 : 1);
        out.writeBytes(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) code).array());
        out.write(message.length());
        out.writeBytes(message.getBytes(StandardCharsets.UTF_8));
        if (code == 1) {
            record(out, RECORD_GID, gid);
            record(out, RECORD_DID, did);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static void record(ByteArrayOutputStream out, int keyId, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(keyId);
        out.write(bytes.length);
        out.writeBytes(bytes);
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
