/*
 * Stand-in for the app's backend, written from the app's requests (what it sends and what it
 * reads back). This file holds the server's whole state, in memory.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the server knows. Callers hold the lock of the one Store instance while they read or
 * change it. Lists are kept in creation order, oldest first.
 */
public class Store {

    public static class User {
        int id;
        String username;
        String email;
        String password;
        String image = "";
        String cover = "";
        String about = "";
        String bio = "";
        String siteUrl = "";
        String language = "";
        String deviceToken = "";
        int isPrivate;
        long createdAt;
    }

    public static class Post {
        int id;
        int userId;
        String title = "";
        String description = "";
        String youtube = "";
        String soundcloud = "";
        List<String> gallery = new ArrayList<String>();
        long createdAt;
    }

    public static class Comment {
        int id;
        int postId;
        int userId;
        String text;
        long createdAt;
    }

    public static class Reply {
        int id;
        int commentId;
        int userId;
        String text;
        long createdAt;
    }

    /** One line of a user's notification list. refId is a user id (types 1, 2) or a post id (3). */
    public static class Notification {
        int id;
        int toUserId;
        int fromUserId;
        int type;
        String refId;
        String textKey;
        long createdAt;
        boolean read;
    }

    public static class FriendRequest {
        int fromId;
        int toId;
        long createdAt;
    }

    public static class Conversation {
        int id;
        int userA;
        int userB;
        long updatedAt;

        int other(int userId) {
            return userId == userA ? userB : userA;
        }

        boolean has(int userId) {
            return userA == userId || userB == userId;
        }
    }

    public static class Message {
        int id;
        int conversationId;
        int senderId;
        String text;
        long createdAt;
        boolean read;
    }

    public static class Group {
        int id;
        String titleEn;
        String titleAr;
        String profileImg = "";
        String coverImg = "";
        List<Integer> members = new ArrayList<Integer>();
    }

    public static class Letter {
        String kind;
        String name;
        String email;
        String subject;
        String message;
        String image;
        long createdAt;
    }

    private int nextId = 1;

    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    /** token -> user id */
    final Map<String, Integer> tokens = new HashMap<String, Integer>();
    /** token -> expiry, epoch seconds */
    final Map<String, Long> tokenExpiry = new HashMap<String, Long>();
    /** lower-cased e-mail -> reset code */
    final Map<String, String> resetCodes = new HashMap<String, String>();

    final List<Post> posts = new ArrayList<Post>();
    final List<Comment> comments = new ArrayList<Comment>();
    final List<Reply> replies = new ArrayList<Reply>();
    /** "user>post" for posts a user chose to hide */
    final Set<String> hiddenPosts = new HashSet<String>();

    /** "low:high" user id pairs */
    final Set<String> friendships = new HashSet<String>();
    /** "blocker>blocked" */
    final Set<String> blocks = new HashSet<String>();
    final List<FriendRequest> requests = new ArrayList<FriendRequest>();
    final List<Notification> notifications = new ArrayList<Notification>();

    final List<Conversation> conversations = new ArrayList<Conversation>();
    final List<Message> messages = new ArrayList<Message>();

    final List<Group> groups = new ArrayList<Group>();

    final List<Letter> letters = new ArrayList<Letter>();

    /** upload number -> bytes */
    final Map<Integer, byte[]> uploads = new HashMap<Integer, byte[]>();
    private int nextUpload = 1;

    int newId() {
        return nextId++;
    }

    /** Keeps the bytes and answers the path they are served at, e.g. "/uploads/3.jpg". */
    String addUpload(byte[] bytes) {
        int n = nextUpload++;
        uploads.put(n, bytes);
        return "/uploads/" + n + ".jpg";
    }

    User user(int id) {
        return users.get(id);
    }

    User userByName(String name) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(name))
                return u;
        }
        return null;
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email))
                return u;
        }
        return null;
    }

    static String pair(int a, int b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    boolean friends(int a, int b) {
        return friendships.contains(pair(a, b));
    }

    boolean blocked(int blocker, int blocked) {
        return blocks.contains(blocker + ">" + blocked);
    }

    boolean blockedEither(int a, int b) {
        return blocked(a, b) || blocked(b, a);
    }

    FriendRequest request(int from, int to) {
        for (FriendRequest r : requests) {
            if (r.fromId == from && r.toId == to)
                return r;
        }
        return null;
    }

    void dropRequests(int a, int b) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            FriendRequest r = requests.get(i);
            if ((r.fromId == a && r.toId == b) || (r.fromId == b && r.toId == a))
                requests.remove(i);
        }
    }

    int friendsCount(int userId) {
        int n = 0;
        for (String p : friendships) {
            String[] ab = p.split(":");
            if (Integer.parseInt(ab[0]) == userId || Integer.parseInt(ab[1]) == userId)
                n++;
        }
        return n;
    }

    /** Whether viewer may see what owner posts: not blocked either way, and owner public or a friend. */
    boolean canSee(int viewer, User owner) {
        if (viewer == owner.id)
            return true;
        if (blockedEither(viewer, owner.id))
            return false;
        return owner.isPrivate == 0 || friends(viewer, owner.id);
    }

    Post post(int id) {
        for (Post p : posts) {
            if (p.id == id)
                return p;
        }
        return null;
    }

    Comment comment(int id) {
        for (Comment c : comments) {
            if (c.id == id)
                return c;
        }
        return null;
    }

    Reply reply(int id) {
        for (Reply r : replies) {
            if (r.id == id)
                return r;
        }
        return null;
    }

    int commentsCount(int postId) {
        int n = 0;
        for (Comment c : comments) {
            if (c.postId == postId)
                n++;
        }
        return n;
    }

    int repliesCount(int commentId) {
        int n = 0;
        for (Reply r : replies) {
            if (r.commentId == commentId)
                n++;
        }
        return n;
    }

    void removePost(Post p) {
        posts.remove(p);
        for (int i = comments.size() - 1; i >= 0; i--) {
            if (comments.get(i).postId == p.id)
                removeComment(comments.get(i));
        }
    }

    void removeComment(Comment c) {
        comments.remove(c);
        for (int i = replies.size() - 1; i >= 0; i--) {
            if (replies.get(i).commentId == c.id)
                replies.remove(i);
        }
    }

    Conversation conversation(int id) {
        for (Conversation c : conversations) {
            if (c.id == id)
                return c;
        }
        return null;
    }

    Conversation conversationBetween(int a, int b) {
        for (Conversation c : conversations) {
            if (c.has(a) && c.has(b))
                return c;
        }
        return null;
    }

    Message message(int id) {
        for (Message m : messages) {
            if (m.id == id)
                return m;
        }
        return null;
    }

    Message lastMessage(int conversationId) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).conversationId == conversationId)
                return messages.get(i);
        }
        return null;
    }

    void removeConversation(Conversation c) {
        conversations.remove(c);
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).conversationId == c.id)
                messages.remove(i);
        }
    }

    int unreadMessages(int userId) {
        int n = 0;
        for (Message m : messages) {
            Conversation c = conversation(m.conversationId);
            if (!m.read && m.senderId != userId && c != null && c.has(userId))
                n++;
        }
        return n;
    }

    /** Unread notifications plus pending friend requests, the number the app shows as a badge. */
    int notiCount(int userId) {
        int n = 0;
        for (Notification x : notifications) {
            if (x.toUserId == userId && !x.read)
                n++;
        }
        for (FriendRequest r : requests) {
            if (r.toId == userId)
                n++;
        }
        return n;
    }

    Group group(int id) {
        for (Group g : groups) {
            if (g.id == id)
                return g;
        }
        return null;
    }

    /** Forgets a user and everything that refers to them. Answers the groups they were in. */
    List<Group> removeUser(User u) {
        users.remove(u.id);
        List<String> dead = new ArrayList<String>();
        for (Map.Entry<String, Integer> e : tokens.entrySet()) {
            if (e.getValue() == u.id)
                dead.add(e.getKey());
        }
        for (String t : dead) {
            tokens.remove(t);
            tokenExpiry.remove(t);
        }
        resetCodes.remove(u.email.toLowerCase());
        for (int i = posts.size() - 1; i >= 0; i--) {
            if (posts.get(i).userId == u.id)
                removePost(posts.get(i));
        }
        for (int i = comments.size() - 1; i >= 0; i--) {
            if (comments.get(i).userId == u.id)
                removeComment(comments.get(i));
        }
        for (int i = replies.size() - 1; i >= 0; i--) {
            if (replies.get(i).userId == u.id)
                replies.remove(i);
        }
        for (String p : new ArrayList<String>(friendships)) {
            String[] ab = p.split(":");
            if (Integer.parseInt(ab[0]) == u.id || Integer.parseInt(ab[1]) == u.id)
                friendships.remove(p);
        }
        for (String b : new ArrayList<String>(blocks)) {
            String[] ab = b.split(">");
            if (Integer.parseInt(ab[0]) == u.id || Integer.parseInt(ab[1]) == u.id)
                blocks.remove(b);
        }
        for (String h : new ArrayList<String>(hiddenPosts)) {
            if (h.startsWith(u.id + ">"))
                hiddenPosts.remove(h);
        }
        for (int i = requests.size() - 1; i >= 0; i--) {
            FriendRequest r = requests.get(i);
            if (r.fromId == u.id || r.toId == u.id)
                requests.remove(i);
        }
        for (int i = notifications.size() - 1; i >= 0; i--) {
            Notification n = notifications.get(i);
            if (n.toUserId == u.id || n.fromUserId == u.id)
                notifications.remove(i);
        }
        for (int i = conversations.size() - 1; i >= 0; i--) {
            if (conversations.get(i).has(u.id))
                removeConversation(conversations.get(i));
        }
        List<Group> left = new ArrayList<Group>();
        for (Group g : groups) {
            if (g.members.remove(Integer.valueOf(u.id)))
                left.add(g);
        }
        return left;
    }

    /** The server's own consultation groups and their members, made at start. */
    void seed() {
        long now = System.currentTimeMillis();
        String[][] people = {
                {"dr_sara", "sara@consult.example", "Family counsellor, ten years of practice."},
                {"dr_omar", "omar@consult.example", "Physician, answers general health questions."},
                {"lina_nutrition", "lina@consult.example", "Dietitian and nutrition coach."},
                {"adam_careers", "adam@consult.example", "Career adviser for students and graduates."},
                {"huda_law", "huda@consult.example", "Lawyer, family and labour law."}
        };
        List<User> made = new ArrayList<User>();
        for (String[] p : people) {
            User u = new User();
            u.id = newId();
            u.username = p[0];
            u.email = p[1];
            u.password = "consult123";
            u.about = p[2];
            u.createdAt = now;
            users.put(u.id, u);
            made.add(u);
        }
        String[][] titles = {
                {"Family counselling", "الاستشارات الأسرية"},
                {"Health and nutrition", "الصحة والتغذية"},
                {"Careers and law", "المهن والقانون"}
        };
        int[][] members = {{0, 4}, {1, 2}, {3, 4}};
        for (int i = 0; i < titles.length; i++) {
            Group g = new Group();
            g.id = newId();
            g.titleEn = titles[i][0];
            g.titleAr = titles[i][1];
            for (int m : members[i])
                g.members.add(made.get(m).id);
            groups.add(g);
        }
    }
}
