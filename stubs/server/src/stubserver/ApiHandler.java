/*
 * Stand-in for the app's backend, written from the app's requests (what it sends and what it
 * reads back). This file is the Netty handler that serves the HTTP API and the uploads on the
 * socket.io port.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

/**
 * Sits in the socket.io pipeline after the HTTP decoder and aggregator. A request whose path does
 * not start with the socket.io path is answered here; every other message goes on unchanged.
 */
@ChannelHandler.Sharable
public class ApiHandler extends ChannelInboundHandlerAdapter {

    private final Api api;
    private final String socketPath;
    private final int port;

    public ApiHandler(Api api, String socketPath, int port) {
        this.api = api;
        this.socketPath = socketPath;
        this.port = port;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof FullHttpRequest) {
            FullHttpRequest req = (FullHttpRequest) msg;
            String path = new QueryStringDecoder(req.uri()).path();
            if (!path.startsWith(socketPath)) {
                try {
                    answer(ctx, req, path);
                } finally {
                    req.release();
                }
                return;
            }
        }
        ctx.fireChannelRead(msg);
    }

    private static Map<String, String> firstValues(Map<String, List<String>> all) {
        Map<String, String> map = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> e : all.entrySet()) {
            if (!e.getValue().isEmpty())
                map.put(e.getKey(), e.getValue().get(0));
        }
        return map;
    }

    private void answer(ChannelHandlerContext ctx, FullHttpRequest req, String path) throws Exception {
        Api.Response res;
        Api.Request r = new Api.Request();
        try {
            r.method = req.method().name();
            r.path = path.replaceAll("/{2,}", "/");
            r.query = firstValues(new QueryStringDecoder(req.uri()).parameters());
            r.form = new HashMap<String, String>();
            if (req.content().isReadable()) {
                String body = req.content().toString(StandardCharsets.UTF_8);
                r.form = firstValues(new QueryStringDecoder(body, StandardCharsets.UTF_8, false, 10000, true).parameters());
            }
            r.authorization = req.headers().get(HttpHeaderNames.AUTHORIZATION);
            String host = req.headers().get(HttpHeaderNames.HOST);
            r.base = "http://" + (host == null || host.trim().isEmpty() ? "127.0.0.1:" + port : host.trim());
            res = api.handle(r);
        } catch (Exception e) {
            e.printStackTrace();
            res = Api.Response.json(500, Api.fail(Texts.get("server_error", r.lang())));
        }
        System.out.println(req.method().name() + " " + path + " -> " + res.status);

        FullHttpResponse out = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.valueOf(res.status), Unpooled.wrappedBuffer(res.body));
        out.headers().set(HttpHeaderNames.CONTENT_TYPE, res.contentType);
        out.headers().set(HttpHeaderNames.CONTENT_LENGTH, res.body.length);
        boolean keepAlive = HttpUtil.isKeepAlive(req);
        if (keepAlive) {
            out.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
            ctx.writeAndFlush(out);
        } else {
            out.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
            ctx.writeAndFlush(out).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
