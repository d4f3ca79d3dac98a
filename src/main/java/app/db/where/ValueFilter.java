/*
 * Compares a column with an int, passed as its decimal string. The constructor sets equal, which
 * gives "col=? "; with equal false the fragment would be "col<>? ".
 */
package app.db.where;

public class ValueFilter extends BaseFilter {
    int value;
    boolean equal;

    public ValueFilter(String column, int value) {
        super(column);
        this.value = value;
        this.equal = true;
    }

    @Override
    protected void appendSql(StringBuilder sb) {
        sb.append(getColumn());
        if (equal) {
            sb.append("=? ");
        } else {
            sb.append("<>? ");
        }
    }

    @Override
    public String[] getArgs() {
        return new String[]{String.valueOf(value)};
    }
}
