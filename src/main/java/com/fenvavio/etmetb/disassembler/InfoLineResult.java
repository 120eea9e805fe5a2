package com.fenvavio.etmetb.disassembler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfoLineResult {

    private final String function;
    private final String filename;
    private final int lineNumber;
    private final String startAddress;
    private final String endAddress;
    private final boolean success;

    static final Pattern lineNoPattern = Pattern.compile("Line [0-9]+"); //$NON-NLS-1$
    /**
     * The match is greedy, so with several quoted strings the group runs from the first quote to
     * the last.
     */
    static final Pattern filePattern = Pattern.compile(".*\"(.*)\".*"); //$NON-NLS-1$
    /**
     * Takes the text from "<" up to the first "+", so a symbol written without an offset, such as
     * "<main>", gives no function.
     */
    static final Pattern functionPattern = Pattern.compile("<[^>]*\\+"); //$NON-NLS-1$
    /**
     * Only lowercase hex digits match; the digit part may also be empty, leaving just "0x".
     */
    static final Pattern startAddressPattern = Pattern.compile("starts at address (0x[0-9a-f]*)"); //$NON-NLS-1$
    static final Pattern endAddressPattern = Pattern.compile("ends at (0x[0-9a-f]*)"); //$NON-NLS-1$

    public InfoLineResult(String line) {
        boolean success = true;
        Matcher lineMatcher = lineNoPattern.matcher(line);

        if (lineMatcher.find()) {
            // Skips the five characters of "Line " to keep only the digits.
            lineNumber = Integer.parseInt(line.substring(lineMatcher.start() + 5, lineMatcher.end()));
        } else {
            lineNumber = -1;
            success = false;
        }

        Matcher fileMatcher = filePattern.matcher(line);
        if (fileMatcher.find() && fileMatcher.groupCount() == 1) {
            filename = fileMatcher.group(1);
        } else {
            filename = ""; //$NON-NLS-1$
            success = false;
        }

        Matcher functionMatcher = functionPattern.matcher(line);

        if (functionMatcher.find()) {
            function = line.substring(functionMatcher.start() + 1, functionMatcher.end() - 1);
        } else {
            function = ""; //$NON-NLS-1$
            success = false;
        }

        Matcher startAddressMatcher = startAddressPattern.matcher(line);

        if (startAddressMatcher.find() && startAddressMatcher.groupCount() == 1) {
            startAddress = startAddressMatcher.group(1);
        } else {
            startAddress = ""; //$NON-NLS-1$
            success = false;
        }

        Matcher endAddressMatcher = endAddressPattern.matcher(line);

        if (endAddressMatcher.find() && endAddressMatcher.groupCount() == 1) {
            endAddress = endAddressMatcher.group(1);
        } else {
            endAddress = ""; //$NON-NLS-1$
            success = false;
        }

        this.success = success;
    }

    public String getFunction() {
        return function;
    }

    public String getFilename() {
        return filename;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getEndAddress() {
        return endAddress;
    }
}
