package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import stubserver.State.Shop;

/** The search form of u_searchpoi, the malls' floors and shops, comments, coupons and feedback. */
final class Search {
    private Search() {}

    static final int PAGE = 5, COMMENTS = 10;

    static void register(StubServer s) {
        StubServer.Handler near = s.handler("u_searchpoi");
        s.on("u_searchpoi", r -> "1".equals(r.param("qttype")) ? search(r) : near == null ? null : near.handle(r));
        s.on("u_showsmfloors", Search::floors);
        s.on("u_showsmvendors", Search::mallShops);
        s.on("u_getnfcomments", Search::comments);
        s.on("u_getcoupon", Search::coupon);
        s.on("u_submitfeedback", Search::feedback);
    }

    /** Shops by category, or by keyword in the name (kwtype 1) or address (kwtype 2), within radius metres (0 any). */
    static Object search(Req r) {
        double[] at = position(r);
        String kw = r.param("keyword") == null ? "" : r.param("keyword").trim();
        int cat = r.intParam("category", -1), radius = r.intParam("radius", 0), pn = Math.max(1, r.intParam("pn", 1));
        boolean address = r.intParam("kwtype", 1) == 2;
        List<Shop> l = State.where(r.state.shops, s -> (cat < 0 || s.category == cat)
                && (address ? s.address : s.name).contains(kw) && (radius <= 0 || at == null || District.distance(at[0], at[1], s.lon, s.lat) <= radius));
        if (at != null) l.sort(Comparator.comparingDouble(s -> District.distance(at[0], at[1], s.lon, s.lat)));
        StringBuilder b = new StringBuilder(Xml.el("nextpn", l.size() > pn * PAGE ? pn + 1 : null));
        for (Shop s : page(l, pn, PAGE)) b.append(District.vendor(r, s, at));
        return Xml.reply(0, b.toString());
    }

    static Object floors(Req r) {
        int mall = r.intParam("vendor_id", -1);
        StringBuilder b = new StringBuilder();
        for (State.Floor f : State.where(r.state.floors, f -> f.mall == mall))
            b.append(Xml.node("floor", "name", f.name, "value", f.value,
                    "poi_num", State.where(r.state.shops, s -> s.mallId == mall && s.floor.equals(f.value)).size(),
                    "overground", f.overground));
        return Xml.reply(0, b.toString());
    }

    /** The shops of a mall, of one floor when floor is given. */
    static Object mallShops(Req r) {
        double[] at = position(r);
        int mall = r.intParam("vendor_id", -1);
        String floor = r.param("floor");
        StringBuilder b = new StringBuilder();
        for (Shop s : State.where(r.state.shops, s -> s.mallId == mall && (floor == null || s.floor.equals(floor))))
            b.append(District.vendor(r, s, at));
        return Xml.reply(0, b.toString());
    }

    /** A shop's comments, newest first, by pages. */
    static Object comments(Req r) {
        int shop = r.intParam("vendor_id", -1), pn = Math.max(1, r.intParam("pn", 1));
        List<State.Comment> l = State.where(r.state.comments, c -> c.shop == shop);
        l.sort(Comparator.comparing((State.Comment c) -> c.time).reversed());
        StringBuilder b = new StringBuilder(Xml.el("nextpn", l.size() > pn * COMMENTS ? pn + 1 : null) + Xml.el("total", l.size()));
        for (State.Comment c : page(l, pn, COMMENTS))
            b.append(Xml.node("comment", "id", c.id, "name", c.name, "portrait", r.img("portrait" + c.id),
                    "text", c.text, "time", c.time, "gender", c.gender));
        return Xml.reply(0, b.toString());
    }

    /**
     * A coupon offer (type 1, or 10 which needs that day's walk-in into its shop: 801 until then)
     * sent to a phone. action=check answers 802: ask for the number.
     */
    static Object coupon(Req r) {
        State.Account a = r.requireAccount();
        State.Offer o = State.byId(r.state.offers, r.intParam("coupon_id", -1));
        if (o == null || o.type != 1 && o.type != 10) return Xml.reply(7);
        if (o.type == 10 && !r.state.walkedIn(a, o.shop)) return Xml.reply(801);
        if ("check".equals(r.param("action"))) return Xml.reply(802);
        String phone = r.param("mobile_number");
        if (phone == null || !phone.matches("\\d{11}")) return Xml.reply(7);
        // The coupon is only recorded against the number; no message goes to the phone.
        r.state.coupons.computeIfAbsent(phone, k -> new ArrayList<>()).add(o.id);
        return Xml.reply(0);
    }

    static Object feedback(Req r) {
        String text = r.param("content");
        if (text == null || text.isBlank()) return Xml.reply(7);
        State.Account a = r.account();
        r.state.feedback.add((a == null ? r.param("imei") : a.account) + ": " + text);
        return Xml.reply(0);
    }

    static <T> List<T> page(List<T> l, int pn, int size) {
        return l.subList(Math.min((pn - 1) * size, l.size()), Math.min(pn * size, l.size()));
    }

    /** The phone's position: longitude/latitude, else its cell's, else null. */
    static double[] position(Req r) {
        double lon = r.doubleParam("longitude", 0), lat = r.doubleParam("latitude", 0);
        if (lon != 0 && lat != 0) return new double[] {lon, lat};
        for (State.Cell c : r.state.cells) if (c.id.equals(r.param("cellid"))) return new double[] {c.lon, c.lat};
        return null;
    }
}
