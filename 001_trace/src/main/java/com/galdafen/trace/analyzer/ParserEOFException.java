package com.galdafen.trace.analyzer;

/**
 * The input of a builder ended in the middle of a structure; parsing of that thread stops.
 */
public class ParserEOFException extends RuntimeException {

    public ParserEOFException(TraceBuilder builder) {
        super("Unexpected end of file in thread " + builder.getTraceThread().getId());
    }
}
