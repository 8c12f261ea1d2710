/*
 * Converts a pen serial number between a packed long, a manufacturer and sequence-number pair, and
 * a text form such as "AAB-AAA-AAF-EB". The text uses a 30-symbol alphabet: three digits for the
 * manufacturer, then six for the sequence number, then a checksum. The checksum is one digit
 * (packed value mod 29) in the short form or two digits (mod 877) in the long form. Every
 * constructor checks ranges and packs through setFromParts, and the nested Base30Field converts
 * digits in both directions. The packed values 0, 1 and 2 fail the range check and are accepted
 * instead as the three fixed serials g_SERIAL_AAA, g_SERIAL_AAB and g_SERIAL_AAC.
 */
package com.rallavio.sdk.adp601.hid;

public class PenSerial {
    private static final int           SHORT_SERIAL_LENGTH = 10;
    private static final int           LONG_SERIAL_LENGTH  = 11;
    /**
     * 26999 is the largest value below 30^3 = 27000, so a manufacturer always fits in three Base30
     * digits.
     */
    private static final int           MAX_MANUFACTURER    = 26999;
    /**
     * 728999999 is one below 30^6 = 729000000, so a sequence number always fits in six Base30
     * digits.
     */
    private static final int           MAX_SEQUENCE_NUMBER = 728999999;

    public static final String         g_SERIAL_AAA        = "AAA-AAA-AAA-AA";
    public static final String         g_SERIAL_AAB        = "AAA-AAA-AAB-AB";
    public static final String         g_SERIAL_AAC        = "AAA-AAA-AAC-AC";

    // Manufacturer in the upper 32 bits, sequence number in the lower 32 bits
    private long packedValue;

    public PenSerial (long penId) {
        packedValue = penId;

        // An id whose halves are out of range throws. The exceptions are 0, 1 and 2: their
        // manufacturer half is 0, so setFromParts throws, and packedValue keeps the raw id.
        try {
            setFromParts (getManufacturer (), getSequenceNumber ());
        } catch (NumberFormatException e) {
            if (penId == 0 || penId == 1 || penId == 2) {
            } else {
                throw (e);
            }
        }
    }

    public PenSerial (int manufacturer, int sequenceNumber) {
        setFromParts (manufacturer, sequenceNumber);
    }

    public PenSerial (String serialString) {
        // Drops dashes, spaces and symbols outside the alphabet (such as I, L, O, V, 0 and 1) and
        // upper-cases the rest, so "aab-aaa-aaf-eb" becomes "AABAAAAAFEB", the 11-character long
        // form.
        String stripped = stripInvalidChars (serialString);

        try {
            if (stripped.length () == SHORT_SERIAL_LENGTH) {
                parseShortSerial (stripped);
            } else if (stripped.length () == LONG_SERIAL_LENGTH) {
                parseLongSerial (stripped);
            } else {
                throw (new NumberFormatException ("wrong serial length: " + serialString));
            }
        } catch (NumberFormatException e) {
            // The special serials are matched against the unstripped input, so only their dashed
            // spelling (in any case) is recognised. "AAA-AAA-AAA-AA" strips to manufacturer 0,
            // which setFromParts rejects, so it ends up here.
            if (serialString.equalsIgnoreCase (g_SERIAL_AAA)) {
                packedValue = 0;
            } else if (serialString.equalsIgnoreCase (g_SERIAL_AAB)) {
                packedValue = 1;
            } else if (serialString.equalsIgnoreCase (g_SERIAL_AAC)) {
                packedValue = 2;
            } else {
                throw (e);
            }
        }
    }

    private void parseShortSerial (String serialString) {
        if (serialString.length () != SHORT_SERIAL_LENGTH) {
            throw (new NumberFormatException ("wrong serial length: " + serialString));
        }

        // Characters 0-2 hold the manufacturer and 3-8 the sequence number. Character 9 is the
        // single checksum digit, which must equal the packed value mod 29.
        Base30Field manufacturer = new Base30Field (serialString.substring (0, 3), 3);
        Base30Field value = new Base30Field (serialString.substring (3, 9), 6);
        Base30Field checksum = new Base30Field (serialString.substring (9, 10), 1);

        // Packing has to happen before the checksum test, because the checksum is computed from
        // packedValue.
        setFromParts (manufacturer.getValue (), value.getValue ());

        if (getShortChecksum () != checksum.getValue ()) {
            throw (new NumberFormatException ("wrong checksum: " + checksum + " should be: "
                    + new Base30Field (getShortChecksum (), 1)));
        }
    }

    private void parseLongSerial (String serialString) {
        if (serialString.length () != LONG_SERIAL_LENGTH) {
            throw (new NumberFormatException ("wrong serial length: " + serialString));
        }

        Base30Field manufacturer = new Base30Field (serialString.substring (0, 3), 3);
        Base30Field value = new Base30Field (serialString.substring (3, 9), 6);
        // Example "AABAAAAAFEB": "AAB" = 1 and "AAAAAF" = 5, so the packed value is 0x100000005 =
        // 4294967301. That mod 877 is 121, and "EB" encodes 4*30 + 1 = 121.
        Base30Field checksum = new Base30Field (serialString.substring (9, 11), 2);

        setFromParts (manufacturer.getValue (), value.getValue ());

        if (getLongChecksum () != checksum.getValue ()) {
            throw (new NumberFormatException ("wrong checksum: " + checksum + " should be: "
                    + new Base30Field (getLongChecksum (), 2)));
        }
    }

    private void setFromParts (int manufacturer, int sequenceNumber) {
        if (manufacturer < 1 || manufacturer > MAX_MANUFACTURER) {
            throw (new NumberFormatException ("manufacturer out of range: " + manufacturer
                    + " max: " + MAX_MANUFACTURER));
        }
        if (sequenceNumber < 1 || sequenceNumber > MAX_SEQUENCE_NUMBER) {
            throw (new NumberFormatException ("sequenceNumber out of range:" + sequenceNumber
                    + MAX_SEQUENCE_NUMBER));
        }

        // The long cast is needed because an int shifted by 32 is unchanged in Java. The sequence
        // number is positive, so adding it fills the low half exactly: (1, 5) gives 0x100000005.
        packedValue = ((long) manufacturer << 32) + sequenceNumber;
    }

    private static boolean isSerialChar (char ch) {
        String alphabet = new String ("ABCDEFGHJKMNPQRSTUWXYZ23456789");
        return (alphabet.indexOf (Character.toUpperCase (ch)) >= 0);
    }

    private static String stripInvalidChars (String s) {
        StringBuffer stripped = new StringBuffer ();

        for (int i = 0; i < s.length (); i++) {
            if (isSerialChar (s.charAt (i))) {
                stripped.append (Character.toUpperCase (s.charAt (i)));
            }
        }

        return (new String (stripped));
    }

    public long getValue () {
        return packedValue;
    }

    public int getManufacturer () {
        return (int) (packedValue >>> 32);
    }

    /**
     * Keeps the manufacturer half and sets the sequence to 1 here, or to MAX_SEQUENCE_NUMBER in
     * getMaxValue, which bounds the packed values for this manufacturer.
     */
    public long getMinValue () {
        return ((packedValue & 0xFFFFFFFF00000000L) + 1);
    }

    public long getMaxValue () {
        return (packedValue & 0xFFFFFFFF00000000L) + MAX_SEQUENCE_NUMBER;
    }

    public int getSequenceNumber () {
        return (int) (packedValue & 0x00000000FFFFFFFFL);
    }

    public int getChecksum () {
        // Results are 0..876, below 30^2 = 900, so they fit the two checksum digits of the long
        // form.
        return (int) (packedValue % 877);
    }

    private int getShortChecksum () {
        // Results are 0..28, which fit one Base30 digit.
        return (int) (packedValue % 29);
    }

    private int getLongChecksum () {
        return getChecksum ();
    }

    /**
     * Left-pads the base-36 text of n with zeros to radix characters; substring throws if n needs
     * more than radix digits or radix exceeds 6.
     */
    private static String toPaddedBase36 (int n, int radix) {
        String zeroes = "000000";

        String s = Integer.toString (n, 36);
        System.out.println ("n=" + n + " s=" + s);
        s = zeroes.substring (0, radix - s.length ()) + s;

        return (s);
    }

    @Override
    public String toString () {
        String serialString;

        try {
            // Example: 0x100000005 prints as "AAB-AAA-AAF-EB". Packed values 0, 1 and 2 print as
            // "AAA-AAA-AAA-AA", "AAA-AAA-AAB-AB" and "AAA-AAA-AAC-AC", matching the three
            // constants.
            String manufacturer = new Base30Field (getManufacturer (), 3).toString ();
            String value = new Base30Field (getSequenceNumber (), 6).toString ();

            String checksum = new Base30Field (getLongChecksum (), 2).toString ();

            serialString = new String (manufacturer + "-" + value.substring (0, 3) + "-"
                    + value.substring (3, 6) + "-" + checksum).toUpperCase ();
        } catch (NumberFormatException e) {
            if (packedValue == 0) {
                serialString = g_SERIAL_AAA;
            } else if (packedValue == 1) {
                serialString = g_SERIAL_AAB;
            } else if (packedValue == 2) {
                serialString = g_SERIAL_AAC;
            } else {
                throw (e);
            }
        }

        return (serialString);
    }

    public String toHexString () {
        // Unpadded base 16, e.g. 0x100000005 gives "100000005".
        return Long.toString (packedValue, 16).toUpperCase ();
    }

    /**
     * Pairs a non-negative value with a digit count; each alphabet symbol's index is its digit
     * value (A = 0, B = 1, ..., 9 = 29).
     */
    private static class Base30Field {
        private static final int    RADIX    = 30;

        private int                 value;
        private int                 width;

        private static final String ALPHABET = "ABCDEFGHJKMNPQRSTUWXYZ23456789";

        public Base30Field (int value, int width) {
            this.value = value;
            this.width = width;
        }

        /**
         * Reads the most significant digit first, so "EB" gives 4*30 + 1 = 121. Symbols must
         * already be upper-case, as stripInvalidChars makes them.
         */
        public Base30Field (String s, int width) {
            int n = 0;

            for (int i = 0; i < s.length (); i++) {
                int ch = ALPHABET.indexOf (s.charAt (i));

                if (ch < 0) {
                    throw (new NumberFormatException ("Invalid character: " + s.charAt (i)));
                }

                n = (n * RADIX) + ch;
            }

            value = n;
            this.width = width;
        }

        public int getValue () {
            return value;
        }

        @Override
        public String toString () {
            // Writes exactly width digits, least significant first, then reverses them; unused
            // high positions become 'A'. For 121 with width 2: 121 % 30 = 1 gives B, then 4 gives
            // E, and the reverse is "EB".
            int n = value;
            StringBuffer s = new StringBuffer (width);

            for (int i = 0; i < width; i++) {
                s.append (ALPHABET.charAt (n % RADIX));
                n = n / RADIX;
            }

            return (s.reverse ().toString ());
        }
    }

    /**
     * Case-insensitive match against the exact dashed text of the three special serials.
     */
    public static boolean IsAnnotate (String szSerial) {
        if (szSerial.equalsIgnoreCase (g_SERIAL_AAA)
                || szSerial.equalsIgnoreCase (g_SERIAL_AAB)
                || szSerial.equalsIgnoreCase (g_SERIAL_AAC))
            return true;

        return false;
    }
}
