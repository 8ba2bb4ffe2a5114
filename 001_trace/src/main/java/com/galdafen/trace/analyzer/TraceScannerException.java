/*
 * Signals XML read failures as a TraceAnalyzerException; the cause-only constructor takes
 * String.valueOf(cause) as its message, "null" for a null cause.
 */
package com.galdafen.trace.analyzer;

/**
 * The trace's XML could not be read.
 */
public class TraceScannerException extends TraceAnalyzerException {

    public TraceScannerException(String message) {
        super(message, null);
    }

    public TraceScannerException(String message, Throwable cause) {
        super(message, cause);
    }

    public TraceScannerException(Throwable cause) {
        super(String.valueOf(cause), cause);
    }
}
