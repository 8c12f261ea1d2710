/*
 * Packs a page address into one long: section, segment, shelf, book and page, holding 12, 12, 16,
 * 12 and 12 bits from the top down. It also parses and prints the address as dot-separated text. A
 * field whose bits are all set is a wildcard, printed as "*". The int and String constructors set
 * section to 0, range-check each field in setField, and then validate that a wildcard is followed
 * only by wildcards. The long constructor stores the bits unchecked.
 */
package com.rallavio.sdk.adp601.hid;

import java.util.Vector;

public class PageAddress {
    private static final String WILDCARD = "*";
    private static final String SEPARATOR = ".";
    /**
     * Int form of a wildcard: setField turns it into all-ones bits, and getField returns it for a
     * wildcard field.
     */
    private static final int NONE = -1;

    private static final int SECTION_INDEX = 0;
    private static final int SEGMENT_INDEX = 1;
    private static final int SHELF_INDEX =   2;
    private static final int BOOK_INDEX =    3;
    private static final int PAGE_INDEX =    4;

    private static final long WILDCARD_MASK = -1;
    private static final long ZERO = 0;

    private static final String[] FIELD_NAMES = { "section", "segment", "shelf",
            "book", "page" };
    /**
     * Bit positions: page 0–11, book 12–23, shelf 24–39, segment 40–51, section 52–63.
     */
    private static final int[] FIELD_SHIFTS = { 52, 40, 24, 12, 0 };
    /**
     * Each value is the all-ones value of its width, which marks a wildcard, so setField accepts
     * only smaller values; for example, a page of 4094 is stored and 4095 is rejected.
     */
    private static final long[] FIELD_MAX_VALUES = { (1 << 12) - 1, (1 << 12) - 1,
            (1 << 16) - 1, (1 << 12) - 1, (1 << 12) - 1 };

    private static final long[] FIELD_MASKS = {
            FIELD_MAX_VALUES[SECTION_INDEX] << FIELD_SHIFTS[SECTION_INDEX],
            FIELD_MAX_VALUES[SEGMENT_INDEX] << FIELD_SHIFTS[SEGMENT_INDEX],
            FIELD_MAX_VALUES[SHELF_INDEX] << FIELD_SHIFTS[SHELF_INDEX],
            FIELD_MAX_VALUES[BOOK_INDEX] << FIELD_SHIFTS[BOOK_INDEX],
            FIELD_MAX_VALUES[PAGE_INDEX] << FIELD_SHIFTS[PAGE_INDEX] };

    private long packedAddress;

    /**
     * No range or wildcard check; any 64-bit value is accepted.
     */
    public PageAddress(long packedAddress) {
        this.packedAddress = packedAddress;
    }

    /**
     * Arguments are segment, shelf, book, page; section is always 0, and -1 makes a field a
     * wildcard.
     */
    public PageAddress(int s, int sh, int b, int p) throws PageAddressException {
        setAll(0, s, sh, b, p);
    }

    public PageAddress(String rep) throws PageAddressException {
        final int maxFields = 4;
        int[] fields = new int[maxFields];

        // "1.2.3" gives tokens 1, 2, 3, so the page becomes a wildcard; an empty token, as in
        // "1..2" or "", fails in parseInt and is rethrown as PageAddressException.
        String[] fs = splitString(rep, SEPARATOR);
        if (fs.length > maxFields) {
            throw new PageAddressException("Too many position");
        }

        int n = 0;
        for (int i = 0; i < fs.length; i++) {
            String f = fs[i];

            if (f.equals(WILDCARD)) {
                fields[n] = NONE;
            } else {
                try {
                    fields[n] = Integer.parseInt(f);
                } catch (NumberFormatException nfe) {
                    throw new PageAddressException(nfe.toString());
                }
            }
            n++;
        }

        // Missing trailing fields become wildcards.
        for (int i = fs.length; i < fields.length; i++) {
            fields[i] = NONE;
        }

        setAll(0, fields[0], fields[1], fields[2], fields[3]);
    }

    public long toLong() {
        return packedAddress;
    }

    public String toString() {
        // Section is not printed; an address parsed from "1.2.3" prints as "1.2.3.*".
        return new StringBuffer().append(fieldToString(SEGMENT_INDEX))
                .append(SEPARATOR).append(fieldToString(SHELF_INDEX))
                .append(SEPARATOR).append(fieldToString(BOOK_INDEX))
                .append(SEPARATOR).append(fieldToString(PAGE_INDEX)).toString();
    }

    public int getSection() {
        // Section bits are not read; even an address built from a long reports 0.
        return 0;
    }

    public int getSegment() {
        return getField(SEGMENT_INDEX);
    }

    public int getShelf() {
        return getField(SHELF_INDEX);
    }

    public int getBook() {
        return getField(BOOK_INDEX);
    }

    public int getPage() {
        return getField(PAGE_INDEX);
    }

    public int hashCode() {
        // Hash and equality use all 64 bits, section included.
        return (new Long(packedAddress)).hashCode();
    }

    public boolean equals(Object o) {
        return (o instanceof PageAddress)
                && ((PageAddress) o).packedAddress == packedAddress;
    }

    private void setAll(int section, int segment, int shelf, int book, int page)
            throws PageAddressException {
        setField(SECTION_INDEX, section);
        setField(SEGMENT_INDEX, segment);
        setField(SHELF_INDEX, shelf);
        setField(BOOK_INDEX, book);
        setField(PAGE_INDEX, page);
        validate();
    }

    private void validate() throws PageAddressException {
        final int lastIndex = PAGE_INDEX;
        final int lastRequired = SEGMENT_INDEX;

        // find the last field that is not a wildcard
        int index = lastIndex;

        getField(index);
        // Steps down from page while the field is a wildcard, so index ends on the last
        // non-wildcard field, or 0.
        while (isWildcard(index) && index > 0) {
            getField(--index);
        }

        // a wildcard may only be followed by other wildcards
        for (int i = lastRequired; i < lastIndex; i++) {
            if (isWildcard(i) && i < index) {
                throw new PageAddressException(
                        "Wildcards can only be followed by other wildcards.");
            }
        }
    }

    private void setField(int field, int value) throws PageAddressException {
        if (value == NONE) {
            // Sets every bit of this field and leaves the other fields as they were.
            packedAddress |= FIELD_MASKS[field];
        } else if (value >= 0 && value < FIELD_MAX_VALUES[field]) {
            // Clears the field before OR-ing, so bits of an earlier value or wildcard do not merge
            // with the new value.
            packedAddress &= ~FIELD_MASKS[field];
            packedAddress |= ((long) value) << FIELD_SHIFTS[field];
        } else {
            throw new PageAddressException("Tried to set element '"
                    + FIELD_NAMES[field] + "' to " + value
                    + ". It may only have values less than "
                    + (FIELD_MAX_VALUES[field] - 1) + ".");
        }
    }

    /**
     * Matches the separator literally and skips one character past it, so it needs a one-character
     * separator; adjacent separators give empty tokens, and the result always has at least one
     * token.
     */
    private static String[] splitString(String input, String separator) {
        final String retStr[];

        // This Vector object will store the different tokens
        Vector tokens = new Vector();
        int index = input.indexOf(separator);

        while (index >= 0) {
            String subStr = input.substring(0, index);
            tokens.addElement(subStr);
            input = input.substring(index + 1);
            index = input.indexOf(separator);
        }

        tokens.addElement(input);
        retStr = new String[tokens.size()];
        for (int i = 0; i < retStr.length; i++) {
            retStr[i] = (String) tokens.elementAt(i);
        }

        return retStr;
    }

    private int getField(int field) {
        // The arithmetic shift can bring in sign bits for the section, but masking with the
        // field's maximum keeps only its own bits.
        return isWildcard(field) ? NONE : (int) ((packedAddress >> FIELD_SHIFTS[field]) & FIELD_MAX_VALUES[field]);
    }

    private boolean isWildcard(int field) {
        // a field with all of its bits set is a wildcard
        return (packedAddress & FIELD_MASKS[field]) == FIELD_MASKS[field];
    }

    private String fieldToString(int field) {
        return isWildcard(field) ? "*" : Integer.toString(getField(field));
    }

    /* ========================= Exception ========================= */

    public class PageAddressException extends Exception {
        PageAddressException(String msg) {
            super(msg);
        }
    }
}
