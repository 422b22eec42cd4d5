package stubserver;

/** Builds the XML replies XMLParser reads: elements with text only, no attributes. */
final class Xml {
    private Xml() {}

    /** A leaf element; text with markup characters goes in CDATA; a null value writes nothing. */
    static String el(String name, Object v) {
        if (v == null) return "";
        String s = v.toString();
        if (s.matches("(?s).*[<>&].*")) s = "<![CDATA[" + s.replace("]]>", "]]]]><![CDATA[>") + "]]>";
        return "<" + name + ">" + s + "</" + name + ">";
    }

    /** Leaf elements from name/value pairs. */
    static String fields(Object... kv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) b.append(el((String) kv[i], kv[i + 1]));
        return b.toString();
    }

    /** An element around already built parts. */
    static String wrap(String name, String... parts) {
        return "<" + name + ">" + String.join("", parts) + "</" + name + ">";
    }

    /** An element of leaf fields: node("walkin", "type", 1, "bucks", 20). */
    static String node(String name, Object... kv) { return wrap(name, fields(kv)); }

    /** A whole reply: the rc first, then the parts. */
    static String reply(int rc, String... parts) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><result>" + el("rc", rc) + String.join("", parts) + "</result>";
    }

    /** The profile; reports a level-up once. */
    static String profile(State.Account a) {
        String p = node("profile", "score", a.score, "level", a.level(), "barpercent", a.barPercent(), "exp", a.exp,
                "nickname", a.nickname, "gender", a.gender, "mobilenumber", a.mobile, "portrait", a.portrait,
                "levelup", a.levelUp ? 1 : 0, "nextexp", a.nextExp(), "weibo", a.weibo,
                "weibo_setting", a.weiboSetting, "screen_name", a.screenName);
        a.levelUp = false;
        return p;
    }

    static String medal(Req r, State.Medal m) {
        return node("medal", "id", m.id, "name", m.name, "picture", r.img("medal" + m.id),
                "big_picture", r.img("medal" + m.id + "_big"), "description", m.description);
    }
}
