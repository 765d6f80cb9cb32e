package com.nordedex.geneious.publicapi.documents;

import com.nordedex.core.documents.DocumentSerializer;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A rule that the values of a field must meet: a {@link Condition} and an operand, e.g. "is greater than 0".
 */
public final class Constraint implements Serializable {
    private final Condition condition;
    private final Object operand;

    private Constraint(Condition condition, Object operand) {
        this.condition = condition;
        this.operand = operand;
    }

    /**
     * @param type the value type of the field the constraint is on; the operand is read as this type
     * @param condition the condition values must meet
     * @param operand the operand as text (dates as {@link DocumentSerializer#DATE_TIME_FORMAT})
     * @throws IllegalArgumentException if the operand can't be read as the given type
     */
    public static Constraint createConstraint(Class type, Condition condition, String operand) {
        // Numeric and date operands are trimmed before parsing. Text operands keep their spaces.
        try {
            Object value;
            if (type == Integer.class) {
                value = Integer.valueOf(operand.trim());
            } else if (type == Double.class) {
                value = Double.valueOf(operand.trim());
            } else if (type == Date.class) {
                // A new SimpleDateFormat is made on each call because instances of that class are
                // not thread-safe.
                value = new SimpleDateFormat(DocumentSerializer.DATE_TIME_FORMAT).parse(operand.trim());
            } else {
                // Any other type, Long or Boolean included, keeps the raw text, so values are then
                // compared with it as text.
                value = operand;
            }
            return new Constraint(condition, value);
        } catch (NumberFormatException | ParseException e) {
            throw new IllegalArgumentException("Constraint operand \"" + operand + "\" is not a " + type.getSimpleName(), e);
        }
    }

    public Condition getCondition() {
        return condition;
    }

    public Object getOperand() {
        return operand;
    }

    public boolean conformsToConstraint(Object value) {
        return condition.matches(value, operand);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Constraint)) {
            return false;
        }
        Constraint other = (Constraint) o;
        // Compares parsed operands. For an Integer field, constraints made from "5" and " 5 " are
        // therefore equal.
        return condition == other.condition && operand.equals(other.operand);
    }

    @Override
    public int hashCode() {
        // Built from the same two parts equals compares, so equal constraints hash alike.
        return 31 * condition.hashCode() + operand.hashCode();
    }
}
