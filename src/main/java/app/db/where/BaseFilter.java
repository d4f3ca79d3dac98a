/*
 * Template for single-column filters: toSql passes a fresh StringBuilder to the subclass's
 * appendSql. Column names go into the SQL text verbatim; values travel only as ? arguments.
 */
package app.db.where;

public abstract class BaseFilter implements WhereClause {
    private String column;

    protected BaseFilter(String column) {
        this.column = column;
    }

    protected abstract void appendSql(StringBuilder sb);

    @Override
    public String toSql() {
        StringBuilder sb = new StringBuilder();
        appendSql(sb);
        return sb.toString();
    }

    protected String getColumn() {
        return column;
    }
}
