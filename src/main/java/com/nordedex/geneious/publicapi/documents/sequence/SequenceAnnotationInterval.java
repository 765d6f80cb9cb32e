package com.nordedex.geneious.publicapi.documents.sequence;

/**
 * An immutable interval of a sequence that an annotation covers. Indexes are 1-based and inclusive. An interval
 * whose maximum index is one less than its minimum index lies between two bases and has length 0.
 */
public final class SequenceAnnotationInterval {

    /**
     * Stored in XML by name() and read back by valueOf. Renaming a constant makes stored
     * annotations with it unreadable.
     */
    public enum Direction {
        leftToRight,
        rightToLeft,
        none
    }

    private final int minimumIndex;
    private final int maximumIndex;
    private final Direction direction;

    /**
     * @param from the index the interval starts at
     * @param to   the index the interval ends at; below <code>from</code> makes a right to left interval
     */
    public SequenceAnnotationInterval(int from, int to) {
        // new SequenceAnnotationInterval(10, 3) gives minimum 3, maximum 10, rightToLeft. Equal
        // indexes give leftToRight.
        this(Math.min(from, to), Math.max(from, to), from <= to ? Direction.leftToRight : Direction.rightToLeft);
    }

    /**
     * @param minimumIndex the lowest index covered
     * @param maximumIndex the highest index covered, or <code>minimumIndex - 1</code> for an interval between bases
     * @param direction    the direction the interval reads in
     */
    public SequenceAnnotationInterval(int minimumIndex, int maximumIndex, Direction direction) {
        this.minimumIndex = minimumIndex;
        this.maximumIndex = maximumIndex;
        this.direction = direction;
    }

    public int getMinimumIndex() {
        return minimumIndex;
    }

    public int getMaximumIndex() {
        return maximumIndex;
    }

    public Direction getDirection() {
        return direction;
    }

    /**
     * @return the index the interval starts at in its reading direction
     */
    public int getFrom() {
        // A right to left interval starts at its highest index.
        return direction == Direction.rightToLeft ? maximumIndex : minimumIndex;
    }

    /**
     * @return the index the interval ends at in its reading direction
     */
    public int getTo() {
        return direction == Direction.rightToLeft ? minimumIndex : maximumIndex;
    }

    public int getLength() {
        // 3..10 has length 8. A between-bases interval such as 5..4 has length 0.
        return maximumIndex - minimumIndex + 1;
    }

    public boolean isBetweenBases() {
        return maximumIndex == minimumIndex - 1;
    }

    /**
     * @param offset the number of bases to move by
     * @return this interval moved by <code>offset</code>
     */
    public SequenceAnnotationInterval offsetBy(int offset) {
        return new SequenceAnnotationInterval(minimumIndex + offset, maximumIndex + offset, direction);
    }

    public boolean contains(int index) {
        return index >= minimumIndex && index <= maximumIndex;
    }

    public boolean contains(SequenceAnnotationInterval other) {
        return other.minimumIndex >= minimumIndex && other.maximumIndex <= maximumIndex;
    }

    public boolean intersectsWith(SequenceAnnotationInterval other) {
        return other.minimumIndex <= maximumIndex && other.maximumIndex >= minimumIndex;
    }

    /**
     * @param index          a 1-based index
     * @param circularLength the length of the circular sequence this interval may wrap around, or -1 if linear
     * @return true if the index lies in this interval, allowing for the interval running past the origin
     */
    public boolean containsOnPotentiallyCircularSequence(int index, int circularLength) {
        if (contains(index)) {
            return true;
        }
        // Any circularLength of 0 or less counts as linear. With circularLength 100, the interval
        // 95..105 runs past the origin and contains index 3, because 103 is in it.
        return circularLength > 0 && (contains(index + circularLength) || contains(index - circularLength));
    }

    /**
     * @param sequence             the residues of the sequence this interval is on
     * @param maximumLength        at most this many residues are returned
     * @param clipToSequence       true to drop the part of the interval outside the sequence, false to fail on it
     * @param fromEnd              when the interval is longer than <code>maximumLength</code>, true keeps its
     *                             last residues and false its first
     * @param reverseIfRightToLeft true to return the residues reversed when the interval reads right to left
     * @return the residues this interval covers
     */
    public CharSequence getResidues(CharSequence sequence, int maximumLength, boolean clipToSequence, boolean fromEnd, boolean reverseIfRightToLeft) {
        // Turns 1-based inclusive indexes into the 0-based, end-exclusive range subSequence takes:
        // 3..10 becomes [2, 10).
        int start = minimumIndex - 1;
        int end = maximumIndex;
        if (clipToSequence) {
            // Clamped to the sequence, with end never below start. An interval wholly outside
            // therefore gives no residues. Without clipping, subSequence throws
            // IndexOutOfBoundsException.
            start = Math.max(0, Math.min(start, sequence.length()));
            end = Math.max(start, Math.min(end, sequence.length()));
        }
        // With maximumLength 5, the range [2, 10) becomes [5, 10) when fromEnd is true and [2, 7)
        // when it is false.
        if (end - start > maximumLength) {
            if (fromEnd) {
                start = end - maximumLength;
            } else {
                end = start + maximumLength;
            }
        }
        CharSequence residues = sequence.subSequence(start, end);
        if (reverseIfRightToLeft && direction == Direction.rightToLeft) {
            // Only reversed, not complemented.
            return new StringBuilder(residues).reverse().toString();
        }
        return residues;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SequenceAnnotationInterval)) {
            return false;
        }
        SequenceAnnotationInterval other = (SequenceAnnotationInterval) o;
        // Direction is part of equality. The same indexes with another direction are not equal,
        // and hashCode includes it too.
        return minimumIndex == other.minimumIndex && maximumIndex == other.maximumIndex && direction == other.direction;
    }

    @Override
    public int hashCode() {
        return (31 * minimumIndex + maximumIndex) * 31 + direction.hashCode();
    }

    @Override
    public String toString() {
        // Between bases prints as e.g. "4^5" for minimum 5, maximum 4. Otherwise it prints
        // from->to, e.g. "10->3" when reading right to left.
        return isBetweenBases() ? maximumIndex + "^" + minimumIndex : getFrom() + "->" + getTo();
    }
}
