/*
 * Stand-in for the app's backend, written from the app's requests (what it sends and what it
 * reads back). This file starts it: socket.io, the HTTP API (/v1/api/...) and the uploads, all on
 * one port of 127.0.0.1. State lives in memory and is gone when it stops.
 *
 * Start: java -cp <classes and deps> stubserver.StubServer [port]   (or -Dport=N; default 8080)
 */
package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;

import io.netty.channel.ChannelPipeline;

public class StubServer {

    private static final int MAX_BODY = 50 * 1024 * 1024;

    private final SocketIOServer server;
    private final Api api;
    /** socket session -> user id (0 when its token was not known) */
    private final Map<UUID, Integer> socketUsers = new ConcurrentHashMap<UUID, Integer>();

    public StubServer(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setMaxHttpContentLength(MAX_BODY);
        config.setMaxFramePayloadLength(MAX_BODY);
        config.setHttpCompression(false);
        config.setAllowCustomRequests(true);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);

        Store store = new Store();
        store.seed();
        api = new Api(store, new Api.Broadcaster() {
            @Override
            public void toAll(String event, JSONObject payload) {
                System.out.println("socket " + event + " to all: " + payload);
                server.getBroadcastOperations().sendEvent(event, plain(payload));
            }
        });

        final ApiHandler apiHandler = new ApiHandler(api, config.getContext(), port);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                // after the decoder, the aggregator and the encoder, before socket.io's own handlers
                pipeline.addBefore(PACKET_HANDLER, "stubApi", apiHandler);
            }
        });

        server.addConnectListener(new ConnectListener() {
            @Override
            public void onConnect(SocketIOClient client) {
                int userId = api.userForToken(client.getHandshakeData().getSingleUrlParam("token"));
                socketUsers.put(client.getSessionId(), userId);
                System.out.println("socket connected: user " + userId);
            }
        });
        server.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                socketUsers.remove(client.getSessionId());
            }
        });

        relay("broadcast_post", "post_received");
        relay("broadcast_post_delete", "post_deleted");
        relay("broadcast_comment", "comment_received");
        relay("broadcast_comment_delete", "comment_deleted");
        relay("broadcast_reply", "reply_received");
        relay("broadcast_reply_delete", "reply_deleted");

        server.addEventListener("send_message", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map data, AckRequest ackRequest) throws Exception {
                Integer sender = socketUsers.get(client.getSessionId());
                int senderId = sender == null || sender == 0 ? Api.toInt(String.valueOf(data.get("user_id")), 0) : sender;
                int recipient = Api.toInt(String.valueOf(data.get("friend_id")), 0);
                int[] pair = api.conversationUsers(Api.toInt(String.valueOf(data.get("conversation_id")), 0));
                if (pair != null)
                    recipient = pair[0] == senderId ? pair[1] : pair[0];
                int n = 0;
                for (SocketIOClient other : server.getAllClients()) {
                    Integer userId = socketUsers.get(other.getSessionId());
                    if (recipient != 0 && userId != null && userId == recipient) {
                        other.sendEvent("message_received", data);
                        n++;
                    }
                }
                System.out.println("socket send_message from user " + senderId + " -> message_received to user "
                        + recipient + " (" + n + " sockets)");
            }
        });
    }

    /**
     * org.json values as plain maps and lists, which the socket library writes out as JSON. Only
     * calls that Android's org.json has too, since that one may come first on a test classpath.
     */
    static Object plain(Object value) {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, plain(o.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < a.length(); i++)
                list.add(plain(a.opt(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** Sends what one client emits under `in` to every other client under `out`. */
    private void relay(String in, final String out) {
        server.addEventListener(in, Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map data, AckRequest ackRequest) throws Exception {
                if (out.equals("post_received") && !data.containsKey("blocks_ids")) {
                    int author = Api.toInt(String.valueOf(data.get("user_id")), 0);
                    data.put("blocks_ids", plain(api.blocksIdsFor(author)));
                }
                server.getBroadcastOperations().sendEvent(out, client, data);
                System.out.println("socket relay " + out + " from user " + socketUsers.get(client.getSessionId()));
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    public static void main(String[] args) {
        String p = args.length > 0 ? args[0] : System.getProperty("port", "8080");
        int port = Integer.parseInt(p.trim());
        final StubServer stub = new StubServer(port);
        try {
            stub.start();
        } catch (Exception e) {
            // e.g. the port is taken: stop the event loops too, so the process ends
            e.printStackTrace();
            stub.stop();
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                stub.stop();
            }
        });
        System.out.println("listening on http://127.0.0.1:" + port);
    }
}
