/*
 * Bounds a numeric column on both sides, and each end can be inclusive or exclusive. The arguments
 * come as low then high, matching the placeholder order.
 */
package app.db.where;

public class RangeFilter extends BaseFilter {
    long low;
    long high;
    boolean lowInclusive;
    boolean highInclusive;

    /**
     * Both ends inclusive, like SQL BETWEEN.
     */
    public RangeFilter(String column, long low, long high) {
        super(column);
        this.low = low;
        this.high = high;
        lowInclusive = true;
        highInclusive = true;
    }

    public RangeFilter(String column, long low, long high, boolean lowInclusive, boolean highInclusive) {
        super(column);
        this.low = low;
        this.high = high;
        this.lowInclusive = lowInclusive;
        this.highInclusive = highInclusive;
    }

    /**
     * No parentheses are added, but SQL's and binds tighter than or, so the pair still groups
     * correctly inside an or-joined SelectionBuilder. Example: low 10, high 20 with the high end
     * exclusive gives "col>=? and col<? " with args "10" and "20".
     */
    @Override
    protected void appendSql(StringBuilder sb) {
        sb.append(getColumn());
        if (lowInclusive) {
            sb.append(">=? and ");
        } else {
            sb.append(">? and ");
        }
        sb.append(getColumn());
        if (highInclusive) {
            sb.append("<=? ");
        } else {
            sb.append("<? ");
        }
    }

    @Override
    public String[] getArgs() {
        return new String[]{ Long.toString(low), Long.toString(high) };
    }
}
