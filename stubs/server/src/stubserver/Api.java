/*
 * Stand-in for the app's backend, written from the app's requests (what it sends and what it
 * reads back). This file answers every /v1/api/ endpoint the app calls, and the uploads.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns one HTTP request into one answer. Every answer is JSON with a boolean "success", except the
 * two bare arrays (profile posts and friends) and the uploaded images. App-level failures are HTTP
 * 200 with success false and a "message"; 401 means a bad token or a deleted user.
 */
public class Api {

    /** Sends a socket event to every connected client. */
    public interface Broadcaster {
        void toAll(String event, JSONObject payload);
    }

    public static class Request {
        String method;
        String path;
        Map<String, String> query;
        Map<String, String> form;
        String authorization;
        /** http://host:port as the client reached us, from the Host header */
        String base;

        /** A form field, or else a query parameter; null when neither was sent. */
        String param(String name) {
            if (form != null && form.containsKey(name))
                return form.get(name);
            if (query != null && query.containsKey(name))
                return query.get(name);
            return null;
        }

        String text(String name) {
            String v = param(name);
            return v == null ? "" : v.trim();
        }

        String lang() {
            return text("lang");
        }

        int page() throws JSONException {
            int p = toInt(param("page"), 1);
            return p < 1 ? 1 : p;
        }
    }

    public static class Response {
        int status;
        String contentType;
        byte[] body;

        static Response json(int status, Object json) throws JSONException {
            Response r = new Response();
            r.status = status;
            r.contentType = "application/json; charset=utf-8";
            r.body = json.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Response ok(Object json) throws JSONException {
            return json(200, json);
        }
    }

    private static final int FEED_PAGE = 10;
    private static final int COMMENTS_PAGE = 10;
    private static final int LIST_PAGE = 20;
    private static final int GROUPS_PAGE = 10;
    private static final long TOKEN_DAYS = 30;

    private static final Pattern YOUTUBE_ID = Pattern.compile("(?:youtu\\.be/|watch\\?v=|/videos/|embed/)([A-Za-z0-9_-]+)");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private final Store store;
    private final Broadcaster broadcaster;
    private final SecureRandom random = new SecureRandom();

    public Api(Store store, Broadcaster broadcaster) {
        this.store = store;
        this.broadcaster = broadcaster;
    }

    /** The user a socket token belongs to, or 0. */
    public int userForToken(String token) {
        synchronized (store) {
            if (token == null)
                return 0;
            Integer id = store.tokens.get(token.trim());
            return id == null ? 0 : id;
        }
    }

    /** The two users of a conversation as {a, b}, or null. */
    public int[] conversationUsers(int conversationId) {
        synchronized (store) {
            Store.Conversation c = store.conversation(conversationId);
            return c == null ? null : new int[]{c.userA, c.userB};
        }
    }

    /** Ids of users who must not see a post by this author (see blocksIds). */
    public JSONArray blocksIdsFor(int authorId) throws JSONException {
        synchronized (store) {
            Store.User author = store.user(authorId);
            return author == null ? new JSONArray() : blocksIds(author);
        }
    }

    public Response handle(Request r) throws JSONException {
        List<JSONObject> events = new ArrayList<JSONObject>();
        Response answer;
        synchronized (store) {
            answer = route(r, events);
        }
        // socket events after the lock is let go
        for (JSONObject event : events) {
            broadcaster.toAll(event.getString("event"), event.getJSONObject("payload"));
        }
        return answer;
    }

    private Response route(Request r, List<JSONObject> events) throws JSONException {
        String path = r.path;
        if (r.method.equals("GET") && path.startsWith("/uploads/"))
            return upload(path);
        if (!path.startsWith("/v1/api/"))
            return Response.json(404, fail(Texts.get("not_found", r.lang())));
        String[] s = path.substring("/v1/api/".length()).split("/");
        String m = r.method;
        String a = s[0];
        int n = s.length;

        // no token needed
        if (m.equals("POST") && n == 1 && a.equals("login"))
            return login(r);
        if (m.equals("POST") && n == 1 && a.equals("register"))
            return register(r);
        if (m.equals("POST") && n == 2 && a.equals("password") && s[1].equals("reset"))
            return passwordReset(r);
        if (m.equals("POST") && n == 2 && a.equals("password") && s[1].equals("verify"))
            return passwordVerify(r);
        if (m.equals("POST") && n == 1 && a.equals("send_contact_message"))
            return letter(r, "contact");
        if (m.equals("POST") && n == 1 && a.equals("send_report"))
            return letter(r, "report");
        if (m.equals("GET") && n == 1 && a.equals("settings"))
            return settings(r);

        Store.User me = auth(r);
        if (me == null)
            return Response.json(401, fail(Texts.get("invalid_token", r.lang())));

        if (m.equals("POST") && n == 1 && a.equals("token"))
            return refreshToken(r, me);
        if (m.equals("GET") && n == 2 && a.equals("user") && s[1].equals("logout"))
            return logout(r, me);

        if (a.equals("posts")) {
            if (m.equals("GET") && n == 1)
                return feed(r, me);
            if (m.equals("POST") && n == 1)
                return addPost(r, me);
            if (m.equals("POST") && n == 2 && s[1].equals("update"))
                return updatePost(r, me);
            if (m.equals("POST") && n == 2 && s[1].equals("block"))
                return hidePost(r, me);
            if (m.equals("GET") && n == 2)
                return postDetails(r, me, s[1]);
            if (m.equals("DELETE") && n == 2)
                return deletePost(r, me, s[1]);
        }
        if (a.equals("comments")) {
            if (m.equals("GET") && n == 1)
                return comments(r, me);
            if (m.equals("POST") && n == 1)
                return addComment(r, me);
            if (m.equals("DELETE") && n == 2)
                return deleteComment(r, me, s[1]);
        }
        if (a.equals("replay_comments")) {
            if (m.equals("GET") && n == 1)
                return replies(r, me);
            if (m.equals("POST") && n == 1)
                return addReply(r, me);
            if (m.equals("DELETE") && n == 2)
                return deleteReply(r, me, s[1]);
        }
        if (m.equals("GET") && n == 1 && a.equals("search"))
            return search(r, me);
        if (a.equals("profile") && m.equals("GET")) {
            if (n == 3 && s[2].equals("posts"))
                return profilePosts(r, me, s[1]);
            if (n == 3 && s[2].equals("friends"))
                return profileFriends(r, me, s[1]);
            if (n == 2)
                return profile(r, me, s[1]);
        }
        if (m.equals("POST") && n == 1 && a.equals("block"))
            return block(r, me);
        if (m.equals("POST") && n == 1 && a.equals("unblock"))
            return unblock(r, me);
        if (m.equals("POST") && n == 1 && a.equals("follow"))
            return follow(r, me);
        if (m.equals("POST") && n == 1 && a.equals("unfollow"))
            return unfollow(r, me);
        if (m.equals("POST") && n == 1 && a.equals("accept"))
            return accept(r, me);
        if (a.equals("user") && n == 2) {
            if (m.equals("GET") && s[1].equals("blocklist"))
                return blockList(r, me);
            if (m.equals("GET") && s[1].equals("pending"))
                return pending(r, me);
            if (m.equals("POST") && s[1].equals("delete"))
                return userDelete(r, me, events);
            if (m.equals("POST") && s[1].equals("update"))
                return userUpdate(r, me);
        }
        if (m.equals("GET") && n == 1 && a.equals("notifications"))
            return notifications(r, me);
        if (m.equals("GET") && n == 1 && a.equals("conversations"))
            return conversations(r, me);
        if (m.equals("GET") && n == 1 && a.equals("conversation"))
            return conversation(r, me);
        if (m.equals("POST") && n == 1 && a.equals("message"))
            return sendMessage(r, me);
        if (m.equals("DELETE") && n == 2 && a.equals("conversation"))
            return deleteConversation(r, me, s[1]);
        if (m.equals("DELETE") && n == 2 && a.equals("message"))
            return deleteMessage(r, me, s[1]);
        if (m.equals("GET") && a.equals("consultation_groups")) {
            if (n == 1)
                return groups(r, me);
            if (n == 2)
                return groupDetails(r, me, s[1]);
        }
        return Response.json(404, fail(Texts.get("not_found", r.lang())));
    }

    // ---------------------------------------------------------------- helpers

    static int toInt(String s, int otherwise) {
        if (s == null)
            return otherwise;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static JSONObject fail(String message) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("success", false);
        o.put("message", message);
        return o;
    }

    static JSONObject done(String message) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("message", message);
        return o;
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    static <T> List<T> page(List<T> all, int page, int size) throws JSONException {
        int from = (page - 1) * size;
        if (from >= all.size())
            return new ArrayList<T>();
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /** A stored image path becomes an absolute URL on the host the client used. */
    static String url(Request r, String ref) throws JSONException {
        if (ref == null || ref.isEmpty())
            return "";
        if (ref.startsWith("/"))
            return r.base + ref;
        return ref;
    }

    private Store.User auth(Request r) throws JSONException {
        String t = r.authorization;
        if (t == null)
            return null;
        t = t.trim();
        if (t.regionMatches(true, 0, "Bearer ", 0, 7))
            t = t.substring(7).trim();
        Integer id = store.tokens.get(t);
        if (id == null)
            return null;
        Long expiry = store.tokenExpiry.get(t);
        if (expiry != null && expiry < System.currentTimeMillis() / 1000) {
            store.tokens.remove(t);
            store.tokenExpiry.remove(t);
            return null;
        }
        return store.user(id);
    }

    private String token(Request r) throws JSONException {
        String t = nz(r.authorization).trim();
        if (t.regionMatches(true, 0, "Bearer ", 0, 7))
            t = t.substring(7).trim();
        return t;
    }

    private JSONObject issueToken(Store.User u, JSONObject into) throws JSONException {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String t = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        long expire = System.currentTimeMillis() / 1000 + TOKEN_DAYS * 24 * 3600;
        store.tokens.put(t, u.id);
        store.tokenExpiry.put(t, expire);
        into.put("token", t);
        into.put("expire", expire);
        return into;
    }

    /**
     * Decodes a base64 image (with or without a data: prefix, line breaks or spaces) and keeps it.
     * An http(s) URL is kept as it is. Answers the stored reference, or null when unreadable.
     */
    private String keepImage(String raw) throws JSONException {
        if (raw == null)
            return null;
        String s = raw.trim();
        if (s.isEmpty())
            return null;
        if (s.startsWith("http://") || s.startsWith("https://"))
            return s;
        if (s.startsWith("data:") && s.indexOf(',') > 0)
            s = s.substring(s.indexOf(',') + 1);
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ')
                b.append('+'); // a '+' that reached us unescaped
            else if (c == '-')
                b.append('+');
            else if (c == '_')
                b.append('/');
            else if (c != '\r' && c != '\n' && c != '\t')
                b.append(c);
        }
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(b.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (bytes.length == 0)
            return null;
        return store.addUpload(bytes);
    }

    private Response upload(String path) throws JSONException {
        String name = path.substring("/uploads/".length());
        int dot = name.indexOf('.');
        int n = toInt(dot < 0 ? name : name.substring(0, dot), -1);
        byte[] bytes = store.uploads.get(n);
        if (bytes == null)
            return Response.json(404, fail(Texts.get("not_found", "")));
        Response r = new Response();
        r.status = 200;
        r.body = bytes;
        if (bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N')
            r.contentType = "image/png";
        else if (bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F')
            r.contentType = "image/gif";
        else if (bytes.length > 12 && bytes[0] == 'R' && bytes[8] == 'W' && bytes[9] == 'E')
            r.contentType = "image/webp";
        else
            r.contentType = "image/jpeg";
        return r;
    }

    static String youtube(String url) {
        if (url == null || url.trim().isEmpty())
            return "";
        Matcher m = YOUTUBE_ID.matcher(url.trim());
        if (m.find())
            return "https://www.youtube.com/embed/" + m.group(1);
        return url.trim();
    }

    private void notify(Store.User to, Store.User from, int type, String refId, String textKey) throws JSONException {
        Store.Notification x = new Store.Notification();
        x.id = store.newId();
        x.toUserId = to.id;
        x.fromUserId = from.id;
        x.type = type;
        x.refId = refId;
        x.textKey = textKey;
        x.createdAt = System.currentTimeMillis();
        store.notifications.add(x);
    }

    /** There is no push service here: the data message the app would get is written to the log. */
    private void push(Store.User to, String title, String textKey, int type, String id) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("title", title);
        data.put("body", Texts.get(textKey, to.language));
        data.put("type", String.valueOf(type));
        data.put("id", id);
        System.out.println("push to user " + to.id + " (device token \"" + to.deviceToken + "\"): " + data);
    }

    // ---------------------------------------------------------------- JSON shapes

    private JSONObject userJson(Request r, Store.User u, boolean self) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", u.id);
        o.put("username", u.username);
        o.put("email", self ? u.email : "");
        o.put("user_image", url(r, u.image));
        o.put("user_cover", url(r, u.cover));
        o.put("about", u.about);
        o.put("bio", u.bio);
        o.put("site_url", u.siteUrl);
        o.put("language", u.language);
        o.put("private", u.isPrivate);
        o.put("created_at", time(u.createdAt));
        return o;
    }

    private JSONObject postJson(Request r, Store.Post p) throws JSONException {
        Store.User u = store.user(p.userId);
        JSONObject o = new JSONObject();
        o.put("id", p.id);
        o.put("user_id", p.userId);
        o.put("username", u == null ? "" : u.username);
        o.put("user_image", u == null ? "" : url(r, u.image));
        o.put("created_at", time(p.createdAt));
        o.put("title", p.title);
        o.put("long_description", p.description);
        o.put("youtube_url", p.youtube);
        o.put("soundcloud_url", p.soundcloud);
        JSONArray gallery = new JSONArray();
        for (String g : p.gallery) {
            JSONObject image = new JSONObject();
            image.put("image", url(r, g));
            gallery.put(image);
        }
        o.put("gallery", gallery);
        o.put("comments_count", store.commentsCount(p.id));
        o.put("comments", new JSONArray());
        return o;
    }

    private JSONObject commentJson(Request r, Store.Comment c) throws JSONException {
        Store.User u = store.user(c.userId);
        JSONObject o = new JSONObject();
        o.put("id", c.id);
        o.put("post_id", c.postId);
        o.put("user_id", String.valueOf(c.userId));
        o.put("username", u == null ? "" : u.username);
        o.put("user_image", u == null ? "" : url(r, u.image));
        o.put("comment", c.text);
        o.put("created_at", time(c.createdAt));
        o.put("replay_comments_count", store.repliesCount(c.id));
        return o;
    }

    private JSONObject replyJson(Request r, Store.Reply x) throws JSONException {
        Store.User u = store.user(x.userId);
        JSONObject o = new JSONObject();
        o.put("id", x.id);
        o.put("comment_id", x.commentId);
        o.put("user_id", String.valueOf(x.userId));
        o.put("username", u == null ? "" : u.username);
        o.put("user_image", u == null ? "" : url(r, u.image));
        o.put("comment_replay", x.text);
        o.put("created_at", time(x.createdAt));
        return o;
    }

    private JSONObject messageJson(Request r, Store.Message x) throws JSONException {
        Store.User u = store.user(x.senderId);
        JSONObject o = new JSONObject();
        o.put("id", x.id);
        o.put("conversation_id", x.conversationId);
        o.put("user_id", x.senderId);
        o.put("username", u == null ? "" : u.username);
        o.put("user_image", u == null ? "" : url(r, u.image));
        o.put("reply", x.text);
        o.put("created_at", time(x.createdAt));
        return o;
    }

    /** Users who must not see the author's posts: blocked either way, or shut out by a private account. */
    private JSONArray blocksIds(Store.User author) throws JSONException {
        JSONArray ids = new JSONArray();
        for (Store.User u : store.users.values()) {
            if (u.id != author.id && !store.canSee(u.id, author))
                ids.put(u.id);
        }
        return ids;
    }

    private boolean visible(Store.User viewer, Store.Post p) throws JSONException {
        Store.User author = store.user(p.userId);
        return author != null && store.canSee(viewer.id, author) && !store.hiddenPosts.contains(viewer.id + ">" + p.id);
    }

    // ---------------------------------------------------------------- account

    private Response login(Request r) throws JSONException {
        String lang = r.lang();
        String name = r.text("username");
        String password = nz(r.param("password"));
        Store.User u = store.userByName(name);
        if (u == null)
            u = store.userByEmail(name);
        if (u == null || name.isEmpty() || !u.password.equals(password))
            return Response.ok(fail(Texts.get("login_failed", lang)));
        if (r.param("device_token") != null)
            u.deviceToken = r.text("device_token");
        JSONObject o = done(Texts.get("login_ok", lang));
        issueToken(u, o);
        o.put("data", userJson(r, u, true));
        return Response.ok(o);
    }

    private Response register(Request r) throws JSONException {
        String lang = r.lang();
        String name = r.text("username");
        String email = r.text("email");
        String password = nz(r.param("password"));
        if (name.isEmpty() || email.isEmpty() || password.isEmpty())
            return Response.ok(fail(Texts.get("fields_required", lang)));
        if (!EMAIL.matcher(email).matches())
            return Response.ok(fail(Texts.get("email_invalid", lang)));
        if (store.userByName(name) != null || store.userByEmail(name) != null)
            return Response.ok(fail(Texts.get("username_taken", lang)));
        if (store.userByEmail(email) != null || store.userByName(email) != null)
            return Response.ok(fail(Texts.get("email_taken", lang)));
        Store.User u = new Store.User();
        u.id = store.newId();
        u.username = name;
        u.email = email;
        u.password = password;
        u.language = lang;
        u.deviceToken = r.text("device_token");
        u.createdAt = System.currentTimeMillis();
        store.users.put(u.id, u);
        JSONObject o = done(Texts.get("registered", lang));
        issueToken(u, o);
        o.put("data", userJson(r, u, true));
        return Response.ok(o);
    }

    /** The code goes only to the mailbox (with no mail to send, it is logged); verify checks it. */
    private Response passwordReset(Request r) throws JSONException {
        String lang = r.lang();
        String email = r.text("email");
        Store.User u = store.userByEmail(email);
        JSONObject o = new JSONObject();
        o.put("success", true);
        if (u == null) {
            o.put("message", Texts.get("email_unknown", lang));
            return Response.ok(o);
        }
        String code = String.format("%04d", random.nextInt(10000));
        store.resetCodes.put(u.email.toLowerCase(), code);
        System.out.println("password reset code for " + u.email + ": " + code);
        o.put("message", "");
        return Response.ok(o);
    }

    private Response passwordVerify(Request r) throws JSONException {
        String lang = r.lang();
        String email = r.text("email");
        String code = r.text("verification_code");
        String password = nz(r.param("password"));
        String confirm = nz(r.param("confirm_password"));
        Store.User u = store.userByEmail(email);
        if (u == null)
            return Response.ok(fail(Texts.get("email_unknown", lang)));
        String expected = store.resetCodes.get(u.email.toLowerCase());
        if (expected == null || !expected.equals(code))
            return Response.ok(fail(Texts.get("code_wrong", lang)));
        if (password.isEmpty())
            return Response.ok(fail(Texts.get("fields_required", lang)));
        if (!password.equals(confirm))
            return Response.ok(fail(Texts.get("password_mismatch", lang)));
        u.password = password;
        store.resetCodes.remove(u.email.toLowerCase());
        return Response.ok(done(Texts.get("password_changed", lang)));
    }

    private Response refreshToken(Request r, Store.User me) throws JSONException {
        String old = token(r);
        store.tokens.remove(old);
        store.tokenExpiry.remove(old);
        JSONObject o = done("");
        issueToken(me, o);
        return Response.ok(o);
    }

    private Response logout(Request r, Store.User me) throws JSONException {
        String t = token(r);
        store.tokens.remove(t);
        store.tokenExpiry.remove(t);
        me.deviceToken = "";
        return Response.ok(done(Texts.get("logged_out", r.lang())));
    }

    private Response letter(Request r, String kind) throws JSONException {
        Store.Letter l = new Store.Letter();
        l.kind = kind;
        l.name = r.text("name");
        l.email = r.text("email");
        l.subject = r.text("subject");
        l.message = r.text("message");
        l.image = nz(keepImage(r.param("image")));
        l.createdAt = System.currentTimeMillis();
        store.letters.add(l);
        System.out.println(kind + " from " + l.name + " <" + l.email + ">: " + l.subject
                + (l.subject.isEmpty() ? "" : " | ") + l.message + (l.image.isEmpty() ? "" : " | image " + url(r, l.image)));
        return Response.ok(done(Texts.get("sent", r.lang())));
    }

    private Response settings(Request r) throws JSONException {
        String lang = r.lang();
        JSONObject social = new JSONObject();
        social.put("facebook", "https://www.facebook.com/example");
        social.put("twitter", "https://twitter.com/example");
        social.put("instagram", "https://www.instagram.com/example");
        social.put("google", "https://www.google.com/");
        social.put("linkedin", "https://www.linkedin.com/company/example");
        JSONObject person = new JSONObject();
        person.put("facebook", "https://www.facebook.com/example.contact");
        person.put("twitter", "https://twitter.com/example_contact");
        person.put("instagram", "https://www.instagram.com/example.contact");
        person.put("google", "");
        person.put("linkedin", "https://www.linkedin.com/in/example-contact");
        JSONObject d = new JSONObject();
        d.put("id", "1");
        d.put("fax", "+1 555 0100");
        d.put("phone", "+1 555 0199");
        d.put("email", "support@app.example");
        d.put("social_media", social);
        d.put("contact_person_image", "");
        d.put("contact_person_name", Texts.get("contact_person_name", lang));
        d.put("contact_person_about", Texts.get("contact_person_about", lang));
        d.put("contact_person_social_media", person);
        d.put("usage_conditions", Texts.get("usage_conditions", lang));
        d.put("about_us", Texts.get("about_us", lang));
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("data", d);
        return Response.ok(o);
    }

    // ---------------------------------------------------------------- posts

    private Response feed(Request r, Store.User me) throws JSONException {
        List<Store.Post> all = new ArrayList<Store.Post>();
        for (int i = store.posts.size() - 1; i >= 0; i--) {
            Store.Post p = store.posts.get(i);
            if (visible(me, p))
                all.add(p);
        }
        JSONArray data = new JSONArray();
        for (Store.Post p : page(all, r.page(), FEED_PAGE))
            data.put(postJson(r, p));
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("messages_count", store.unreadMessages(me.id));
        o.put("noti_count", store.notiCount(me.id));
        o.put("data", data);
        return Response.ok(o);
    }

    /** Reads title, description, links and gallery into p. Answers an error message key, or null. */
    private String readPost(Request r, Store.Post p) throws JSONException {
        String title = r.text("title");
        if (title.isEmpty())
            return "title_required";
        List<String> gallery = null;
        String raw = r.param("gallery");
        if (raw != null && !raw.trim().isEmpty()) {
            gallery = new ArrayList<String>();
            JSONArray images;
            try {
                images = new JSONArray(raw.trim());
            } catch (Exception e) {
                images = new JSONArray();
                images.put(raw);
            }
            for (int i = 0; i < images.length(); i++) {
                String ref = keepImage(images.optString(i, ""));
                if (ref == null)
                    return "bad_image";
                gallery.add(ref);
            }
        }
        p.title = title;
        p.description = nz(r.param("description"));
        p.soundcloud = r.text("soundcloud_url");
        p.youtube = youtube(r.param("youtube_url"));
        if (gallery != null)
            p.gallery = gallery;
        return null;
    }

    private Response addPost(Request r, Store.User me) throws JSONException {
        Store.Post p = new Store.Post();
        String error = readPost(r, p);
        if (error != null)
            return Response.ok(fail(Texts.get(error, r.lang())));
        p.id = store.newId();
        p.userId = me.id;
        p.createdAt = System.currentTimeMillis();
        store.posts.add(p);
        JSONObject data = postJson(r, p);
        data.put("blocks_ids", blocksIds(me));
        JSONObject o = done(Texts.get("post_added", r.lang()));
        o.put("data", data);
        return Response.ok(o);
    }

    private Response updatePost(Request r, Store.User me) throws JSONException {
        String lang = r.lang();
        Store.Post p = store.post(toInt(r.param("id"), -1));
        if (p == null)
            return Response.ok(fail(Texts.get("post_not_found", lang)));
        if (p.userId != me.id)
            return Response.ok(fail(Texts.get("not_allowed", lang)));
        Store.Post edited = new Store.Post();
        edited.gallery = p.gallery;
        String error = readPost(r, edited);
        if (error != null)
            return Response.ok(fail(Texts.get(error, lang)));
        p.title = edited.title;
        p.description = edited.description;
        p.soundcloud = edited.soundcloud;
        p.youtube = edited.youtube;
        p.gallery = edited.gallery;
        JSONObject o = done(Texts.get("post_updated", lang));
        o.put("data", postJson(r, p));
        return Response.ok(o);
    }

    private Response deletePost(Request r, Store.User me, String id) throws JSONException {
        String lang = r.lang();
        Store.Post p = store.post(toInt(id, -1));
        if (p == null)
            return Response.ok(fail(Texts.get("post_not_found", lang)));
        if (p.userId != me.id)
            return Response.ok(fail(Texts.get("not_allowed", lang)));
        store.removePost(p);
        JSONObject data = new JSONObject();
        data.put("id", String.valueOf(p.id));
        JSONObject o = done(Texts.get("post_deleted", lang));
        o.put("data", data);
        return Response.ok(o);
    }

    private Response hidePost(Request r, Store.User me) throws JSONException {
        String lang = r.lang();
        Store.Post p = store.post(toInt(r.param("post_id"), -1));
        if (p == null)
            return Response.ok(fail(Texts.get("post_not_found", lang)));
        store.hiddenPosts.add(me.id + ">" + p.id);
        return Response.ok(done(Texts.get("post_hidden", lang)));
    }

    private Response postDetails(Request r, Store.User me, String id) throws JSONException {
        Store.Post p = store.post(toInt(id, -1));
        if (p == null || !visible(me, p))
            return Response.ok(fail(Texts.get("post_not_found", r.lang())));
        JSONObject data = postJson(r, p);
        data.put("comments", commentsPage(r, p.id, 1));
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("data", data);
        return Response.ok(o);
    }

    // ---------------------------------------------------------------- comments and replies

    private JSONArray commentsPage(Request r, int postId, int page) throws JSONException {
        List<Store.Comment> all = new ArrayList<Store.Comment>();
        for (int i = store.comments.size() - 1; i >= 0; i--) {
            if (store.comments.get(i).postId == postId)
                all.add(store.comments.get(i));
        }
        JSONArray data = new JSONArray();
        for (Store.Comment c : page(all, page, COMMENTS_PAGE))
            data.put(commentJson(r, c));
        return data;
    }

    private Response comments(Request r, Store.User me) throws JSONException {
        Store.Post p = store.post(toInt(r.param("post_id"), -1));
        if (p == null || !visible(me, p)) {
            JSONObject o = fail(Texts.get("post_not_found", r.lang()));
            o.put("data", new JSONArray());
            return Response.ok(o);
        }
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("data", commentsPage(r, p.id, r.page()));
        return Response.ok(o);
    }

    private Response addComment(Request r, Store.User me) throws JSONException {
        String lang = r.lang();
        Store.Post p = store.post(toInt(r.param("post_id"), -1));
        if (p == null || !visible(me, p))
            return Response.ok(fail(Texts.get("post_not_found", lang)));
        String text = r.text("comment");
        if (text.isEmpty())
            return Response.ok(fail(Texts.get("comment_required", lang)));
        Store.Comment c = new Store.Comment();
        c.id = store.newId();
        c.postId = p.id;
        c.userId = me.id;
        c.text = text;
        c.createdAt = System.currentTimeMillis();
        store.comments.add(c);
        Store.User owner = store.user(p.userId);
        if (owner != null && owner.id != me.id) {
            notify(owner, me, 3, String.valueOf(p.id), "n_comment");
            push(owner, me.username, "n_comment", 3, String.valueOf(p.id));
        }
        JSONObject o = done(Texts.get("comment_added", lang));
        o.put("data", commentJson(r, c));
        return Response.ok(o);
    }

    private Response deleteComment(Request r, Store.User me, String id) throws JSONException {
        String lang = r.lang();
        Store.Comment c = store.comment(toInt(id, -1));
        if (c == null)
            return Response.ok(fail(Texts.get("comment_not_found", lang)));
        Store.Post p = store.post(c.postId);
        if (c.userId != me.id && (p == null || p.userId != me.id))
            return Response.ok(fail(Texts.get("not_allowed", lang)));
        store.removeComment(c);
        JSONObject data = new JSONObject();
        data.put("id", c.id);
        data.put("post_id", c.postId);
        JSONObject o = done(Texts.get("comment_deleted", lang));
        o.put("data", data);
        return Response.ok(o);
    }

    private Response replies(Request r, Store.User me) throws JSONException {
        Store.Comment c = store.comment(toInt(r.param("comment_id"), -1));
        if (c == null) {
            JSONObject o = fail(Texts.get("comment_not_found", r.lang()));
            o.put("data", new JSONArray());
            return Response.ok(o);
        }
        JSONArray data = new JSONArray();
        for (int i = store.replies.size() - 1; i >= 0; i--) {
            if (store.replies.get(i).commentId == c.id)
                data.put(replyJson(r, store.replies.get(i)));
        }
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("data", data);
        return Response.ok(o);
    }

    private Response addReply(Request r, Store.User me) throws JSONException {
        String lang = r.lang();
        Store.Comment c = store.comment(toInt(r.param("comment_id"), -1));
        Store.Post p = c == null ? null : store.post(c.postId);
        if (c == null || p == null || !visible(me, p))
            return Response.ok(fail(Texts.get("comment_not_found", lang)));
        String text = r.text("comment_replay");
        if (text.isEmpty())
            return Response.ok(fail(Texts.get("reply_required", lang)));
        Store.Reply x = new Store.Reply();
        x.id = store.newId();
        x.commentId = c.id;
        x.userId = me.id;
        x.text = text;
        x.createdAt = System.currentTimeMillis();
        store.replies.add(x);
        Store.User author = store.user(c.userId);
        if (author != null && author.id != me.id) {
            notify(author, me, 3, String.valueOf(p.id), "n_reply");
            push(author, me.username, "n_reply", 3, String.valueOf(p.id));
        }
        JSONObject o = done(Texts.get("reply_added", lang));
        o.put("data", replyJson(r, x));
        return Response.ok(o);
    }

    private Response deleteReply(Request r, Store.User me, String id) throws JSONException {
        String lang = r.lang();
        Store.Reply x = store.reply(toInt(id, -1));
        if (x == null)
            return Response.ok(fail(Texts.get("reply_not_found", lang)));
        Store.Comment c = store.comment(x.commentId);
        Store.Post p = c == null ? null : store.post(c.postId);
        if (x.userId != me.id && (p == null || p.userId != me.id))
            return Response.ok(fail(Texts.get("not_allowed", lang)));
        store.replies.remove(x);
        JSONObject data = new JSONObject();
        data.put("id", x.id);
        data.put("comment_id", x.commentId);
        JSONObject o = done(Texts.get("reply_deleted", lang));
        o.put("data", data);
        return Response.ok(o);
    }

    // ---------------------------------------------------------------- search

    static boolean hasTag(String text, String tag) {
        for (String word : text.split("\\s+")) {
            if (word.equalsIgnoreCase("#" + tag))
                return true;
        }
        return false;
    }

    /** type 1: users by name; type 2: stories by text (all when empty); type 3: stories by hashtag. */
    private Response search(Request r, Store.User me) throws JSONException {
        String query = r.text("query");
        if (query.startsWith("#"))
            query = query.replace("#", "");
        String q = query.toLowerCase();
        String type = r.text("type");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        if (type.equals("1")) {
            for (Store.User u : store.users.values()) {
                if (u.id == me.id || store.blockedEither(me.id, u.id))
                    continue;
                if (!q.isEmpty() && !u.username.toLowerCase().contains(q))
                    continue;
                JSONObject row = new JSONObject();
                row.put("id", String.valueOf(u.id));
                row.put("title", "");
                row.put("username", u.username);
                row.put("image", url(r, u.image));
                rows.add(row);
            }
        } else {
            for (int i = store.posts.size() - 1; i >= 0; i--) {
                Store.Post p = store.posts.get(i);
                if (!visible(me, p))
                    continue;
                String text = p.title + " " + p.description;
                if (type.equals("3")) {
                    if (!q.isEmpty() && !hasTag(text, query))
                        continue;
                } else if (!q.isEmpty() && !text.toLowerCase().contains(q)) {
                    continue;
                }
                Store.User u = store.user(p.userId);
                JSONObject row = new JSONObject();
                row.put("id", String.valueOf(p.id));
                row.put("title", p.title);
                row.put("username", u == null ? "" : u.username);
                row.put("image", p.gallery.isEmpty() ? "" : url(r, p.gallery.get(p.gallery.size() - 1)));
                rows.add(row);
            }
        }
        JSONArray data = new JSONArray();
        for (JSONObject row : page(rows, r.page(), LIST_PAGE))
            data.put(row);
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("data", data);
        return Response.ok(o);
    }

    // ---------------------------------------------------------------- profiles and friends

    private Response profilePosts(Request r, Store.User me, String id) throws JSONException {
        Store.User u = store.user(toInt(id, -1));
        if (u == null)
            return Response.json(404, fail(Texts.get("user_not_found", r.lang())));
        JSONArray data = new JSONArray();
        if (store.canSee(me.id, u)) {
            List<Store.Post> all = new ArrayList<Store.Post>();
            for (int i = store.posts.size() - 1; i >= 0; i--) {
                Store.Post p = store.posts.get(i);
                if (p.userId == u.id && !store.hiddenPosts.contains(me.id + ">" + p.id))
                    all.add(p);
            }
            for (Store.Post p : page(all, r.page(), FEED_PAGE))
                data.put(postJson(r, p));
        }
        return Response.ok(data);
    }

    private List<Store.User> friendsOf(int userId) throws JSONException {
        List<Store.User> list = new ArrayList<Store.User>();
        for (Store.User u : store.users.values()) {
            if (u.id != userId && store.friends(u.id, userId))
                list.add(u);
        }
        return list;
    }

    private Response profileFriends(Request r, Store.User me, String id) throws JSONException {
        Store.User u = store.user(toInt(id, -1));
        if (u == null)
            return Response.json(404, fail(Texts.get("user_not_found", r.lang())));
        JSONArray data = new JSONArray();
        if (store.canSee(me.id, u)) {
            List<Store.User> all = new ArrayList<Store.User>();
            for (Store.User f : friendsOf(u.id)) {
                if (!store.blockedEither(me.id, f.id))
                    all.add(f);
            }
            for (Store.User f : page(all, r.page(), LIST_PAGE)) {
                JSONObject row = new JSONObject();
                row.put("id", f.id);
                row.put("username", f.username);
                row.put("user_image", url(r, f.image));
                data.put(row);
            }
        }
        return Response.ok(data);
    }

    private Response profile(Request r, Store.User me, String id) throws JSONException {
        Store.User u = store.user(toInt(id, -1));
        if (u == null || store.blockedEither(me.id, u.id))
            return Response.ok(fail(Texts.get("user_not_found", r.lang())));
        JSONObject d = new JSONObject();
        d.put("user", userJson(r, u, u.id == me.id));
        d.put("follow", u.id != me.id && store.friends(me.id, u.id));
        d.put("friends_count", store.friendsCount(u.id));
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("data", d);
        return Response.ok(o);
    }

    /** The other user named by friend_id, or null (the failure answer is then put in out[0]). */
    private Store.User other(Request r, Store.User me, Response[] out) throws JSONException {
        Store.User u = store.user(toInt(r.param("friend_id"), -1));
        if (u == null) {
            out[0] = Response.ok(fail(Texts.get("user_not_found", r.lang())));
            return null;
        }
        if (u.id == me.id) {
            out[0] = Response.ok(fail(Texts.get("not_self", r.lang())));
            return null;
        }
        return u;
    }

    private Response block(Request r, Store.User me) throws JSONException {
        Response[] out = new Response[1];
        Store.User u = other(r, me, out);
        if (u == null)
            return out[0];
        store.blocks.add(me.id + ">" + u.id);
        store.friendships.remove(Store.pair(me.id, u.id));
        store.dropRequests(me.id, u.id);
        return Response.ok(done(Texts.get("blocked", r.lang())));
    }

    private Response unblock(Request r, Store.User me) throws JSONException {
        Response[] out = new Response[1];
        Store.User u = other(r, me, out);
        if (u == null)
            return out[0];
        store.blocks.remove(me.id + ">" + u.id);
        return Response.ok(done(Texts.get("unblocked", r.lang())));
    }

    private Response blockList(Request r, Store.User me) throws JSONException {
        JSONArray data = new JSONArray();
        for (Store.User u : store.users.values()) {
            if (store.blocked(me.id, u.id)) {
                JSONObject row = new JSONObject();
                row.put("id", String.valueOf(u.id));
                row.put("username", u.username);
                row.put("user_image", url(r, u.image));
                data.put(row);
            }
        }
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("data", data);
        return Response.ok(o);
    }

    /**
     * A public account becomes a friend at once; a private one gets a friend request. A request the
     * other user already sent to me is taken as accepted.
     */
    private Response follow(Request r, Store.User me) throws JSONException {
        String lang = r.lang();
        Response[] out = new Response[1];
        Store.User u = other(r, me, out);
        if (u == null)
            return out[0];
        if (store.blockedEither(me.id, u.id))
            return Response.ok(fail(Texts.get("user_not_found", lang)));
        if (store.friends(me.id, u.id))
            return Response.ok(done(Texts.get("followed", lang)));
        if (u.isPrivate == 1 && store.request(u.id, me.id) == null) {
            if (store.request(me.id, u.id) == null) {
                Store.FriendRequest q = new Store.FriendRequest();
                q.fromId = me.id;
                q.toId = u.id;
                q.createdAt = System.currentTimeMillis();
                store.requests.add(q);
                push(u, me.username, "n_request", 1, String.valueOf(me.id));
            }
            return Response.ok(done(Texts.get("request_sent", lang)));
        }
        boolean answered = store.request(u.id, me.id) != null;
        store.dropRequests(me.id, u.id);
        store.friendships.add(Store.pair(me.id, u.id));
        if (answered) {
            notify(u, me, 2, String.valueOf(me.id), "n_accept");
            push(u, me.username, "n_accept", 2, String.valueOf(me.id));
        } else {
            notify(u, me, 1, String.valueOf(me.id), "n_follow");
            push(u, me.username, "n_follow", 4, String.valueOf(me.id));
        }
        return Response.ok(done(Texts.get("followed", lang)));
    }

    private Response unfollow(Request r, Store.User me) throws JSONException {
        Response[] out = new Response[1];
        Store.User u = other(r, me, out);
        if (u == null)
            return out[0];
        store.friendships.remove(Store.pair(me.id, u.id));
        store.dropRequests(me.id, u.id);
        return Response.ok(done(Texts.get("unfollowed", r.lang())));
    }

    private Response accept(Request r, Store.User me) throws JSONException {
        String lang = r.lang();
        Response[] out = new Response[1];
        Store.User u = other(r, me, out);
        if (u == null)
            return out[0];
        if (store.request(u.id, me.id) == null)
            return Response.ok(fail(Texts.get("no_request", lang)));
        store.dropRequests(me.id, u.id);
        store.friendships.add(Store.pair(me.id, u.id));
        notify(u, me, 2, String.valueOf(me.id), "n_accept");
        push(u, me.username, "n_accept", 2, String.valueOf(me.id));
        return Response.ok(done(Texts.get("accepted", lang)));
    }

    private Response pending(Request r, Store.User me) throws JSONException {
        String lang = r.lang();
        List<Store.FriendRequest> all = new ArrayList<Store.FriendRequest>();
        for (int i = store.requests.size() - 1; i >= 0; i--) {
            if (store.requests.get(i).toId == me.id)
                all.add(store.requests.get(i));
        }
        JSONArray data = new JSONArray();
        for (Store.FriendRequest q : page(all, r.page(), LIST_PAGE)) {
            Store.User u = store.user(q.fromId);
            JSONObject row = new JSONObject();
            row.put("id", String.valueOf(q.fromId));
            row.put("name", u == null ? "" : u.username);
            row.put("message", Texts.get("n_request", lang));
            row.put("user_image", u == null ? "" : url(r, u.image));
            row.put("created_at", time(q.createdAt));
            data.put(row);
        }
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("data", data);
        return Response.ok(o);
    }

    private Response notifications(Request r, Store.User me) throws JSONException {
        String lang = r.lang();
        List<Store.Notification> all = new ArrayList<Store.Notification>();
        for (int i = store.notifications.size() - 1; i >= 0; i--) {
            if (store.notifications.get(i).toUserId == me.id)
                all.add(store.notifications.get(i));
        }
        JSONArray data = new JSONArray();
        for (Store.Notification x : page(all, r.page(), LIST_PAGE)) {
            Store.User from = store.user(x.fromUserId);
            JSONObject row = new JSONObject();
            row.put("type", x.type);
            row.put("id", x.refId);
            row.put("name", from == null ? "" : from.username);
            row.put("message", Texts.get(x.textKey, lang));
            row.put("user_image", from == null ? "" : url(r, from.image));
            row.put("created_at", time(x.createdAt));
            data.put(row);
        }
        if (r.page() == 1) {
            for (Store.Notification x : all)
                x.read = true;
        }
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("noti_count", store.notiCount(me.id));
        o.put("data", data);
        return Response.ok(o);
    }

    /**
     * One path, two meanings: with friend_id it drops the friend request that user sent me;
     * otherwise it deletes my account when the password is right. A wrong password is answered
     * with success true and the exact English text the app looks for.
     */
    private Response userDelete(Request r, Store.User me, List<JSONObject> events) throws JSONException {
        String lang = r.lang();
        if (r.param("friend_id") != null) {
            Store.User u = store.user(toInt(r.param("friend_id"), -1));
            if (u == null || store.request(u.id, me.id) == null)
                return Response.ok(fail(Texts.get("no_request", lang)));
            store.dropRequests(me.id, u.id);
            return Response.ok(done(Texts.get("request_deleted", lang)));
        }
        if (!me.password.equals(nz(r.param("password"))))
            return Response.ok(done("Wrong password"));
        List<Store.Group> left = store.removeUser(me);
        for (Store.Group g : left) {
            JSONObject payload = new JSONObject();
            payload.put("id", me.id);
            payload.put("group_id", g.id);
            JSONObject event = new JSONObject();
            event.put("event", "consultation_group_user_deleted");
            event.put("payload", payload);
            events.add(event);
        }
        System.out.println("account " + me.id + " (" + me.username + ") deleted");
        return Response.ok(done(Texts.get("account_deleted", lang)));
    }

    /** Every field is always sent; an empty one means "leave as it is". */
    private Response userUpdate(Request r, Store.User me) throws JSONException {
        String lang = r.lang();
        String username = r.text("username");
        String email = r.text("email");
        String password = nz(r.param("password"));
        String priv = r.text("private");
        if (!username.isEmpty()) {
            Store.User other = store.userByName(username);
            if ((other != null && other.id != me.id) || (store.userByEmail(username) != null && store.userByEmail(username).id != me.id))
                return Response.ok(fail(Texts.get("username_taken", lang)));
        }
        if (!email.isEmpty()) {
            if (!EMAIL.matcher(email).matches())
                return Response.ok(fail(Texts.get("email_invalid", lang)));
            Store.User other = store.userByEmail(email);
            if (other != null && other.id != me.id)
                return Response.ok(fail(Texts.get("email_taken", lang)));
        }
        String image = null;
        String cover = null;
        if (!r.text("user_image").isEmpty()) {
            image = keepImage(r.param("user_image"));
            if (image == null)
                return Response.ok(fail(Texts.get("bad_image", lang)));
        }
        if (!r.text("user_cover").isEmpty()) {
            cover = keepImage(r.param("user_cover"));
            if (cover == null)
                return Response.ok(fail(Texts.get("bad_image", lang)));
        }
        if (!username.isEmpty())
            me.username = username;
        if (!email.isEmpty()) {
            store.resetCodes.remove(me.email.toLowerCase());
            me.email = email;
        }
        if (!password.isEmpty())
            me.password = password;
        if (priv.equals("1") || priv.equals("0"))
            me.isPrivate = Integer.parseInt(priv);
        if (!r.text("language").isEmpty())
            me.language = r.text("language");
        if (image != null)
            me.image = image;
        if (cover != null)
            me.cover = cover;
        if (!r.text("about").isEmpty())
            me.about = r.text("about");
        if (!r.text("site_url").isEmpty())
            me.siteUrl = r.text("site_url");
        if (!r.text("bio").isEmpty())
            me.bio = r.text("bio");
        JSONObject o = done(Texts.get("profile_updated", lang));
        o.put("data", userJson(r, me, true));
        return Response.ok(o);
    }

    // ---------------------------------------------------------------- conversations

    private Response conversations(Request r, Store.User me) throws JSONException {
        List<Store.Conversation> all = new ArrayList<Store.Conversation>();
        for (Store.Conversation c : store.conversations) {
            if (c.has(me.id))
                all.add(c);
        }
        Collections.sort(all, new java.util.Comparator<Store.Conversation>() {
            @Override
            public int compare(Store.Conversation x, Store.Conversation y) {
                return Long.compare(y.updatedAt, x.updatedAt);
            }
        });
        JSONArray data = new JSONArray();
        for (Store.Conversation c : page(all, r.page(), LIST_PAGE)) {
            Store.User u = store.user(c.other(me.id));
            Store.Message last = store.lastMessage(c.id);
            JSONObject row = new JSONObject();
            row.put("id", c.id);
            row.put("user_id", c.other(me.id));
            row.put("username", u == null ? "" : u.username);
            row.put("user_image", u == null ? "" : url(r, u.image));
            row.put("reply", last == null ? "" : last.text);
            row.put("created_at", time(last == null ? c.updatedAt : last.createdAt));
            data.put(row);
        }
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("messages_count", store.unreadMessages(me.id));
        o.put("data", data);
        return Response.ok(o);
    }

    private Response conversation(Request r, Store.User me) throws JSONException {
        Store.Conversation c;
        if (r.param("id") != null && toInt(r.param("id"), -1) > 0) {
            c = store.conversation(toInt(r.param("id"), -1));
            if (c == null || !c.has(me.id))
                return Response.ok(fail(Texts.get("conversation_not_found", r.lang())));
        } else {
            c = store.conversationBetween(me.id, toInt(r.param("friend_id"), -1));
        }
        JSONObject o = new JSONObject();
        o.put("success", true);
        JSONArray data = new JSONArray();
        if (c == null) {
            o.put("id", 0);
            o.put("data", data);
            return Response.ok(o);
        }
        List<Store.Message> all = new ArrayList<Store.Message>();
        for (int i = store.messages.size() - 1; i >= 0; i--) {
            Store.Message m = store.messages.get(i);
            if (m.conversationId == c.id) {
                all.add(m);
                if (m.senderId != me.id)
                    m.read = true;
            }
        }
        for (Store.Message m : page(all, r.page(), LIST_PAGE))
            data.put(messageJson(r, m));
        o.put("id", c.id);
        o.put("data", data);
        return Response.ok(o);
    }

    private Response sendMessage(Request r, Store.User me) throws JSONException {
        String lang = r.lang();
        Response[] out = new Response[1];
        Store.User u = other(r, me, out);
        if (u == null)
            return out[0];
        if (store.blockedEither(me.id, u.id))
            return Response.ok(fail(Texts.get("user_not_found", lang)));
        String text = r.text("reply");
        if (text.isEmpty())
            return Response.ok(fail(Texts.get("message_required", lang)));
        long now = System.currentTimeMillis();
        Store.Conversation c = store.conversationBetween(me.id, u.id);
        boolean created = c == null;
        if (created) {
            c = new Store.Conversation();
            c.id = store.newId();
            c.userA = me.id;
            c.userB = u.id;
            store.conversations.add(c);
        }
        c.updatedAt = now;
        Store.Message m = new Store.Message();
        m.id = store.newId();
        m.conversationId = c.id;
        m.senderId = me.id;
        m.text = text;
        m.createdAt = now;
        store.messages.add(m);
        push(u, me.username, "n_message", 5, String.valueOf(me.id));
        JSONObject data = messageJson(r, m);
        data.put("new_conversation", created);
        data.put("friend_id", u.id);
        JSONObject o = done(Texts.get("message_sent", lang));
        o.put("data", data);
        return Response.ok(o);
    }

    private Response deleteConversation(Request r, Store.User me, String id) throws JSONException {
        Store.Conversation c = store.conversation(toInt(id, -1));
        if (c == null || !c.has(me.id))
            return Response.ok(fail(Texts.get("conversation_not_found", r.lang())));
        store.removeConversation(c);
        return Response.ok(done(Texts.get("conversation_deleted", r.lang())));
    }

    private Response deleteMessage(Request r, Store.User me, String id) throws JSONException {
        Store.Message m = store.message(toInt(id, -1));
        if (m == null)
            return Response.ok(fail(Texts.get("message_not_found", r.lang())));
        if (m.senderId != me.id)
            return Response.ok(fail(Texts.get("not_allowed", r.lang())));
        store.messages.remove(m);
        return Response.ok(done(Texts.get("message_deleted", r.lang())));
    }

    // ---------------------------------------------------------------- consultation groups

    private List<Store.User> members(Store.Group g, Store.User me) throws JSONException {
        List<Store.User> list = new ArrayList<Store.User>();
        for (Integer id : g.members) {
            Store.User u = store.user(id);
            if (u != null && !store.blockedEither(me.id, u.id))
                list.add(u);
        }
        return list;
    }

    private Response groups(Request r, Store.User me) throws JSONException {
        boolean ar = Texts.arabic(r.lang());
        JSONArray data = new JSONArray();
        for (Store.Group g : page(store.groups, r.page(), GROUPS_PAGE)) {
            JSONObject row = new JSONObject();
            row.put("id", String.valueOf(g.id));
            row.put("title", ar ? g.titleAr : g.titleEn);
            row.put("users_count", String.valueOf(members(g, me).size()));
            row.put("profile_img", url(r, g.profileImg));
            row.put("cover_img", url(r, g.coverImg));
            data.put(row);
        }
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("data", data);
        return Response.ok(o);
    }

    private Response groupDetails(Request r, Store.User me, String id) throws JSONException {
        Store.Group g = store.group(toInt(id, -1));
        if (g == null)
            return Response.ok(fail(Texts.get("group_not_found", r.lang())));
        JSONArray users = new JSONArray();
        List<Store.User> list = members(g, me);
        for (Store.User u : list)
            users.put(userJson(r, u, u.id == me.id));
        JSONObject d = new JSONObject();
        d.put("id", g.id);
        d.put("title", Texts.arabic(r.lang()) ? g.titleAr : g.titleEn);
        d.put("profile_img", url(r, g.profileImg));
        d.put("cover_img", url(r, g.coverImg));
        d.put("users_count", list.size());
        d.put("users", users);
        JSONObject o = new JSONObject();
        o.put("success", true);
        o.put("data", d);
        return Response.ok(o);
    }
}
