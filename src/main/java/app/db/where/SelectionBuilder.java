/*
 * Joins any WhereClause objects, nested builders included, into one parenthesized expression.
 * Either every clause is joined by and or every clause is joined by or. Arguments are gathered in
 * the same order as the placeholders. The operator is read only when toSql runs, so useAnd or
 * useOr also affects clauses already added.
 */
package app.db.where;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectionBuilder implements WhereClause {
    private ArrayList<WhereClause> clauses = new ArrayList<>();
    private boolean conjunctive;

    public SelectionBuilder() {
        super();
        useAnd();
    }

    public void add(WhereClause clause) {
        clauses.add(clause);
    }

    @Override
    public String toSql() {
        // With no clauses this returns null rather than "()", while getArgs returns an empty
        // array.
        if (clauses.isEmpty()) return null;
        String operator = conjunctive ? " and " : " or ";
        boolean first = true;

        // Example: a ColumnFilter on a and a RangeFilter on b give "(a=? and b>=? and b<=? )" with
        // args value, low, high.
        StringBuilder sb = new StringBuilder("(");
        for (WhereClause clause: clauses) {
            if (first) {
                first = false;
            } else {
                sb.append(operator);
            }
            sb.append(clause.toSql());
        }
        sb.append(")");

        return sb.toString();
    }

    public void clear() {
        clauses.clear();
    }

    public void useAnd() {
        conjunctive = true;
    }

    public void useOr() {
        conjunctive = false;
    }

    @Override
    public String[] getArgs() {
        ArrayList<String> list = new ArrayList<>();
        for (WhereClause clause: clauses) {
            list.addAll(Arrays.asList(clause.getArgs()));
        }
        return list.toArray(new String[0]);
    }
}
