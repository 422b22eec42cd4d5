package stubserver;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * update (UpdaterSvc's check: the newest release as attributes, with its package file's true size
 * and MD5) and apk (the package file itself).
 */
final class Updates {
    private Updates() {}

    static final String PACKAGE = "com.ixlevel.zhaoyoudian";

    static void register(StubServer s) {
        s.on("update", Updates::update);
        s.on("apk", Updates::apk);
    }

    static Object update(Req r) throws Exception {
        State.Release x = r.state.release;
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(x.bytes)));
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><x platform=\"android\" update_interval=\"" + x.interval
                + "\" install_interval=\"" + x.interval + "\"><product name=\"" + PACKAGE + "\" ver=\"" + x.ver
                + "\" verName=\"" + x.name + "\" url=\"" + r.server.baseUrl() + "apk.do?ver=" + x.ver + "\" md5=\""
                + md5 + "\" size=\"" + x.bytes.length + "\" part=\"1\"><desc><link><![CDATA[" + x.link
                + "]]></link><detail><![CDATA[" + x.detail + "]]></detail></desc></product></x>";
    }

    /** The package file of the asked version; an older one is no longer served. */
    static Object apk(Req r) {
        State.Release x = r.state.release;
        if (r.intParam("ver", 0) != x.ver) return null;
        r.type = "application/vnd.android.package-archive";
        return x.bytes;
    }
}
