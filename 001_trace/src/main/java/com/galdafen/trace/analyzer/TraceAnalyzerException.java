package com.galdafen.trace.analyzer;

/**
 * A trace could not be analysed.
 */
public class TraceAnalyzerException extends Exception {

    public TraceAnalyzerException(String message, Throwable cause) {
        super(message, cause);
    }
}
