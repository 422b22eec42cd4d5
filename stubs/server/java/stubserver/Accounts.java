/*
 * Keeps accounts only in the in-memory State, so registrations, passwords and bindings last until
 * the server stops, and no mail, SMS or Weibo service is ever contacted.
 */
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import stubserver.State.Account;

/**
 * Accounts: registration and "just play", log in and out, password reset and change, phone
 * activation, and the Sina Weibo binding (plain stand-in pages), setting and shares.
 */
final class Accounts {
    private Accounts() {}

    static final int ACTIVATION_BUCKS = 20, SHARE_BUCKS = 5, MAX_CODES = 5;
    private static final Random RANDOM = new Random();

    static void register(StubServer s) {
        s.on("u_regaccount", Accounts::regAccount);
        s.on("u_login", Accounts::login);
        s.on("u_logout", Accounts::logout);
        s.on("u_resetpasswd", Accounts::resetPasswd);
        s.on("u_updatepasswd", Accounts::updatePasswd);
        s.on("u_sendactivationcode", Accounts::sendActivationCode);
        s.on("u_activeaccount", Accounts::activeAccount);
        s.on("u_checkactivation", Accounts::checkActivation);
        s.on("u_updateweibosetting", Accounts::updateWeiboSetting);
        s.on("u_sharezyd2sinawb", Accounts::share);
        s.on("u_bindsinaweibo", Accounts::bindPage);
        s.on("w_authorize", Accounts::authorize);
        s.on("w_bindweibosuccess", r -> page(r, "绑定成功", "", ""));
        s.on("w_bindweibofailed", r -> page(r, "绑定失败", "", ""));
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

    static Object logout(Req r) {
        r.state.sessions.remove(r.param("ssid"));
        return Xml.reply(0);
    }

    /** Sets a new password and "mails" it: the server's log shows it. */
    static Object resetPasswd(Req r) {
        Account a = r.state.account(r.param("email"));
        if (a == null || !a.isEmail()) return Xml.reply(8);
        a.passwd = String.format("%06d", RANDOM.nextInt(1000000));
        System.out.println("mail to " + a.account + ": your new password is " + a.passwd);
        return Xml.reply(0);
    }

    static Object updatePasswd(Req r) {
        Account a = r.requireAccount();
        String p = r.param("new_passwd");
        if (a.passwd == null || !a.passwd.equals(r.param("old_passwd"))) return Xml.reply(12);
        if (p == null || p.isEmpty() || p.length() > 12) return Xml.reply(7);
        a.passwd = p;
        return Xml.reply(0);
    }

    /** Issues a code for the number and prints it on the server's log (the SMS). */
    static Object sendActivationCode(Req r) {
        Account a = r.requireAccount();
        String n = r.param("mobile_number");
        if (n == null || !n.matches("1\\d{10}")) return Xml.reply(7);
        for (Account o : r.state.accounts.values())
            if (o != a && o.activated && n.equals(o.mobile)) return Xml.reply(4);
        if (a.codes >= MAX_CODES) return Xml.reply(17);
        a.codes++;
        a.code = String.format("%06d", RANDOM.nextInt(1000000));
        a.pendingMobile = n;
        System.out.println("activation code for " + n + ": " + a.code);
        return Xml.reply(0);
    }

    static Object activeAccount(Req r) {
        Account a = r.requireAccount();
        if (a.code == null || !a.code.equals(r.param("code"))) return Xml.reply(7);
        a.code = null;
        a.mobile = a.pendingMobile;
        if (!a.activated) a.add(ACTIVATION_BUCKS);
        a.activated = true;
        return Xml.reply(0, Xml.profile(a));
    }

    static Object checkActivation(Req r) {
        Account a = r.state.account(r.param("account"));
        if (a == null) return Xml.reply(8);
        return Xml.reply(0, Xml.el("activation", a.activated ? 1 : 0), Xml.profile(a));
    }

    static Object updateWeiboSetting(Req r) {
        Account a = r.requireAccount();
        int s = r.intParam("setting", -1);
        if (s < 0 || s > 2) return Xml.reply(7);
        a.weiboSetting = s;
        return Xml.reply(0);
    }

    /** Records the share; the first share of a thing gives SHARE_BUCKS. */
    static Object share(Req r) {
        Account a = r.requireAccount();
        if (a.weibo != 1) return Xml.reply(2);
        String key = r.intParam("shared_type", 0) + "/" + r.intParam("vendor_id", -1) + "/"
                + r.intParam("coupon_id", -1) + "/" + r.intParam("promotion_id", -1) + "/" + r.intParam("prize_id", -1);
        if (!a.shares.contains(key)) a.add(SHARE_BUCKS);
        a.shares.add(key);
        return Xml.reply(0, Xml.profile(a));
    }

    /** The stand-in for Sina's sign-in page: a form that posts to w_authorize (url-encoded, as browsers do). */
    static Object bindPage(Req r) {
        Account a = r.account();
        if (a == null) return page(r, "", "w_bindweibofailed.do", "");
        return page(r, "新浪微博 登录授权", "", "<form method=\"post\" action=\"w_authorize.do\">"
                + "<input type=\"hidden\" name=\"ssid\" value=\"" + r.param("ssid") + "\">"
                + "微博帐号 <input name=\"screen_name\"> 密码 <input type=\"password\" name=\"passwd\">"
                + "<input type=\"submit\" value=\"授权\"></form>");
    }

    /** Binds the name given (a name bound to another account fails) and leads on to the result page. */
    static Object authorize(Req r) {
        Account a = r.account();
        String name = r.param("screen_name");
        String passwd = r.param("passwd");
        // Any non-empty name and password bind here; unlike Sina's real sign-in, the password is
        // never checked against a Weibo account.
        boolean ok = a != null && name != null && !name.isEmpty() && passwd != null && !passwd.isEmpty();
        for (Account o : r.state.accounts.values())
            if (o != a && o.weibo == 1 && o.screenName != null && o.screenName.equals(name)) ok = false;
        if (!ok) return page(r, "", "w_bindweibofailed.do", "");
        a.weibo = 1;
        a.screenName = name;
        return page(r, "", "w_bindweibosuccess.do?screen_name=" + URLEncoder.encode(name, StandardCharsets.UTF_8), "");
    }

    /** A plain HTML page; next, if given, is where it leads on to at once. */
    private static String page(Req r, String title, String next, String body) {
        r.type = "text/html; charset=utf-8";
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
                + (next.isEmpty() ? "" : "<meta http-equiv=\"refresh\" content=\"0;url=" + r.server.baseUrl() + next + "\">")
                + "</head><body>" + title + body + "</body></html>";
    }
}
