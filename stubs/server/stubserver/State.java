// Stand-in for the app's web backend, written from the client's calls (JsonParser and its
// callers); it is not the real server.
package stubserver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Everything the stand-in knows, in memory, plus the computations several areas share: per-user
 * status chars, community ratings, JSON rows, and wall entries written on rank/list/comment
 * changes. Actions run one at a time under this object's lock (see Server).
 */
final class State {
    /** The 13 genre flags of the browse filter, in the client's order. */
    static final String[] GENRES = {"Akční", "Dobrodružné", "Fantasy", "Komedie", "Mecha", "Magie",
            "Romantika", "Sci-fi", "Sex", "Seinen", "Shounen", "Současnost", "Tragédie"};
    /** Anime types (zpracovani), in the order of the animelist filter flags 6..12. */
    static final String[] ANIME_TYPES = {"TV Série", "Film", "OVA", "Web", "TV Speciál", "Music video", "Jiné"};
    /** Animelist states: client index 0..4 = char = label. */
    static final String ANIME_STATES = "zrcpd";
    static final String[] ANIME_STATE_NAMES = {"Zhlédnuto", "Rozkoukáno", "Chci vidět", "Pozastaveno", "Zahozeno"};
    /** Characterlist states: client index 0..3 = char = label. */
    static final String CHAR_STATES = "flnd";
    static final String[] CHAR_STATE_NAMES = {"Nejoblíbenější", "Líbí se mi", "Nelíbí se mi", "Nesnáším"};

    /** A user counts as online when seen within this time. */
    static final long ONLINE_MS = 90_000L;
    /** "Recently" for the rate-this-anime notification. */
    static final long RECENT_MS = 7L * 24 * 3600_000L;
    static final int WALL_PAGE = 10;
    /** Wall item types (the client opens anime for 2/10/15, characters for 3/11/16). */
    static final int W_ANIME_RANK = 2, W_CHAR_RANK = 3, W_AUTHOR_RANK = 4, W_ANIME_LIST = 10,
            W_CHAR_LIST = 11, W_ANIME_COMMENT = 15, W_CHAR_COMMENT = 16, W_AUTHOR_COMMENT = 17;

    static final class User {
        int id;
        String nick, password, sex, kraj, mesto;
        /** true = own avatar image (/avatar/<nick>.jpg), else a placeholder by sex. */
        boolean avatar;
        /** Seed users marked "online" count as online all the time. */
        boolean alwaysOnline;
        long lastSeen;
        boolean hasLoc;
        double lat, lon;
        boolean findMode;
        String findText = "";
        final Set<String> tokens = new HashSet<>();
    }

    static final class Anime {
        int id, rok1, rok2;
        /** name = nazevJaponsky (shown everywhere), nazev = the share-text title. */
        String name, nazev, type, epizody, cas, popis;
        boolean airing;
        final boolean[] genres = new boolean[GENRES.length];
    }

    static final class Episode {
        int id, animeId;
        String cislo, nazev, doba;
    }

    static final class Postava {
        int id;
        String jmeno, prezdivka, sex, druh, vek, narozeni, vyska, vaha, tag, text;
    }

    static final class Author {
        int id;
        String jmeno, prezdivka, pohlavi, narozeni, narodnost, bio;
        boolean studio;
    }

    /** A link a -> b with a role code or label. */
    static final class Link {
        final int a, b;
        final String info;

        Link(int a, int b, String info) {
            this.a = a;
            this.b = b;
            this.info = info;
        }
    }

    /** A list state char with the time it was set. */
    static final class Mark {
        final char state;
        final long time;

        Mark(char state, long time) {
            this.state = state;
            this.time = time;
        }
    }

    static final class Comment {
        int id, itemId, uid;
        /** 'a' anime, 'p' character, 't' author. */
        char type;
        long time;
        String text;
    }

    static final class Message {
        int id, from, to;
        boolean read;
        long time;
        String text;
    }

    static final class News {
        int id;
        long time;
        String cover, url, title, text;
    }

    static final class WallEntry {
        int id, type, uid, itemId;
        char idType;
        long time;
        String title, more;
    }

    /** Per-user values keyed by item id: uid -> (item id -> value). */
    static final class PerUser<V> {
        final Map<Integer, Map<Integer, V>> byUser = new TreeMap<>();

        V get(int uid, int id) {
            return of(uid).get(id);
        }

        void put(int uid, int id, V v) {
            byUser.computeIfAbsent(uid, k -> new LinkedHashMap<>()).put(id, v);
        }

        V remove(int uid, int id) {
            Map<Integer, V> m = byUser.get(uid);
            return m == null ? null : m.remove(id);
        }

        /** item id -> value for one user (empty when none). */
        Map<Integer, V> of(int uid) {
            Map<Integer, V> m = byUser.get(uid);
            return m == null ? Collections.<Integer, V>emptyMap() : m;
        }

        /** uid -> value for one item. */
        Map<Integer, V> item(int id) {
            Map<Integer, V> out = new TreeMap<>();
            for (Map.Entry<Integer, Map<Integer, V>> e : byUser.entrySet())
                if (e.getValue().containsKey(id)) out.put(e.getKey(), e.getValue().get(id));
            return out;
        }
    }

    final Map<Integer, User> users = new TreeMap<>();
    final Map<Integer, Anime> anime = new TreeMap<>();
    final Map<Integer, Episode> episodes = new TreeMap<>();
    final Map<Integer, Postava> characters = new TreeMap<>();
    final Map<Integer, Author> authors = new TreeMap<>();
    /** anime -> character, info "1" main / "2" minor / "3" other. */
    final List<Link> roles = new ArrayList<>();
    /** anime -> author, info = role code 2,3,4,5,7,8,9,10. */
    final List<Link> staff = new ArrayList<>();
    /** character -> author (voice actor), info "". */
    final List<Link> seiyuu = new ArrayList<>();
    /** anime -> anime, info "" (top), "Podobná anime", or another label. */
    final List<Link> related = new ArrayList<>();
    /** Friendship edges from -> to: one edge is a request, both edges a friendship. */
    final Map<Integer, Set<Integer>> edges = new HashMap<>();
    final PerUser<Mark> animeList = new PerUser<>();
    final PerUser<Mark> charList = new PerUser<>();
    final PerUser<Integer> animeRank = new PerUser<>();
    final PerUser<Integer> charRank = new PerUser<>();
    final PerUser<Integer> authorRank = new PerUser<>();
    /** uid -> episode id -> time watched. */
    final PerUser<Long> watched = new PerUser<>();
    /** uid -> friend id -> true: uid hides its position from that friend. */
    final PerUser<Boolean> hidden = new PerUser<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final List<News> news = new ArrayList<>();
    /** Ascending by id (= by time). */
    final List<WallEntry> wall = new ArrayList<>();
    int nextCommentId = 1, nextMessageId = 1, nextWallId = 101;

    long now() {
        return System.currentTimeMillis();
    }

    static int year() {
        return LocalDate.now().getYear();
    }

    /** Display date and time, e.g. "5.1.2024 14:03". */
    static String date(long t) {
        return DateTimeFormatter.ofPattern("d.M.yyyy HH:mm").format(Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()));
    }

    /** Display date, e.g. "5.1.2024". */
    static String day(long t) {
        return DateTimeFormatter.ofPattern("d.M.yyyy").format(Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()));
    }

    // ---- users, friendship, position

    User byNick(String nick) {
        for (User u : users.values()) if (u.nick.equals(nick)) return u;
        return null;
    }

    String newToken(User u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        u.tokens.add(t);
        return t;
    }

    static boolean male(User u) {
        return "muž".equals(u.sex);
    }

    /** The avatar string of login/wall/profile: the nick for an own image, else "male"/"female". */
    static String avatarName(User u) {
        return u.avatar ? u.nick : male(u) ? "male" : "female";
    }

    /** Czech past tense by sex: verb(u, "ohodnotil") gives "ohodnotil" or "ohodnotila". */
    static String verb(User u, String masculine) {
        return male(u) ? masculine : masculine + "a";
    }

    boolean edge(int from, int to) {
        Set<Integer> s = edges.get(from);
        return s != null && s.contains(to);
    }

    void addEdge(int from, int to) {
        edges.computeIfAbsent(from, k -> new TreeSet<>()).add(to);
    }

    void removeEdge(int from, int to) {
        Set<Integer> s = edges.get(from);
        if (s != null) s.remove(to);
    }

    boolean friends(int a, int b) {
        return edge(a, b) && edge(b, a);
    }

    /** Mutual friends of uid. */
    List<User> friendsOf(int uid) {
        List<User> out = new ArrayList<>();
        for (User u : users.values()) if (friends(uid, u.id)) out.add(u);
        return out;
    }

    /** Users with a pending request to uid (edge x -> uid only). */
    List<User> requestsTo(int uid) {
        List<User> out = new ArrayList<>();
        for (User u : users.values()) if (edge(u.id, uid) && !edge(uid, u.id)) out.add(u);
        return out;
    }

    boolean online(User u) {
        return u.alwaysOnline || now() - u.lastSeen < ONLINE_MS;
    }

    /** Stores "lat lon" (the client's myLocation); a malformed value is ignored. */
    void setLocation(User u, String latLon) {
        String[] p = latLon.trim().split(" +");
        if (p.length != 2) return;
        try {
            double lat = Double.parseDouble(p[0]), lon = Double.parseDouble(p[1]);
            u.lat = lat;
            u.lon = lon;
            u.hasLoc = true;
        } catch (NumberFormatException e) {
            // keep the old position
        }
    }

    /** "lat lon" of a user with a position. */
    static String loc(User u) {
        return u.lat + " " + u.lon;
    }

    boolean hides(int owner, int viewer) {
        return Boolean.TRUE.equals(hidden.get(owner, viewer));
    }

    /** owner's position is visible to viewer: known, mutual friends, not hidden from viewer. */
    boolean showsPositionTo(User owner, User viewer) {
        return owner.hasLoc && friends(owner.id, viewer.id) && !hides(owner.id, viewer.id);
    }

    /** User row of getUserList (friendsOnline, searchUser, getFriends); flags relative to viewer. */
    Json userRow(User u, int viewer) {
        boolean pending = edge(u.id, viewer) != edge(viewer, u.id);
        return Json.obj().put("idUzivatel", u.id).put("avatar", u.avatar ? 1 : 0).put("nick", u.nick)
                .put("kraj", u.kraj).put("mesto", u.mesto).put("sex", u.sex)
                .put("pritel", friends(u.id, viewer) ? 1 : 0).put("pritelZadost", pending ? 1 : 0);
    }

    // ---- ratings and states

    /** The rank map of an item type: 'a' anime, 'p' character, 't' author. */
    PerUser<Integer> ranksFor(char type) {
        return type == 'a' ? animeRank : type == 'p' ? charRank : authorRank;
    }

    /** Average of the users' 0..10 ranks, or -1 when nobody ranked the item. */
    static double average(PerUser<Integer> ranks, int id) {
        Collection<Integer> r = ranks.item(id).values();
        if (r.isEmpty()) return -1;
        double sum = 0;
        for (int v : r) sum += v;
        return sum / r.size();
    }

    /** Community rating for list rows: percent as a number string ("85"), or "N/A". */
    static String rating(PerUser<Integer> ranks, int id) {
        double avg = average(ranks, id);
        return avg < 0 ? "N/A" : String.valueOf(Math.round(avg * 10));
    }

    /** The rating as the client shows it ("85%" or "N/A"), e.g. for ANIME_RANK extras. */
    static String rankText(String rating) {
        return "N/A".equals(rating) ? rating : rating + "%";
    }

    /** The client's filter "1:0:1:..." as n flags; a missing flag is off. */
    static boolean[] flags(String filter, int n) {
        String[] parts = filter.split(":");
        boolean[] f = new boolean[n];
        for (int i = 0; i < n && i < parts.length; i++) f[i] = parts[i].trim().equals("1");
        return f;
    }

    /** size rows from offset (empty past the end): the client's offset paging by `count`. */
    static <T> List<T> page(List<T> list, int offset, int size) {
        int from = Math.max(0, Math.min(offset, list.size()));
        return list.subList(from, Math.min(list.size(), from + size));
    }

    char animeStatus(int uid, int aid) {
        Mark m = animeList.get(uid, aid);
        return m == null ? 'x' : m.state;
    }

    char charStatus(int uid, int pid) {
        Mark m = charList.get(uid, pid);
        return m == null ? 'x' : m.state;
    }

    /** Label of an anime state char ("" for x). */
    static String animeStateName(char c) {
        int i = ANIME_STATES.indexOf(c);
        return i < 0 ? "" : ANIME_STATE_NAMES[i];
    }

    /** Label of a character state char ("" for x). */
    static String charStateName(char c) {
        int i = CHAR_STATES.indexOf(c);
        return i < 0 ? "" : CHAR_STATE_NAMES[i];
    }

    // ---- anime

    /** Anime row of getAnimeList; status for uid (0 = anonymous). */
    Json animeRow(Anime a, int uid, String info) {
        return Json.obj().put("idAnime", a.id).put("nazevJaponsky", a.name).put("pocetEpizod", a.epizody)
                .put("zpracovani", a.type).put("status", String.valueOf(animeStatus(uid, a.id)))
                .put("rok1", String.valueOf(a.rok1)).put("rok2", String.valueOf(a.rok2))
                .put("hodnoceni", rating(animeRank, a.id)).put("info", info);
    }

    /** A row of JsonParser.getCharacterList. */
    Json characterRow(Postava p, int uid, String info) {
        return Json.obj().put("idPostava", p.id).put("jmeno", p.jmeno).put("sex", p.sex).put("druh", p.druh)
                .put("status", String.valueOf(charStatus(uid, p.id))).put("vek", p.vek)
                .put("hodnoceni", rating(charRank, p.id)).put("info", info);
    }

    /** A row of JsonParser.getAuthorList. */
    Json authorRow(Author t, String info) {
        return Json.obj().put("idAutor", t.id).put("jmeno", t.jmeno).put("datum", t.narozeni)
                .put("hodnoceni", rating(authorRank, t.id)).put("studio", t.studio ? 1 : 0).put("info", info);
    }

    List<Json> animeRows(Collection<Anime> list, int uid, String info) {
        List<Json> out = new ArrayList<>();
        for (Anime a : list) out.add(animeRow(a, uid, info));
        return out;
    }

    List<Episode> episodesOf(int aid) {
        List<Episode> out = new ArrayList<>();
        for (Episode e : episodes.values()) if (e.animeId == aid) out.add(e);
        return out;
    }

    void setWatched(int uid, int eId, boolean on) {
        if (on) watched.put(uid, eId, now());
        else watched.remove(uid, eId);
    }

    /** Currently airing, or starting after this year. */
    boolean isComing(Anime a) {
        return a.airing || a.rok1 > year();
    }

    /** Airing and upcoming anime, earliest first. */
    List<Anime> comingAnime() {
        List<Anime> out = new ArrayList<>();
        for (Anime a : anime.values()) if (isComing(a)) out.add(a);
        out.sort(Comparator.comparingInt((Anime a) -> a.rok1).thenComparingInt(a -> a.id));
        return out;
    }

    List<Anime> thisYearAnime() {
        List<Anime> out = new ArrayList<>();
        for (Anime a : anime.values()) if (a.rok1 == year()) out.add(a);
        return out;
    }

    /** All anime, best community rating first (unrated last). */
    List<Anime> byRating() {
        List<Anime> out = new ArrayList<>(anime.values());
        out.sort(Comparator.comparingDouble((Anime a) -> -average(animeRank, a.id)));
        return out;
    }

    /**
     * Recommendations for uid (0 = anonymous): anime linked from the recently opened ids
     * (prefAnimeLastId, "12-7-3", newest last), then the best rated; never one of those ids or
     * one already in uid's animelist.
     */
    List<Anime> recommend(int uid, String lastIds, int limit) {
        List<Integer> seen = new ArrayList<>();
        for (String s : lastIds.split("-")) {
            try {
                seen.add(0, Integer.parseInt(s.trim()));
            } catch (NumberFormatException e) {
                // skip
            }
        }
        List<Integer> candidates = new ArrayList<>();
        for (int id : seen) for (Link l : related) if (l.a == id) candidates.add(l.b);
        for (Anime a : byRating()) candidates.add(a.id);
        Set<Anime> out = new LinkedHashSet<>();
        for (int id : candidates) {
            Anime a = anime.get(id);
            if (out.size() < limit && a != null && !seen.contains(id) && animeStatus(uid, id) == 'x') out.add(a);
        }
        return new ArrayList<>(out);
    }

    // ---- changes that also write the wall (time: now, or the seed's time)

    boolean rankAnime(User u, int aid, int rank) {
        return rankAnime(u, aid, rank, now());
    }

    boolean rankAnime(User u, int aid, int rank, long t) {
        Anime a = anime.get(aid);
        if (a == null) return false;
        animeRank.put(u.id, aid, rank);
        addWall(u, W_ANIME_RANK, 'a', aid, verb(u, "ohodnotil") + " anime <b>" + a.name + "</b>", "Hodnocení: " + rank + "/10", t);
        return true;
    }

    /** state: a char of ANIME_STATES, or 'x' to remove (which also drops the watched episodes). */
    boolean setAnimeState(User u, int aid, char state) {
        return setAnimeState(u, aid, state, now());
    }

    boolean setAnimeState(User u, int aid, char state, long t) {
        Anime a = anime.get(aid);
        if (a == null || (state != 'x' && ANIME_STATES.indexOf(state) < 0)) return false;
        if (state == 'x') {
            animeList.remove(u.id, aid);
            for (Episode e : episodesOf(aid)) watched.remove(u.id, e.id);
            return true;
        }
        animeList.put(u.id, aid, new Mark(state, t));
        addWall(u, W_ANIME_LIST, 'a', aid, verb(u, "zařadil") + " anime <b>" + a.name + "</b> do animelistu",
                "Stav: " + animeStateName(state), t);
        return true;
    }

    boolean rankCharacter(User u, int pid, int rank) {
        return rankCharacter(u, pid, rank, now());
    }

    boolean rankCharacter(User u, int pid, int rank, long t) {
        Postava c = characters.get(pid);
        if (c == null) return false;
        charRank.put(u.id, pid, rank);
        addWall(u, W_CHAR_RANK, 'p', pid, verb(u, "ohodnotil") + " postavu <b>" + c.jmeno + "</b>", "Hodnocení: " + rank + "/10", t);
        return true;
    }

    /** state: a char of CHAR_STATES, or 'x' to remove. */
    boolean setCharState(User u, int pid, char state) {
        return setCharState(u, pid, state, now());
    }

    boolean setCharState(User u, int pid, char state, long t) {
        Postava c = characters.get(pid);
        if (c == null || (state != 'x' && CHAR_STATES.indexOf(state) < 0)) return false;
        if (state == 'x') {
            charList.remove(u.id, pid);
            return true;
        }
        charList.put(u.id, pid, new Mark(state, t));
        addWall(u, W_CHAR_LIST, 'p', pid, verb(u, "zařadil") + " postavu <b>" + c.jmeno + "</b> do characterlistu",
                "Stav: " + charStateName(state), t);
        return true;
    }

    boolean rankAuthor(User u, int tid, int rank) {
        return rankAuthor(u, tid, rank, now());
    }

    boolean rankAuthor(User u, int tid, int rank, long t) {
        Author a = authors.get(tid);
        if (a == null) return false;
        authorRank.put(u.id, tid, rank);
        addWall(u, W_AUTHOR_RANK, 't', tid, verb(u, "ohodnotil") + " tvůrce <b>" + a.jmeno + "</b>", "Hodnocení: " + rank + "/10", t);
        return true;
    }

    /** Free text for a field that the client renders as HTML: &, < and > as entities. */
    static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Wall entry for a new comment (type 'a'/'p'/'t', text HTML); the text is shown plainly,
     * shortened, without tags and with the entities of escapeHtml back as typed.
     */
    void onComment(User u, char type, int itemId, String text, long t) {
        int wType = type == 'a' ? W_ANIME_COMMENT : type == 'p' ? W_CHAR_COMMENT : W_AUTHOR_COMMENT;
        String what = type == 'a' ? " anime " : type == 'p' ? " postavu " : " tvůrce ";
        String plain = text.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&").trim();
        if (plain.length() > 100) plain = plain.substring(0, 100) + "...";
        addWall(u, wType, type, itemId, verb(u, "okomentoval") + what + "<b>" + itemName(type, itemId) + "</b>", plain, t);
    }

    // ---- wall

    void addWall(User u, int type, char idType, int itemId, String title, String more, long t) {
        WallEntry w = new WallEntry();
        w.id = nextWallId++;
        w.type = type;
        w.uid = u.id;
        w.idType = idType;
        w.itemId = itemId;
        w.title = title;
        w.more = more;
        w.time = t;
        wall.add(w);
    }

    /** After loading the seed: order the wall by time and renumber it from 101 (never 1). */
    void sortWall() {
        wall.sort(Comparator.comparingLong(w -> w.time));
        nextWallId = 101;
        for (WallEntry w : wall) w.id = nextWallId++;
    }

    String itemName(char type, int id) {
        if (type == 'a') return anime.get(id).name;
        if (type == 'p') return characters.get(id).jmeno;
        return authors.get(id).jmeno;
    }

    Json wallRow(WallEntry w) {
        User u = users.get(w.uid);
        return Json.obj().put("wId", w.id).put("wallItemType", w.type).put("uId", u.id).put("nick", u.nick)
                .put("avatar", avatarName(u)).put("date", date(w.time)).put("title", w.title)
                .put("id", w.itemId).put("idType", String.valueOf(w.idType)).put("idName", itemName(w.idType, w.itemId))
                .put("idRank", rankText(rating(ranksFor(w.idType), w.itemId))).put("moreInfoText", w.more);
    }

    /** One page of the wall, newest first: entries accepted by show, below lastWallId when > 0. */
    List<Json> wallPage(Predicate<WallEntry> show, int lastWallId) {
        List<Json> out = new ArrayList<>();
        for (int i = wall.size() - 1; i >= 0 && out.size() < WALL_PAGE; i--) {
            WallEntry w = wall.get(i);
            if ((lastWallId <= 0 || w.id < lastWallId) && show.test(w)) out.add(wallRow(w));
        }
        return out;
    }

    // ---- notifications (items of getNotify / getMapCoordinates)

    static Json note(String typ, int uid, String nick, String info) {
        return Json.obj().put("uid", uid).put("typ", typ).put("nick", nick).put("info", info);
    }
}
