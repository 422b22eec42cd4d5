package stubserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import stubserver.State.Account;

/**
 * The self, bonus and gift tabs: my bonuses, gifts and medals, all medals, opening a bonus, the
 * portrait upload, the task list, the gift list and the gift exchange.
 */
final class Tabs {
    private Tabs() {}

    /** Bucks (and experience) for opening a bonus. */
    static final int OPEN_BONUS_BUCKS = 5;

    static void register(StubServer s) {
        s.on("u_getbonuslist", Tabs::bonusList);
        s.on("u_gifthistory", Tabs::giftHistory);
        s.on("u_showmymedal", r -> medals(r, r.requireAccount().medals));
        s.on("u_showallmedal", r -> medals(r, null));
        s.on("u_openbonus", Tabs::openBonus);
        s.on("u_uploadportrait", Tabs::uploadPortrait);
        s.on("u_tasklist", Tabs::taskList);
        s.on("u_giftlist", Tabs::giftList);
        s.on("u_getgift", Tabs::getGift);
    }

    static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")); }

    static String bonus(Req r, State.Bonus b, String opened) {
        return Xml.node("bonus", "id", b.id, "name", b.name, "picture", r.img("bonus" + b.id),
                "big_picture", r.img("bonus" + b.id + "_big"), "description", b.description,
                "active", opened == null ? 1 : 0, "date", opened, "message", b.message);
    }

    static Object bonusList(Req r) {
        Account a = r.requireAccount();
        StringBuilder b = new StringBuilder();
        for (int id : a.bonuses) b.append(bonus(r, r.state.bonus(id), a.opened.get(id)));
        return Xml.reply(0, b.toString());
    }

    static String gift(Req r, State.Gift g, Object... more) {
        return Xml.wrap("gift", Xml.fields("id", g.id, "name", g.name, "picture", r.img("gift" + g.id),
                "big_picture", r.img("gift" + g.id + "_big"), "description", g.description, "bucks", g.bucks),
                Xml.fields(more));
    }

    static Object giftHistory(Req r) {
        StringBuilder b = new StringBuilder();
        for (State.Exchange e : r.requireAccount().gifts)
            b.append(gift(r, r.state.gift(e.gift), "redeem_msg", e.redeem, "date", e.date));
        return Xml.reply(0, b.toString());
    }

    static Object giftList(Req r) {
        r.requireAccount();
        StringBuilder b = new StringBuilder();
        for (State.Gift g : r.state.gifts) b.append(gift(r, g));
        return Xml.reply(0, b.toString());
    }

    /** The account's medals, or all medals when ids is null. */
    static Object medals(Req r, java.util.List<Integer> ids) {
        StringBuilder b = new StringBuilder();
        for (State.Medal m : r.state.medals) if (ids == null || ids.contains(m.id)) b.append(Xml.medal(r, m));
        return Xml.reply(0, b.toString());
    }

    /** Opens one of the account's bonuses, once; the first opened bonus gives the "bonus" medal. */
    static Object openBonus(Req r) {
        Account a = r.requireAccount();
        int id = r.intParam("bonus_id", 0);
        if (!a.bonuses.contains(id) || a.opened.containsKey(id)) return Xml.reply(2);
        a.opened.put(id, now());
        a.add(OPEN_BONUS_BUCKS);
        State.Medal m = r.state.medalFor("bonus");
        String medal = "";
        if (m != null && !a.medals.contains(m.id)) {
            a.medals.add(m.id);
            medal = Xml.medal(r, m);
        }
        return Xml.reply(0, Xml.profile(a), bonus(r, r.state.bonus(id), a.opened.get(id)), medal);
    }

    /** The body is the PNG itself; it is served at img/portrait<account>_<n>.png and named in profiles. */
    static Object uploadPortrait(Req r) {
        Account a = r.requireAccount();
        if (r.body.length < 8 || r.body[1] != 'P' || r.body[2] != 'N' || r.body[3] != 'G') return Xml.reply(7);
        String name = "portrait" + a.id + "_" + r.state.images.size();
        r.state.images.put(name, r.body);
        a.portrait = r.img(name);
        return Xml.reply(0);
    }

    /**
     * Tasks up to the account's level, each prop active when the account holds it. A task above
     * level 1 comes once as new_task, the first time it is listed.
     */
    static Object taskList(Req r) {
        Account a = r.requireAccount();
        StringBuilder b = new StringBuilder();
        for (State.Task t : r.state.tasks) {
            if (t.level > a.level()) continue;
            StringBuilder p = new StringBuilder(Xml.fields("id", t.id, "expired", t.expired, "name", t.name));
            for (int pid : t.props) {
                State.Prop x = r.state.prop(pid);
                p.append(Xml.node("prop", "id", x.id, "active", a.props.contains(x.id) ? 1 : 0, "name", x.name,
                        "description", x.description, "picture", r.img("prop" + x.id),
                        "invalid_picture", r.img("prop" + x.id + "_off"), "big_picture", r.img("prop" + x.id + "_big"),
                        "invalid_big_picture", r.img("prop" + x.id + "_offbig")));
            }
            State.Bonus x = r.state.bonus(t.bonus);
            p.append(Xml.node("bonus", "id", x.id, "name", x.name, "description", x.description,
                    "picture", r.img("bonus" + x.id), "big_picture", r.img("bonus" + x.id + "_big")));
            b.append(Xml.wrap(t.level > 1 && a.tasksSeen.add(t.id) ? "new_task" : "task", p.toString()));
        }
        return Xml.reply(0, b.toString());
    }

    /** Exchanges bucks for a gift: registered (email) and activated accounts with enough bucks only. */
    static Object getGift(Req r) {
        Account a = r.requireAccount();
        State.Gift g = r.state.gift(r.intParam("gift_id", 0));
        if (g == null) return Xml.reply(600);
        if (!a.isEmail() || !a.activated || a.score < g.bucks) return Xml.reply(2);
        a.add(-g.bucks);
        State.Exchange e = new State.Exchange();
        e.gift = g.id;
        e.date = now();
        e.redeem = g.redeem + "，兑换码 " + (g.id * 100000 + a.id * 100 + a.gifts.size() + 1);
        a.gifts.add(e);
        return Xml.reply(0, Xml.profile(a), Xml.node("gift", "redeem_msg", e.redeem, "date", e.date));
    }
}
