/*
 * Decides by category whether diagnostic lines get written, using a BitSet of flags indexed by the
 * OPTS_* values. Static initialization fills the string tables, reads one shared configuration
 * string under doPrivileged, and may print a version banner. The constructors turn that string
 * into per-instance flags through parseOptions, unless the caller passes a BitSet. out then
 * prefixes text or a hex dump with the category name and the thread name. set, unset and on change
 * and query the flags, toString lists the active categories, and any exception while writing
 * output resets that instance's flags to empty.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {

    /**
     * Each constant is a bit index into options and also an index into categoryNames. OPTS_ALL and
     * OPTS_OFF are control values rather than output categories, so both out overloads return
     * early for them. No constant uses index 0.
     */
    public static final int OPTS_ALL = 1;
    public static final int OPTS_OFF = 2;
    public static final int OPTS_CAT_APPLICATION = 3;
    public static final int OPTS_CAT_CONTEXT = 4;
    public static final int OPTS_CAT_CREDENTIAL = 5;
    public static final int OPTS_CAT_MARSHAL = 6;
    public static final int OPTS_CAT_MIC = 7;
    public static final int OPTS_CAT_PROVIDER = 8;
    public static final int OPTS_CAT_WRAP = 9;
    public static final int OPTS_CAT_UNMARSHAL = 10;
    public static final int OPTS_CAT_QOP = 11;
    /**
     * Only an initial size for the BitSet, which grows if a larger index is set. Every reset in
     * this class builds a fresh BitSet of this size, which is how all flags get cleared at once.
     */
    private final int categoryCount = 12;
    private BitSet options = new BitSet(categoryCount);
    /**
     * Used only by the byte[] overload of out.
     */
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    /**
     * Static and read once per class load, so every instance parses the same string. It is null
     * when the privileged read threw, and parseOptions then enables only the application category.
     */
    private static String debugProperty;
    /**
     * Printed by parseOptions just before it stops the JVM on one particular token.
     */
    private static String debugFilter;
    /**
     * Indexed directly by category value. A category of 12 or more whose bit passes on() makes out
     * throw here, and the catch then clears all flags.
     */
    private static final String[] categoryNames;
    private static final String[] stringTable;

    static {
        // Every string constant is stored masked and decoded on class load
        stringTable = new String[39];
        stringTable[0] = decodeChars(prepareChars(""));
        stringTable[1] = decodeChars(prepareChars(""));
        stringTable[2] = decodeChars(prepareChars(""));
        stringTable[3] = decodeChars(prepareChars(""));
        stringTable[4] = decodeChars(prepareChars(""));
        stringTable[5] = decodeChars(prepareChars(""));
        stringTable[6] = decodeChars(prepareChars(""));
        stringTable[7] = decodeChars(prepareChars(""));
        stringTable[8] = decodeChars(prepareChars(""));
        stringTable[9] = decodeChars(prepareChars(""));
        stringTable[10] = decodeChars(prepareChars(""));
        stringTable[11] = decodeChars(prepareChars(""));
        stringTable[12] = decodeChars(prepareChars(""));
        stringTable[13] = decodeChars(prepareChars(""));
        stringTable[14] = decodeChars(prepareChars(""));
        stringTable[15] = decodeChars(prepareChars(""));
        stringTable[16] = decodeChars(prepareChars(""));
        stringTable[17] = decodeChars(prepareChars(""));
        stringTable[18] = decodeChars(prepareChars(""));
        stringTable[19] = decodeChars(prepareChars(""));
        stringTable[20] = decodeChars(prepareChars(""));
        stringTable[21] = decodeChars(prepareChars(""));
        stringTable[22] = decodeChars(prepareChars(""));
        stringTable[23] = decodeChars(prepareChars(""));
        stringTable[24] = decodeChars(prepareChars(""));
        stringTable[25] = decodeChars(prepareChars(""));
        stringTable[26] = decodeChars(prepareChars(""));
        stringTable[27] = decodeChars(prepareChars(""));
        stringTable[28] = decodeChars(prepareChars(""));
        stringTable[29] = decodeChars(prepareChars(""));
        stringTable[30] = decodeChars(prepareChars(""));
        stringTable[31] = decodeChars(prepareChars(""));
        stringTable[32] = decodeChars(prepareChars(""));
        stringTable[33] = decodeChars(prepareChars(""));
        stringTable[34] = decodeChars(prepareChars(""));
        stringTable[35] = decodeChars(prepareChars(""));
        stringTable[36] = decodeChars(prepareChars(""));
        stringTable[37] = decodeChars(prepareChars(""));
        stringTable[38] = decodeChars(prepareChars(""));

        categoryNames = new String[12];
        categoryNames[0] = decodeChars(prepareChars(""));
        categoryNames[1] = decodeChars(prepareChars(""));
        categoryNames[2] = decodeChars(prepareChars(""));
        categoryNames[3] = decodeChars(prepareChars(""));
        categoryNames[4] = decodeChars(prepareChars(""));
        categoryNames[5] = decodeChars(prepareChars(""));
        categoryNames[6] = decodeChars(prepareChars(""));
        categoryNames[7] = decodeChars(prepareChars(""));
        categoryNames[8] = decodeChars(prepareChars(""));
        categoryNames[9] = decodeChars(prepareChars(""));
        categoryNames[10] = decodeChars(prepareChars(""));
        categoryNames[11] = decodeChars(prepareChars(""));

        // The read runs inside doPrivileged, so it uses this class's own permissions rather than
        // those of the code that first loads it.
        try {
            debugProperty = (String) AccessController
                    .doPrivileged(new DebugPropertyAction());
        } catch (Exception e) {
            System.err.println(decodeChars(prepareChars("")) + e.toString());
            debugProperty = null;
        }

        debugFilter = decodeChars(prepareChars(""));
        // equalsIgnoreCase returns false for a null argument, so a failed property read never
        // prints the banner.
        if (decodeChars(prepareChars("")).equalsIgnoreCase(debugProperty)) {
            StringBuilder sb = new StringBuilder();

            sb.append(decodeChars(prepareChars("")));

            // If the version lookup fails, a default string from the table is appended instead.
            sb.append(getImplementationVersion(decodeChars(prepareChars(""))));
            System.out.println(sb.toString());
        }
    }

    /**
     * If parsing fails, the instance starts with every flag clear and logs nothing.
     */
    public Debug() {
        try {
            parseOptions();
        } catch (Exception e) {
            System.out.println(stringTable[24] + e.toString());
            options = new BitSet(categoryCount);
        }
    }

    /**
     * The given BitSet is kept by reference, so set and unset on this instance change the caller's
     * BitSet until a reset swaps in a new one. A null argument falls back to parsing the shared
     * property string.
     */
    public Debug(BitSet optionsBitSet) {
        try {
            if (optionsBitSet != null) {
                options = optionsBitSet;
            } else {
                parseOptions();
            }
        } catch (Exception e) {
            System.out.println(stringTable[37] + e.toString());
            new BitSet(categoryCount);
        }
    }

    /**
     * The thread name is left out when the text already contains it. For example, on thread "main"
     * the text "main: ready" prints as the category name, two spaces, then "main: ready". A null
     * text throws from indexOf, and the catch clears this instance's flags.
     */
    public void out(int category, String text) {
        String tName = Thread.currentThread().getName();

        // Returning here keeps the two control values from reaching the categoryNames lookup.
        if (category == OPTS_ALL || category == OPTS_OFF) {
            return;
        }

        try {
            if (!on(category)) {
                return;
            }
            System.out.println(categoryNames[category] + ' '
                    + (text.indexOf(tName) >= 0 ? "" : tName) + ' ' + text);
            System.out.flush();
        } catch (Exception e) {
            System.out.println(stringTable[38] + e.toString());
            options = new BitSet(categoryCount);
        }
    }

    /**
     * Unlike the text overload, this one always adds the thread name. It catches every Throwable
     * and clears the flags without printing anything.
     */
    public void out(int category, byte[] bytes) {
        String tName = Thread.currentThread().getName();

        if (category == OPTS_ALL || category == OPTS_OFF) {
            return;
        }

        try {
            if (!on(category)) {
                return;
            }

            // A null array prints the category name followed by a fixed table string instead of a
            // dump.
            if (bytes == null) {

                System.out.println(categoryNames[category] + stringTable[36]);
                System.out.flush();
                return;
            }

            String encodedString = hexEncoder.encodeBuffer(bytes);

            System.out.println(categoryNames[category] + ' ' + tName + ' ' + encodedString);
            System.out.flush();
        } catch (Throwable e) {
            options = new BitSet(categoryCount);
        }
    }

    /**
     * Routes to the byte[] overload of out, so the same category checks and reset-on-failure
     * apply.
     */
    void dumpBytes(int category, byte[] bytes, String msg) {

        out(category, bytes);
    }

    /**
     * True when OPTS_ALL or any bit from 3 through 11 is set. The OPTS_OFF bit and bits above 11
     * are not checked. toString uses this to choose its "off" message.
     */
    public boolean on() {
        return options.get(OPTS_ALL)
                || options.get(OPTS_CAT_APPLICATION)
                || options.get(OPTS_CAT_CONTEXT)
                || options.get(OPTS_CAT_CREDENTIAL)
                || options.get(OPTS_CAT_MARSHAL)
                || options.get(OPTS_CAT_MIC) || options.get(OPTS_CAT_PROVIDER)
                || options.get(OPTS_CAT_WRAP)
                || options.get(OPTS_CAT_UNMARSHAL) || options.get(OPTS_CAT_QOP);
    }

    /**
     * OPTS_ALL overrides the individual bits. A negative category makes BitSet.get throw
     * IndexOutOfBoundsException.
     */
    public boolean on(int category) {
        return options.get(category) || options.get(OPTS_ALL);
    }

    public void set(int category) {
        // set(OPTS_OFF) clears every flag instead of storing a bit. set(OPTS_ALL) stores the ALL
        // bit, which turns on every category through on(int).
        if (category == OPTS_OFF) {
            options = new BitSet(categoryCount);
            return;
        }

        options.set(category);
    }

    public void unset(int category) {
        // Ignored, because OPTS_OFF is never kept as a bit by set.
        if (category == OPTS_OFF) {
            return;
        }

        // Clears the individual category bits too, not only the ALL bit. Any other category clears
        // just its own bit, and on(category) still returns true while OPTS_ALL is set.
        if (category == OPTS_ALL) {
            options = new BitSet(categoryCount);
            return;
        }

        options.clear(category);
    }

    /**
     * OPTS_ALL takes precedence and returns a localized message on its own. An instance with no
     * categories gets the localized "off" message. Otherwise one fixed fragment is appended per
     * set category, in the order of the checks below rather than the order the bits were set.
     */
    @Override
    public String toString() {
        StringBuilder slist = new StringBuilder();
        slist.append(this.getClass().getName()).append("");

        if (options.get(OPTS_ALL)) {
            PropertyResource pr = PropertyResource.getGeneralInstance();
            slist.append(pr.getString(stringTable[32])).append("");
            return slist.toString();
        }

        if (!on()) {
            PropertyResource pr = PropertyResource.getGeneralInstance();
            slist.append(pr.getString(stringTable[30])).append("");
            return slist.toString();
        }

        if (options.get(OPTS_CAT_APPLICATION)) {
            slist.append(stringTable[35]);
        }

        if (options.get(OPTS_CAT_CONTEXT)) {
            slist.append(stringTable[27]);
        }

        if (options.get(OPTS_CAT_CREDENTIAL)) {
            slist.append(stringTable[26]);
        }

        if (options.get(OPTS_CAT_MARSHAL)) {
            slist.append(stringTable[25]);
        }

        if (options.get(OPTS_CAT_MIC)) {
            slist.append(stringTable[31]);
        }

        if (options.get(OPTS_CAT_PROVIDER)) {
            slist.append(stringTable[29]);
        }

        if (options.get(OPTS_CAT_WRAP)) {
            slist.append(stringTable[34]);
        }

        if (options.get(OPTS_CAT_UNMARSHAL)) {
            slist.append(stringTable[33]);
        }

        if (options.get(OPTS_CAT_QOP)) {
            slist.append(stringTable[28]);
        }

        slist.append("");

        return slist.toString();
    }

    /**
     * Scans the shared string token by token, case-insensitively, and for each token the first
     * matching branch wins. Unknown tokens are skipped. When the string is null, only the
     * application category is enabled.
     */
    private void parseOptions() {
        if (debugProperty == null) {

            options.set(OPTS_CAT_APPLICATION);
            return;
        }

        StringTokenizer st = null;

        st = new StringTokenizer(debugProperty, stringTable[6]);

        String tkn;

        while (st.hasMoreTokens()) {

            tkn = st.nextToken();

            if (tkn.equalsIgnoreCase(stringTable[3])) {
                // An off token throws away bits set by earlier tokens and returns before the empty
                // check, so the instance ends with nothing enabled.
                options = new BitSet(categoryCount);
                return;
            } else if (tkn.equalsIgnoreCase(stringTable[21])) {
                // An all token stops the scan but keeps bits set by earlier tokens.
                options.set(OPTS_ALL);
                return;
            } else if (tkn.equalsIgnoreCase(stringTable[7])
                    || tkn.equalsIgnoreCase(stringTable[17])) {
                options.set(OPTS_CAT_APPLICATION);
            } else if (tkn.equalsIgnoreCase(stringTable[11])
                    || tkn.equalsIgnoreCase(stringTable[4])) {
                options.set(OPTS_CAT_CONTEXT);
            } else if (tkn.equalsIgnoreCase(stringTable[5])) {
                options.set(OPTS_CAT_WRAP);
            } else if (tkn.equalsIgnoreCase(stringTable[18])) {
                options.set(OPTS_CAT_MIC);
            } else if (tkn.equalsIgnoreCase(stringTable[2])
                    || tkn.equalsIgnoreCase(stringTable[22])) {
                options.set(OPTS_CAT_MARSHAL);
            } else if (tkn.equalsIgnoreCase(stringTable[0])
                    || tkn.equalsIgnoreCase(stringTable[9])) {
                options.set(OPTS_CAT_UNMARSHAL);
            } else if (tkn.equalsIgnoreCase(stringTable[10])
                    || tkn.equalsIgnoreCase(stringTable[19])
                    || tkn.equalsIgnoreCase(stringTable[20])
                    || tkn.equalsIgnoreCase(stringTable[15])) {
                options.set(OPTS_CAT_PROVIDER);
            } else if (tkn.equalsIgnoreCase(stringTable[1])
                    || tkn.equalsIgnoreCase(stringTable[8])
                    || tkn.equalsIgnoreCase(stringTable[13])
                    || tkn.equalsIgnoreCase(stringTable[12])) {
                options.set(OPTS_CAT_CREDENTIAL);
            } else if (tkn.equalsIgnoreCase(stringTable[14])) {
                options.set(OPTS_CAT_QOP);
            } else if (tkn.equalsIgnoreCase(stringTable[16])) {
                System.out.println(debugFilter);
                System.out.flush();
                // This ends the whole JVM with status 1 while the instance is still being
                // constructed.
                System.exit(1);
            }

        }

        // For example, a string made only of unrecognized tokens ends here with just the
        // application category enabled.
        if (options.isEmpty()) {
            options.set(OPTS_CAT_APPLICATION);
        }
    }

    /**
     * Loads the named class and reads its package's implementation version. If the class is
     * missing, the package is null, or the manifest has no version, the NullPointerException or
     * lookup failure is caught and the table default is kept.
     */
    private static String getImplementationVersion(String className) {
        String version = stringTable[23];
        try {
            String implementationVersion = Class.forName(className).getPackage()
                    .getImplementationVersion();
            version = implementationVersion.substring(implementationVersion.indexOf("") + 1);
        } catch (Exception e) {
            // keep the default version
        }
        return version;
    }

    // First stage of the string unmasking: single-character input gets its first char flipped
    private static char[] prepareChars(String s) {
        // toCharArray gives a new array, so changing it in place never affects the string passed
        // in.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2 || length == 0) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0xd;
        return chars;
    }

    // Second stage of the string unmasking: XOR with a five-value rolling key
    private static String decodeChars(char[] chars) {
        // The array is changed in place, and the key depends only on the position: for example,
        // index 7 uses the key for 7 % 5 == 2. The result is interned, so equal decoded strings
        // share one instance.
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

}
