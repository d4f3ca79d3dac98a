/*
 * Turns free text into one LIKE test per whitespace-separated word, joined with and. A row matches
 * only when the column contains every word as a substring.
 */
package app.db.where;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class LikeFilter extends BaseFilter {
    String[] patterns;

    public LikeFilter(String column, String text) {
        super(column);
        patterns = toPatterns(text);
    }

    private String wrapPattern(String expr) {
        return "%" + expr + "%";
    }

    // Prefixes %, _ and the '$' escape character itself with '$'
    private String escapeWildcards(String s) {
        return s.replaceAll("[%_$]", "\\$$0");
    }

    private String[] toPatterns(String text) {
        List<String> list = new ArrayList<>();

        // Splitting on single whitespace characters leaves empty strings between repeated spaces,
        // and the check below drops them.
        String[] words = text.split("\\s");
        for (String word: words) {
            if (! TextUtils.isEmpty(word)) {
                list.add(wrapPattern(escapeWildcards(word)));
            }
        }

        return list.toArray(new String[list.size()]);
    }

    @Override
    protected void appendSql(StringBuilder sb) {
        int patternCount = patterns.length;
        boolean first = true;

        // With no words, "(1) " keeps the clause valid and matches every row, and getArgs returns
        // an empty array. Example: "50% off" gives "(col like ? escape '$' and col like ? escape
        // '$') " with args "%50$%%" and "%off%".
        sb.append(patternCount == 0 ? "(1" : "(");
        for (int i = 0; i < patternCount; ++i) {
            if (first) { first = false; } else { sb.append(" and "); }
            sb.append(getColumn());
            sb.append(" like ? escape '$'");
        }
        sb.append(") ");
    }

    @Override
    public String[] getArgs() {
        return patterns;
    }
}
