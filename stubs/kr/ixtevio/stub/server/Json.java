/*
 * Part of the course site's stand-in server (CourseSiteServer): the little JSON it reads and writes,
 * in plain Java so that the server runs outside Android too.
 */
package kr.ixtevio.stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    private final String text;
    private int at;

    private Json(String text) {
        this.text = text;
    }

    /** Reads a JSON object; IllegalArgumentException when the text is not one. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> object(String text) {
        Json json = new Json(text);
        Object value = json.value();
        json.space();
        if (!(value instanceof Map) || json.at != text.length())
            throw new IllegalArgumentException("not a JSON object");
        return (Map<String, Object>) value;
    }

    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (sb.charAt(sb.length() - 1) != '{')
                    sb.append(',');
                write(sb, e.getKey().toString());
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            for (Object o : (List<?>) value) {
                if (sb.charAt(sb.length() - 1) != '[')
                    sb.append(',');
                write(sb, o);
            }
            sb.append(']');
        } else if (value == null || value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\')
                    sb.append('\\').append(c);
                else if (c < 0x20)
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
            sb.append('"');
        }
    }

    private void space() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at)))
            at++;
    }

    private char next() {
        space();
        if (at >= text.length())
            throw new IllegalArgumentException("unexpected end of JSON");
        return text.charAt(at);
    }

    private void expect(char c) {
        if (next() != c)
            throw new IllegalArgumentException("expected " + c + " at " + at);
        at++;
    }

    private Object value() {
        char c = next();
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            at++;
            if (next() == '}') {
                at++;
                return map;
            }
            do {
                String key = string();
                expect(':');
                map.put(key, value());
            } while (next() == ',' && at++ >= 0);
            expect('}');
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            at++;
            if (next() == ']') {
                at++;
                return list;
            }
            do {
                list.add(value());
            } while (next() == ',' && at++ >= 0);
            expect(']');
            return list;
        }
        if (c == '"')
            return string();
        int start = at;
        while (at < text.length() && "{}[],:\" \t\r\n".indexOf(text.charAt(at)) < 0)
            at++;
        String word = text.substring(start, at);
        if (word.equals("true") || word.equals("false"))
            return Boolean.valueOf(word);
        if (word.equals("null"))
            return null;
        try {
            return word.contains(".") || word.contains("e") || word.contains("E") ? (Object) Double.valueOf(word) : Long.valueOf(word);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad JSON value " + word);
        }
    }

    private String string() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (at >= text.length())
                throw new IllegalArgumentException("unterminated JSON string");
            char c = text.charAt(at++);
            if (c == '"')
                return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = text.charAt(at++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                default: sb.append(e);
            }
        }
    }
}
