package com.galdafen.trace.example;

import com.galdafen.trace.analyzer.TraceAnalyzer;
import com.galdafen.trace.analyzer.TraceManager;
import com.galdafen.trace.structure.DumpBeautifiedVisitor;
import com.galdafen.trace.structure.Trace;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The library's example: analyses the trace file named on the command line, writes its model as
 * indented XML to standard output, then releases the trace and shuts the cache down.
 */
public class DumpTrace {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: " + DumpTrace.class.getName() + " tracefile");
            return;
        }
        InputStream in = new FileInputStream(args[0]);
        try {
            Trace trace = new TraceAnalyzer().analyze(in, args[0]);
            new DumpBeautifiedVisitor(System.out, "UTF-8").visit(trace);
            System.out.println();
            TraceManager.releaseTrace(trace);
        } finally {
            in.close();
            TraceManager.shutdown();
        }
    }
}
