/*
 * Builds receipt output on the static connection, which must be assigned before any call. Each
 * helper sends a command or GBK-encoded text, and most flush right away; exceptions, including a
 * null connection, are logged or dropped, so write and flush failures surface only through
 * connection.failed. Layout assumes a 32-column line in which a character above 0xFF takes two
 * columns, as measureWidth counts them.
 */
package app.printer;

public class ReceiptPrinter {
    public static final byte[] feedLinesCmd     = { 0x1B, 0x64, 0x04 };         // ESC d 4: feed four lines

    public static final byte[] alignLeftCmd     = { 0x1B, 0x61, 0x00 };         // ESC a 0
    public static final byte[] fontNormalCmd    = { 0x1B, 0x45, 0x00, 0x1D, 0x21, 0x00 }; // bold off, GS ! 0
    public static final byte[] fontDoubleCmd    = { 0x1B, 0x40, 0x1D, 0x21, 0x11 }; // ESC @ (init), GS ! 0x11

    public static final byte[] alignCenterCmd   = { 0x1B, 0x61, 0x01 };         // ESC a 1

    public static final byte[] fontBoldCmd      = { 0x1B, 0x45, 0x01 };         // ESC E 1

    public static final byte[] alignRightCmd    = { 0x1B, 0x61, 0x02 };         // ESC a 2

    /**
     * newLineBytes ends text lines; blankLineBytes is the same byte sent on its own by feedPaper.
     */
    public static final byte[] newLineBytes   = "\n".getBytes();
    public static final byte[] blankLineBytes = "\n".getBytes();
    /**
     * spaces slices this literal, and returns it whole for counts of 32 or more.
     */
    public static final byte[] spaceBytes     = "                                ".getBytes();

    /**
     * Shared by every method here; it must be assigned before printing.
     */
    public static PrinterConnection connection = null;

    public static void feedPaper() {
        try {
            // Leaves right alignment active for whatever is printed next.
            alignRight();
            connection.write(blankLineBytes);
            connection.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void resetFont() {
        try {
            connection.write(fontNormalCmd);
            connection.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void alignLeft() {
        try {
            connection.write(alignLeftCmd);
            connection.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void alignCenter() {
        try {
            connection.write(alignCenterCmd);
            connection.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void alignRight() {
        try {
            connection.write(alignRightCmd);
            connection.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setBold() {
        try {
            connection.write(fontBoldCmd);
            connection.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void printText (String text) {
        try {
            // GBK encodes CJK characters as two bytes, the same two columns measureWidth counts
            // for characters above 0xFF.
            connection.write(text.getBytes("GBK"));
            connection.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void printLine (String line) {
        try {
            connection.write(line.getBytes("GBK"));
            connection.write(newLineBytes);
            connection.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void printBoldLine (String line) {
        try {
            // Left alignment and bold stay active afterwards; the next line stays bold until
            // resetFont is called.
            alignLeft();
            setBold();
            printText(line);
            // This newline is written without a flush; the next flushing call sends it.
            connection.write(newLineBytes);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String[] splitLines (String line) {
        try {
            // Text is broken into chunks of at most 16 columns, a character above 0xFF counting as
            // two, and the character that overflows starts the next chunk. Example: 18 one-column
            // characters give chunks of 16 and 2, and nine two-column characters give 8 and 1.
            final int MAX_CHAR_COUNT = 16;
            char [] cbuf = line.toCharArray();
            int charCount = line.length();
            int totalLineCount = 1;
            int lineCharCount = 0;
            // The first pass only counts lines to size the array; it must apply the same rule as
            // the second pass or the array would not fit the chunks.
            for (int i = 0; i < charCount; ++i) {
                char c = line.charAt(i);
                lineCharCount += (c <= 0xFF ? 1 : 2);
                if (lineCharCount > MAX_CHAR_COUNT) {
                    ++totalLineCount;
                    lineCharCount = (c <= 0xFF ? 1 : 2);
                }
            }
            String[] lines = new String[totalLineCount];
            int lineNo = 0;
            lineCharCount = 0;
            int lineStartPos = 0;
            for (int i = 0; i < charCount; ++i) {
                char c = line.charAt(i);
                int charByte = (c <= 0xFF ? 1 : 2);
                lineCharCount += charByte;
                if (lineCharCount > MAX_CHAR_COUNT) {
                    lines[lineNo++] = new String(cbuf, lineStartPos, i-lineStartPos);
                    lineCharCount = charByte;
                    lineStartPos = i;
                }
            }
            if (lineCharCount > 0)
                lines[lineNo] = new String(cbuf, lineStartPos, cbuf.length-lineStartPos);
            return lines;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On any failure the text comes back unsplit as a single line.
        return new String[]{line};
    }

    public static void printCentered(String bodyText) {
        try {
            String line = "" + bodyText + "";
            resetFont();
            alignCenter();
            printText(line);
            // The feed is sent in its own try so its failure is logged on its own; errors in the
            // outer block are dropped without logging.
            try {
                connection.write(feedLinesCmd);
                connection.flush();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            // ignore
        }
    }

    public static void printRow(String colOne, String colTwo, String colThree) {
        try {
            alignLeft();
            setBold();

            final int MAX_CHAR_COUNT = 16;

            // Only the first chunk of colOne shares the line with the other columns; the rest
            // follow on their own lines below.
            String[] lines = splitLines(colOne);

            int oneCharCount   = measureWidth(lines[0]);
            int twoCharCount   = measureWidth(colTwo);
            int threeCharCount = measureWidth(colThree);

            printText(lines[0]);
            // The first column is padded out to 16 columns.
            int padLen = MAX_CHAR_COUNT - oneCharCount;
            if (padLen > 0) {
                printText(spaces(padLen));
            }
            printText("  ");
            printText(colTwo);

            // Example: colTwo of width 2 and colThree of width 4 leave 16 - 2 - 4 - 2 = 8 spaces,
            // filling 16 + 2 + 2 + 8 + 4 = 32 columns; wider columns get no padding.
            int remainingLen = MAX_CHAR_COUNT - twoCharCount - threeCharCount - 2;
            if (remainingLen > 0) {
                printText(spaces(remainingLen));
            }
            printText(colThree);
            connection.write(newLineBytes);

            for (int lineNo = 1; lineNo < lines.length; ++lineNo) {
                printText(lines[lineNo]);
                connection.write(newLineBytes);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void printLeftRight(String leftText, String rightText, boolean isBold) {
        try {
            alignLeft();
            // Non-bold rows reset the font so bold left by an earlier row does not carry over.
            if (isBold) {
                setBold();
            }
            else {
                resetFont();
            }

            final int RECEIPT_COLUMNS = 32;
            // Example: two 5-column texts leave 22 spaces to fill the 32-column line; when the
            // texts exceed 32 columns spaces returns an empty string and they print back to back.
            int lineCharCount = measureWidth(leftText) + measureWidth(rightText);
            int paddingSpaces = RECEIPT_COLUMNS - lineCharCount;

            printText(leftText + spaces(paddingSpaces) + rightText);
            connection.write(newLineBytes);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // characters above 0xFF take two columns
    public static int measureWidth(String str)
    {
        try {
            int len = str.length();
            // Example: one ASCII and one CJK character give 1 + 2 = 3.
            int cnt = 0;
            for (int i = 0; i < len; ++i) {
                if (str.charAt(i) > 0xFF)
                    ++cnt;
                ++cnt;
            }
            return cnt;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // A null str throws on length, so the result is 0.
        return 0;
    }

    public static String spaces(int spaceCount) {
        // Non-positive counts give an empty string, and counts of 32 or more are capped at one
        // full line.
        if (spaceCount <= 0)
            return "";
        else if (spaceCount >= 32)
            return new String(spaceBytes);
        else
            return new String(spaceBytes, 0, spaceCount);
    }
}
