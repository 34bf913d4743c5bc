// Stand-in for the OpenVPN for Android library's ConfigParser: reads an OpenVPN client config
// (directives and inline blocks) and turns it into a VpnProfile.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

/**
 * Reads a client config line by line, keeping each directive's arguments and each inline block's
 * text, then builds a profile from a few of them; parseConfig must run before convertProfile.
 */
public class ConfigParser {
    private static final List<String> PROTOCOLS = Arrays.asList("udp", "tcp", "tcp-client",
            "udp4", "tcp4", "tcp4-client", "udp6", "tcp6", "tcp6-client");

    /** Directive name to the argument lists of each of its lines, in file order. */
    private final Map<String, List<List<String>>> options = new HashMap<>();
    /** Inline block tag (ca, cert, key, tls-auth ...) to its text. */
    private final Map<String, String> inline = new HashMap<>();
    private boolean parsed = false;

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        int lineNo = 0;
        while ((line = in.readLine()) != null) {
            lineNo++;
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#") || text.startsWith(";"))
                continue;
            if (text.startsWith("</"))
                throw new ConfigParseError("Line " + lineNo + ": " + text + " without an opening tag");
            if (text.startsWith("<")) {
                if (!text.endsWith(">") || text.length() < 3 || text.contains(" "))
                    throw new ConfigParseError("Line " + lineNo + ": bad inline tag " + text);
                String tag = text.substring(1, text.length() - 1);
                String end = "</" + tag + ">";
                StringBuilder body = new StringBuilder();
                boolean closed = false;
                while ((line = in.readLine()) != null) {
                    lineNo++;
                    if (line.trim().equals(end)) {
                        closed = true;
                        break;
                    }
                    body.append(line).append('\n');
                }
                if (!closed)
                    throw new ConfigParseError("Inline block <" + tag + "> is not closed by " + end);
                inline.put(tag, body.toString());
                continue;
            }
            List<String> args = splitArgs(text, lineNo);
            if (args.isEmpty())
                continue;
            String name = args.remove(0);
            if (name.startsWith("--"))
                name = name.substring(2);
            check(name, args, lineNo);
            options.computeIfAbsent(name, k -> new ArrayList<>()).add(args);
        }
        parsed = true;
    }

    /**
     * Only port, proto, the first remote, auth-user-pass and the ca, cert, key and tls-auth blocks
     * reach the profile here, whereas the library carries many other directives and keeps every
     * remote as a connection entry.
     */
    public VpnProfile convertProfile() throws ConfigParseError {
        if (!parsed)
            throw new ConfigParseError("No configuration was parsed");
        VpnProfile profile = new VpnProfile();
        List<String> port = last("port");
        List<String> proto = last("proto");
        if (port != null)
            profile.mServerPort = Integer.parseInt(port.get(0));
        if (proto != null)
            profile.mProto = proto.get(0).toLowerCase();
        List<List<String>> remotes = options.get("remote");
        if (remotes != null) {
            List<String> remote = remotes.get(0);
            profile.mServerName = remote.get(0);
            if (remote.size() > 1)
                profile.mServerPort = Integer.parseInt(remote.get(1));
            if (remote.size() > 2)
                profile.mProto = remote.get(2).toLowerCase();
        }
        profile.mName = profile.mServerName != null ? profile.mServerName : "Imported profile";
        profile.mAuthUserPass = options.containsKey("auth-user-pass");
        profile.mCaCert = inline.get("ca");
        profile.mClientCert = inline.get("cert");
        profile.mClientKey = inline.get("key");
        profile.mTlsAuth = inline.get("tls-auth");
        return profile;
    }

    private List<String> last(String name) {
        List<List<String>> lines = options.get(name);
        return lines == null ? null : lines.get(lines.size() - 1);
    }

    private static void check(String name, List<String> args, int lineNo) throws ConfigParseError {
        switch (name) {
            case "remote":
                if (args.isEmpty() || args.get(0).isEmpty())
                    throw new ConfigParseError("Line " + lineNo + ": remote without a host");
                if (args.size() > 1)
                    checkPort(args.get(1), lineNo);
                if (args.size() > 2)
                    checkProto(args.get(2), lineNo);
                break;
            case "port":
                if (args.isEmpty())
                    throw new ConfigParseError("Line " + lineNo + ": port without a number");
                checkPort(args.get(0), lineNo);
                break;
            case "proto":
                if (args.isEmpty())
                    throw new ConfigParseError("Line " + lineNo + ": proto without a protocol");
                checkProto(args.get(0), lineNo);
                break;
            default:
        }
    }

    private static void checkPort(String port, int lineNo) throws ConfigParseError {
        int value;
        try {
            value = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            value = -1;
        }
        if (value < 1 || value > 65535)
            throw new ConfigParseError("Line " + lineNo + ": bad port " + port);
    }

    private static void checkProto(String proto, int lineNo) throws ConfigParseError {
        if (!PROTOCOLS.contains(proto.toLowerCase()))
            throw new ConfigParseError("Line " + lineNo + ": unsupported proto " + proto);
    }

    /**
     * Splits on whitespace; "double quotes" group words. An unquoted # or ; starting a word ends
     * the line.
     */
    private static List<String> splitArgs(String line, int lineNo) throws ConfigParseError {
        List<String> args = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') {
                    quoted = false;
                } else {
                    word.append(c);
                }
            } else if (Character.isWhitespace(c)) {
                if (word != null)
                    args.add(word.toString());
                word = null;
            } else if (word == null && (c == '#' || c == ';')) {
                break;
            } else {
                if (word == null)
                    word = new StringBuilder();
                if (c == '"')
                    quoted = true;
                else
                    word.append(c);
            }
        }
        if (quoted)
            throw new ConfigParseError("Line " + lineNo + ": unterminated quote");
        if (word != null)
            args.add(word.toString());
        return args;
    }
}
