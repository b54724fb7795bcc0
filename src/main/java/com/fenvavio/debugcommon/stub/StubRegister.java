/*
 * Turns the text a debug stub sends about registers into a tree of StubRegister objects, and
 * converts register values between display formats. parse builds one object per line: lines
 * starting '[' declare groups that later registers nest under, lines starting '#' carry an error,
 * and other lines are read as prefix, optional {gdbName}, name, '=', optional alternate value and
 * colon, then the value. The first error is attached to the latest good register and shown in a
 * dialog unless its message is ignorable. Static helpers map format codes onto UnsignedLong
 * conversions, and prepareValue turns an entered value back into 0x hex for GDB.
 */
package com.fenvavio.debugcommon.stub;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.utils.general.Reporter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Status;

public class StubRegister {
    /**
     * Which IEEE-754 width a register's value holds; getFloatType picks it from the register name,
     * and NONE means the value is treated as a plain integer.
     */
    public enum FloatType {
        DOUBLE,
        SINGLE,
        NONE;

        public boolean isDouble() {
            if(this == DOUBLE)
                return true;
            else
                return false;
        }

        public boolean isSingle() {
            if(this == SINGLE)
                return true;
            else
                return false;
        }
    }

    /**
     * Holds a hex register value as a non-negative BigInteger and renders it in other bases. For
     * DOUBLE values, bit 63 is split off into longTopBitSet before parsing and put back by each
     * conversion, so the top bit survives the round trip through the magnitude.
     */
    private static class UnsignedLong{
        /**
         * Stays null when the text is not valid hex; any to* conversion then throws
         * NullPointerException, which parseRegisterDescriptor wraps as a StubRegisterException.
         */
        BigInteger lvalue;

        boolean longTopBitSet;

        FloatType floatType;

        /**
         * Strips a 0x or 0X prefix and, for DOUBLE only, clears bit 63 in the first hex digit and
         * records it in longTopBitSet; other float types return the digits unchanged.
         */
        private String topBit(String value) {
            if (value.startsWith("0x") || value.startsWith("0X")) {
                value = value.substring(2);
            }
            if(floatType.isDouble()) {
                // If the value is a double we assume its a 64 bit value padded to 16 characters
                String top = value.substring(0,1);
                int topInt = Integer.parseInt(top,16);
                // Digits 8 to f carry bit 63: for example "8000000000000001" becomes
                // "0000000000000001" with longTopBitSet true, so lvalue is 1.
                if(topInt >= 0x8) {
                    topInt = topInt - 0x8;
                    value = Integer.toHexString(topInt) + value.substring(1);
                    longTopBitSet = true;
                }

            }
            return value;
        }

        UnsignedLong(String value, FloatType floatType) {
            this.floatType = floatType;

            try {
                lvalue = new BigInteger(topBit(value), 16);
            } catch (Exception e) {
                // lvalue stays null if the value can't be parsed
            }
        }

        /**
         * Pads to 32 binary digits, or to 64 with the first forced to 1 when bit 63 was split off;
         * values wider than 32 bits without that flag are neither padded further nor cut. With
         * lvalue 1 and the flag set, the result is 0b1 followed by 62 zeros and a 1.
         */
        public String toBinary() {
            String bin;

            if(longTopBitSet) {
                bin = String.format("%64s",lvalue.toString(2)).replace(' ', '0');
                bin = "1" + bin.substring(1);
            }
            else
                bin = String.format("%32s",lvalue.toString(2)).replace(' ', '0');

            return "0b" + bin;
        }

        /**
         * Values without the flag pad to 8 hex digits, and longer values keep all their digits.
         */
        public String toHex() {
            String hex;

            if(longTopBitSet) {
                hex = String.format("%16s",lvalue.toString(16)).replace(' ', '0');

                // Padding to 16 digits puts bit 63's digit first; it is at most 7 because the bit
                // was cleared, so adding 8 keeps it one digit, turning 0000000000000001 back into
                // 8000000000000001.
                String digit1 = hex.substring(0, 1);
                int digit1WithTopBitSet = Integer.parseInt(digit1, 16);
                digit1WithTopBitSet += 0x8;

                // replace digit 1 with top bit set
                hex = Integer.toString(digit1WithTopBitSet, 16) + hex.substring(1, hex.length());
            }
            else
                hex = String.format("%8s",lvalue.toString(16)).replace(' ', '0');

            return "0x" + hex;
        }

        public String toOctal() {
            String octal;

            if(longTopBitSet) {
                // 22 octal digits cover 66 bits, and a 16-digit input with bit 63 cleared has at
                // most 21, so the first digit is 0 after padding and replacing it with 1 sets bit
                // 63 in the octal text.
                octal = String.format("%22s",lvalue.toString(8)).replace(' ', '0');
                octal = "1" + octal.substring(1);
            }
            else
                octal = String.format("%11s",lvalue.toString(8)).replace(' ', '0');

            // A leading 0 marks the text as octal; 11 digits hold 33 bits, so 0xFFFFFFFF gives
            // 37777777777 and gets the prefix, becoming 037777777777.
            if(octal.startsWith("0")) {
                return octal;
            } else {
                return "0" + octal;
            }
        }

        /**
         * Sign and magnitude, not two's complement: a flagged value prints its lower 63 bits with
         * a minus sign, so 0x8000000000000001 as DOUBLE gives -1; everything else prints as an
         * unsigned number.
         */
        public String toDecimal() {
            String result = lvalue.toString(10);
            if(longTopBitSet) result = "-" + result;
            return result;
        }

        /**
         * Reinterprets the low 32 bits as a single-precision float, so 0x3f800000 gives 1.0.
         */
        public String toFloat() {
            return Float.toString(Float.intBitsToFloat(lvalue.intValue()));
        }

        /**
         * Negating restores the sign bit that topBit removed, since bit 63 is the IEEE-754 sign:
         * 0xbff0000000000000 parses to 0x3ff0000000000000, which is 1.0, and prints as -1.0.
         */
        public String toDouble() {
            double doubleValue = Double.longBitsToDouble(lvalue.longValue());
            if(longTopBitSet) doubleValue = -doubleValue;
            return Double.toString(doubleValue);
        }
    }

    /**
     * Returns normally when there is no error or when its message starts with one of
     * IGNORE_EXCEPTIONS; an error with a null message, or with any other message, is rethrown.
     */
    private static void checkForErrors(StubRegisterException error, String buffer) throws StubRegisterException {
        if (error != null) {
            String msg = error.getMessage();
            if (msg == null) {
                throw error;
            }
            for (String element : IGNORE_EXCEPTIONS) {
                if (msg.startsWith(element)) {
                    return;
                }
            }
            throw error;
        }
    }

    /**
     * Locate a register by name within the register array, searching children too
     */
    public static StubRegister findRegister(StubRegister[] stubRegisters, String name) {
        // Depth-first and case-insensitive: each register is checked before its children, the
        // first match wins, and a null array or no match returns null.
        StubRegister reg = null;
        if (stubRegisters != null) {
            for (StubRegister stubRegister : stubRegisters) {
                if (stubRegister.getName().equalsIgnoreCase(name)) return stubRegister;

                if (stubRegister.hasChildren()) {
                    reg = findRegister(stubRegister.getChildren(), name);
                    if (reg != null) return reg;
                }
            }
        }

        return null;
    }

    /**
     * Parse the string passed by stubs getregister into an array of StubRegister[] for each register listed.
     */
    public static StubRegister[] parse(String buffer) {
        // Format 5 renders float registers as numbers and leaves other registers' values as
        // received.
        return parse(buffer, 5);
    }

    /**
     * Returns top-level entries only: named groups, plus registers that appear before any group,
     * with later registers nested as children of the current group. A null or blank buffer returns
     * an empty array, and parsing carries on past bad lines.
     */
    public static StubRegister[] parse(String buffer, int fmt) {
        final ArrayList<StubRegister> list = new ArrayList<StubRegister>();

        if (buffer != null) {

            buffer = buffer.trim();

            if (buffer.length() != 0) {

                StubRegister lastKnownGood = null;                  // keep a ref to the last known OK reg, we may need to append any error

                StubRegisterException error = null;

                // Lines end at LF, CRLF or the two-character text backslash-n, so a buffer with
                // escaped newlines still splits into one register per line.
                String[] lines = buffer.split(sNewlinePattern);

                StubRegister currentGroup = null;
                StubRegister defGroup = null;                       // The group in which regs are added if none specified in the list

                for (String line : lines) {
                    if (line != null && line.trim().length() != 0) {
                        StubRegister reg = null;
                        try {
                            // Throws for a line starting '#', for a line that matches neither
                            // format, and for a value that fails conversion; the loop then moves
                            // on to the next line.
                            reg = new StubRegister(line, fmt);

                            // Info lines (two word characters, a colon, then text, with no
                            // register form) are marked ignore and dropped here without becoming
                            // errors.
                            if ((reg != null) && !reg.isIgnore()) {

                                lastKnownGood = reg;              // save the reg we've just created

                                if (reg.isGroup()) {

                                    if (defGroup == null) {             // First group mentioned in the list becomes the def
                                        defGroup = reg;
                                    }

                                    if (reg.getName() == null) {        // This is a decl for the default group, not really visible

                                        // Registers after a '[]' line go into defGroup, the first
                                        // group in the text, if that was a named group; if it was
                                        // a nameless one they are top-level entries.
                                        currentGroup = defGroup.getName() == null ? null : defGroup;
                                    } else {
                                        list.add(reg);

                                        currentGroup = reg;
                                    }
                                } else {

                                    // Recreate the hierarchy of groups if appropriate

                                    if (currentGroup != null) {

                                        currentGroup.addChild(reg);

                                    } else {
                                        list.add(reg);
                                    }
                                }
                            }
                        } catch (StubRegisterException e) {

                            if (error == null) {                      // Keep the first error in a group;
                                error = e;
                            }

                            // Each later failure attaches the first error again, to the newest
                            // good register: with lines A, bad1, B, bad2, both A and B end up
                            // holding bad1.
                            if (lastKnownGood != null) {
                                lastKnownGood.error = error;          // If we have a known good reg, add any errors
                            } else {
                                // No valid register received yet, so log the error

                                Reporter.log(new Status(Status.ERROR,
                                                        Activator.getDefault().getPluginID(),
                                                        e.getMessage(),
                                                        e));
                            }
                        }
                    }
                }

                // Only the first error is checked; if its message is ignorable nothing is shown,
                // otherwise one error dialog covers the whole buffer.
                try {
                    checkForErrors(error, buffer);
                } catch (StubRegisterException e) {
                    // The top stack frame is this method, so clazz is this class's name; it is the
                    // fallback label when no group or register name is known.
                    String clazz = new Exception().getStackTrace()[0].getClassName();
                    String group = clazz;

                    // The group label prefers the last group seen, then the default group; a
                    // nameless group leaves the label null.
                    StubRegister info = currentGroup;
                    if (info == null) {
                        info = defGroup;
                    }
                    if (info != null) {
                        group = info.getName();
                    }

                    String reg = clazz;
                    if (lastKnownGood != null) {
                        reg = lastKnownGood.getName();
                    }

                    Reporter.errorDialog(String.format("Error accessing %s", group),
                                         String.format("Error reading %s", reg),
                                         e.getStatus());

                }
            }
        }

        StubRegister[] parsed = new StubRegister[list.size()];
        list.toArray(parsed);
        return parsed;
    }

    /**
     * Strips the optional prefix only when present; a leading minus is read as signed and other
     * text as unsigned, so ffffffffffffffff in hex gives -1 and a value wider than 64 bits throws
     * NumberFormatException.
     */
    private static long decode(String value, String startsWith, int radix) {
        if ((startsWith != null) && value.regionMatches(true, 0, startsWith, 0, startsWith.length())) value = value.substring(startsWith.length());
        return value.startsWith("-") ? Long.parseLong(value, radix) : Long.parseUnsignedLong(value, radix);
    }

    /**
     * Turns text in the given format code into a raw bit pattern: 1 octal, 3 decimal, 0 hex with
     * optional 0x, 2 binary with optional 0b. Codes 5 and 10 parse a decimal float for single and
     * double registers and take its IEEE-754 bits. Code 5 reads other registers as hex, while code
     * 10 leaves them at 0, as any unknown code does.
     */
    public static long decodeValue(String value, int fmt, FloatType floatType) throws NumberFormatException {
        long lvalue = 0;
        switch (fmt) {
            case 1:
                lvalue = decode(value, null, 8);
                break;
            case 3:
                lvalue = decode(value, null, 10);
                // toDecimal shows a double with bit 63 set as minus its lower 63 bits
                if (floatType.isDouble() && value.startsWith("-")) lvalue = -lvalue | Long.MIN_VALUE;
                break;
            case 0:
                lvalue = decode(value, "0x", 16);
                break;
            case 5:
                if(floatType.isSingle())
                    lvalue = Float.floatToIntBits(Float.parseFloat(value)) & 0xFFFFFFFF;
                else if(floatType.isDouble())
                    lvalue = Double.doubleToLongBits(Double.parseDouble(value));
                else
                    lvalue = decode(value, "0x", 16);
                break;
            case 10:
                if(floatType.isSingle())
                    lvalue = Float.floatToIntBits(Float.parseFloat(value)) & 0xFFFFFFFF;
                else if(floatType.isDouble())
                    lvalue = Double.doubleToLongBits(Double.parseDouble(value));
                break;
            case 2:
                lvalue = decode(value, "0b", 2);
                break;
            default:
                break;
        }

        return lvalue;
    }

    private static UnsignedLong longDecode(String value, FloatType floatType) {
        return new UnsignedLong(value, floatType);
    }

    /**
     * Works in the opposite direction to decodeValue: the value must be hex text, and the result
     * is in the display format for fmt. Unknown codes, and code 5 for a non-float register, return
     * the input unchanged; code 10 renders any non-double register as a single-precision float.
     */
    public static String formatValue(String value, int fmt, FloatType floatType) {
        String formattedValue = value;
        UnsignedLong lvalue = longDecode(value, floatType);
        switch (fmt) {
            case 1:
                formattedValue = lvalue.toOctal();
                break;
            case 3:
                formattedValue = lvalue.toDecimal();
                break;
            case 0:
                formattedValue = lvalue.toHex();
                break;
            case 5:
                if(floatType.isDouble()) {
                    formattedValue = lvalue.toDouble();
                } else if (floatType.isSingle()) {
                    formattedValue = lvalue.toFloat();
                }
                break;
            case 10:
                if(floatType.isDouble()) {
                    formattedValue = lvalue.toDouble();
                } else {
                    formattedValue = lvalue.toFloat();
                }
                break;
            case 2:
                formattedValue = lvalue.toBinary();
                break;
            default:
                break;
        }
        return formattedValue;
    }

    /**
     * Single for s0..s99 and double for d0..d99, case-insensitive and matched against the whole
     * name; any other name gives NONE, and a null name lands in the catch and also gives NONE.
     */
    public static FloatType getFloatType(String name) {
        FloatType type = FloatType.NONE;
        try {
            if(name.matches(ARM_SINGLE_PATTERN))
                type = FloatType.SINGLE;
            else if (name.matches(ARM_DOUBLE_PATTERN))
                type = FloatType.DOUBLE;
        } catch (Exception e) {
            // No need to worry about this as we'll assume the value is not a float type.
        }
        return type;
    }

    /**
     * The value is converted from the given fmt to the hex format required by GDB.
     * All values are prefixed with 0x
     *
     * @param numberFormat
     * @return a prepared value suitable for sending to gdb
     * @throws NumberFormatException
     */
    public static String prepareValue(String regName, String regValue, int numberFormat) throws NumberFormatException {
        // Example: register S0 with value -1.0 in format 5 gives float bits 0xbf800000, which
        // widen to a negative long whose hex is ffffffffbf800000; keeping the last 8 digits yields
        // 0xbf800000. Double registers keep all 16 digits.
        FloatType floatType = getFloatType(regName);
        String value = Long.toHexString(decodeValue(regValue, numberFormat, floatType));
        if(!floatType.isDouble() && (value.length() > 8)) {
            value = value.substring((value.length() - 8), value.length());
        }
        return "0x" + value;
    }

    public StubRegister(String stubline) throws StubRegisterException {
        // Uses the float-aware default format 5, as parse(String) does.
        this(stubline, 5);
    }

    /**
     * The first character picks the line kind, so stubLine must be non-empty; a null line leaves
     * every field at its initial value.
     */
    public StubRegister(String stubLine, int fmt) throws StubRegisterException {

        if (stubLine == null) {
            return;
        }

        if (stubLine.charAt(0) == cERROR_PREFIX) {
            // Everything after '#' becomes the exception message, which checkForErrors compares
            // against IGNORE_EXCEPTIONS.
            throw new StubRegisterException(stubLine.substring(1));
        }

        if (stubLine.charAt(0) == cGROUP_PREFIX) {
            group = parseGroupDescriptor(stubLine);
        } else {
            parseRegisterDescriptor(stubLine, fmt);
        }

    }

    public StubRegister(String name, String value) throws StubRegisterException {
        this.name = name;
        this.value = value;
    }

    /**
     * Starts with value "0" and no name, prefix or children.
     */
    public StubRegister() {
        value = "0";
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The list is created on first use, so hasChildren is true only once a child exists; children
     * keep insertion order.
     */
    public void addChild(StubRegister reg) {
        if (children == null) {
            children = new ArrayList<StubRegister>();
        }
        children.add(reg);
    }

    /**
     * Throws the error recorded while parsing, if any
     */
    public void checkError() throws StubRegisterException {
        if (error != null) {
            throw error;
        }
    }

    /**
     * Equality depends only on value, not on name or group; when this value is null, nothing is
     * equal to it.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof StubRegister) {
            StubRegister sr = (StubRegister) other;

            if (sr != null && value != null) {
                return value.equals(sr.value);
            }
        }
        return false;
    }

    /**
     * @return - alternate formatting for value, suitable for showing as a tooltip
     */
    public String getAltValue() {
        return altValue;
    }

    /**
     * @return - child nodes in the order in which they appear in the list, or an empty array if a leaf.
     */
    public StubRegister[] getChildren() {
        StubRegister[] kids;

        // Returns a new array on each call, so changing it does not change the register's child
        // list.
        if (hasChildren()) {
            kids = new StubRegister[children.size()];
            children.toArray(kids);
        } else {
            kids = new StubRegister[0];
        }

        return kids;
    }

    public String getGdbName() {
        return gdbName;
    }

    public String getName() {
        return name;
    }

    private String getPrefix() {
        return prefix;
    }

    public String getValue() {
        return value;
    }

    public boolean hasChildren() {
        if (children != null) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // With assertions enabled any call fails; without them every instance hashes to 44, which
        // stays consistent with the value-based equals.
        assert (false) : "hashCode not designed";
        return 44;
    }

    /**
     * True when the group line ended with '*', as in "[Core]*"; plain registers have no suffix and
     * return false.
     */
    public boolean isCurrentGroup() {
        if (groupSuffix != null && groupSuffix.length() > 0) {
            if (groupSuffix.charAt(0) == cGROUP_CURRENT) {
                return true;
            }
            return false;
        }
        return false;
    }

    public boolean isDisabled() {
        // Disabled means write-only ('+' in the prefix) or a value equal to "error" in any case;
        // a register that was not parsed from a line has the empty prefix.
        if ((prefix.indexOf(cWRITEONLY_PREFIX) < 0) && !ERROR_STRING.equalsIgnoreCase(getValue())) {
            return false;
        }
        return true;
    }

    public FloatType getFloatType() {
        return getFloatType(getName());
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isIgnore() {
        return ignore;
    }

    /**
     * Each prefix query looks for one character anywhere in a prefix of up to two characters, so
     * "-?" is both read-only and volatile.
     */
    public boolean isNotRegister() {
        if (prefix.indexOf(cNOTREG_PREFIX) >= 0) {
            return true;
        }
        return false;
    }

    public boolean isVolatile() {
        if (prefix.indexOf(cVOLATILE_PREFIX) >= 0) {
            return true;
        }
        return false;
    }

    public boolean isReadOnly() {
        if (prefix.indexOf(cREADONLY_PREFIX) >= 0) {
            return true;
        }
        return false;
    }

    public boolean isWriteOnly() {
        if (prefix.indexOf(cWRITEONLY_PREFIX) >= 0) {
            return true;
        }
        return false;
    }
    public boolean isEditable() {
        // The non-short-circuit & evaluates every part; editing needs a value that was 0x hex when
        // parsed, and no '!' or '-' in the prefix.
        return isEditable & !isNotRegister() & !isReadOnly();
    }

    public boolean isErrorValue() {
        // Matches only the exact text "<error>", unlike the case-insensitive "error" check in
        // isDisabled.
        return sERROR.equals(value);
    }

    // FIXME! reduce the cyclomatic complexity so no suppressed warning required
    @SuppressWarnings("PMD.CyclomaticComplexity")
    private boolean parseGroupDescriptor(String regDesc) throws StubRegisterException {

        // Reads "[", an optional + or -, the name, "]", then an optional "*": "[-Core]*" gives
        // prefix "-", name "Core" and suffix "*", and "[]" gives a null name for the default
        // group. The returned true is what marks the object as a group.
        Matcher m;

        try {
            m = groupFormatPattern.matcher(regDesc);
        } catch (Exception e) {
            throw new StubRegisterException(String.format(Messages.getString("StubRegister.1"), e.getMessage(), regDesc)); //$NON-NLS-1$
        }

        // The group count comes from the compiled pattern, so this check fails only when the
        // pattern and the index constants no longer agree.
        if (m.groupCount() != iGroupFormatNumGroups) {

            throw new StubRegisterException(String.format(Messages.getString("StubRegister.2"), sGroupFormatPattern)); //$NON-NLS-1$
        }

        if (m.matches()) {

            parsePrefix(m.group(iGroupFormatPrefix));

            name = trim(m.group(iGroupFormatName));

            if ((name != null) && (name.length() == 0)) {

                name = null;        // Default group
            }

            groupSuffix = trim(m.group(iGroupFormatSuffix));

        } else {
            throw new StubRegisterException(String.format(Messages.getString("StubRegister.3"), regDesc == null ? "(==null)"
                            : regDesc)); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return true;

    }

    /**
     * A missing prefix becomes the empty string, so the indexOf checks in isReadOnly and the other
     * prefix queries never see null.
     */
    private void parsePrefix(String prefix) {

        if (prefix == null) {
            this.prefix = ""; //$NON-NLS-1$
        } else {
            this.prefix = prefix;
        }
    }

    /*
     * Incoming values from the Stub are all formatted as:
     * <regname>=[<altFmt>:]<hexValue>
     *
     * The register is parsed into components:
     *
     * prefix: [\+|\-|\!|\?]{0,2}
     * {gdb name} gdbName:
     * register name: \w[-_a-zA-Z0-9@[]]*[\+|\-]*
     * = : ={1}
     * altValue (alternate format): ((.+)\:)?
     * value in hex: (.+)
     *
     *
     * We need to coerce the format:
     *
     * altFmt may be NULL: indicates that the value is the hex equiv and that the other displays need updating.
     * If altFmt is not present, then the register value requires decoding.
     *
     * if editable(), we coerce it according to preference
     * else we keep the raw value as it is,
     * since we'll display the altValue (which is a formatted value rep) in a col.
     */
    // FIXME! reduce the cyclomatic complexity so no suppressed warning is required
    @SuppressWarnings("PMD.CyclomaticComplexity")
    private void parseRegisterDescriptor(String regDesc, int fmt) throws StubRegisterException {
        // The pattern must match the whole line: "-{r0}R0=0x10" yields prefix "-", gdbName "r0",
        // name "R0", no altValue and value 0x10, while "R1=16:0x10" sets altValue to 16. The
        // alternate part is greedy, so it runs up to the last colon.
        try {
            Matcher m;

            m = regFormatPattern.matcher(regDesc);

            if (m.groupCount() != iRegFormatNumGroups) {
                throw new StubRegisterException(String.format(Messages.getString("StubRegister.6"), sRegFormatPattern));
            }

            if (m.matches()) {

                parsePrefix(m.group(iRegFormatPrefix));

                gdbName = trim(m.group(iRegFormatGdbName));

                name = trim(m.group(iRegFormatName));

                altValue = trim(m.group(iRegFormatAltValue));

                String val = trim(m.group(iRegFormatValue));

                // A value that is not 0x-prefixed hex, such as n/a or <error>, turns editing off
                // so it is stored as received.
                if ((val != null) && !val.matches(VALID_HEX_STRING)) {

                    isEditable = false;
                }

                // Read-only and not-a-register entries keep their raw text, while editable ones
                // are reformatted, so S0=0x3f800000 with format 5 stores 1.0.
                if (!isEditable()) {
                    value = val;
                } else {
                    value = formatValue(val, fmt, getFloatType());
                }
            } else {

                // A line without the register form is skipped if it looks like an info message
                // (two word characters and a colon), and is an error otherwise.
                ignore = stubInfoFormatPattern.matcher(regDesc).matches();

                if (!ignore) {

                    throw new StubRegisterException(String.format(Messages.getString("StubRegister.7"), //$NON-NLS-1$
                                    regDesc == null ? "(==null)" : regDesc));

                }
            }
        } catch (StubRegisterException e) {
            throw e;
        } catch (Exception e) {
            // Conversion failures, such as a NumberFormatException or a NullPointerException from
            // an unparseable value, are rewrapped with the line's text; StubRegisterExceptions
            // pass through unchanged.
            throw new StubRegisterException(String.format(Messages.getString("StubRegister.5"), e.getMessage(), regDesc)); //$NON-NLS-1$
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("group="); //$NON-NLS-1$
        sb.append(isGroup());
        sb.append(",prefix="); //$NON-NLS-1$
        sb.append(getPrefix());
        sb.append(",isDisabled="); //$NON-NLS-1$
        sb.append(isDisabled());
        sb.append(",gdbName="); //$NON-NLS-1$
        sb.append(getGdbName());
        sb.append(",name="); //$NON-NLS-1$
        sb.append(getName());
        sb.append(",value="); //$NON-NLS-1$
        sb.append(getValue());
        sb.append(",altValue="); //$NON-NLS-1$
        sb.append(getAltValue());

        if (hasChildren()) {
            sb.append("\nChildren:"); //$NON-NLS-1$
            StubRegister[] kids = getChildren();
            for (int i = 0; i < kids.length; i++) {
                sb.append('\n');
                sb.append(i);
                sb.append(':');
                sb.append(kids[i].toString());
            }
        }

        return sb.toString();
    }

    /**
     * Null-safe because optional regex groups return null when they take no part in the match.
     */
    private String trim(String val) {
        if (val != null) {
            val = val.trim();
        }
        return val;
    }

    /**
     * Must equal the number of capturing groups in sRegFormatPattern, which
     * parseRegisterDescriptor checks.
     */
    private static final int iRegFormatNumGroups = 7;

    private static final Pattern stubInfoFormatPattern = Pattern.compile("\\w{2}\\:.*");
    private static final String sStubInfoMsgFormat = "\\w{2}\\:.*"; //$NON-NLS-1$

    /**
     * Capturing groups: 1 is the optional + or - inside the brackets, 2 is the name of word
     * characters, spaces and hyphens, and 3 is the optional * marking the current group.
     */
    private static final String sGroupFormatPattern = "\\[(\\+|\\-)?([\\w\\s]?[-\\w\\s]*)\\](\\*?)"; //$NON-NLS-1$
    private static final Pattern groupFormatPattern = Pattern.compile(sGroupFormatPattern);

    //                                                                  !          {  gdbname     }      name              =  (value:)      (.+)

    private static final String  sRegFormatPattern = "([\\+|\\-|\\!|\\?]{0,2})(\\{(\\w+)\\})?(\\w[-_a-zA-Z0-9\\@\\[\\]]*[\\+|\\-]*)={1}?((.+)\\:)?(.+)"; //$NON-NLS-1$

    /**
     * Capturing groups: 1 is a prefix of up to two of + - ! ? (the class also admits |), 3 is the
     * gdbName inside braces, 4 the name, 6 the alternate value before the last colon and 7 the
     * value; groups 2 and 5 only wrap optional parts.
     */
    private static final Pattern regFormatPattern = Pattern.compile(sRegFormatPattern);

    private static final String ERROR_STRING = "error"; //$NON-NLS-1$

    public static final String sERROR = "<error>"; //$NON-NLS-1$

    /**
     * Matches the whole string, case-insensitive, and requires the 0x prefix, so a bare ff is not
     * treated as hex.
     */
    public static final String VALID_HEX_STRING = "(?i)0x[0-9A-F]+"; //$NON-NLS-1$

    private static final String EMPTY_STRING = ""; //$NON-NLS-1$

    public static final String SPLIT_SYM = "@"; //$NON-NLS-1$

    /**
     * A line starting with this character reports an error instead of a register.
     */
    private static final char cERROR_PREFIX = '#';

    /**
     * Prefix characters for register and group lines; a register prefix may combine two of them.
     */
    public static final char cWRITEONLY_PREFIX = '+';

    public static final char cREADONLY_PREFIX = '-';

    public static final char cNOTREG_PREFIX = '!';

    public static final char cVOLATILE_PREFIX = '?';

    private static final char cDISABLED_PREFIX = '+';

    /**
     * Lines starting with this character are parsed as group declarations.
     */
    private static final char cGROUP_PREFIX = '[';

    private static final char cGROUP_CURRENT = '*';

    /**
     * Uses the same line-break rule as MsgListener: LF, CRLF or the literal text backslash-n.
     */
    private static final String sNewlinePattern = "\n|\r\n|(\\\\n)"; //$NON-NLS-1$

    /**
     * These index constants are capturing-group numbers in sRegFormatPattern and
     * sGroupFormatPattern, so changing either pattern means updating them.
     */
    private static final int iRegFormatPrefix = 1;

    private static final int iRegFormatGdbName = 3;

    private static final int iRegFormatName = 4;

    private static final int iRegFormatAltValue = 6;

    private static final int iRegFormatValue = 7;

    private static final int iGroupFormatPrefix = 1;

    private static final int iGroupFormatName = 2;

    private static final int iGroupFormatSuffix = 3;

    private static final int iGroupFormatNumGroups = 3;

    /**
     * Set only from the {gdbName} part of a register line, and null otherwise.
     */
    private String gdbName = null;

    private String name;

    private String prefix = ""; //$NON-NLS-1$

    /**
     * Cleared when a parsed value is not 0x hex; isEditable() also takes the prefix into account.
     */
    private boolean isEditable = true;

    /**
     * After parsing, holds either the raw text or the formatted value, depending on isEditable().
     */
    private String value;

    /**
     * The text before the value's colon as received, never reformatted.
     */
    private String altValue;

    private boolean group = false;

    /**
     * Trimmed text after the closing bracket, either empty or * on group lines.
     */
    private String groupSuffix = null;

    /**
     * First error met while building the reg array, attached to the last good entry
     */
    protected StubRegisterException error;

    /**
     * Null until addChild is called, and hasChildren relies on that.
     */
    private ArrayList<StubRegister> children = null;

    /**
     * Set for info lines so that parse drops them.
     */
    private boolean ignore = false;

    /**
     * Error messages starting with one of these prefixes are not shown in a dialog by parse.
     */
    private static final String[] IGNORE_EXCEPTIONS = { "Em(12). Bus fault on provided address.",
                                                        "Em(12). System rejected access",
                                                        "Em(12). Target rejected debug access" };

    /**
     * Matched against the whole name, case-insensitive: s followed by one or two digits is single,
     * and d followed by one or two digits is double.
     */
    private static final String ARM_SINGLE_PATTERN = "(?i)s\\d{1,2}";
    private static final String ARM_DOUBLE_PATTERN = "(?i)d\\d{1,2}";
    public static final String UNAVAILABLE = "n/a";
}
