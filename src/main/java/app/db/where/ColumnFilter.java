/*
 * Tests a column for equality with a string. It produces "col=? " and passes the value as the
 * single argument.
 */
package app.db.where;

public class ColumnFilter extends BaseFilter {
    String value;

    public ColumnFilter(String column, String value) {
        super(column);
        this.value = value;
    }

    @Override
    protected void appendSql(StringBuilder sb) {
        sb.append(getColumn());
        sb.append("=? ");
    }

    @Override
    public String[] getArgs() {
        return new String[]{value};
    }
}
