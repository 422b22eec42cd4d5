/*
 * Holds all data in memory, loaded once from the seed.txt resource when State is built; nothing is
 * saved, so accounts, sessions, uploads and feedback vanish when the process ends.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/** The server's in-memory state: the seed data from seed.txt plus accounts and sessions. */
public class State {
    /** Category names by the app's category numbers (ActivityZhouBian). */
    public static final String[] CATEGORIES = {"美食", "休闲", "商场", "商家", "丽人", "婚庆", "运动", "酒店", "生活服务"};

    public static class Item { public int id; public String name; }

    public static class Shop extends Item {
        public double lon, lat, grade;
        public int category, walkinType, walkinBucks, checkinEffective, checkinType, checkinBucks, checkinProp, kd, mallId;
        public String discount, phone, address, hours, traffic, percapita, floor;
        public boolean coupon, card, treasure, promotion, recommend, mall;
    }
    public static class Floor { public int mall, overground; public String value, name; }
    public static class Offer extends Item { public int shop, type; public String description, start, end; }
    public static class Treasure extends Item {
        public int shop, bucks, scanType, rewardType, prop;
        public String barcode, description;
    }
    public static class Prop extends Item { public String description; }
    public static class Bonus extends Item { public String description, message; }
    public static class Task extends Item { public int level, bonus; public String expired; public List<Integer> props; }
    public static class Gift extends Item { public int bucks; public String description, redeem; }
    public static class Medal extends Item { public String event, description; }
    public static class Msg extends Item { public String description; }
    public static class Comment extends Item { public int shop; public String gender, time, text; }
    public static class Cell { public String id; public double lon, lat; }
    /** The newest release the update request offers; its package file is bytes made from the version. */
    public static class Release { public int ver, interval; public String name, link, detail; public byte[] bytes; }
    /** What a day's first walk-in at a shop gives besides its walk-in bucks. */
    public static class Walkin { public int shop, bonus; public String promotion; }
    /** One gift exchange of an account: the gift, when, and its redeem message. */
    public static class Exchange { public int gift; public String date, redeem; }

    public static class Account {
        public int id, score, exp, weibo, weiboSetting;
        public String account, passwd, gender, nickname, mobile, portrait, screenName, code;
        /** The number the last activation code (code) was sent for; codes counts the codes sent. */
        public String pendingMobile;
        public int codes;
        public boolean activated, levelUp;
        /** Weibo shares made, one key per shared thing ("type/vendor/coupon/promotion/prize"). */
        public final List<String> shares = new ArrayList<>();
        /** Ids of medals, props, bonuses, gifts held. */
        public final List<Integer> medals = new ArrayList<>(), props = new ArrayList<>(),
                bonuses = new ArrayList<>();
        public final List<Exchange> gifts = new ArrayList<>();
        /** Opened bonuses: id to the date opened. Tasks already listed to the account. */
        public final Map<Integer, String> opened = new LinkedHashMap<>();
        public final java.util.Set<Integer> tasksSeen = new java.util.HashSet<>();
        /** The day (yyyy-mm-dd) of the last walk-in by shop id. */
        public final Map<Integer, String> walkins = new LinkedHashMap<>();
        /** Check-ins as "<date>|<shop id>" (one a shop a day). */
        public final java.util.Set<String> checkins = new java.util.HashSet<>();

        /** Level 1-9 from experience: 100 exp per level. */
        public int level() { return Math.min(exp / 100 + 1, 9); }
        public int nextExp() { return level() < 9 ? level() * 100 : exp; }
        public int barPercent() { return level() < 9 ? exp % 100 : 100; }
        public boolean isEmail() { return account.indexOf('@') > 0; }

        /** Adds bucks to the score; gains also add experience and may raise the level. */
        public void add(int bucks) {
            int l = level();
            score += bucks;
            if (bucks > 0) exp += bucks;
            if (level() > l) levelUp = true;
        }
    }

    public final List<Shop> shops = new ArrayList<>();
    public final List<Floor> floors = new ArrayList<>();
    public final List<Offer> offers = new ArrayList<>();
    public final List<Treasure> treasures = new ArrayList<>();
    public final List<Prop> props = new ArrayList<>();
    public final List<Bonus> bonuses = new ArrayList<>();
    public final List<Task> tasks = new ArrayList<>();
    public final List<Gift> gifts = new ArrayList<>();
    public final List<Medal> medals = new ArrayList<>();
    public final List<Msg> messages = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Cell> cells = new ArrayList<>();
    public final List<Walkin> walkinRewards = new ArrayList<>();
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /**
     * Sessions never time out here: an ssid is dropped only by u_logout or a restart.
     */
    public final Map<String, Account> sessions = new LinkedHashMap<>();
    /** Coupon offer ids sent to each phone number; feedback texts (account: text). */
    public final Map<String, List<Integer>> coupons = new LinkedHashMap<>();
    public final List<String> feedback = new ArrayList<>();
    /** Uploaded pictures by name, served at img/<name>.png. */
    public final Map<String, byte[]> images = new LinkedHashMap<>();
    public Release release;
    /** Treasure scans, one a day each: keys "account|treasureId|yyyy-mm-dd". */
    public final Set<String> scans = new HashSet<>();

    /** The key of a per-day record: "account|id|yyyy-mm-dd" for today. */
    public static String today(Account a, int id) { return a.account + "|" + id + "|" + LocalDate.now(); }
    public boolean walkedIn(Account a, int shop) { return LocalDate.now().toString().equals(a.walkins.get(shop)); }

    public static <T extends Item> T byId(List<T> l, int id) {
        for (T t : l) if (t.id == id) return t;
        return null;
    }

    public static <T> List<T> where(List<T> l, Predicate<T> p) {
        List<T> r = new ArrayList<>();
        for (T t : l) if (p.test(t)) r.add(t);
        return r;
    }

    public Shop shop(int id) { return byId(shops, id); }
    public Treasure treasure(int id) { return byId(treasures, id); }
    public Prop prop(int id) { return byId(props, id); }
    public Bonus bonus(int id) { return byId(bonuses, id); }
    public Task task(int id) { return byId(tasks, id); }
    public Gift gift(int id) { return byId(gifts, id); }
    public Medal medal(int id) { return byId(medals, id); }

    /** The first medal given on an event (welcome, checkin, walkin, scan), or null. */
    public Medal medalFor(String event) {
        for (Medal m : medals) if (m.event.equals(event)) return m;
        return null;
    }

    public Account account(String name) { return accounts.get(name); }

    public Account newAccount(String name) {
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.account = name;
        a.add(10);
        a.levelUp = false;
        accounts.put(name, a);
        return a;
    }

    /** Opens a new session for the account and returns its ssid. */
    public String login(Account a) {
        String ssid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(ssid, a);
        return ssid;
    }

    public State() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                State.class.getResourceAsStream("seed.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                F f = new F(line.split("\\|", -1));
                switch (f.s()) {
                    case "shop": {
                        Shop s = new Shop();
                        s.id = f.i(); s.name = f.s(); s.lon = f.d(); s.lat = f.d(); s.category = f.i();
                        s.discount = f.s(); s.grade = f.d();
                        String fl = f.s();
                        s.coupon = fl.contains("c"); s.card = fl.contains("d"); s.treasure = fl.contains("t");
                        s.promotion = fl.contains("p"); s.recommend = fl.contains("r"); s.mall = fl.contains("m");
                        s.walkinType = f.i(); s.walkinBucks = f.i();
                        s.checkinEffective = f.i(); s.checkinType = f.i(); s.checkinBucks = f.i(); s.checkinProp = f.i();
                        s.kd = f.i(); s.phone = f.s(); s.address = f.s(); s.hours = f.s(); s.traffic = f.s();
                        s.percapita = f.s(); s.mallId = f.i(); s.floor = f.s();
                        shops.add(s);
                        break;
                    }
                    case "floor": {
                        Floor x = new Floor();
                        x.mall = f.i(); x.value = f.s(); x.name = f.s(); x.overground = f.i();
                        floors.add(x);
                        break;
                    }
                    case "offer": {
                        Offer x = new Offer();
                        x.id = f.i(); x.shop = f.i(); x.type = f.i(); x.name = f.s(); x.description = f.s();
                        x.start = f.s(); x.end = f.s();
                        offers.add(x);
                        break;
                    }
                    case "treasure": {
                        Treasure x = new Treasure();
                        x.id = f.i(); x.name = f.s(); x.shop = f.i(); x.bucks = f.i(); x.scanType = f.i();
                        x.rewardType = f.i(); x.prop = f.i(); x.barcode = f.s(); x.description = f.s();
                        treasures.add(x);
                        break;
                    }
                    case "prop": {
                        Prop x = new Prop();
                        x.id = f.i(); x.name = f.s(); x.description = f.s();
                        props.add(x);
                        break;
                    }
                    case "bonus": {
                        Bonus x = new Bonus();
                        x.id = f.i(); x.name = f.s(); x.description = f.s(); x.message = f.s();
                        bonuses.add(x);
                        break;
                    }
                    case "task": {
                        Task x = new Task();
                        x.id = f.i(); x.name = f.s(); x.level = f.i(); x.expired = f.s(); x.props = f.ids(); x.bonus = f.i();
                        tasks.add(x);
                        break;
                    }
                    case "gift": {
                        Gift x = new Gift();
                        x.id = f.i(); x.name = f.s(); x.bucks = f.i(); x.description = f.s(); x.redeem = f.s();
                        gifts.add(x);
                        break;
                    }
                    case "medal": {
                        Medal x = new Medal();
                        x.id = f.i(); x.name = f.s(); x.event = f.s(); x.description = f.s();
                        medals.add(x);
                        break;
                    }
                    case "msg": {
                        Msg x = new Msg();
                        x.id = f.i(); x.name = f.s(); x.description = f.s();
                        messages.add(x);
                        break;
                    }
                    case "comment": {
                        Comment x = new Comment();
                        x.id = f.i(); x.shop = f.i(); x.name = f.s(); x.gender = f.s(); x.time = f.s(); x.text = f.s();
                        comments.add(x);
                        break;
                    }
                    case "cell": {
                        Cell x = new Cell();
                        x.id = f.s(); x.lon = f.d(); x.lat = f.d();
                        cells.add(x);
                        break;
                    }
                    case "release": {
                        Release x = new Release();
                        x.ver = f.i(); x.name = f.s(); x.interval = f.i(); x.link = f.s(); x.detail = f.s();
                        x.bytes = new byte[f.i()];
                        // Seeding Random with the version gives the same bytes on every run, so
                        // repeated downloads match, but the bytes are no real package file.
                        new java.util.Random(x.ver).nextBytes(x.bytes);
                        release = x;
                        break;
                    }
                    case "walkin": {
                        Walkin x = new Walkin();
                        x.shop = f.i(); x.bonus = f.i(); x.promotion = f.s();
                        walkinRewards.add(x);
                        break;
                    }
                    default:
                        throw new IllegalStateException("seed.txt: " + line);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads the fields of one seed line in order; empty numbers read as 0. */
    private static class F {
        final String[] a;
        int n;
        F(String[] a) { this.a = a; }
        String s() { return n < a.length ? a[n++] : ""; }
        int i() { String s = s(); return s.isEmpty() ? 0 : Integer.parseInt(s); }
        double d() { String s = s(); return s.isEmpty() ? 0 : Double.parseDouble(s); }
        List<Integer> ids() {
            List<Integer> l = new ArrayList<>();
            for (String s : s().split(",")) if (!s.isEmpty()) l.add(Integer.parseInt(s));
            return l;
        }
    }
}
