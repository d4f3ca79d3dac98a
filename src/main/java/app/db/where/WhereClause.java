/*
 * A SQL fragment with ? placeholders, plus its arguments in placeholder order.
 */
package app.db.where;

public interface WhereClause {
    String toSql();
    String[] getArgs();
}
