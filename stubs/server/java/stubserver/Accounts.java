package stubserver;

import stubserver.State.Account;

/** u_regaccount (registration and "just play") and u_login. */
final class Accounts {
    private Accounts() {}

    static void register(StubServer s) {
        s.on("u_regaccount", Accounts::regAccount);
        s.on("u_login", Accounts::login);
    }

    static Object regAccount(Req r) {
        String name = r.param("account");
        if (name == null || name.isEmpty()) return Xml.reply(7);
        Account a = r.state.account(name);
        if (r.param("passwd") == null) {
            // just play: the account is the device's IMEI; a known one is logged in again
            if (a != null) return loggedIn(r, a);
            a = r.state.newAccount(name);
            a.nickname = "游客" + name.substring(Math.max(0, name.length() - 4));
        } else {
            if (a != null) return Xml.reply(15);
            a = r.state.newAccount(name);
            a.passwd = r.param("passwd");
            a.gender = r.param("gender");
            String nick = r.param("nick_name");
            a.nickname = nick == null || nick.isEmpty() ? name.substring(0, Math.max(1, name.indexOf('@'))) : nick;
        }
        State.Medal m = r.state.medalFor("welcome");
        if (m != null) a.medals.add(m.id);
        return Xml.reply(0, Xml.el("ssid", r.state.login(a)), Xml.profile(a), m == null ? "" : Xml.medal(r, m));
    }

    static Object login(Req r) {
        String name = r.param("account");
        if (name == null || name.isEmpty()) return Xml.reply(8);
        Account a = r.state.account(name);
        if (a == null) {
            if (name.indexOf('@') > 0) return Xml.reply(8);
            // a device (IMEI) account the app remembers from an earlier run of this in-memory server
            a = r.state.newAccount(name);
            a.nickname = "游客" + name.substring(Math.max(0, name.length() - 4));
        } else if (a.isEmail() && !a.passwd.equals(r.param("passwd"))) {
            return Xml.reply(12);
        }
        return loggedIn(r, a);
    }

    private static String loggedIn(Req r, Account a) {
        return Xml.reply(0, Xml.el("ssid", r.state.login(a)), Xml.el("activation", a.activated ? 1 : 0), Xml.profile(a));
    }
}
