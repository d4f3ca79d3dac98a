/*
 * Tests a column for equality with 1 for true or 0 for false.
 */
package app.db.where;

public class BooleanFilter extends ValueFilter {
    public BooleanFilter(String column, boolean value) {
        super(column, (value ? 1 : 0));
    }
}
