/*
 * Stand-in for twitter.com's old XML API (HTTP Basic authentication), not the
 * real service: it keeps users and statuses in memory and answers the requests
 * that Ralnolor makes, as the HTTP proxy that the program is pointed at, so the
 * program's http://twitter.com/... addresses stay as written.
 *
 *   java stubs/TwitterStub.java PORT name:password[:protected] ...
 *   http_proxy=http://localhost:PORT application/target/ralnolor/bin/ralnolor
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class TwitterStub {

    static class Status {
        long id;
        String user, text, source;
        Date created;
    }
    static final Map<String, String> passwords = new LinkedHashMap<>();
    static final List<String> protectedUsers = new ArrayList<>();
    static final List<Status> statuses = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        for (int i = 1; i < args.length; i++) {
            String[] u = args[i].split(":");
            passwords.put(u[0], u[1]);
            if (u.length > 2 && u[2].equals("protected")) {
                protectedUsers.add(u[0]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", TwitterStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("TwitterStub listening on " + args[0]);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            answer(ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static synchronized void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String user = authenticated(ex);
        Matcher m;
        if (path.equals("/account/verify_credentials")) {
            text(ex, user == null ? 401 : 200, "text/plain", user == null ? "Could not authenticate you." : "Authorized");
        } else if (path.equals("/statuses/friends_timeline.xml")) {
            if (user == null) {
                text(ex, 401, "text/plain", "Could not authenticate you.");
                return;
            }
            Date since = new Date(0);
            String query = ex.getRequestURI().getRawQuery();
            if (query != null && query.startsWith("since=")) {
                try {
                    since = format("EEE, d MMM yyyy HH:mm:ss z").parse(URLDecoder.decode(query.substring(6), "UTF-8"));
                } catch (java.text.ParseException e) {
                    text(ex, 400, "text/plain", "Bad since.");
                    return;
                }
            }
            StringBuilder sb = new StringBuilder("<statuses type=\"array\">\n");
            for (int i = statuses.size() - 1; i >= 0; i--) {
                if (statuses.get(i).created.after(since)) {
                    sb.append(xml(statuses.get(i)));
                }
            }
            xmlAnswer(ex, sb.append("</statuses>\n").toString());
        } else if ((m = Pattern.compile("/statuses/show/(\\d+)\\.xml").matcher(path)).matches()) {
            Status s = find(Long.parseLong(m.group(1)));
            if (s == null) {
                text(ex, 404, "text/plain", "No status found with that ID.");
            } else if (protectedUsers.contains(s.user) && user == null) {
                text(ex, 401, "text/plain", "Could not authenticate you.");
            } else {
                xmlAnswer(ex, xml(s));
            }
        } else if (path.equals("/statuses/update.xml") && ex.getRequestMethod().equals("POST")) {
            if (user == null) {
                text(ex, 401, "text/plain", "Could not authenticate you.");
                return;
            }
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            Status s = new Status();
            s.id = statuses.isEmpty() ? 1 : statuses.get(statuses.size() - 1).id + 1;
            s.user = user;
            s.text = form.getOrDefault("status", "");
            s.source = form.getOrDefault("source", "web");
            s.created = new Date(System.currentTimeMillis() / 1000 * 1000);
            statuses.add(s);
            xmlAnswer(ex, xml(s));
        } else if ((m = Pattern.compile("/([-_a-zA-Z0-9]+)\\.png").matcher(path)).matches()) {
            // Any name gets a drawn image, including names that have no account here, while
            // twitter.com serves the picture each user uploaded.
            send(ex, 200, "image/png", icon(m.group(1)));
        } else if ((m = Pattern.compile("/([-_a-zA-Z0-9]+)(/with_friends)?").matcher(path)).matches()
                && passwords.containsKey(m.group(1))) {
            // ユーザーのページ、またはそのユーザーと友達(全員)のページ。
            StringBuilder sb = new StringBuilder("<html><body><h1>" + m.group(1) + "</h1>\n<ol>\n");
            for (int i = statuses.size() - 1; i >= 0; i--) {
                Status s = statuses.get(i);
                // The with_friends page lists all users' statuses, since this server keeps no
                // record of who follows whom.
                if (m.group(2) != null || s.user.equals(m.group(1))) {
                    sb.append("<li id=\"status_").append(s.id).append("\"><b>").append(s.user).append("</b> ")
                            .append(escape(s.text)).append("</li>\n");
                }
            }
            text(ex, 200, "text/html", sb.append("</ol>\n</body></html>\n").toString());
        } else {
            text(ex, 404, "text/plain", "Not found.");
        }
    }

    /** The user that the request's Basic authentication names, or null. */
    static String authenticated(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String[] np = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return np.length == 2 && np[1].equals(passwords.get(np[0])) ? np[0] : null;
    }

    static Status find(long id) {
        for (Status s : statuses) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A status as twitter.com wrote it: its text HTML-escaped, then escaped again as XML. */
    static String xml(Status s) {
        String u = s.user;
        return "<status>\n<created_at>" + format("EEE MMM d HH:mm:ss Z yyyy").format(s.created) + "</created_at>\n"
                + "<id>" + s.id + "</id>\n<text>" + escape(escape(s.text)) + "</text>\n<source>" + escape(s.source) + "</source>\n"
                + "<user>\n<id>" + (new ArrayList<>(passwords.keySet()).indexOf(u) + 1) + "</id>\n<name>" + u + "</name>\n"
                + "<screen_name>" + u + "</screen_name>\n<location></location>\n<description></description>\n"
                + "<profile_image_url>http://twitter.com/" + u + ".png</profile_image_url>\n"
                + "<uri>http://twitter.com/" + u + "</uri>\n<protected>" + protectedUsers.contains(u) + "</protected>\n"
                + "</user>\n</status>\n";
    }

    /** The user's profile image: their initial on a colour drawn from their name. */
    static byte[] icon(String name) throws IOException {
        BufferedImage bi = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xffffff).darker());
        g.fillRect(0, 0, 48, 48);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
        g.drawString(name.substring(0, 1).toUpperCase(), 12, 38);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(bi, "png", out);
        return out.toByteArray();
    }

    static void xmlAnswer(HttpExchange ex, String body) throws IOException {
        text(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
    }

    static void text(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
