package com.nordedex.geneious.publicapi.documents;

import java.util.Date;

/**
 * A condition relating a value to an operand, used by field queries and by field {@link Constraint}s.
 */
public enum Condition {
    EQUAL("is"),
    NOT_EQUAL("is not"),
    CONTAINS("contains"),
    NOT_CONTAINS("does not contain"),
    GREATER_THAN("is greater than"),
    GREATER_THAN_OR_EQUAL_TO("is greater than or equal to"),
    LESS_THAN("is less than"),
    LESS_THAN_OR_EQUAL_TO("is less than or equal to");

    /** The human-readable name, e.g. "contains". */
    public final String name;

    Condition(String name) {
        this.name = name;
    }

    /**
     * Tests a value against an operand. Numbers compare by value, dates by time and anything else by its text,
     * ignoring case.
     *
     * @param value the value tested; null never matches
     * @param operand the operand it is compared with
     * @return true if the value meets this condition
     */
    public boolean matches(Object value, Object operand) {
        // A null value or operand fails every condition, including NOT_EQUAL and NOT_CONTAINS. A
        // missing value therefore never conforms to a constraint.
        if (value == null || operand == null) {
            return false;
        }
        switch (this) {
            case CONTAINS:
                // Containment always works on text, ignoring case, even for numbers: 123 contains
                // "2".
                return value.toString().toLowerCase().contains(operand.toString().toLowerCase());
            case NOT_CONTAINS:
                return !value.toString().toLowerCase().contains(operand.toString().toLowerCase());
            case EQUAL:
                return compare(value, operand) == 0;
            case NOT_EQUAL:
                return compare(value, operand) != 0;
            case GREATER_THAN:
                return compare(value, operand) > 0;
            case GREATER_THAN_OR_EQUAL_TO:
                return compare(value, operand) >= 0;
            case LESS_THAN:
                return compare(value, operand) < 0;
            // Covers LESS_THAN_OR_EQUAL_TO. A constant added to the enum without its own case
            // would be treated the same way.
            default:
                return compare(value, operand) <= 0;
        }
    }

    private static int compare(Object value, Object operand) {
        // Any two Numbers compare by double value, so Integer 5 equals Double 5.0. Mixed types
        // fall through to text, where "10" is less than "9".
        if (value instanceof Number && operand instanceof Number) {
            return Double.compare(((Number) value).doubleValue(), ((Number) operand).doubleValue());
        }
        if (value instanceof Date && operand instanceof Date) {
            return ((Date) value).compareTo((Date) operand);
        }
        return value.toString().compareToIgnoreCase(operand.toString());
    }
}
