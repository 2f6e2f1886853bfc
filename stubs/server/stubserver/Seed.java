// Stand-in for the app's web backend, written from the client's calls (JsonParser and its
// callers); it is not the real server.
package stubserver;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the seed file (format: the # comment at the top of stubs/server/seed.txt) into a new
 * State. The file is the system property stubserver.seed, else stubs/server/seed.txt relative to
 * the working directory, else the classpath resource /seed.txt.
 */
final class Seed {
    private static final List<String> ENTITIES = Arrays.asList("user", "anime", "episode", "character", "author", "news");

    static State load() throws IOException {
        String prop = System.getProperty("stubserver.seed");
        Path file = Paths.get(prop != null ? prop : "stubs/server/seed.txt");
        List<String> lines;
        if (prop != null || Files.exists(file)) {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } else {
            InputStream in = Seed.class.getResourceAsStream("/seed.txt");
            if (in == null) throw new FileNotFoundException(file.toAbsolutePath().toString());
            lines = new ArrayList<>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) lines.add(l);
            }
        }
        State s = new State();
        // Entities first, then the records that refer to them.
        for (int pass = 0; pass < 2; pass++) {
            for (int n = 0; n < lines.size(); n++) {
                String line = lines.get(n).trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                if (ENTITIES.contains(f[0]) != (pass == 0)) continue;
                try {
                    record(s, f);
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("seed line " + (n + 1) + ": " + line + " (" + e + ")", e);
                }
            }
        }
        s.sortWall();
        return s;
    }

    private static void record(State s, String[] f) {
        switch (f[0]) {
            case "user": {
                State.User u = new State.User();
                u.id = num(f[1]);
                u.nick = f[2];
                u.password = f[3];
                u.sex = f[4];
                u.kraj = f[5];
                u.mesto = f[6];
                u.avatar = f[7].equals("1");
                u.alwaysOnline = f[8].equals("online");
                u.lastSeen = u.alwaysOnline ? s.now() : time(s, f[8]);
                s.setLocation(u, f[9]);
                u.findMode = f[10].equals("1");
                u.findText = rest(f, 11);
                s.users.put(u.id, u);
                break;
            }
            case "anime": {
                State.Anime a = new State.Anime();
                a.id = num(f[1]);
                a.name = f[2];
                a.nazev = f[3];
                a.type = f[4];
                a.rok1 = year(f[5]);
                a.rok2 = year(f[6]);
                a.epizody = f[7];
                a.cas = f[8];
                a.airing = f[9].equals("1");
                for (String g : f[10].split(",")) {
                    int i = Arrays.asList(State.GENRES).indexOf(g.trim());
                    if (i < 0) throw new IllegalArgumentException("unknown genre " + g);
                    a.genres[i] = true;
                }
                a.popis = rest(f, 11);
                s.anime.put(a.id, a);
                break;
            }
            case "episode": {
                State.Episode e = new State.Episode();
                e.id = num(f[1]);
                e.animeId = num(f[2]);
                e.cislo = f[3];
                e.nazev = f[4];
                e.doba = f[5];
                s.episodes.put(e.id, e);
                break;
            }
            case "character": {
                State.Postava c = new State.Postava();
                c.id = num(f[1]);
                c.jmeno = f[2];
                c.prezdivka = f[3];
                c.sex = f[4];
                c.druh = f[5];
                c.vek = f[6];
                c.narozeni = f[7];
                c.vyska = f[8];
                c.vaha = f[9];
                c.tag = f[10];
                c.text = rest(f, 11);
                s.characters.put(c.id, c);
                break;
            }
            case "author": {
                State.Author a = new State.Author();
                a.id = num(f[1]);
                a.jmeno = f[2];
                a.prezdivka = f[3];
                a.pohlavi = f[4];
                a.narozeni = f[5];
                a.narodnost = f[6];
                a.studio = f[7].equals("1");
                a.bio = rest(f, 8);
                s.authors.put(a.id, a);
                break;
            }
            case "news": {
                State.News n = new State.News();
                n.id = num(f[1]);
                n.time = time(s, f[2]);
                n.cover = f[3];
                n.url = f[4];
                n.title = f[5];
                n.text = rest(f, 6);
                s.news.add(n);
                break;
            }
            case "friend":
                s.addEdge(user(s, f[1]).id, user(s, f[2]).id);
                break;
            case "hide":
                s.hidden.put(user(s, f[1]).id, user(s, f[2]).id, true);
                break;
            case "role":
                s.roles.add(link(s.anime.containsKey(num(f[1])) && s.characters.containsKey(num(f[2])), f, f[3]));
                break;
            case "staff":
                s.staff.add(link(s.anime.containsKey(num(f[1])) && s.authors.containsKey(num(f[2])), f, f[3]));
                break;
            case "seiyuu":
                s.seiyuu.add(link(s.characters.containsKey(num(f[1])) && s.authors.containsKey(num(f[2])), f, ""));
                break;
            case "related":
                s.related.add(link(s.anime.containsKey(num(f[1])) && s.anime.containsKey(num(f[2])), f, rest(f, 3)));
                break;
            case "alist":
                check(s.setAnimeState(user(s, f[1]), num(f[2]), f[3].charAt(0), time(s, f[4])));
                break;
            case "arank":
                check(s.rankAnime(user(s, f[1]), num(f[2]), num(f[3]), time(s, f[4])));
                break;
            case "watched":
                check(s.episodes.containsKey(num(f[2])));
                s.watched.put(user(s, f[1]).id, num(f[2]), time(s, f[3]));
                break;
            case "clist":
                check(s.setCharState(user(s, f[1]), num(f[2]), f[3].charAt(0), time(s, f[4])));
                break;
            case "crank":
                check(s.rankCharacter(user(s, f[1]), num(f[2]), num(f[3]), time(s, f[4])));
                break;
            case "trank":
                check(s.rankAuthor(user(s, f[1]), num(f[2]), num(f[3]), time(s, f[4])));
                break;
            case "comment": {
                State.Comment c = new State.Comment();
                c.id = num(f[1]);
                c.type = f[2].charAt(0);
                c.itemId = num(f[3]);
                c.uid = user(s, f[4]).id;
                c.time = time(s, f[5]);
                c.text = rest(f, 6);
                s.comments.add(c);
                s.nextCommentId = Math.max(s.nextCommentId, c.id + 1);
                s.onComment(s.users.get(c.uid), c.type, c.itemId, c.text, c.time);
                break;
            }
            case "message": {
                State.Message m = new State.Message();
                m.id = num(f[1]);
                m.from = user(s, f[2]).id;
                m.to = user(s, f[3]).id;
                m.read = f[4].equals("1");
                m.time = time(s, f[5]);
                m.text = rest(f, 6);
                s.messages.add(m);
                s.nextMessageId = Math.max(s.nextMessageId, m.id + 1);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    private static int num(String v) {
        return Integer.parseInt(v.trim());
    }

    /** Fields i.. joined back with '|' (so a last text field may contain '|'). */
    private static String rest(String[] f, int i) {
        return String.join("|", Arrays.copyOfRange(f, i, f.length));
    }

    private static State.User user(State s, String id) {
        State.User u = s.users.get(num(id));
        if (u == null) throw new IllegalArgumentException("no user " + id);
        return u;
    }

    private static State.Link link(boolean exists, String[] f, String info) {
        check(exists);
        return new State.Link(num(f[1]), num(f[2]), info);
    }

    private static void check(boolean ok) {
        if (!ok) throw new IllegalArgumentException("unknown id or state");
    }

    /** "90" or "90m" minutes ago, "3h" hours ago, "2d" days ago. */
    private static long time(State s, String v) {
        v = v.trim();
        long unit = 60_000L;
        if (v.endsWith("h")) unit = 3600_000L;
        if (v.endsWith("d")) unit = 24 * 3600_000L;
        if (!Character.isDigit(v.charAt(v.length() - 1))) v = v.substring(0, v.length() - 1);
        return s.now() - Long.parseLong(v) * unit;
    }

    /** A year, "0", or Y / Y+n / Y-n relative to the current year. */
    private static int year(String v) {
        v = v.trim();
        if (!v.startsWith("Y")) return num(v);
        return State.year() + (v.length() == 1 ? 0 : Integer.parseInt(v.substring(1).replace("+", "")));
    }
}
