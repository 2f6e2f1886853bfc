// Stand-in for the app's web backend, written from the client's calls (JsonParser and its
// callers); it is not the real server.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Shell, login and home actions: login, loginCheck, home lists, news, notifications, wall. */
final class ShellActions {
    /** Rows in each home list. */
    static final int HOME_ROWS = 5;

    static void register(Map<String, Server.Action> a) {
        a.put("login", ShellActions::login);
        a.put("loginCheck", r -> Json.obj().put("login", r.user() != null ? "ok" : "no"));
        a.put("homeRecommended", r -> {
            int uid = r.uid();
            return r.s.animeRows(r.s.recommend(uid, r.p("prefAnimeLastId"), HOME_ROWS), uid, "");
        });
        a.put("watching", ShellActions::watching);
        a.put("getHomeCommingAnime", r -> {
            List<State.Anime> coming = r.s.comingAnime();
            return r.s.animeRows(coming.subList(0, Math.min(HOME_ROWS, coming.size())), r.uid(), "");
        });
        a.put("news", ShellActions::news);
        a.put("friendsOnline", ShellActions::friendsOnline);
        a.put("getNotify", ShellActions::notify);
        a.put("getMapCoordinates", ShellActions::mapCoordinates);
        a.put("getWall", r -> {
            State.User u = r.user();
            if (u == null) return new ArrayList<Json>();
            return r.s.wallPage(w -> w.uid == u.id || r.s.friends(u.id, w.uid), r.i("lastWallId"));
        });
    }

    static Object login(Req r) {
        State.User u = r.s.byNick(r.p("nick"));
        if (u == null || !u.password.equals(r.p("password"))) return Json.obj().put("login", "no");
        u.lastSeen = r.s.now();
        return Json.obj().put("login", "ok").put("id", u.id).put("token", r.s.newToken(u))
                .put("nick", u.nick).put("avatar", State.avatarName(u));
    }

    /** uid's anime being watched (state r), latest change first. */
    static Object watching(Req r) {
        State.User u = r.user();
        List<State.Anime> list = new ArrayList<>();
        if (u != null) {
            List<Map.Entry<Integer, State.Mark>> marks = new ArrayList<>(r.s.animeList.of(u.id).entrySet());
            marks.sort((x, y) -> Long.compare(y.getValue().time, x.getValue().time));
            for (Map.Entry<Integer, State.Mark> e : marks)
                if (e.getValue().state == 'r') list.add(r.s.anime.get(e.getKey()));
        }
        return r.s.animeRows(list, u == null ? 0 : u.id, "");
    }

    /** News with ID above lastNewsId, newest first. */
    static Object news(Req r) {
        int last = r.i("lastNewsId");
        List<State.News> list = new ArrayList<>(r.s.news);
        list.sort((x, y) -> y.id - x.id);
        List<Json> out = new ArrayList<>();
        for (State.News n : list) {
            if (n.id > last) {
                out.add(Json.obj().put("ID", String.valueOf(n.id)).put("cover", n.cover).put("title", n.title)
                        .put("text", n.text).put("date", State.day(n.time)).put("url_str", n.url));
            }
        }
        return out;
    }

    static Object friendsOnline(Req r) {
        State.User u = r.user();
        List<Json> out = new ArrayList<>();
        if (u == null) return out;
        for (State.User f : r.s.friendsOf(u.id)) if (r.s.online(f)) out.add(r.s.userRow(f, u.id));
        return out;
    }

    /** Everything pending for uid: messages, friend requests, anime to rate, searchers, friends around. */
    static Object notify(Req r) {
        State.User u = r.user();
        List<Json> out = new ArrayList<>();
        if (u == null) return out;
        messages(r.s, u, out);
        for (State.User x : r.s.requestsTo(u.id)) out.add(State.note("user", x.id, x.nick, ""));
        toRate(r.s, u, out);
        searching(r.s, u, out);
        around(r.s, u, out);
        return out;
    }

    /**
     * The background poll: stores myLocation and the find-friend mode/text (a missing field
     * leaves the value unchanged), then answers msg/search/faround items. With sendBack=true the
     * map's coordinate list (PeopleActions.map) is answered instead.
     */
    static Object mapCoordinates(Req r) {
        State.User u = r.user();
        List<Json> out = new ArrayList<>();
        if (u == null) return out;
        if (r.has("myLocation")) r.s.setLocation(u, r.p("myLocation"));
        if (r.has("findFriendsMode")) u.findMode = r.p("findFriendsMode").equals("true");
        if (r.has("findFriendModeText")) u.findText = r.text("findFriendModeText");
        if (r.p("sendBack").equals("true")) return PeopleActions.map(r);
        messages(r.s, u, out);
        searching(r.s, u, out);
        around(r.s, u, out);
        return out;
    }

    /** One "msg" per unread message to u. */
    static void messages(State s, State.User u, List<Json> out) {
        for (State.Message m : s.messages)
            if (m.to == u.id && !m.read) out.add(State.note("msg", m.from, s.users.get(m.from).nick, ""));
    }

    /** One "rank" per anime u watched or finished recently but has not rated. */
    static void toRate(State s, State.User u, List<Json> out) {
        long since = s.now() - State.RECENT_MS;
        for (State.Anime a : s.anime.values()) {
            if (s.animeRank.get(u.id, a.id) != null) continue;
            State.Mark m = s.animeList.get(u.id, a.id);
            boolean recent = m != null && m.state == 'z' && m.time >= since;
            for (State.Episode e : s.episodesOf(a.id)) {
                Long t = s.watched.get(u.id, e.id);
                if (t != null && t >= since) recent = true;
            }
            if (recent) out.add(State.note("rank", a.id, a.name, State.rankText(State.rating(s.animeRank, a.id))));
        }
    }

    /** One "search" per other user in find-friend mode; info "myLat myLon-theirLat theirLon" when both are known. */
    static void searching(State s, State.User u, List<Json> out) {
        for (State.User o : s.users.values()) {
            if (o.id == u.id || !o.findMode) continue;
            String info = u.hasLoc && o.hasLoc ? State.loc(u) + "-" + State.loc(o) : "";
            out.add(State.note("search", o.id, o.nick, info));
        }
    }

    /** One "faround" per friend whose position u may see; needs u's own position. */
    static void around(State s, State.User u, List<Json> out) {
        if (!u.hasLoc) return;
        for (State.User f : s.friendsOf(u.id))
            if (s.showsPositionTo(f, u)) out.add(State.note("faround", f.id, f.nick, State.loc(u) + "-" + State.loc(f)));
    }
}
