// Stand-in for the game's score and update server (net ranking and update information), which cannot be had here.
// A small HTTP server on loopback. The game keeps its own URLs (http://scores.example/shisen/...); the JVM's
// http.proxyHost/http.proxyPort point them here, so requests arrive in proxy form and are routed on the path's
// last segment. Every answer is computed from what was received and kept in memory.
//
//   rankingreg.php?app=Shisen_<stage+1>&score=<code>&id=<id>[&comment=<%xx bytes, UTF-8>]&ver=1
//     score: the game's check code (GameView generateCode) of the score; a score of -1 only views the table.
//     reply: OK|<own rank>|<rank is shared 0/1>|<own rank among the latest 100>|<players>|<top1>|<top2>|<top3>|<id>
//            (ranks 0 when the player is unknown, an empty top entry is -80000, id is the player's id in the table)
//     a bad request or a code that does not check out: NG
//   update.php?app=Shisen&ver=<version>
//     reply: OK|<date, days since 1970-01-01>|<latest version>|<notice 1>|<link 1>|...   (up to ten notices)
package jp.ralrerel.shisen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    private static final int EMPTY = -80000;   // the game's mark for an empty score entry

    private final HttpServer server;
    private final Map<String, Map<Integer, Entry>> tables = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int nextId = 1;
    private long sequence;
    private int updateDate = -1;
    private int updateVersion;
    private String[] notices = new String[0];

    private static class Entry {
        final int id;
        int score;
        String comment = "";
        long seq;

        Entry(int id, int score) {
            this.id = id;
            this.score = score;
        }
    }

    public ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** What update.php answers: date (days since 1970-01-01), latest version, then notice, link, notice, link, ... */
    public synchronized void setUpdateInfo(int date, int version, String... noticeAndLink) {
        if (noticeAndLink.length % 2 != 0 || noticeAndLink.length > 20) {
            throw new IllegalArgumentException("up to ten notice/link pairs");
        }
        updateDate = date;
        updateVersion = version;
        notices = noticeAndLink.clone();
    }

    /** The requests received so far, as path?query. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** The comment kept for a player of a table ("Shisen_1" ...), or null when there is no such player. */
    public synchronized String getComment(String app, int id) {
        Map<Integer, Entry> table = tables.get(app);
        Entry e = table == null ? null : table.get(id);
        return e == null ? null : e.comment;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // A proxy request carries the absolute URI; the path is all that matters.
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String body;
        int status = 200;
        synchronized (this) {
            requests.add(query == null ? path : path + "?" + query);
            Map<String, String> params = parse(query);
            if (name.equals("rankingreg.php")) {
                body = ranking(params);
            } else if (name.equals("update.php")) {
                body = updateInfo();
            } else {
                status = 404;
                body = "";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    params.put(key, URLDecoder.decode(value, "UTF-8"));
                } catch (IllegalArgumentException | IOException e) {
                    params.put(key, null);
                }
            }
        }
        return params;
    }

    private String ranking(Map<String, String> params) {
        String app = params.get("app");
        Integer score = decodeScore(params.get("score"));
        int id;
        try {
            id = Integer.parseInt(params.getOrDefault("id", "0"));
        } catch (NumberFormatException e) {
            return "NG";
        }
        if (app == null || app.isEmpty() || score == null) {
            return "NG";
        }
        Map<Integer, Entry> table = tables.computeIfAbsent(app, k -> new HashMap<>());
        Entry me = table.get(id);
        // -1 asks for the table only.
        if (score != -1) {
            if (me == null) {
                me = new Entry(nextId++, score);
                table.put(me.id, me);
            } else if (score > me.score) {
                me.score = score;
            }
            me.seq = ++sequence;
            String comment = params.get("comment");
            if (comment != null && !comment.isEmpty()) {
                me.comment = comment;
            }
        }

        List<Entry> byScore = new ArrayList<>(table.values());
        byScore.sort((a, b) -> a.score != b.score ? Integer.compare(b.score, a.score) : Long.compare(a.seq, b.seq));
        List<Entry> recent = new ArrayList<>(table.values());
        recent.sort((a, b) -> Long.compare(b.seq, a.seq));
        recent = recent.subList(0, Math.min(100, recent.size()));

        int rank = 0;
        int shared = 0;
        int recentRank = 0;
        if (me != null) {
            rank = 1;
            for (Entry e : table.values()) {
                if (e.score > me.score) {
                    rank++;
                } else if (e != me && e.score == me.score) {
                    shared = 1;
                }
            }
            if (recent.contains(me)) {
                recentRank = 1;
                for (Entry e : recent) {
                    if (e.score > me.score) {
                        recentRank++;
                    }
                }
            }
        }
        StringBuilder reply = new StringBuilder("OK|");
        reply.append(rank).append('|').append(shared).append('|').append(recentRank).append('|').append(table.size());
        for (int i = 0; i < 3; i++) {
            reply.append('|').append(i < byScore.size() ? byScore.get(i).score : EMPTY);
        }
        reply.append('|').append(me == null ? 0 : me.id);
        return reply.toString();
    }

    /**
     * Undoes the game's score code: s "DY" lead multiplier product offset(2) tail "XU" c, where
     * product = (score * 2 + offset) * multiplier and s, c are the last digit and the rest of the
     * digit sum of the body. Null when the code does not check out.
     */
    static Integer decodeScore(String code) {
        if (code == null) {
            return null;
        }
        int dy = code.indexOf("DY");
        int xu = code.lastIndexOf("XU");
        if (dy < 0 || xu < dy + 2) {
            return null;
        }
        String body = code.substring(dy + 2, xu);
        if (body.length() < 6) {
            return null;
        }
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum += body.charAt(i) - '0';
        }
        try {
            if (Integer.parseInt(code.substring(0, dy)) != sum % 10
                    || Integer.parseInt(code.substring(xu + 2)) != sum / 10) {
                return null;
            }
            int multiplier = Integer.parseInt(body.substring(1, 2));
            long product = Long.parseLong(body.substring(2, body.length() - 3));
            int offset = Integer.parseInt(body.substring(body.length() - 3, body.length() - 1));
            if (multiplier == 0 || product % multiplier != 0 || (product / multiplier - offset) % 2 != 0) {
                return null;
            }
            return (int) ((product / multiplier - offset) / 2);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String updateInfo() {
        int date = updateDate >= 0 ? updateDate : (int) (System.currentTimeMillis() / 86400000L);
        StringBuilder reply = new StringBuilder("OK|");
        reply.append(date).append('|').append(updateVersion);
        for (String s : notices) {
            reply.append('|').append(s);
        }
        return reply.toString();
    }
}
