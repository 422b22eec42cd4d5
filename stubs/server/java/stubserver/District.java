package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stubserver.State.Account;
import stubserver.State.Shop;

/** The district tab: messages, the nearby list, a shop's page and the check-in. */
final class District {
    private District() {}

    /** Where the default list is centred (the city centre), in degrees. */
    static final double CENTRE_LON = 116.3975, CENTRE_LAT = 39.9087;
    /** Shops a page, the first search radius and its limit, the served city's radius (metres). */
    static final int PAGE = 4, RADIUS = 10000, MAX_RADIUS = 80000, CITY = 60000;

    static void register(StubServer s) {
        s.on("u_getmessage", District::messages);
        s.on("u_searchpoi", District::searchPoi);
        s.on("u_showvendormainpage", District::vendorPage);
        s.on("u_checkin", District::checkin);
    }

    /** The messages after last_msg_id, in ascending id order. */
    static Object messages(Req r) {
        r.requireAccount();
        int last = r.intParam("last_msg_id", 0);
        StringBuilder b = new StringBuilder();
        for (State.Msg m : r.state.messages)
            if (m.id > last) b.append(Xml.node("message", "id", m.id, "name", m.name, "description", m.description));
        return Xml.reply(0, b.toString());
    }

    /**
     * Shops near the fix (longitude/latitude), else near the cell (cellid), else near the Wi-Fi
     * access point (wifibssid): malls first, then the other shops, each nearest first, pn-th page.
     * No place known: failed 1; a place outside the city: failed 2; both list around the centre.
     * The radius doubles from extend_radius (or RADIUS) until a page is filled.
     */
    static Object searchPoi(Req r) {
        double lon = r.doubleParam("longitude", 0), lat = r.doubleParam("latitude", 0);
        if (lon == 0 || lat == 0) {
            // Only cell and Wi-Fi ids listed in seed.txt resolve to a place; any other id leaves
            // the position at 0, which gives failed 1 and the list around the centre.
            State.Cell c = cell(r.state, r.param("cellid"));
            if (c == null) c = cell(r.state, r.param("wifibssid"));
            if (c != null) { lon = c.lon; lat = c.lat; }
        }
        int failed = lon == 0 || lat == 0 ? 1 : distance(lon, lat, CENTRE_LON, CENTRE_LAT) > CITY ? 2 : 0;
        if (failed != 0) { lon = CENTRE_LON; lat = CENTRE_LAT; }
        final double x = lon, y = lat;
        List<Shop> all = State.where(r.state.shops, s -> s.mallId == 0);
        all.sort(Comparator.comparing((Shop s) -> !s.mall).thenComparingDouble(s -> distance(x, y, s.lon, s.lat)));
        int asked = r.intParam("extend_radius", 0), base = asked > 0 ? asked : RADIUS, radius = base;
        List<Shop> near;
        while ((near = within(all, x, y, radius)).size() < Math.min(PAGE, all.size()) && radius < MAX_RADIUS) radius *= 2;
        int pn = Math.max(1, r.intParam("pn", 1)), from = (pn - 1) * PAGE, to = Math.min(near.size(), from + PAGE);
        StringBuilder b = new StringBuilder();
        for (int i = from; i < to; i++) b.append(vendor(r, near.get(i), new double[] {x, y}));
        return Xml.reply(0, Xml.el("nextpn", to < near.size() ? pn + 1 : 0), Xml.el("failed", failed),
                radius != base ? Xml.el("extend_radius", radius) : "", b.toString());
    }

    private static List<Shop> within(List<Shop> l, double lon, double lat, int radius) {
        return State.where(l, s -> distance(lon, lat, s.lon, s.lat) <= radius);
    }

    private static State.Cell cell(State st, String id) {
        for (State.Cell c : st.cells) if (c.id.equalsIgnoreCase(String.valueOf(id))) return c;
        return null;
    }

    /** Metres between two points (equirectangular; fine at a city's scale). */
    static double distance(double lon1, double lat1, double lon2, double lat2) {
        double dx = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2)), dy = Math.toRadians(lat2 - lat1);
        return 6371000 * Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * One vendor element, with its distance from at (longitude, latitude) where known; its check-in
     * is no longer effective once the account checked in there today.
     */
    static String vendor(Req r, Shop s, double[] at) {
        Account a = r.account();
        boolean done = a != null && a.checkins.contains(today() + "|" + s.id);
        return Xml.wrap("vendor", Xml.fields("id", s.id, "name", s.name, "discount", s.discount,
                "position", at == null ? null : (int) distance(at[0], at[1], s.lon, s.lat), "longitude", s.lon, "latitude", s.lat,
                "grade", s.grade, "category", State.CATEGORIES[s.category], "coupon", flag(s.coupon), "card", flag(s.card),
                "treasure", flag(s.treasure), "recommendation", flag(s.recommend), "promotion", flag(s.promotion),
                "shoppingmall", s.mall ? s.name : null, "valid", 1),
                Xml.node("walkin", "type", s.walkinType, "bucks", s.walkinBucks),
                Xml.node("checkin", "effective", done ? 0 : s.checkinEffective, "type", s.checkinType, "bucks", s.checkinBucks));
    }

    private static Object flag(boolean on) { return on ? 1 : null; }

    static String today() { return LocalDate.now().toString(); }

    /** The shop's page: its offers (type 5 with hours and traffic, 6 with address, phone, per-capita, 7 with the comment count), logo and scan flag. */
    static Object vendorPage(Req r) {
        Shop s = r.state.shop(r.intParam("vendor_id", 0));
        if (s == null) return Xml.reply(3);
        int comments = State.where(r.state.comments, c -> c.shop == s.id).size();
        StringBuilder b = new StringBuilder();
        for (State.Offer o : State.where(r.state.offers, o -> o.shop == s.id)) {
            String extra = o.type == 5 ? Xml.fields("shop_hours", s.hours, "traffic", s.traffic)
                    : o.type == 6 ? Xml.fields("address", s.address, "phone", s.phone, "percapita", s.percapita)
                    : o.type == 7 ? Xml.fields("total", comments) : "";
            String des = o.type == 7 ? "共" + comments + "条点评" : o.description;
            b.append(Xml.wrap("offer", Xml.fields("id", o.id, "type", o.type, "name", o.name, "description", des,
                    "start", o.start, "end", o.end), extra));
        }
        boolean scan = !State.where(r.state.treasures, t -> t.shop == s.id).isEmpty();
        return Xml.reply(0, Xml.el("scan", scan ? 1 : 0), Xml.el("logo", r.img("logo" + s.id)), b.toString());
    }

    /**
     * Checks the account in at index_id once a day (else rc 18): the shop's bucks, the check-in
     * medal the first time, for check-in type 3 the shop's prop (rc 300 if owned, 301 if no task
     * of the account's level holds it) and a task's bonus once all its props are owned, and the
     * task of a level reached.
     */
    static Object checkin(Req r) {
        Account a = r.requireAccount();
        Shop s = r.state.shop(r.intParam("index_id", 0));
        if (s == null || s.checkinEffective == 0) return Xml.reply(3);
        String key = today() + "|" + s.id, id = Xml.el("vendor_id", s.id);
        if (a.checkins.contains(key)) return Xml.reply(18, id);
        List<String> got = new ArrayList<>();
        if (s.checkinType == 3) {
            State.Prop p = r.state.prop(s.checkinProp);
            String prop = Xml.node("prop", "id", p.id, "name", p.name);
            if (a.props.contains(p.id)) return Xml.reply(300, id, prop);
            State.Task t = null;
            for (State.Task x : r.state.tasks) if (x.props.contains(p.id) && x.level <= a.level() && t == null) t = x;
            if (t == null) return Xml.reply(301, id, prop);
            a.props.add(p.id);
            got.add(prop);
            if (a.props.containsAll(t.props) && !a.bonuses.contains(t.bonus)) {
                a.bonuses.add(t.bonus);
                got.add(bonus(r, r.state.bonus(t.bonus)));
            }
        }
        a.checkins.add(key);
        a.add(s.checkinBucks);
        State.Medal m = r.state.medalFor("checkin");
        if (m != null && !a.medals.contains(m.id)) {
            a.medals.add(m.id);
            got.add(Xml.medal(r, m));
        }
        boolean up = a.levelUp;
        String profile = Xml.profile(a);
        if (up) for (State.Task t : r.state.tasks) if (t.level == a.level()) got.add(task(r, a, t));
        return Xml.reply(0, id, profile, String.join("", got));
    }

    static String bonus(Req r, State.Bonus b) {
        return Xml.node("bonus", "id", b.id, "name", b.name, "picture", r.img("bonus" + b.id),
                "big_picture", r.img("bonus" + b.id + "_big"), "description", b.description, "active", 1,
                "date", today(), "message", b.message);
    }

    /** A task: id, expired and name first, then its props (active when owned) and its bonus. */
    static String task(Req r, Account a, State.Task t) {
        StringBuilder b = new StringBuilder(Xml.fields("id", t.id, "expired", t.expired, "name", t.name));
        for (int id : t.props) {
            State.Prop p = r.state.prop(id);
            b.append(Xml.node("prop", "id", id, "active", a.props.contains(id) ? 1 : 0, "name", p.name,
                    "description", p.description, "picture", r.img("prop" + id), "invalid_picture", r.img("prop" + id + "_off"),
                    "big_picture", r.img("prop" + id + "_big"), "invalid_big_picture", r.img("prop" + id + "_big_off")));
        }
        State.Bonus bo = r.state.bonus(t.bonus);
        if (bo != null) b.append(Xml.node("bonus", "id", bo.id, "name", bo.name, "description", bo.description,
                "picture", r.img("bonus" + bo.id), "big_picture", r.img("bonus" + bo.id + "_big")));
        return Xml.wrap("task", b.toString());
    }
}
