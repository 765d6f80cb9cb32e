package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.UrnWithRevisionNumber;

import java.util.Objects;

/**
 * Immutable URN paired with a revision number.
 *
 *
 */
public class VersionedUrn extends UrnWithRevisionNumber {
    private final URN urn;
    private final int revisionNumber;

    /** Create a new VersionedUrn with the specified URN and revision number */
    public VersionedUrn(URN urn, int revisionNumber) {
        this.urn = urn;
        this.revisionNumber = revisionNumber;
    }

    /**
     * Parses a URN optionally followed by '@' and a revision number.
     *
     * @param urnStr The URN string with or without the revision number. If the text after the last '@' is not a
     *               number, the whole string is used as the URN with a revision number of 0.
     */
    public VersionedUrn(String urnStr) {
        // Stays 0 when there is no '@' or the text after it is not a valid int.
        int revisionNumber = 0;
        try {
            // Only the last '@' is tried as a separator, so an '@' inside the URN stays part of
            // it: "a@b@3" gives URN "a@b" and revision 3.
            int offset = urnStr.lastIndexOf('@');
            if (offset >= 0) {
                try {
                    revisionNumber = Integer.parseInt(urnStr.substring(offset + 1));
                } catch(NumberFormatException e) {
                    // This covers a non-numeric, empty or int-overflowing suffix. The whole string
                    // becomes the URN and the revision stays 0: "x@y" gives URN "x@y".
                    offset = urnStr.length();
                }
                this.urn = new URN(urnStr.substring(0, offset));
                this.revisionNumber = revisionNumber;
            } else {
                this.urn = new URN(urnStr);
                this.revisionNumber = 0;
            }
        } catch (MalformedURNException e) {
            // The checked exception is wrapped so this constructor declares no throws clause. The
            // message keeps the full input string.
            throw new RuntimeException("Invalid URN with revision '" + urnStr + "'", e);
        }
    }

    /** Get the URN without the revision number */
    public URN getUrn() {
        return urn;
    }

    /** Get the revision number */
    public int getRevisionNumber() {
        return revisionNumber;
    }
    
    public String toString() {
        // The revision is always appended, including 0, in the form the string constructor reads.
        return urn.toString() + "@" + revisionNumber;
    }

    /**
     * Method to check whether the provided object is equal to this VersionedUrn.
     * @param o Object to compare to this VersionedUrn. Only objects of exactly the same class with the same URN
     *          and revision number are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Classes are compared exactly, so a subclass instance is never equal to a VersionedUrn.
        if (o == null || getClass() != o.getClass()) return false;
        VersionedUrn that = (VersionedUrn) o;
        return revisionNumber == that.revisionNumber && Objects.equals(urn, that.urn);
    }

    /**
     * @return The hashcode for this VersionedUrn, generated from both the URN and the revision number.
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping equal objects' hashes equal.
        return Objects.hash(urn, revisionNumber);
    }
}
