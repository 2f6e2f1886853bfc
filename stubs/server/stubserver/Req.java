// Stand-in for the app's web backend, written from the client's calls (JsonParser and its
// callers); it is not the real server.
package stubserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/** One form POST: its decoded parameters and the state it acts on. */
final class Req {
    final Map<String, String> params;
    final State s;

    Req(Map<String, String> params, State s) {
        this.params = params;
        this.s = s;
    }

    /** Parses an application/x-www-form-urlencoded body (UTF-8). */
    static Map<String, String> parseForm(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    boolean has(String key) {
        return params.containsKey(key);
    }

    /** The parameter, or "" when it is missing. */
    String p(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    /** The parameter as an int, or 0 when it is missing or not a number. */
    int i(String key) {
        try {
            return Integer.parseInt(p(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A free-text field the client URLEncoder.encodes before the form encoding
     * (findFriendModeText, commentText, msgText): decoded once more here.
     */
    String text(String key) {
        return decode(p(key));
    }

    /** The user named by [uid] whose [token] matches, marked as seen now; null otherwise. */
    State.User user() {
        return user("uid");
    }

    /** Same as user(), with the user id under another key (e.g. "my" in the friend actions). */
    State.User user(String uidKey) {
        State.User u = s.users.get(i(uidKey));
        if (u == null || !u.tokens.contains(p("token"))) return null;
        u.lastSeen = s.now();
        return u;
    }

    /** The authenticated [uid], or 0 for an anonymous caller (used for per-user status). */
    int uid() {
        State.User u = user();
        return u == null ? 0 : u.id;
    }
}
