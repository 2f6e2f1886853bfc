// Stand-in for the app's web backend, written from the client's calls (JsonParser and its
// callers); it is not the real server.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Character and author screens (detail, rank, characterlist state, statistics, related anime,
 * works) and the user's own lists (getAnimelist, getCharacterlist).
 */
final class ListsActions {
    /**
     * Rows per page of getAnimelist / getCharacterlist (offset paging by `count`); small, so that
     * the seed's short lists span several pages.
     */
    static final int LIST_PAGE = 2;

    static void register(Map<String, Server.Action> a) {
        a.put("getCharacter", ListsActions::getCharacter);
        a.put("rankCharacter", r -> {
            State.User u = r.user();
            int rank = r.i("rank");
            boolean ok = u != null && rank >= 0 && rank <= 10 && r.s.rankCharacter(u, r.i("pid"), rank);
            return Json.obj().put("result", ok ? "rankOk" : "error");
        });
        a.put("characterlistState", r -> {
            State.User u = r.user();
            int state = r.i("state");
            boolean ok = u != null && state >= 0 && state <= 4
                    && r.s.setCharState(u, r.i("pid"), state == 4 ? 'x' : State.CHAR_STATES.charAt(state));
            return Json.obj().put("result", ok ? "chlOk" : "error");
        });
        a.put("getCharacterStatistic", ListsActions::characterStatistic);
        a.put("getCharacterRelatedAnime", r -> {
            List<Json> out = new ArrayList<>();
            for (State.Link l : r.s.roles)
                if (l.b == r.i("pid")) out.add(r.s.animeRow(r.s.anime.get(l.a), r.uid(), l.info));
            return out;
        });
        a.put("getAuthor", ListsActions::getAuthor);
        a.put("rankAuthor", r -> {
            State.User u = r.user();
            int rank = r.i("rank");
            boolean ok = u != null && rank >= 0 && rank <= 10 && r.s.rankAuthor(u, r.i("tid"), rank);
            return Json.obj().put("result", ok ? "rankOk" : "error");
        });
        a.put("getAuthorAnime", r -> {
            List<Json> out = new ArrayList<>();
            for (State.Link l : r.s.staff)
                if (l.b == r.i("tid")) out.add(r.s.animeRow(r.s.anime.get(l.a), r.uid(), l.info));
            return out;
        });
        a.put("getAnimelist", ListsActions::animelist);
        a.put("getCharacterlist", ListsActions::characterlist);
    }

    /** Character detail: the requesting user's own rank (-1 none) and list state, and its seiyuu. */
    static Object getCharacter(Req r) {
        State.Postava p = r.s.characters.get(r.i("pid"));
        if (p == null) return Json.obj().put("pId", 0);
        int uid = r.uid();
        char status = r.s.charStatus(uid, p.id);
        Integer rank = r.s.charRank.get(uid, p.id);
        List<Json> seiyuu = new ArrayList<>();
        for (State.Link l : r.s.seiyuu) if (l.a == p.id) seiyuu.add(r.s.authorRow(r.s.authors.get(l.b), ""));
        return Json.obj().put("pId", p.id).put("jmeno", p.jmeno).put("prezdivka", p.prezdivka).put("vek", p.vek)
                .put("pohlavi", p.sex).put("druh", p.druh).put("narozeni", p.narozeni).put("vyska", p.vyska)
                .put("vaha", p.vaha).put("charakteristika", p.text).put("status", String.valueOf(status))
                .put("statusStr", State.charStateName(status)).put("hodnoceni", rank == null ? -1 : rank)
                .put("tag", p.tag).put("seiyuuList", seiyuu);
    }

    /** Users per list state, users per rank 0..10, and the sex of the users who listed it. */
    static Object characterStatistic(Req r) {
        int pid = r.i("pid");
        Json out = Json.obj();
        int[] states = new int[State.CHAR_STATES.length()];
        int men = 0, women = 0;
        for (Map.Entry<Integer, State.Mark> e : r.s.charList.item(pid).entrySet()) {
            states[State.CHAR_STATES.indexOf(e.getValue().state)]++;
            if (State.male(r.s.users.get(e.getKey()))) men++;
            else women++;
        }
        for (int i = 0; i < states.length; i++) out.put(String.valueOf(State.CHAR_STATES.charAt(i)), states[i]);
        int[] ranks = new int[11];
        for (int v : r.s.charRank.item(pid).values()) ranks[v]++;
        for (int i = 0; i < ranks.length; i++) out.put(String.valueOf(i), ranks[i]);
        return out.put("muz", men).put("zena", women);
    }

    /** Author (person or studio) detail: the requesting user's own rank and the characters it voices. */
    static Object getAuthor(Req r) {
        State.Author t = r.s.authors.get(r.i("tid"));
        if (t == null) return Json.obj().put("tId", 0);
        int uid = r.uid();
        Integer rank = r.s.authorRank.get(uid, t.id);
        List<Json> chars = new ArrayList<>();
        for (State.Link l : r.s.seiyuu) {
            if (l.b != t.id) continue;
            State.Postava p = r.s.characters.get(l.a);
            chars.add(Json.obj().put("pId", p.id).put("jmeno", p.jmeno).put("druh", p.druh).put("pohlavi", p.sex)
                    .put("vek", p.vek).put("info", "").put("hodnoceni", State.rating(r.s.charRank, p.id))
                    .put("status", String.valueOf(r.s.charStatus(uid, p.id))));
        }
        return Json.obj().put("tId", t.id).put("jmeno", t.jmeno).put("prezdivka", t.prezdivka).put("pohlavi", t.pohlavi)
                .put("narozeni", t.narozeni).put("studio", t.studio ? 1 : 0).put("narodnost", t.narodnost)
                .put("biografie", t.bio).put("hodnoceni", rank == null ? -1 : rank).put("seiyuuList", chars);
    }

    /** The user's animelist by name, filtered by 5 state flags then 7 type flags, one page from `count`. */
    static Object animelist(Req r) {
        State.User u = r.user();
        if (u == null) return new ArrayList<Json>();
        boolean[] f = State.flags(r.p("filter"), 12);
        List<State.Anime> list = new ArrayList<>();
        for (Map.Entry<Integer, State.Mark> e : r.s.animeList.of(u.id).entrySet()) {
            State.Anime an = r.s.anime.get(e.getKey());
            int type = Arrays.asList(State.ANIME_TYPES).indexOf(an.type);
            if (f[State.ANIME_STATES.indexOf(e.getValue().state)] && type >= 0 && f[5 + type]) list.add(an);
        }
        list.sort(Comparator.comparing((State.Anime an) -> an.name));
        return r.s.animeRows(State.page(list, r.i("count"), LIST_PAGE), u.id, "");
    }

    /** The user's characterlist by name, filtered by 4 state flags then men/women, one page from `count`. */
    static Object characterlist(Req r) {
        State.User u = r.user();
        List<Json> out = new ArrayList<>();
        if (u == null) return out;
        boolean[] f = State.flags(r.p("filter"), 6);
        List<State.Postava> list = new ArrayList<>();
        for (Map.Entry<Integer, State.Mark> e : r.s.charList.of(u.id).entrySet()) {
            State.Postava p = r.s.characters.get(e.getKey());
            if (f[State.CHAR_STATES.indexOf(e.getValue().state)] && f["muž".equals(p.sex) ? 4 : 5]) list.add(p);
        }
        list.sort(Comparator.comparing((State.Postava p) -> p.jmeno));
        for (State.Postava p : State.page(list, r.i("count"), LIST_PAGE)) out.add(r.s.characterRow(p, u.id, ""));
        return out;
    }
}
