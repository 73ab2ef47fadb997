package galrevio.storieschat;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** Plays the other users of the stand-in server over HTTP, and reads back what it keeps. */
public final class Backend {

    private static final AtomicInteger NEXT = new AtomicInteger();

    private Backend() {
    }

    /** A user name no other test uses. */
    public static String name(String prefix) {
        return prefix + System.nanoTime() % 1000000 + "x" + NEXT.incrementAndGet();
    }

    /** Registers name with password "secret1" and returns the answer (token and data). */
    public static JSONObject register(String name) throws Exception {
        return call("POST", "register", null, "username", name, "email", name + "@mail.test", "password", "secret1", "lang", "en");
    }

    /** Sends one request to /v1/api/path with form fields given as name, value pairs. */
    public static JSONObject call(String method, String path, String token, String... form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("storieschat.server") + "/v1/api/" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", token);
        }
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        String text = bytes.toString("UTF-8").trim();
        return new JSONObject(text.startsWith("[") ? "{\"list\":" + text + "}" : text);
    }

    /** Another user's app: a socket with their token, connected straight over a websocket. */
    public static Socket socket(String token) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.query = "token=" + token;
        // an event sent while polling is upgraded to a websocket can be lost
        options.transports = new String[]{"websocket"};
        final Socket socket = IO.socket(System.getProperty("storieschat.server"), options);
        socket.connect();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return socket.connected();
            }
        });
        return socket;
    }
}
