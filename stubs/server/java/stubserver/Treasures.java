package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import stubserver.State.Account;
import stubserver.State.Shop;
import stubserver.State.Treasure;

/** Treasures: all of them, one shop's, scanning a code, and the shops that hold a treasure or a prop. */
final class Treasures {
    private Treasures() {}

    static final int PAGE = 10;

    static void register(StubServer s) {
        s.on("u_treasurelist", r -> list(r, r.requireAccount(), r.state.treasures, 0));
        s.on("u_vendortreasurelist", r -> {
            Account a = r.requireAccount();
            int shop = r.intParam("vendor_id", -1);
            return list(r, a, State.where(r.state.treasures, t -> t.shop == shop), r.state.walkedIn(a, shop) ? 1 : 0);
        });
        s.on("u_scantreasure", Treasures::scan);
        s.on("u_findtreasure", r -> {
            r.requireAccount();
            Treasure t = r.state.treasure(r.intParam("treasure_id", -1));
            return shops(r, State.where(r.state.shops, x -> t != null && x.id == t.shop));
        });
        s.on("u_findprop", r -> {
            r.requireAccount();
            int prop = r.intParam("prop_id", -1);
            // a prop is found where a treasure gives it or where checking in gives it
            return shops(r, State.where(r.state.shops, x -> x.checkinType == 3 && x.checkinProp == prop
                    || !State.where(r.state.treasures, t -> t.shop == x.id && t.rewardType == 3 && t.prop == prop).isEmpty()));
        });
    }

    /** The walk-in flag (walked into the shop today) and the treasures, not effective once scanned today. */
    static String list(Req r, Account a, List<Treasure> ts, int walkin) {
        StringBuilder b = new StringBuilder(Xml.el("walkin", walkin));
        for (Treasure t : ts) {
            Shop s = r.state.shop(t.shop);
            b.append(Xml.node("treasure", "id", t.id, "name", t.name, "bucks", t.bucks, "picture", r.img("treasure" + t.id),
                    "vendor_name", s == null ? null : s.name, "scan_type", t.scanType, "reward_type", t.rewardType,
                    "effective", r.state.scans.contains(State.today(a, t.id)) ? 0 : 1, "description", t.description));
        }
        return Xml.reply(0, b.toString());
    }

    /** The code must be the treasure's, once a day, in-shop treasures after a walk-in there today. */
    static Object scan(Req r) {
        Account a = r.requireAccount();
        Treasure t = r.state.treasure(r.intParam("treasure_id", -1));
        if (t == null || !t.barcode.equals(r.param("barcode"))) return Xml.reply(203);
        if (r.state.scans.contains(State.today(a, t.id))) return Xml.reply(200);
        if (t.scanType == 2 && !r.state.walkedIn(a, t.shop)) return Xml.reply(201);
        r.state.scans.add(State.today(a, t.id));
        int level = a.level();
        a.add(t.bucks);
        StringBuilder prize = new StringBuilder();
        State.Prop p = t.rewardType == 3 ? r.state.prop(t.prop) : null;
        if (p != null) {
            if (!a.props.contains(p.id)) a.props.add(p.id);
            prize.append(Xml.node("prop", "id", p.id, "name", p.name));
            // the prop that completes a task's set brings the task's bonus
            for (State.Task k : r.state.tasks) {
                State.Bonus bo = r.state.bonus(k.bonus);
                if (bo != null && k.props.contains(p.id) && a.props.containsAll(k.props) && !a.bonuses.contains(bo.id)) {
                    a.bonuses.add(bo.id);
                    prize.append(bonus(r, bo));
                    break;
                }
            }
            // the app takes the reply's first <prop> as the prize, so a level-up task (its props
            // inside) goes only after a prize prop
            for (State.Task k : r.state.tasks) if (a.level() > level && k.level == a.level()) prize.append(task(r, a, k));
        }
        // the first scan's medal: this reply does not carry it (the app reads none here), the medal list does
        State.Medal m = r.state.medalFor("scan");
        if (m != null && !a.medals.contains(m.id)) a.medals.add(m.id);
        return Xml.reply(0, Xml.profile(a), prize.toString());
    }

    static String bonus(Req r, State.Bonus b) {
        return Xml.node("bonus", "id", b.id, "name", b.name, "picture", r.img("bonus" + b.id),
                "big_picture", r.img("bonus" + b.id + "_big"), "description", b.description, "active", 0, "message", b.message);
    }

    static String task(Req r, Account a, State.Task k) {
        StringBuilder b = new StringBuilder(Xml.fields("id", k.id, "expired", k.expired, "name", k.name));
        for (int id : k.props) {
            State.Prop p = r.state.prop(id);
            b.append(Xml.node("prop", "id", id, "picture", r.img("prop" + id), "invalid_picture", r.img("prop" + id + "_off"),
                    "active", a.props.contains(id) ? 1 : 0, "name", p.name, "description", p.description,
                    "big_picture", r.img("prop" + id + "_big"), "invalid_big_picture", r.img("prop" + id + "_off_big")));
        }
        State.Bonus bo = r.state.bonus(k.bonus);
        if (bo != null) b.append(bonus(r, bo));
        return Xml.wrap("task", b.toString());
    }

    /** Shops nearest first, with their distance in metres from the fix (else from the cell), a page at a time. */
    static String shops(Req r, List<Shop> found) {
        double[] at = Search.position(r);
        List<Shop> l = new ArrayList<>(found);
        if (at != null) l.sort(Comparator.comparingDouble(s -> District.distance(at[0], at[1], s.lon, s.lat)));
        int pn = Math.max(r.intParam("pn", 1), 1), from = (pn - 1) * PAGE;
        StringBuilder b = new StringBuilder(Xml.el("nextpn", l.size() > from + PAGE ? pn + 1 : 0));
        for (Shop s : l.subList(Math.min(from, l.size()), Math.min(from + PAGE, l.size())))
            b.append(Xml.node("vendor", "address", s.address, "name", s.name,
                    "position", at == null ? null : Math.round(District.distance(at[0], at[1], s.lon, s.lat)), "longitude", s.lon, "latitude", s.lat));
        return Xml.reply(0, b.toString());
    }
}
