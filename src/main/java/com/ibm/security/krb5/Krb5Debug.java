/*
 * Turns diagnostic output on or off per category using one static BitSet of enabled levels that
 * every instance shares. A static initializer fetches a setting through a privileged
 * PropertyAction, parseDebugSetting turns its tokens into bits, and updateDescription builds the
 * text that toString returns. Each instance adds its prefix and prints text, hex dumps or
 * exceptions only when on(flag) holds. If printing fails, the failure clears every level and
 * rebuilds the description. The message tables are built when the class loads by passing each
 * literal through a two-step xor transform.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
    /**
     * Level numbers are also BitSet indices. ALL makes on(flag) true for every flag. The out
     * methods never print under ALL or OFF.
     */
    public static final int ALL    = 1;
    public static final int OFF    = 2;
    public static final int CCACHE = 3;
    public static final int AS     = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB   = 8;
    public static final int KDC    = 9;
    public static final int RCACHE = 10;
    public static final int TGS    = 11;
    public static final int TOOL   = 12;
    public static final int UTIL = 13;
    /**
     * LAST sets the upper bound of isValidLevel, so valid levels run from 1 to 13.
     */
    public static final int LAST   = UTIL;
    
    /**
     * Fourteen bits cover indices 0 to 13. No constant uses index 0.
     */
    private static final int FLAG_COUNT = LAST + 1;

    /**
     * Shared by all instances and often replaced by a fresh empty BitSet instead of being cleared.
     */
    private static BitSet enabledLevels;

    /**
     * Raw setting returned by PropertyAction. A null value means no setting was given.
     */
    private static String debugSetting;

    private static String usageText;

    /**
     * Cached text for toString. It changes only when updateDescription runs.
     */
    private static String description;

    private HexDumpEncoder hexEncoder = new HexDumpEncoder();

    private String prefix;

    /**
     * Indexed directly by level number, so it needs FLAG_COUNT (14) entries in this order.
     */
    private static final String[] levelPrefixes = {
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug("")
    };

    /**
     * Callers read this table at fixed indices from 0 to 38. Inserting or reordering an entry
     * would shift every message after it.
     */
    private static final String[] decodedStrings = {
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
        decodeKrb5Debug(""),
    };

    static {
        // Created before the try so the catch block always has a set to mark.
        enabledLevels = new BitSet(FLAG_COUNT);

        try {
            usageText = decodeKrb5Debug("");
            debugSetting = (String)
            AccessController.doPrivileged(new PropertyAction());
            // Parsing must finish before updateDescription runs, because the description is read
            // from the bits.
            parseDebugSetting();

            updateDescription();
        } catch(Exception e) {
            // On any failure the KDC level is added and the setting is dropped. Bits set before
            // the failure stay set.
            System.err.println(decodeKrb5Debug("") + e.toString());
            enabledLevels.set(KDC);
            debugSetting = null;
        }
    }

    public Krb5Debug() {
        this(null);
    }

    /**
     * A null prefix becomes an empty string, so after construction prefix is never null.
     */
    public Krb5Debug(String prefix) {

        if(prefix != null)
            this.prefix = prefix;
        else
            this.prefix = "";
    }

    /**
     * The thread name is left out when the prefix already contains it. For example, with prefix
     * "worker-1 ssl" on thread "worker-1", the thread name is not printed twice.
     */
    public void out(int flag, String str) {
        if (flag != ALL && flag != OFF) {
            try {
              if(on(flag)) {

                String val = null;
                String thread = Thread.currentThread().getName();

                // The constructors never leave prefix null, so the second branch is the one that
                // runs.
                if(prefix == null)
                    val = levelPrefixes[flag] + " " + (prefix.indexOf(thread) > 0 ? "" : thread) + " " + str;
                else
                    val = levelPrefixes[flag] + prefix + " " + (prefix.indexOf(thread) >= 0 ? "" : thread) + " " + str;

                System.out.println(val);
                System.out.flush();
              }
            } catch(Exception e) {
                // Any error while printing switches every level off and refreshes the description.
                System.out.println(decodedStrings[38] + e.toString());
                enabledLevels = new BitSet(FLAG_COUNT);
                updateDescription();
            }
        }
    }

    /**
     * A null buffer prints a fixed message instead of a dump. Otherwise hexEncoder formats the
     * bytes.
     */
    public void out(int flag, byte[] buf) {
        if (flag != ALL && flag != OFF) {
            try {
                if(on(flag)) {

                    String val = null;
                    String thread = Thread.currentThread().getName();

                    if(buf == null) {
                        if(prefix == null)
                            val = levelPrefixes[flag] + decodedStrings[2];
                        else
                            val = levelPrefixes[flag] + prefix + decodedStrings[1];
                    } else {
                        String str = hexEncoder.encodeBuffer(buf);
                        if(prefix == null)
                            val = levelPrefixes[flag] + " " + (prefix.indexOf(thread) > 0 ? "" : thread) + " " + str;
                        else
                            val = levelPrefixes[flag] + prefix + " " + (prefix.indexOf(thread) >= 0 ? "" : thread) + " " + str;
                    }

                    System.out.println(val);
                    System.out.flush();
                }
            } catch(Throwable e) {
                enabledLevels = new BitSet(FLAG_COUNT);
                updateDescription();
            }
        }
    }

    /**
     * Prints the text line first and then the dump, both under the same flag.
     */
    void outBytes(int flag, byte[] bytes, String str) {
        out(flag, str);
        out(flag, bytes);
    }

    /**
     * Checks ALL and all eleven categories but not OFF. So the OFF bit that parseDebugSetting sets
     * for a missing setting leaves this returning false.
     */
    public static boolean on() {
        return
            enabledLevels.get(ALL) ||
            enabledLevels.get(KDC) ||
            enabledLevels.get(CCACHE) ||
            enabledLevels.get(CONFIG) ||
            enabledLevels.get(EXCEPTION) ||
            enabledLevels.get(CRYPTO) ||
            enabledLevels.get(AS) ||
            enabledLevels.get(TGS) ||
            enabledLevels.get(KTAB) ||
            enabledLevels.get(RCACHE) ||
            enabledLevels.get(UTIL) ||
            enabledLevels.get(TOOL);
    }
    
    /**
     * The ALL bit enables every flag.
     */
    public static boolean on(int flag) {
        return enabledLevels.get(flag) || enabledLevels.get(ALL);
    }

    /**
     * OFF replaces the set with an empty one. ALL and any level from 1 to 13 are added. Other
     * values are ignored. Neither set nor unset rebuilds the description.
     */
    public synchronized void set(int flag) {
        if (flag == OFF) {
            enabledLevels = new BitSet(FLAG_COUNT);
        } else if (isValidLevel(flag)) {
            enabledLevels.set(flag);
        }
    }

    /**
     * True only for 1 through 13. For example, 0 and 14 return false.
     */
    private boolean isValidLevel(int flag) {
        return !(flag < ALL || flag > LAST);
    }

    /**
     * OFF does nothing here. Unsetting ALL clears every level, not just the ALL bit.
     */
    public void unset(int flag) {
        if (flag == OFF) {
            return;
        }
        if (flag == ALL) {
            enabledLevels = new BitSet(FLAG_COUNT);
        } else if(isValidLevel(flag)) {
            enabledLevels.clear(flag);
        }
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * Picks one of three forms: the ALL text, the none text, or a list of the enabled categories.
     */
    private static synchronized void updateDescription() {
        String flagDesc = decodedStrings[3];
        if(enabledLevels.get(ALL)) {
            description = flagDesc + decodedStrings[11];
        } else if (!on()) {
            description = flagDesc + decodedStrings[4];
        } else {
            // Categories are appended in this fixed order, which differs from their numeric order.
            StringBuffer buf = new StringBuffer(flagDesc);
            if (enabledLevels.get(KDC)) {
                buf.append(decodedStrings[14]);
            }
            if (enabledLevels.get(CONFIG)) {
                buf.append(decodedStrings[12]);
            }
            if (enabledLevels.get(EXCEPTION)) {
                buf.append(decodedStrings[10]);
            }
            if (enabledLevels.get(CCACHE)) {
                buf.append(decodedStrings[9]);
            }
            if (enabledLevels.get(AS)) {
                buf.append(decodedStrings[15]);
            }
            if (enabledLevels.get(TGS)) {
                buf.append(decodedStrings[7]);
            }
            if (enabledLevels.get(CRYPTO)) {
                buf.append(decodedStrings[5]);
            }
            if (enabledLevels.get(KTAB)) {
                buf.append(decodedStrings[16]);
            }
            if (enabledLevels.get(RCACHE)) {
                buf.append(decodedStrings[13]);
            }
            if (enabledLevels.get(UTIL)) {
                buf.append(decodedStrings[6]);
            }
            if (enabledLevels.get(TOOL)) {
                buf.append(decodedStrings[8]);
            }

            int len= buf.length();
            // If the last appended piece ends in a space, that space becomes the closing bracket.
            if(buf.charAt(len-1) == ' ') {
                buf.setCharAt(len-1, ']');
            } else
                buf.append("");

            description = buf.toString();
        }
    }

    /**
     * The EXCEPTION flag prints whatever bits are set. Other flags need on(flag). Only
     * e.toString() is printed, with no level prefix.
     */
    public void out(int flag, Exception e) {
        if (e == null) {
            return;
        }
        try {
            if (flag != EXCEPTION) {
                if (!on(flag)) {
                    return;
                }
            }
            System.out.println(e.toString());
            System.out.flush();
        } catch (Exception ee) {
            System.out.println(decodedStrings[37] + ee.toString());
            enabledLevels = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * Uses the same gate as out(int, Exception). The header line goes to standard output, but
     * printStackTrace writes the trace to standard error.
     */
    public void exception(int flag, Exception e) {
        if (e == null) {
            return;
        }
        try {
            if(flag != EXCEPTION) {
                if (!on(flag)) {
                    return;
                }
            }

            String val = null;
            if(prefix == null)
                val = levelPrefixes[flag];
            else
                val = levelPrefixes[flag] + prefix;

            System.out.println(val);
            e.printStackTrace();
            System.out.flush();
        } catch (Exception ee) {
            System.out.println(decodedStrings[0] + ee.toString());
            enabledLevels = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * A missing setting sets only the OFF bit. That bit is not empty, so the KDC default below
     * does not apply.
     */
    private static void parseDebugSetting() {
        if (debugSetting == null) {
            enabledLevels.set(OFF);
            return;
        }
        StringTokenizer tokenizer = null;
        // Tokens are split on any of the delimiter characters in this entry and compared without
        // regard to case.
        tokenizer = new StringTokenizer(debugSetting, decodedStrings[25]);

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (token.equalsIgnoreCase(decodedStrings[18])) {
                // This token empties the set and stops parsing. The fallback below then enables
                // KDC alone.
                enabledLevels = new BitSet(FLAG_COUNT);
                break;
            } else if (token.equalsIgnoreCase(decodedStrings[24])) {
                // ALL stops parsing, so any tokens after it are ignored.
                enabledLevels.set(ALL);
                break;
            } else if (token.equalsIgnoreCase(decodedStrings[19])) {
                enabledLevels.set(KDC);
            } else if (token.equalsIgnoreCase(decodedStrings[26])) {
                enabledLevels.set(CCACHE);
            } else if (token.equalsIgnoreCase(decodedStrings[21])) {
                enabledLevels.set(AS);
            } else if (token.equalsIgnoreCase(decodedStrings[34])) {
                enabledLevels.set(TGS);
            } else if (token.equalsIgnoreCase(decodedStrings[33])) {
                enabledLevels.set(CRYPTO);
            } else if (token.equalsIgnoreCase(decodedStrings[23]) ||
                       token.equalsIgnoreCase(decodedStrings[20])) {
                enabledLevels.set(CONFIG);
            } else if (token.equalsIgnoreCase(decodedStrings[29])) {
                enabledLevels.set(KTAB);
            } else if (token.equalsIgnoreCase(decodedStrings[35]) ||
                       token.equalsIgnoreCase(decodedStrings[17])) {
                enabledLevels.set(EXCEPTION);
            } else if (token.equalsIgnoreCase(decodedStrings[31])) {
                enabledLevels.set(RCACHE);
            } else if (token.equalsIgnoreCase(decodedStrings[36])) {
                enabledLevels.set(UTIL);
            } else if (token.equalsIgnoreCase(decodedStrings[30]) ||
                       token.equalsIgnoreCase(decodedStrings[28])) {
                enabledLevels.set(TOOL);
            } else if (token.equalsIgnoreCase(decodedStrings[32]) ||
                       token.equalsIgnoreCase(decodedStrings[22]) ||
                       token.equalsIgnoreCase("") ||
                       token.equalsIgnoreCase(decodedStrings[27])) {
                // A help token prints the usage text and ends the JVM while the class is still
                // being initialized.
                System.out.println(usageText);
                System.out.flush();
                System.exit(0);
            }
        }

        // Tokens that match nothing are skipped. If none set a bit, KDC becomes the default.
        if(enabledLevels.isEmpty()) {
            enabledLevels.set(KDC);
        }
    }

    // First decoding step: single-character strings get their only char xored.
    private static char[] xorToChars(String str) {
        // Strings of any other length pass through this step unchanged.
        char [] curr = str.toCharArray();
        if (curr.length == 1)
            curr[0] ^= 0x1c;

        return curr;
    }

    // Second decoding step: xor every char with a repeating five-value key.
    private static String xorToString(char[] curr) {
        // The key depends on i % 5. Remainder 4 keeps the default 28. For example, i = 7 gives 7 %
        // 5 = 2, so the key is 42.
        for(int i=0; i < curr.length; i++) {
            int key = 28;
            switch(i % 5) {
                case 0: key = 76; break;
                case 1: key = 111; break;
                case 2: key = 42; break;
                case 3: key = 10; break;
            }
            curr[i] ^= key;
        }
        // intern returns the canonical pooled instance of the result.
        return new String(curr).intern();
    }

    /**
     * A one-character string is xored twice at index 0: first with 0x1c, then with 76.
     */
    private static String decodeKrb5Debug(String str) {
        return xorToString(xorToChars(str));
    }
}
