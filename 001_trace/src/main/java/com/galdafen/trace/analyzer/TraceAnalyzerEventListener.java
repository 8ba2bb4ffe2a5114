package com.galdafen.trace.analyzer;

import com.galdafen.trace.structure.Trace;

/**
 * Told of an analysis: its start, each element the builders make, and its end.
 */
public interface TraceAnalyzerEventListener {

    void traceAnalysisStarted(Trace trace);

    void elementCreated(Trace.StructuralElement element);

    void traceAnalysisFinished(Trace trace);
}
