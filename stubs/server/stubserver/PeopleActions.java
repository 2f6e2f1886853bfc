// Stand-in for the app's web backend, written from the client's calls (JsonParser and its
// callers); it is not the real server.
package stubserver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Profile, friendship, profile wall, chat and friends-map actions: getProfile, getStatistic,
 * getFriends, getProfileWall, sendFriendRequest/Solve/Remove, getChatList, getMessages,
 * sendMessages, getSelectFriendsOnMap, editSelectFriendsOnMap; and the map's markers, which
 * ShellActions answers for getMapCoordinates with sendBack.
 */
final class PeopleActions {
    /** Messages per page of getMessages (the first page and each older page). */
    static final int MESSAGE_PAGE = 20;

    static void register(Map<String, Server.Action> a) {
        a.put("getProfile", PeopleActions::profile);
        a.put("getStatistic", PeopleActions::statistic);
        a.put("getFriends", r -> {
            List<Json> out = new ArrayList<>();
            for (State.User f : r.s.friendsOf(r.i("uid"))) out.add(r.s.userRow(f, r.i("uid")));
            return out;
        });
        a.put("getProfileWall", r -> {
            int id = r.i("uid");
            State.User viewer = byToken(r.s, r.p("token"));
            if (viewer == null || (viewer.id != id && !r.s.friends(viewer.id, id))) return new ArrayList<Json>();
            return r.s.wallPage(w -> w.uid == id, r.i("lastWallId"));
        });
        a.put("sendFriendRequest", r -> friendAction(r, "sendFriendRequest"));
        a.put("sendFriendSolve", r -> friendAction(r, "sendFriendSolve"));
        a.put("sendFriendRemove", r -> friendAction(r, "sendFriendRemove"));
        a.put("getChatList", PeopleActions::chatList);
        a.put("getMessages", PeopleActions::messages);
        a.put("sendMessages", PeopleActions::send);
        a.put("getSelectFriendsOnMap", r -> {
            State.User u = r.user();
            List<Json> out = new ArrayList<>();
            if (u == null) return out;
            for (State.User f : r.s.friendsOf(u.id))
                out.add(Json.obj().put("uid", f.id).put("nick", f.nick).put("notShowOnMap", r.s.hides(u.id, f.id) ? 1 : 0));
            return out;
        });
        a.put("editSelectFriendsOnMap", r -> {
            State.User u = r.user();
            int f = r.i("friendId");
            if (u == null || !r.s.friends(u.id, f) || !(r.p("add").equals("1") || r.p("add").equals("0")))
                return Json.obj().put("result", "error");
            if (r.p("add").equals("1")) r.s.hidden.put(u.id, f, true);
            else r.s.hidden.remove(u.id, f);
            return Json.obj().put("result", "selectOk");
        });
    }

    /** The user holding this token (getProfileWall sends the viewer's token without its uid). */
    static State.User byToken(State s, String token) {
        for (State.User u : s.users.values()) if (!token.isEmpty() && u.tokens.contains(token)) return u;
        return null;
    }

    /** "sex, town" (or region when the town is empty), as the client's user rows show it. */
    static String info(State.User u) {
        return u.sex + ", " + (u.mesto.isEmpty() ? u.kraj : u.mesto);
    }

    /** Profile of [uid] seen by [my] (0/bad token = anonymous: no friendship state). */
    static Object profile(Req r) {
        State.User u = r.s.users.get(r.i("uid"));
        if (u == null) return Json.obj().put("result", "error");
        State.User me = r.user("my");
        int my = me == null ? 0 : me.id;
        int exp = 0;
        for (State.WallEntry w : r.s.wall) if (w.uid == u.id) exp += 10;
        exp += r.s.watched.of(u.id).size();
        return Json.obj().put("nick", u.nick).put("info", info(u)).put("level", exp / 100 + 1)
                .put("pocetPratel", r.s.friendsOf(u.id).size()).put("zkusenosti", exp)
                .put("avatar", State.avatarName(u))
                .put("jePritel", r.s.edge(my, u.id) ? 1 : 0).put("jePritelPritel", r.s.edge(u.id, my) ? 1 : 0);
    }

    /** Animelist counts per state and the episodes watched on each of the last seven days (newest first). */
    static Object statistic(Req r) {
        State.User u = r.s.users.get(r.i("uid"));
        if (u == null) return Json.obj().put("result", "error");
        int[] n = new int[State.ANIME_STATES.length()];
        for (State.Mark m : r.s.animeList.of(u.id).values()) n[State.ANIME_STATES.indexOf(m.state)]++;
        Map<Integer, Long> watched = r.s.watched.of(u.id);
        int minutes = 0;
        for (int eId : watched.keySet()) minutes += minutes(r.s.episodes.get(eId).doba);
        LocalDate today = LocalDate.now();
        Map<LocalDate, Integer> perDay = new LinkedHashMap<>();
        for (int i = 0; i < 7; i++) perDay.put(today.minusDays(i), 0);
        for (long t : watched.values()) {
            LocalDate d = Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).toLocalDate();
            if (perDay.containsKey(d)) perDay.put(d, perDay.get(d) + 1);
        }
        List<String> dny = new ArrayList<>(), pocet = new ArrayList<>();
        for (Map.Entry<LocalDate, Integer> e : perDay.entrySet()) {
            dny.add(DateTimeFormatter.ofPattern("dd.MM").format(e.getKey()));
            pocet.add(String.valueOf(e.getValue()));
        }
        String text = "Zhlédnuto <b>" + watched.size() + "</b> epizod, celkem <b>" + minutes / 60 + " h "
                + minutes % 60 + " min</b>";
        return Json.obj().put("z", n[0]).put("r", n[1]).put("c", n[2]).put("p", n[3]).put("d", n[4])
                .put("zhlednutoText", text).put("dny", String.join(",", dny)).put("pocet", String.join(",", pocet));
    }

    /** Leading number of an episode length such as "24 min" (0 when none). */
    static int minutes(String doba) {
        String digits = doba.replaceAll("^\\D*(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** [my] acts on [uid]; the reply echoes the action in fOk ("error" when refused). */
    static Object friendAction(Req r, String action) {
        State.User me = r.user("my");
        State.User t = r.s.users.get(r.i("uid"));
        Json error = Json.obj().put("fOk", "error");
        if (me == null || t == null || me.id == t.id) return error;
        State s = r.s;
        if (action.equals("sendFriendRequest")) {
            if (s.edge(me.id, t.id)) return error;
            s.addEdge(me.id, t.id);
        } else if (action.equals("sendFriendSolve")) {
            if (!s.edge(t.id, me.id) || s.edge(me.id, t.id)) return error;
            if (r.p("result").equals("true")) s.addEdge(me.id, t.id);
            else s.removeEdge(t.id, me.id);
        } else {
            if (!s.friends(me.id, t.id)) return error;
            s.removeEdge(me.id, t.id);
            s.removeEdge(t.id, me.id);
        }
        return Json.obj().put("fOk", action);
    }

    /** o is on u's map: a friend showing u the position, or a user searching for friends. */
    static boolean onMap(State s, State.User o, State.User u) {
        return o.id != u.id && o.hasLoc && (o.findMode || s.showsPositionTo(o, u));
    }

    /** One row per conversation partner with the last message, latest conversation first. */
    static Object chatList(Req r) {
        State.User u = r.user();
        List<Json> out = new ArrayList<>();
        if (u == null) return out;
        Map<Integer, State.Message> last = new LinkedHashMap<>();
        Map<Integer, Boolean> read = new LinkedHashMap<>();
        for (State.Message m : r.s.messages) {
            if (m.from != u.id && m.to != u.id) continue;
            int p = m.from == u.id ? m.to : m.from;
            State.Message l = last.get(p);
            if (l == null || m.time > l.time || (m.time == l.time && m.id > l.id)) last.put(p, m);
            if (m.from == p && !m.read) read.put(p, false);
        }
        List<State.Message> rows = new ArrayList<>(last.values());
        rows.sort((x, y) -> Long.compare(y.time, x.time));
        for (State.Message m : rows) {
            State.User p = r.s.users.get(m.from == u.id ? m.to : m.from);
            boolean pending = r.s.edge(p.id, u.id) != r.s.edge(u.id, p.id);
            out.add(Json.obj().put("uid", p.id).put("avatar", p.avatar ? 1 : 0).put("nick", p.nick)
                    .put("date", State.date(m.time)).put("text", m.text).put("sex", p.sex)
                    .put("friend", r.s.friends(u.id, p.id) ? 1 : 0).put("friendConfirm", pending ? 1 : 0)
                    .put("online", r.s.online(p) ? 1 : 0).put("read", read.containsKey(p.id) ? 0 : 1)
                    .put("onMap", onMap(r.s, p, u) ? 1 : 0));
        }
        return out;
    }

    /**
     * Messages between uid and chatUserId, ascending by id: above lastMsgId when it is > 0, the page
     * just below olderMsgId when that is sent, else the latest page. Marks the partner's messages
     * to uid read and stores myLocation.
     */
    static Object messages(Req r) {
        State.User u = r.user();
        State.User p = r.s.users.get(r.i("chatUserId"));
        List<Json> out = new ArrayList<>();
        if (u == null || p == null) return out;
        if (r.has("myLocation")) r.s.setLocation(u, r.p("myLocation"));
        List<State.Message> conv = new ArrayList<>();
        for (State.Message m : r.s.messages) {
            if ((m.from == u.id && m.to == p.id) || (m.from == p.id && m.to == u.id)) conv.add(m);
            if (m.from == p.id && m.to == u.id) m.read = true;
        }
        conv.sort((x, y) -> x.id - y.id);
        long last = num(r.p("lastMsgId"));
        List<State.Message> page = new ArrayList<>();
        if (r.has("olderMsgId")) {
            long older = num(r.p("olderMsgId"));
            for (State.Message m : conv) if (m.id < older) page.add(m);
        } else if (last > 0) {
            for (State.Message m : conv) if (m.id > last) page.add(m);
        } else {
            page = conv;
        }
        if ((r.has("olderMsgId") || last <= 0) && page.size() > MESSAGE_PAGE)
            page = page.subList(page.size() - MESSAGE_PAGE, page.size());
        for (State.Message m : page) {
            State.User from = r.s.users.get(m.from);
            out.add(Json.obj().put("ID_zprava", m.id).put("zprava", m.text).put("uid", from.id)
                    .put("avatar", from.avatar ? 1 : 0).put("nick", from.nick).put("sex", from.sex)
                    .put("datum", State.date(m.time)));
        }
        return out;
    }

    static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Stores uid's message to chatUserId (msgText URL-encoded twice by the client). */
    static Object send(Req r) {
        State.User u = r.user();
        State.User p = r.s.users.get(r.i("chatUserId"));
        String text = r.text("msgText");
        if (u == null || p == null || p.id == u.id || text.trim().isEmpty()) return Json.obj().put("result", "error");
        State.Message m = new State.Message();
        m.id = r.s.nextMessageId++;
        m.from = u.id;
        m.to = p.id;
        m.time = r.s.now();
        m.text = text;
        r.s.messages.add(m);
        return Json.obj().put("result", "sendOk");
    }

    /**
     * The map's markers (getMapCoordinates with sendBack=true, after ShellActions stored the
     * position and the find-friend fields): every user on the caller's map.
     */
    static Object map(Req r) {
        State.User u = r.user();
        List<Json> out = new ArrayList<>();
        if (u == null) return out;
        for (State.User o : r.s.users.values()) {
            if (!onMap(r.s, o, u)) continue;
            out.add(Json.obj().put("uid", o.id).put("lat", String.valueOf(o.lat)).put("lon", String.valueOf(o.lon))
                    .put("sex", o.sex).put("avatar", o.avatar ? 1 : 0).put("nick", o.nick).put("info", info(o))
                    .put("mod", o.findMode ? 1 : 0).put("modText", o.findMode ? o.findText : ""));
        }
        return out;
    }
}
