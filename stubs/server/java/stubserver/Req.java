package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** One request: query and url-encoded form parameters merged, the raw body, the method. */
public class Req {
    /** Thrown by requireAccount(); the server answers it with rc 1 (ssid expired). */
    public static class Expired extends RuntimeException { private static final long serialVersionUID = 1L; }

    public final StubServer server;
    public final State state;
    public final String method;
    public final byte[] body;
    public final Map<String, String> params = new HashMap<>();
    /** Content type of the reply; null = XML for a String, octet-stream for a byte[]. */
    public String type;

    Req(StubServer server, String method, String query, String contentType, byte[] body) {
        this.server = server;
        this.state = server.state;
        this.method = method;
        this.body = body;
        parse(query, false);
        if (contentType != null && contentType.contains("x-www-form-urlencoded"))
            parse(new String(body, StandardCharsets.ISO_8859_1), true);
    }

    public String param(String name) { return params.get(name); }

    public int intParam(String name, int def) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public double doubleParam(String name, double def) {
        try {
            return Double.parseDouble(params.get(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** The account of this request's ssid, or null. */
    public State.Account account() { return state.sessions.get(param("ssid")); }

    /**
     * Throws only for an ssid that was never issued or was logged out, since sessions in State
     * never time out.
     */
    public State.Account requireAccount() {
        State.Account a = account();
        if (a == null) throw new Expired();
        return a;
    }

    /** URL of the placeholder (or uploaded) picture with this name. */
    public String img(String name) { return server.baseUrl() + "img/" + name + ".png"; }

    private void parse(String s, boolean form) {
        if (s == null) return;
        for (String p : s.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            params.put(decode(i < 0 ? p : p.substring(0, i), form), i < 0 ? "" : decode(p.substring(i + 1), form));
        }
    }

    /**
     * Lenient: the app sends most query values unencoded (typed accounts and passwords go %-encoded,
     * a space as %20), so a stray '%' stays and '+' is a space only in forms.
     */
    static String decode(String s, boolean form) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            int c = s.codePointAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                o.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && form) {
                o.write(' ');
            } else {
                byte[] b = Character.toString(c).getBytes(StandardCharsets.UTF_8);
                o.write(b, 0, b.length);
                i += Character.charCount(c) - 1;
            }
        }
        return o.toString(StandardCharsets.UTF_8);
    }
}
