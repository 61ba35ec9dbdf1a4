/*
 * Holds one command code, an agent id and int-keyed fields, and converts them to and from the JSON
 * wire text. Fields sit in a TreeMap, so toString writes keys in ascending order and equal
 * commands encode to the same bytes. fromBytes runs a small Parser over the decoded text,
 * accepting only the cmd, agent and f members in any order. getInt reads a field as a number
 * whether it arrived as a number or as numeric text.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * One session message between the app and the agent, carried by the session engine. Wire form:
 * UTF-8 JSON {"cmd":N,"agent":A,"f":{"key":value,...}} with int keys and String or int values.
 * Agent -1 means no particular agent.
 */
public class NativeCommand {
    private final int command;
    private int agentId = -1;
    /**
     * Values are only Integer or String: putInt, putString and fromBytes are the only writers, and
     * all store one of those two types.
     */
    private final Map<Integer, Object> fields = new TreeMap<>();

    public NativeCommand(int command) {
        this.command = command;
    }

    public int getCommand() {
        return command;
    }

    public void setAgentId(int agentId) {
        this.agentId = agentId;
    }

    public int getAgentId() {
        return agentId;
    }

    public void putString(int key, String v) {
        fields.put(key, v);
    }

    public void putInt(int key, int v) {
        fields.put(key, v);
    }

    /**
     * An int field comes back as its decimal text, e.g. 42 as "42"; null when the key is absent.
     */
    public String getString(int key) {
        Object v = fields.get(key);
        return v == null ? null : v.toString();
    }

    /**
     * Falls back to def when the key is missing or the text is not a decimal int, e.g. "7" gives 7
     * and "x" gives def.
     */
    public int getInt(int key, int def) {
        Object v = fields.get(key);
        if (v instanceof Integer) {
            return (Integer) v;
        }
        if (v instanceof String) {
            try {
                return Integer.parseInt((String) v);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * The bytes sent are exactly toString's text, in UTF-8.
     */
    public byte[] toBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // agent is always written, -1 included, so fromBytes restores it unchanged.
        sb.append("{\"cmd\":").append(command).append(",\"agent\":").append(agentId).append(",\"f\":{");
        boolean first = true;
        for (Map.Entry<Integer, Object> e : fields.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            // Keys are written as JSON strings of the int, e.g. "1", which fromBytes turns back
            // with parseInt.
            sb.append('"').append(e.getKey()).append("\":");
            Object v = e.getValue();
            if (v instanceof Integer) {
                sb.append(v);
            } else {
                quote(sb, (String) v);
            }
        }
        return sb.append("}}").toString();
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /** Parses the wire form; throws IllegalArgumentException on anything else. */
    public static NativeCommand fromBytes(byte[] data) {
        Parser p = new Parser(new String(data, StandardCharsets.UTF_8));
        // Boxed so a missing member can be told apart from a cmd of 0.
        Integer cmd = null;
        // Stays -1 when the agent member is absent.
        int agent = -1;
        Map<Integer, Object> f = new TreeMap<>();
        p.expect('{');
        // An empty object parses here but then fails for lack of cmd.
        if (!p.peek('}')) {
            // Each loop continues only while peek sees a comma; expect then consumes it and always
            // returns true.
            do {
                String name = p.string();
                p.expect(':');
                if (name.equals("f")) {
                    p.expect('{');
                    if (!p.peek('}')) {
                        do {
                            // Keys must be quoted decimal ints; any other key throws
                            // NumberFormatException, itself an IllegalArgumentException.
                            int key = Integer.parseInt(p.string());
                            p.expect(':');
                            // A quoted value stays a String and anything else is read as an int; a
                            // repeated key keeps the last value.
                            f.put(key, p.peek('"') ? p.string() : p.number());
                        } while (p.peek(',') && p.expect(','));
                    }
                    p.expect('}');
                } else if (name.equals("cmd")) {
                    // A repeated cmd or agent member is allowed, and the last one wins.
                    cmd = p.number();
                } else if (name.equals("agent")) {
                    agent = p.number();
                } else {
                    throw new IllegalArgumentException("unknown member " + name);
                }
            } while (p.peek(',') && p.expect(','));
        }
        p.expect('}');
        // Text after the closing brace is rejected, so two joined messages are never read as one.
        p.end();
        if (cmd == null) {
            throw new IllegalArgumentException("no cmd");
        }
        NativeCommand c = new NativeCommand(cmd);
        c.agentId = agent;
        c.fields.putAll(f);
        return c;
    }

    /**
     * A cursor over the text; peek skips whitespace first, so whitespace is allowed between tokens
     * and kept inside strings.
     */
    private static final class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        private void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        boolean peek(char c) {
            skip();
            return pos < s.length() && s.charAt(pos) == c;
        }

        boolean expect(char c) {
            if (!peek(c)) throw new IllegalArgumentException("expected " + c + " at " + pos);
            pos++;
            return true;
        }

        void end() {
            skip();
            if (pos != s.length()) throw new IllegalArgumentException("trailing text at " + pos);
        }

        /**
         * Reads an optional minus and digits; no digits or an out-of-range value makes parseInt
         * throw, and "1.5" reads 1, then fails on the dot at the next expect.
         */
        int number() {
            skip();
            int start = pos;
            if (pos < s.length() && s.charAt(pos) == '-') pos++;
            while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
            return Integer.parseInt(s.substring(start, pos));
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= s.length()) throw new IllegalArgumentException("unterminated string");
                char c = s.charAt(pos++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(pos++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16)); pos += 4; break;
                    default: sb.append(e);
                }
            }
        }
    }
}
