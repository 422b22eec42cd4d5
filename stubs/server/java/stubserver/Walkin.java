package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import stubserver.State.Account;
import stubserver.State.Shop;

/** u_kdfixposition: the walk-in proved by a shop's sound beacon (kd_code = the shop's kd). */
final class Walkin {
    private Walkin() {}

    static void register(StubServer s) {
        s.on("u_kdfixposition", Walkin::fixPosition);
    }

    static Object fixPosition(Req r) {
        Account a = r.requireAccount();
        int code = r.intParam("kd_code", -1);
        Shop shop = null;
        for (Shop s : r.state.shops) if (s.kd == code) shop = s;
        // no shop sends this code: the app keeps listening
        if (shop == null) return Xml.reply(8);
        String today = LocalDate.now().toString();
        if (today.equals(a.walkins.get(shop.id))) return Xml.reply(18, District.vendor(r, shop, null));
        a.walkins.put(shop.id, today);

        int bucks = shop.walkinType == 1 ? shop.walkinBucks : 0;
        a.add(bucks);
        List<String> parts = new ArrayList<>();
        parts.add(Xml.el("share_weibo", "我在" + shop.name + "进店了" + (bucks > 0 ? "，获得" + bucks + "个优点" : "") + "！"));
        parts.add(Xml.el("bucks", bucks));
        parts.add(Xml.profile(a));
        parts.add(District.vendor(r, shop, null));
        State.Medal m = r.state.medalFor("walkin");
        if (m != null && !a.medals.contains(m.id)) {
            a.medals.add(m.id);
            parts.add(Xml.medal(r, m));
        }
        State.Walkin w = null;
        for (State.Walkin x : r.state.walkinRewards) if (x.shop == shop.id) w = x;
        State.Bonus b = w == null ? null : r.state.bonus(w.bonus);
        if (b != null) {
            a.bonuses.add(b.id);
            parts.add(Xml.node("bonus", "id", b.id, "name", b.name, "picture", r.img("bonus" + b.id),
                    "big_picture", r.img("bonus" + b.id + "_big"), "description", b.description, "active", 1,
                    "date", today, "message", b.message));
        }
        for (State.Offer o : r.state.offers)
            if (o.shop == shop.id && (o.type == 9 || o.type == 10))
                parts.add(Xml.node("offer", "id", o.id, "type", o.type, "name", o.name,
                        "description", o.description, "start", o.start, "end", o.end));
        if (w != null && !w.promotion.isEmpty())
            // 450: a guest account must register first, 451: the phone is not activated yet
            parts.add(Xml.wrap("promotion", Xml.el("msg", w.promotion),
                    Xml.el("rc", !a.isEmail() ? 450 : !a.activated ? 451 : 0)));
        return Xml.reply(0, parts.toArray(new String[0]));
    }
}
