/*
 * Filter that writes "column is not null " for the column held by BaseFilter and binds no
 * arguments.
 */
package app.db.where;

public class NotNullFilter extends BaseFilter {
    public NotNullFilter(String column) {
        super(column);
    }

    @Override
    protected void appendSql(StringBuilder sb) {
        sb.append(getColumn());
        sb.append(" is not null ");
    }

    @Override
    public String[] getArgs() {
        return new String[0];
    }
}
