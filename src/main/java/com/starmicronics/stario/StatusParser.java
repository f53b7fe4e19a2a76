/*
 * Static helpers that recognise reply headers, measure packet lengths, scan for a fixed status
 * byte pattern and turn raw status bytes into the boolean and counter fields of a
 * StarPrinterStatus. The header checks and length functions run on the bytes read so far, so a
 * caller can decide whether a reply is complete. The parse methods read status.raw and overwrite
 * the fields they cover, and the simpler variants first clear every flag. Other helpers split
 * model and version text, expand DIP switch bits into a map, read an "l" field from a
 * ";"-separated string, build command byte arrays and cut out the bytes between two markers. No
 * mutable state is kept; only constants are shared.
 */
package com.starmicronics.stario;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

class StatusParser {
    private static final int CODE_BASE = 2496;
    /**
     * Length of the buffer built by createInitBuffer: 2496 plus 7, or 2503 bytes.
     */
    private static final int BUFFER_SIZE = CODE_BASE + 7;

    /**
     * Map key used by parseModelAndVersion; parseModelInfo uses the ModelInfoKey names instead, so
     * the two maps have different keys.
     */
    static final String MODEL_NAME_KEY = "ModelName";
    static final String FIRMWARE_VERSION_KEY = "FirmwareVersion";
    public static final String SETTING_UTILITY_NAME = "StarSettingUtility";

    /**
     * parseModelInfo uses toString() of these constants as map keys, giving "MODEL_NAME" and
     * "FW_VERSION".
     */
    enum ModelInfoKey {MODEL_NAME, FW_VERSION, }

    /**
     * The bound is checked against headerSize, not header.length, so header must hold at least
     * headerSize bytes. A count under 7 returns false before any byte is read.
     */
    static boolean isType2Header(byte[] header, int headerSize) {
        if (headerSize < 7) {
            return false;
        }
        return (header[0] == 0x1b &&
                header[1] == 0x1d &&
                header[2] == 0x29 &&
                header[3] == 0x4c &&
                header[4] == 0x03 &&
                header[5] == 0x00 &&
                header[6] == 0x32);
    }

    /**
     * Matches the same six leading bytes as isType2Header and differs only in the seventh, 0x33
     * instead of 0x32.
     */
    static boolean isType3Header(byte[] header, int headerSize) {
        if (headerSize < 7) {
            return false;
        }
        return (header[0] == 0x1b &&
                header[1] == 0x1d &&
                header[2] == 0x29 &&
                header[3] == 0x4c &&
                header[4] == 0x03 &&
                header[5] == 0x00 &&
                header[6] == 0x33);
    }

    /**
     * Needs only four bytes, so it can match earlier in a read than the seven-byte checks.
     */
    static boolean isType50Header(byte[] header, int headerSize) {
        if (headerSize < 4) {
            return false;
        }
        return (header[0] == 0x1b &&
                header[1] == 0x1d &&
                header[2] == 0x42 &&
                header[3] == 0x32);
    }

    /**
     * Reads a little-endian 16-bit size from bytes 4 and 5 and adds the 6 header bytes. For
     * example header[4]=0x10 and header[5]=0x01 give 256 + 16 + 6 = 278. The 0xff masks keep bytes
     * of 0x80 or more from turning negative. Returns -1 until six bytes are available.
     */
    static int getPacketLength(byte[] header, int headerSize) {
        if (headerSize < 6) {
            return -1;
        }
        int sizeLow = 0xff & header[4];
        int sizeHigh = (0xff & header[5]) << 8;
        return sizeHigh + sizeLow + 6;
    }

    /**
     * Same scheme as getPacketLength but with the size in bytes 7 and 8 and a 9-byte header, so
     * 0x10, 0x01 there gives 281.
     */
    static int getAltPacketLength(byte[] header, int headerSize) {
        if (headerSize < 9) {
            return -1;
        }
        int sizeLow = 0xff & header[7];
        int sizeHigh = (0xff & header[8]) << 8;
        return sizeHigh + sizeLow + 9;
    }

    /**
     * Returns -1 while too few bytes are known to decide, and 11 when exactly 11 bytes are given.
     * A count of 12 or 13 returns -1 again, because width and height need bytes 10 to 13.
     */
    static int getImageDataLength(byte[] header, int headerSize) {
        int width;
        int height;
        int length;
        int density;

        if (headerSize < 11) {
            return -1;
        }
        if (headerSize == 11) {
            return 11;
        }

        if (headerSize < 14) {
            return -1;
        }

        // density byte is used as a signed value
        density = header[9];
        int wpos = 10;
        width = 0xff & header[wpos++];
        int vx = ((0xff & header[wpos++]) << 8);
        width = width + vx;
        // Rounds the pixel width up to whole bytes, so width 20 needs 3 bytes per line.
        int lineBytes = ((width + 7) / 8);
        height = 0xff & header[wpos++];
        vx = ((0xff & header[wpos++]) << 8);
        height = height + vx;

        // Worked case: density 1, width 20, height 10 gives 1 * (3 * 10 + 1) + 16 = 47.
        vx = density * ((lineBytes * height) + 1);
        length = vx + 16;
        return length;
    }

    /**
     * The two top bits of sb[0] choose the base added to addressLow. For example sb[0]=0x45 shifts
     * to 1 and yields 10000 + addressLow. The mask limits the shift result to 0..3, so the default
     * branch handles only the value 3, where no base is added.
     */
    static int computeAddressOffset(byte[] sb, int addressLow) {
        int offset;

        switch ((0xff & sb[0]) >> 6) {
            case 0:
                offset = 20000 + addressLow;
                break;
            case 1:
                offset = 10000 + addressLow;
                break;
            case 2:
                offset = 5000 + addressLow;
                break;
            default:
                offset = addressLow;
                break;
        }
        return offset;
    }

    /**
     * Returns 1 once the seven bytes 0x1b, 0x1d, 0x03, 0, 0, 0, 0 appear in order, otherwise 0.
     * Outside a match, bytes with the low bit clear are skipped. Any odd byte other than 0x1b
     * makes the scan stop with 0. For example {0x00, 0x1b, 0x1d, 0x03, 0, 0, 0, 0} returns 1,
     * while {0x05, 0x1b, ...} returns 0 at once.
     */
    static int hasStatusSequence(byte[] statusBuffer) {
        int FIND_0x1b = 0;
        int FIND_0x1d = 1;
        int FIND_0x03 = 2;
        int FIND_SIZELOW = 3;
        int FIND_SIZEHIGH = 4;
        int FIND_205F = 5;
        int FIND_205F2 = 6;
        int mode = FIND_0x1b;
        int i;

        for (i = 0; i < statusBuffer.length; i++) {
            // Inside a partial match every byte is tested. Outside one, only odd bytes are, which
            // lets the even 0x00 padding pass.
            if ((mode != FIND_0x1b) || ((statusBuffer[i] & 0x01) != 0)) {
                if (statusBuffer[i] == 0x1b && mode == FIND_0x1b) {
                    mode = FIND_0x1d;
                } else if (statusBuffer[i] == 0x1d && FIND_0x1d == mode) {
                    mode = FIND_0x03;
                } else if (statusBuffer[i] == 0x03 && FIND_0x03 == mode) {
                    mode = FIND_SIZELOW;
                } else if (statusBuffer[i] == 0 && FIND_SIZELOW == mode) {
                    mode = FIND_SIZEHIGH;
                } else if (statusBuffer[i] == 0 && FIND_SIZEHIGH == mode) {
                    mode = FIND_205F;
                } else if (statusBuffer[i] == 0 && FIND_205F == mode) {
                    mode = FIND_205F2;
                } else if (statusBuffer[i] == 0 && FIND_205F2 == mode) {
                    break;
                } else if (mode != FIND_0x1b) {
                    mode = FIND_0x1b;
                } else {
                    // an odd byte other than ESC outside a sequence ends the scan
                    return 0;
                }
            }
        }
        // Reaching the end means no complete sequence was found; only the break on the last byte
        // leaves i inside the buffer.
        if (i >= statusBuffer.length) {
            return 0;
        }
        return 1;
    }

    /**
     * Same state machine as hasStatusSequence, but the size-low byte may be 0x00 or 0x01 and the
     * last byte must be 0x01. For example 0x1b, 0x1d, 0x03, 0x01, 0x00, 0x00, 0x01 returns 1.
     */
    static int hasAltStatusSequence(byte[] statusBuffer) {
        int FIND_0x1b = 0;
        int FIND_0x1d = 1;
        int FIND_0x03 = 2;
        int FIND_SIZELOW = 3;
        int FIND_SIZEHIGH = 4;
        int FIND_205F = 5;
        int FIND_205F2 = 6;
        int mode = FIND_0x1b;
        int i;

        for (i = 0; i < statusBuffer.length; i++) {
            if ((mode != FIND_0x1b) || ((statusBuffer[i] & 1) != 0)) {
                if (statusBuffer[i] == 0x1b && FIND_0x1b == mode) {
                    mode = FIND_0x1d;
                } else if (statusBuffer[i] == 0x1d && FIND_0x1d == mode) {
                    mode = FIND_0x03;
                } else if (statusBuffer[i] == 0x03 && FIND_0x03 == mode) {
                    mode = FIND_SIZELOW;
                } else if ((statusBuffer[i] == 0x01 || statusBuffer[i] == 0x00) && FIND_SIZELOW == mode) {
                    mode = FIND_SIZEHIGH;
                } else if (statusBuffer[i] == 0x00 && FIND_SIZEHIGH == mode) {
                    mode = FIND_205F;
                } else if (statusBuffer[i] == 0x00 && FIND_205F == mode) {
                    mode = FIND_205F2;
                } else if (statusBuffer[i] == 0x01 && FIND_205F2 == mode) {
                    break;
                } else if (mode != FIND_0x1b) {
                    mode = FIND_0x1b;
                } else {
                    // an odd byte other than ESC outside a sequence ends the scan
                    return 0;
                }
            }
        }
        if (i >= statusBuffer.length) {
            return 0;
        }
        return 1;
    }

    /**
     * Splits at the first "Ver" and drops those three letters. "ABC Ver1.2" gives model "ABC "
     * with its trailing space kept and version "1.2". Text without "Ver" becomes the model, and
     * the version is "".
     */
    static Map<String, String> parseModelAndVersion(String buffer) {
        String swStr;
        Map<String, String> nameMap = new HashMap<String, String>();
        
        if (buffer.indexOf("Ver") != -1) {
            int pos = buffer.indexOf("Ver");
            nameMap.put(MODEL_NAME_KEY, 
                        buffer.substring(0, pos));
            swStr = buffer.substring(pos + 3);
        } else {
            nameMap.put(MODEL_NAME_KEY, buffer);
            swStr = "";
        }
        nameMap.put(FIRMWARE_VERSION_KEY, swStr);
        return nameMap;
    }

    /**
     * Both keys are preset to "" so the map always holds both entries, even on the failure path.
     */
    static Map<String, String> parseModelInfo(byte[] name) {
        String modelStr;
        Map<String, String> nameMap = new HashMap<String, String>();
        nameMap.put(ModelInfoKey.MODEL_NAME.toString(), "");
        nameMap.put(ModelInfoKey.FW_VERSION.toString(), "");
        
        try {
            modelStr = new String(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 decoding fails the text is treated as empty, so it falls through to the
            // last branch and both values stay "".
            nameMap.put(ModelInfoKey.MODEL_NAME.toString(), "");
            nameMap.put(ModelInfoKey.FW_VERSION.toString(), "");
            modelStr = "";
        }
        
        if (modelStr.indexOf("Ver") != -1) {
            int pos = modelStr.indexOf("Ver");
            nameMap.put(ModelInfoKey.MODEL_NAME.toString(), modelStr.substring(0, pos));
            nameMap.put(ModelInfoKey.FW_VERSION.toString(), modelStr.substring(pos + 3));
        } else if (modelStr.startsWith("S7")) {
            nameMap.put(ModelInfoKey.MODEL_NAME.toString(), "SP700");

            if (modelStr.startsWith("J", 2) || 
                modelStr.startsWith("T", 2) || 
                modelStr.startsWith("K", 2)) {
                nameMap.put(ModelInfoKey.FW_VERSION.toString(), modelStr.substring(4));
            } else {
                nameMap.put(ModelInfoKey.FW_VERSION.toString(), modelStr.substring(2));
            }
        } else {
            nameMap.put(ModelInfoKey.MODEL_NAME.toString(), modelStr);
            nameMap.put(ModelInfoKey.FW_VERSION.toString(), "");
        }
        return nameMap;
    }

    /**
     * Masking with 0xbf clears bit 6, so 0x61 and 0x21 both map to 8. The byte is sign-extended
     * first, so a byte of 0x80 or more stays negative, matches no case and returns 0. Unlisted
     * values also return 0.
     */
    static int mapSwitchCode(byte switchData) {
        int switchCode;
        
        switch (switchData & (byte)0xbf) {
            case 0x0f:
                switchCode = 7;
                break;
            case 0x21:
                switchCode = 8;
                break;
            case 0x23:
                switchCode = 9;
                break;
            case 0x25:
                switchCode = 10;
                break;
            case 0x27:
                switchCode = 11;
                break;
            case 0x29:
                switchCode = 12;
                break;
            case 0x2b:
                switchCode = 13;
                break;
            case 0x2d:
                switchCode = 14;
                break;
            case 0x2f:
                switchCode = 15;
                break;
            default:
                switchCode = 0;
                break;
        }
        return switchCode;
    }

    /**
     * Clears every field and sets rawLength to 1, then reads only raw[0], which must exist. Bits
     * 0x01 and 0x02 both set offline, so either paper empty or cover open reports offline.
     */
    static void parseStatusSimple(StarPrinterStatus status) {
        status.rawLength = 1;
        status.paperDetectionError = false;
        status.blackMarkError = false;
        status.compulsionSwitch = false;
        status.coverOpen = false;
        status.cutterError = false;
        status.etbAvailable = false;
        status.etbCounter = 0;
        status.headThermistorError = false;
        status.headUpError = false;
        status.mechError = false;
        status.offline = false;
        status.overTemp = false;
        status.pageModeCmdError = false;
        status.peelerPaperPresent = false;
        status.jamError = false;
        status.presenterPaperJamError = false;
        status.paperPresent = false;
        status.presenterPaperPresent = false;
        status.presenterState = 0;
        status.receiptBlackMarkDetection = false;
        status.receiptPaperEmpty = false;
        status.receiptPaperNearEmptyInner = false;
        status.receiptPaperNearEmptyOuter = false;
        status.receiveBufferOverflow = false;
        status.slipBOF = false;
        status.slipCOF = false;
        status.slipTOF = false;
        status.slipPaperPresent = false;
        status.stackerFull = false;
        status.unrecoverableError = false;
        status.validationPaperPresent = false;
        status.voltageError = false;
        status.connectedInterface = 0;
        
        if ((status.raw[0] & 0x01) == 0x01) {
            status.offline = true;
            status.receiptPaperEmpty = true;
        }
        
        if ((status.raw[0] & 0x04) == 0x04) {
            status.receiptBlackMarkDetection = true;
        }
        
        if ((status.raw[0] & 0x02) == 0x02) {
            status.offline = true;
            status.coverOpen = true;
        }
    }

    /**
     * Reads raw[2] through raw[8] whatever rawLength says, so raw must hold at least nine bytes.
     * raw[11] is read only when rawLength is 12 or more. Fields not listed here keep their earlier
     * values.
     */
    static void parseStatusFull(StarPrinterStatus status) {
        status.coverOpen = (status.raw[2] & 0x20) != 0;
        status.offline = (status.raw[2] & 0x08) != 0;
        status.compulsionSwitch = (status.raw[2] & 0x04) != 0;
        status.overTemp = (status.raw[3] & 0x40) != 0;
        status.unrecoverableError = (status.raw[3] & 0x20) != 0;
        status.cutterError = (status.raw[3] & 0x08) != 0;
        status.mechError = (status.raw[3] & 0x04) != 0;
        status.headThermistorError = (status.raw[3] & 0x04) != 0;
        status.receiveBufferOverflow = (status.raw[4] & 0x40) != 0;
        status.pageModeCmdError = (status.raw[4] & 0x20) != 0;
        status.paperDetectionError = (status.raw[4] & 0x08) != 0;
        status.blackMarkError = (status.raw[4] & 0x08) != 0;
        status.jamError = (status.raw[4] & 0x04) != 0;
        status.presenterPaperJamError = (status.raw[4] & 0x04) != 0;
        status.headUpError = (status.raw[4] & 0x02) != 0;
        status.voltageError = (status.raw[4] & 0x02) != 0;

        status.receiptBlackMarkDetection = (status.raw[5] & 0x20) != 0;
        status.receiptPaperEmpty = (status.raw[5] & 0x08) != 0;
        status.receiptPaperNearEmptyInner = (status.raw[5] & 0x04) != 0;
        status.receiptPaperNearEmptyOuter = (status.raw[5] & 0x02) != 0;

        status.paperPresent = (status.raw[6] & 0x02) != 0;
        status.presenterPaperPresent = (status.raw[6] & 0x02) != 0;
        status.peelerPaperPresent = (status.raw[6] & 0x02) != 0;
        status.stackerFull = (status.raw[6] & 0x02) != 0;
        // These three flags are true when their bit is clear, unlike the flags above them.
        status.slipTOF = ((status.raw[6] & 0x02) == 0);
        status.slipCOF = ((status.raw[6] & 0x04) == 0);
        status.slipBOF = ((status.raw[6] & 0x08) == 0);

        // The first test holds whenever bit 0x40 is clear, whatever bit 0x20 is. With the two
        // branches below, all four bit combinations are covered, so both fields are always
        // assigned.
        if ((((status.raw[6] & 0x40) == 0) && ((status.raw[6] & 0x20) == 0)) ||
            (((status.raw[6] & 0x40) == 0) && ((status.raw[6] & 0x20) != 0))) {
            status.slipPaperPresent = true;
            status.validationPaperPresent = false;
        } else if (((status.raw[6] & 0x40) != 0) && ((status.raw[6] & 0x20) == 0)) {
            status.slipPaperPresent = false;
            status.validationPaperPresent = true;
        } else if (((status.raw[6] & 0x40) != 0) && ((status.raw[6] & 0x20) != 0)) {
            status.slipPaperPresent = false;
            status.validationPaperPresent = false;
        }

        status.etbAvailable = !(status.rawLength < 9);
        // Moves bits 1 to 3 of raw[7] down to bits 0 to 2 and bits 5 and 6 down to bits 3 and 4,
        // giving 0..31. For example raw[7]=0x2a gives 4 + 1 + 8 = 13.
        status.etbCounter = (((status.raw[7] & 0x08) >> 1) |
                            ((status.raw[7] & 0x04) >> 1) |
                            ((status.raw[7] & 0x02) >> 1) |
                            ((status.raw[7] & 0x60) >> 2));
        // Bits 1 to 3 of raw[8], giving 0..7.
        status.presenterState = ((status.raw[8] & 0x0e) >> 1);
        
        if (status.rawLength < 12) {
            status.connectedInterface = 0;
        } else {
            // Bits 1 and 2 of raw[11], giving 0..3.
            status.connectedInterface = (status.raw[11] & 0x06) >> 1;
        }
    }

    /**
     * Reads only the first byte of each array. Bit n of pstatus1[0] becomes "DIPSW1" followed by
     * n+1, and the same holds for pstatus2[0] and "DIPSW2". For example pstatus1[0]=0x05 sets
     * DIPSW11 and DIPSW13 true. The map always has 16 entries.
     */
    static Map<String, Boolean> parseDipSwitches(byte[] pstatus1, byte[] pstatus2) {
        Map<String, Boolean> map = new Hashtable<String, Boolean>();
        
        boolean DIPSW11,DIPSW12,DIPSW13,DIPSW14,DIPSW15,DIPSW16,DIPSW17,DIPSW18;
        boolean DIPSW21,DIPSW22,DIPSW23,DIPSW24,DIPSW25,DIPSW26,DIPSW27,DIPSW28;

        DIPSW11 = (pstatus1[0] & 0x01) != 0;
        DIPSW12 = (pstatus1[0] & 0x02) != 0;
        DIPSW13 = (pstatus1[0] & 0x04) != 0;
        DIPSW14 = (pstatus1[0] & 0x08) != 0;
        DIPSW15 = (pstatus1[0] & 0x10) != 0;
        DIPSW16 = (pstatus1[0] & 0x20) != 0;
        DIPSW17 = (pstatus1[0] & 0x40) != 0;
        DIPSW18 = (pstatus1[0] & 0x80) != 0;

        DIPSW21 = (pstatus2[0] & 0x01) != 0;
        DIPSW22 = (pstatus2[0] & 0x02) != 0;
        DIPSW23 = (pstatus2[0] & 0x04) != 0;
        DIPSW24 = (pstatus2[0] & 0x08) != 0;
        DIPSW25 = (pstatus2[0] & 0x10) != 0;
        DIPSW26 = (pstatus2[0] & 0x20) != 0;
        DIPSW27 = (pstatus2[0] & 0x40) != 0;
        DIPSW28 = (pstatus2[0] & 0x80) != 0;

        map.put("DIPSW11", DIPSW11);
        map.put("DIPSW12", DIPSW12);
        map.put("DIPSW13", DIPSW13);
        map.put("DIPSW14", DIPSW14);
        map.put("DIPSW15", DIPSW15);
        map.put("DIPSW16", DIPSW16);
        map.put("DIPSW17", DIPSW17);
        map.put("DIPSW18", DIPSW18);
        
        map.put("DIPSW21", DIPSW21);
        map.put("DIPSW22", DIPSW22);
        map.put("DIPSW23", DIPSW23);
        map.put("DIPSW24", DIPSW24);
        map.put("DIPSW25", DIPSW25);
        map.put("DIPSW26", DIPSW26);
        map.put("DIPSW27", DIPSW27);
        map.put("DIPSW28", DIPSW28);
        
        return map;
    }

    /**
     * Each field starting with "l" overwrites the result, so the last one wins. No such field
     * leaves -1. "a;l250" gives 250, "l" gives defaultVal, "l12x" gives -1, and "l400000" gives
     * defaultVal because it is above 300000.
     */
    static int parseLineValue(String checkString, int defaultVal) {
        int result = -1;
        String[] fields = checkString.split(";");
        
        for (final String field : fields) {
            if (field.startsWith("l")) {
                String value = field.substring(1);
                
                if (value.isEmpty()) {
                    result = defaultVal;
                } else if (!value.matches("^[0-9]+$")) {
                    result = -1;
                } else {
                    try {
                        // Digit strings too long for an int throw here, so "l99999999999" yields
                        // -1, not defaultVal.
                        result = Integer.parseInt(value);
                        if (result < 0 || result > 300000) {
                            result = defaultVal;
                        }
                    } catch (NumberFormatException ex) {
                        result = -1;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Clears the same fields as parseStatusSimple but leaves rawLength unchanged. It reads raw[0]
     * and raw[2], so raw needs at least three bytes.
     */
    static void parseStatusFlags(StarPrinterStatus status) {
        status.paperDetectionError = false;
        status.blackMarkError = false;
        status.compulsionSwitch = false;
        status.coverOpen = false;
        status.cutterError = false;
        status.etbAvailable = false;
        status.etbCounter = 0;
        status.headThermistorError = false;
        status.headUpError = false;
        status.mechError = false;
        status.offline = false;
        status.overTemp = false;
        status.pageModeCmdError = false;
        status.peelerPaperPresent = false;
        status.jamError = false;
        status.presenterPaperJamError = false;
        status.paperPresent = false;
        status.presenterPaperPresent = false;
        status.presenterState = 0;
        status.receiptBlackMarkDetection = false;
        status.receiptPaperEmpty = false;
        status.receiptPaperNearEmptyInner = false;
        status.receiptPaperNearEmptyOuter = false;
        status.receiveBufferOverflow = false;
        status.slipBOF = false;
        status.slipCOF = false;
        status.slipTOF = false;
        status.slipPaperPresent = false;
        status.stackerFull = false;
        status.unrecoverableError = false;
        status.validationPaperPresent = false;
        status.voltageError = false;
        status.connectedInterface = 0;

        if ((status.raw[0] & 0x08) == 0x08) {
            status.offline = true;
        }

        if ((status.raw[0] & 0x04) == 0x04) {
            status.compulsionSwitch = true;
        }

        if ((status.raw[0] & 0x20) == 0x20) {
            status.coverOpen = true;
        }

        // Both bits 0x04 and 0x08 must be set; only one of them leaves receiptPaperEmpty false.
        if ((status.raw[2] & 0x0c) == 0x0c) {
            status.receiptPaperEmpty = true;
        }
    }

    /**
     * Clears every field and sets rawLength to 1, then statusCheck picks which bits of raw[0] are
     * read. A string matching none of the three names leaves everything cleared. statusCheck must
     * not be null, since equals is called on it.
     */
    static void applyStatusCheck(StarPrinterStatus status, String statusCheck) {
        status.rawLength = 1;
        status.paperDetectionError = false;
        status.blackMarkError = false;
        status.compulsionSwitch = false;
        status.coverOpen = false;
        status.cutterError = false;
        status.etbAvailable = false;
        status.etbCounter = 0;
        status.headThermistorError = false;
        status.headUpError = false;
        status.mechError = false;
        status.offline = false;
        status.overTemp = false;
        status.pageModeCmdError = false;
        status.peelerPaperPresent = false;
        status.jamError = false;
        status.presenterPaperJamError = false;
        status.paperPresent = false;
        status.presenterPaperPresent = false;
        status.presenterState = 0;
        status.receiptBlackMarkDetection = false;
        status.receiptPaperEmpty = false;
        status.receiptPaperNearEmptyInner = false;
        status.receiptPaperNearEmptyOuter = false;
        status.receiveBufferOverflow = false;
        status.slipBOF = false;
        status.slipCOF = false;
        status.slipTOF = false;
        status.slipPaperPresent = false;
        status.stackerFull = false;
        status.unrecoverableError = false;
        status.validationPaperPresent = false;
        status.voltageError = false;
        status.connectedInterface = 0;

        if (true == statusCheck.equals("PaperEmpty")) {
            // Both bits 0x20 and 0x40 must be set to report paper empty.
            if ((status.raw[0] & 0x60) == 0x60) {
                status.offline = true;
                status.receiptPaperEmpty = true;
            }
        } else if (true == statusCheck.equals("CoverOpen")) {
            if ((status.raw[0] & 0x04) == 0x04) {
                status.offline = true;
                status.coverOpen = true;
            }
        } else if (true == statusCheck.equals("Online/CashDrawer")) {
            if ((status.raw[0] & 0x08) == 0x08) {
                status.offline = true;
            }

            if ((status.raw[0] & 0x04) == 0x04) {
                status.compulsionSwitch = true;
            }
        }
    }

    /**
     * A new array is built on each call, so callers may change the result without affecting later
     * calls.
     */
    static byte[] getPrefixCommand() {
        return new byte[] {
            0x1b, 0x1d, 
        };
    }

    static byte[] getStatusCommand() {
        return new byte[] {
            0x10, 0x04, 0x04, 
        };
    }

    static String getModelPrefix() {
        return "SM-";
    }

    /**
     * The seven command bytes copied to the front of the buffer from createInitBuffer.
     */
    private static final byte[] INIT_COMMAND = {0x1b, 0x42, 0x1b, 0x2a, 0x72, 0x42, 0x00, };
    /**
     * Returns 2503 bytes. The first 7 are INIT_COMMAND and the remaining 2496 are zero.
     */
    public static byte[] createInitBuffer() {
        byte[] cmdBuffer = new byte[BUFFER_SIZE];
        
        for (int i = 0; i < BUFFER_SIZE; i++) {
            cmdBuffer[i] = 0;
        }
        
        for (int i = 0; i < INIT_COMMAND.length; i++) {
            cmdBuffer[i] = INIT_COMMAND[i];
        }
        return cmdBuffer;
    }

    /**
     * Finds the first startMarker, then the first endMarker at or after the byte that follows it,
     * and returns a new array of the bytes strictly between them. For example value
     * {1,2,9,8,7,3,4} with markers {1,2} and {3,4} gives startPos 0, endPos 5 and the result
     * {9,8,7}. Adjacent markers give an empty array.
     */
    static byte[] extractBetween(byte[] value, byte[] startMarker, byte[] endMarker) {
        int startPos = -1;
        int endPos = -1;
        byte[] compareStart = new byte[startMarker.length];
        byte[] compareEnd = new byte[endMarker.length];
        byte[] returnArray;
        
        for (int pos = 0; pos < value.length - startMarker.length + 1; pos++) {
            System.arraycopy(value, pos, compareStart, 0, startMarker.length);
            if (true == Arrays.equals(compareStart, startMarker)) {
                startPos = pos;
                break;
            }
        }
        int contentStart = startPos + startMarker.length;

        // Starting after the start marker keeps an end marker that overlaps it from matching.
        for (int pos = contentStart; pos < value.length - endMarker.length + 1; pos++) {
            System.arraycopy(value, pos, compareEnd, 0, endMarker.length);
            if (true == Arrays.equals(compareEnd, endMarker)) {
                endPos = pos;
                break;
            }
        }

        // If either marker is missing, the result is null rather than an empty array, so callers
        // must check for null.
        if (startPos < 0 || endPos < 0) {
            returnArray = null;
        } else {
            int responseSize = endPos - startPos;
            returnArray = new byte[responseSize - startMarker.length];
            System.arraycopy(value, startPos + startMarker.length, returnArray, 0, responseSize - startMarker.length);
        }
        return returnArray;
    }
}
