package oracle.dbtools.common.jdbc.ora.emulator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Oracle SQL text made ready for the emulated database, as the Oracle driver prepares it: each
 * named bind {@code :name} becomes a positional {@code ?}, and {@code q'[...]'} literals become
 * plain ones. String literals, quoted identifiers and comments are left as they are.
 * <p>
 * Anonymous PL/SQL blocks, {@code ALTER SESSION}, pluggable-database and key-management DDL and
 * {@code SHUTDOWN} cannot run on the emulated database; they are marked {@link #noEffect()}.
 */
final class OracleSql {

    private OracleSql(String text, List<String> binds, boolean noEffect) {
        this.text = text;
        this.binds = Collections.unmodifiableList(binds);
        this.noEffect = noEffect;
    }

    static OracleSql parse(String sql) {
        StringBuilder out = new StringBuilder(sql.length());
        List<String> binds = new ArrayList<String>();
        List<String> words = new ArrayList<String>();
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            int start = i;
            if (c == '\'' || c == '"') {
                i = closing(sql, i, c);
                out.append(sql, start, i);
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                i = sql.indexOf('\n', i);
                i = i < 0 ? n : i;
                out.append(sql, start, i);
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                i = sql.indexOf("*/", i + 2);
                i = i < 0 ? n : i + 2;
                out.append(sql, start, i);
            } else if ((c == 'q' || c == 'Q') && i + 2 < n && sql.charAt(i + 1) == '\'' && !identifierPart(sql, i - 1)) {
                // q'<d>text<d>': the text, with its quotes doubled, as a plain literal
                char open = sql.charAt(i + 2);
                int k = "[{(<".indexOf(open);
                char close = k >= 0 ? "]})>".charAt(k) : open;
                int end = sql.indexOf(close + "'", i + 3);
                end = end < 0 ? n : end;
                out.append('\'').append(sql.substring(i + 3, end).replace("'", "''")).append('\'');
                i = Math.min(n, end + 2);
            } else if (c == ':' && i + 1 < n && Character.isLetterOrDigit(sql.charAt(i + 1)) && !(i > 0 && sql.charAt(i - 1) == ':')) {
                ++i;
                while (i < n && identifierPart(sql, i)) {
                    ++i;
                }
                binds.add(sql.substring(start + 1, i).toUpperCase(Locale.ROOT));
                out.append('?');
            } else if (c == '?') {
                binds.add(null);
                out.append(c);
                ++i;
            } else if (Character.isLetter(c) || c == '_') {
                while (i < n && identifierPart(sql, i)) {
                    ++i;
                }
                if (words.size() < 3) {
                    words.add(sql.substring(start, i).toUpperCase(Locale.ROOT));
                }
                out.append(sql, start, i);
            } else {
                out.append(c);
                ++i;
            }
        }
        return new OracleSql(out.toString(), binds, noEffect(words));
    }

    /**
     * The text to run.
     */
    String text() {
        return text;
    }

    /**
     * The upper-case name of the named bind at each position; null at a {@code ?}.
     */
    List<String> binds() {
        return binds;
    }

    /**
     * True for a statement that is accepted without running.
     */
    boolean noEffect() {
        return noEffect;
    }

    private static boolean noEffect(List<String> words) {
        if (words.isEmpty()) {
            return false;
        }
        String first = words.get(0);
        String second = words.size() > 1 ? words.get(1) : "";
        switch (first) {
        case "BEGIN":
        case "DECLARE":
        case "SHUTDOWN":
            return true;
        case "ALTER":
            return "SESSION".equals(second) || "PLUGGABLE".equals(second);
        case "CREATE":
        case "DROP":
            return "PLUGGABLE".equals(second);
        case "ADMINISTER":
            return "KEY".equals(second);
        default:
            return false;
        }
    }

    private static boolean identifierPart(String sql, int i) {
        if (i < 0) {
            return false;
        }
        char c = sql.charAt(i);
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /** The end of the quoted text starting at {@code i}; a doubled quote stays inside. */
    private static int closing(String sql, int i, char quote) {
        int n = sql.length();
        ++i;
        while (i < n) {
            if (sql.charAt(i) == quote) {
                if (i + 1 < n && sql.charAt(i + 1) == quote) {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            ++i;
        }
        return n;
    }

    private final String text;
    private final List<String> binds;
    private final boolean noEffect;
}
