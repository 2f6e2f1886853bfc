// Stand-in for the app's web backend, written from the client's calls (JsonParser and its
// callers); it is not the real server.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Anime screen (detail, rank, animelist state, episodes, statistics, characters, staff, related
 * anime), comments of anime/characters/authors, browse, recommendation tabs and search.
 */
final class AnimeActions {
    /** Rows per page of getBrowse (offset paging by `count`; an empty page ends it). */
    static final int BROWSE_PAGE = 5;
    /** Rows of userRecommended. */
    static final int RECOMMENDED_ROWS = 10;

    static void register(Map<String, Server.Action> a) {
        a.put("getAnime", AnimeActions::getAnime);
        a.put("rankAnime", r -> {
            State.User u = r.user();
            int rank = r.i("rank");
            boolean ok = u != null && rank >= 0 && rank <= 10 && r.s.rankAnime(u, r.i("aid"), rank);
            return Json.obj().put("result", ok ? "rankOk" : "error");
        });
        a.put("animelistState", AnimeActions::animelistState);
        a.put("editEpisode", r -> {
            State.User u = r.user();
            boolean ok = u != null && r.s.episodes.containsKey(r.i("epiId"));
            if (ok) r.s.setWatched(u.id, r.i("epiId"), r.p("add").equals("0"));
            return Json.obj().put("result", ok ? "epAddOk" : "error");
        });
        a.put("getAnimeStatistic", AnimeActions::statistic);
        a.put("getAnimeCharacter", r -> {
            int uid = r.uid();
            List<Json> out = new ArrayList<>();
            for (State.Link l : r.s.roles)
                if (l.a == r.i("aid")) out.add(r.s.characterRow(r.s.characters.get(l.b), uid, l.info));
            return out;
        });
        a.put("getAnimeAuthor", r -> {
            List<Json> out = new ArrayList<>();
            for (State.Link l : r.s.staff)
                if (l.a == r.i("aid")) out.add(r.s.authorRow(r.s.authors.get(l.b), l.info));
            return out;
        });
        a.put("getAnimeRecommendedAnime", r -> {
            int uid = r.uid();
            List<Json> out = new ArrayList<>();
            for (State.Link l : r.s.related)
                if (l.a == r.i("aid")) out.add(r.s.animeRow(r.s.anime.get(l.b), uid, l.info));
            return out;
        });
        a.put("getAnimeComment", r -> comments(r.s, 'a', r.i("aid")));
        a.put("getCharacterComment", r -> comments(r.s, 'p', r.i("pid")));
        a.put("getAuthorComment", r -> comments(r.s, 't', r.i("tid")));
        a.put("addComment", AnimeActions::addComment);
        a.put("getBrowse", AnimeActions::browse);
        a.put("userRecommended", r -> {
            int uid = r.uid();
            return r.s.animeRows(r.s.recommend(uid, r.p("prefAnimeLastId"), RECOMMENDED_ROWS), uid, "");
        });
        a.put("getCommingAnime", r -> r.s.animeRows(r.s.comingAnime(), r.uid(), ""));
        a.put("getThisYearAnime", r -> r.s.animeRows(r.s.thisYearAnime(), r.uid(), ""));
        a.put("searchAnime", r -> {
            List<State.Anime> list = new ArrayList<>();
            for (State.Anime an : r.s.anime.values())
                if (matches(r, an.name) || matches(r, an.nazev)) list.add(an);
            return r.s.animeRows(list, r.uid(), "");
        });
        a.put("searchUser", r -> {
            int viewer = r.uid();
            List<Json> out = new ArrayList<>();
            for (State.User u : r.s.users.values()) if (matches(r, u.nick)) out.add(r.s.userRow(u, viewer));
            return out;
        });
        a.put("searchAuthor", r -> {
            List<Json> out = new ArrayList<>();
            for (State.Author t : r.s.authors.values())
                if (matches(r, t.jmeno) || matches(r, t.prezdivka)) out.add(r.s.authorRow(t, ""));
            return out;
        });
        a.put("searchCharacter", r -> {
            int uid = r.uid();
            List<Json> out = new ArrayList<>();
            for (State.Postava p : r.s.characters.values())
                if (matches(r, p.jmeno) || matches(r, p.prezdivka)) out.add(r.s.characterRow(p, uid, ""));
            return out;
        });
    }

    /** Anime detail for the caller: own list state and rank (-1 none), episodes with watched flags. */
    static Object getAnime(Req r) {
        State.Anime an = r.s.anime.get(r.i("aid"));
        if (an == null) return Json.obj().put("aId", 0);
        int uid = r.uid();
        char status = r.s.animeStatus(uid, an.id);
        Integer rank = r.s.animeRank.get(uid, an.id);
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < State.GENRES.length; i++) if (an.genres[i]) tags.add(State.GENRES[i]);
        List<Json> episodes = new ArrayList<>();
        for (State.Episode e : r.s.episodesOf(an.id)) {
            episodes.add(Json.obj().put("eId", e.id).put("cislo", e.cislo).put("nazev", e.nazev).put("doba", e.doba)
                    .put("zhlednuto", r.s.watched.get(uid, e.id) != null ? 1 : 0));
        }
        return Json.obj().put("aId", an.id).put("nazev", an.nazev).put("typ", an.type)
                .put("rok", an.rok1 + (an.rok2 != 0 ? " - " + an.rok2 : "")).put("epizody", an.epizody)
                .put("cas", an.cas).put("popis", an.popis).put("status", String.valueOf(status))
                .put("statusStr", State.animeStateName(status)).put("hodnoceni", rank == null ? -1 : rank)
                .put("tag", String.join(", ", tags)).put("epizodyList", episodes);
    }

    /**
     * state 0..4 sets the list state, 5 removes the anime (and its watched episodes); with
     * episode=true every regular (not "S…") episode is marked watched and the answer is alOkEp.
     */
    static Object animelistState(Req r) {
        State.User u = r.user();
        int state = r.i("state");
        char c = state == 5 ? 'x' : state >= 0 && state < 5 ? State.ANIME_STATES.charAt(state) : '?';
        if (u == null || !r.s.setAnimeState(u, r.i("aid"), c)) return Json.obj().put("result", "error");
        if (c != 'x' && r.p("episode").equals("true")) {
            for (State.Episode e : r.s.episodesOf(r.i("aid")))
                if (!e.cislo.startsWith("S")) r.s.setWatched(u.id, e.id, true);
            return Json.obj().put("result", "alOkEp");
        }
        return Json.obj().put("result", "alOk");
    }

    /** Users per list state, users per rank 0..10, and the sex of the users who listed it. */
    static Object statistic(Req r) {
        int aid = r.i("aid");
        Json out = Json.obj();
        int[] states = new int[State.ANIME_STATES.length()];
        int men = 0, women = 0;
        for (Map.Entry<Integer, State.Mark> e : r.s.animeList.item(aid).entrySet()) {
            states[State.ANIME_STATES.indexOf(e.getValue().state)]++;
            if (State.male(r.s.users.get(e.getKey()))) men++;
            else women++;
        }
        for (int i = 0; i < states.length; i++) out.put(String.valueOf(State.ANIME_STATES.charAt(i)), states[i]);
        int[] ranks = new int[11];
        for (int v : r.s.animeRank.item(aid).values()) ranks[v]++;
        for (int i = 0; i < ranks.length; i++) out.put(String.valueOf(i), ranks[i]);
        return out.put("muz", men).put("zena", women);
    }

    /** Comments on one item, newest first; hodnoceni is the commenter's own rank of the item. */
    static List<Json> comments(State s, char type, int itemId) {
        List<State.Comment> list = new ArrayList<>();
        for (State.Comment c : s.comments) if (c.type == type && c.itemId == itemId) list.add(c);
        list.sort(Comparator.comparingLong((State.Comment c) -> -c.time).thenComparingInt(c -> -c.id));
        List<Json> out = new ArrayList<>();
        for (State.Comment c : list) {
            State.User u = s.users.get(c.uid);
            Integer rank = s.ranksFor(type).get(u.id, itemId);
            out.add(Json.obj().put("ID_komentar", c.id).put("ID_uzivatel", u.id).put("komentar", c.text)
                    .put("datum", State.date(c.time)).put("hodnoceni", rank == null ? "N/A" : String.valueOf(rank))
                    .put("sex", u.sex).put("avatar", u.avatar ? 1 : 0).put("nick", u.nick));
        }
        return out;
    }

    /** Adds a comment, or replaces the text of the caller's own comment on that item. */
    static Object addComment(Req r) {
        State.User u = r.user();
        String typeStr = r.p("commentType");
        char type = typeStr.length() == 1 ? typeStr.charAt(0) : '?';
        int itemId = r.i("commentTitleId");
        // The client renders comments as HTML (CommentAdapter), so the typed text is stored escaped.
        String text = State.escapeHtml(r.text("commentText").trim());
        boolean exists = type == 'a' ? r.s.anime.containsKey(itemId)
                : type == 'p' ? r.s.characters.containsKey(itemId)
                : type == 't' && r.s.authors.containsKey(itemId);
        if (u == null || !exists || text.isEmpty()) return Json.obj().put("result", "error");
        State.Comment own = null;
        for (State.Comment c : r.s.comments)
            if (c.uid == u.id && c.type == type && c.itemId == itemId) own = c;
        if (own != null) {
            own.text = text;
            return Json.obj().put("result", "commentOk");
        }
        State.Comment c = new State.Comment();
        c.id = r.s.nextCommentId++;
        c.type = type;
        c.itemId = itemId;
        c.uid = u.id;
        c.time = r.s.now();
        c.text = text;
        r.s.comments.add(c);
        r.s.onComment(u, type, itemId, text, c.time);
        return Json.obj().put("result", "commentOk");
    }

    /**
     * All anime by name having every genre whose flag is 1 in `filter` (13 flags joined by ':';
     * none set = all), one page from offset `count`.
     */
    static Object browse(Req r) {
        boolean[] f = State.flags(r.p("filter"), State.GENRES.length);
        List<State.Anime> list = new ArrayList<>();
        for (State.Anime an : r.s.anime.values()) {
            boolean ok = true;
            for (int i = 0; i < f.length; i++)
                if (f[i] && !an.genres[i]) ok = false;
            if (ok) list.add(an);
        }
        list.sort(Comparator.comparing((State.Anime an) -> an.name).thenComparingInt(an -> an.id));
        return r.s.animeRows(State.page(list, r.i("count"), BROWSE_PAGE), r.uid(), "");
    }

    /** search_string found in value, ignoring case; a blank query finds nothing. */
    static boolean matches(Req r, String value) {
        String q = r.p("search_string").trim().toLowerCase(Locale.ROOT);
        return !q.isEmpty() && value != null && value.toLowerCase(Locale.ROOT).contains(q);
    }
}
