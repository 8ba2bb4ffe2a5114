package com.galdafen.trace.analyzer;

import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;

import com.galdafen.trace.structure.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.sf.ehcache.CacheException;

/**
 * Analyses a trace into the Trace model. The messages of each thread of a trace document go to a
 * TraceBuilder of its own, which parses them in a thread of its own: for a builder this analyzer
 * is the token stream, and it hands each builder the messages of its thread, then EOF.
 */
public class TraceAnalyzer implements TokenStream {

    /** The number of structural failures kept for a trace when no other limit is given. */
    public static final int DEFAULT_MAX_STRUCTURAL_FAILURES_COUNT = 100;

    private final int maxStructuralFailuresCount;

    private final List listeners = new ArrayList();

    /** The input of each builder, by the thread that runs it. */
    private final Map inputs = Collections.synchronizedMap(new HashMap());

    private Trace trace;

    private int currentStructuralFailuresCount;

    public TraceAnalyzer() {
        this(DEFAULT_MAX_STRUCTURAL_FAILURES_COUNT);
    }

    public TraceAnalyzer(int maxStructuralFailuresCount) {
        this.maxStructuralFailuresCount = maxStructuralFailuresCount;
    }

    public void addEventListener(TraceAnalyzerEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Reads the trace documents of the input and returns their model, whose description is the
     * given name. The caller releases it with TraceManager.releaseTrace.
     */
    public Trace analyze(InputStream input, String name) throws TraceAnalyzerException {
        try {
            trace = TraceManager.createTrace(null, maxStructuralFailuresCount);
        } catch (IOException e) {
            throw new TraceAnalyzerException("Could not create trace cache", e);
        } catch (CacheException e) {
            throw new TraceAnalyzerException("Could not create trace cache", e);
        }
        trace.setDescription(name);
        currentStructuralFailuresCount = 0;
        TraceScanner scanner = new TraceScanner(input);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            ((TraceAnalyzerEventListener) i.next()).traceAnalysisStarted(trace);
        }
        List builders = new ArrayList();
        Map instanceBuilders = new HashMap();
        Trace.Instance instance = null;
        int line = 0;
        try {
            for (TraceMessage message = scanner.nextMessage(); ; message = scanner.nextMessage()) {
                line = Math.max(line, message.getLine());
                if (message.is_EOF_TOKEN()) {
                    break;
                }
                if (message.is_BOT_TOKEN() || instance == null) {
                    // a new trace document: the threads of the last one end
                    endInputs(instanceBuilders.values(), line);
                    instanceBuilders.clear();
                    TraceMessage bot = message.is_BOT_TOKEN() ? message : TraceMessage.create_BOT_TOKEN();
                    instance = new Trace.Instance(trace, bot.getProperty("version"));
                    trace.getInstances().add(instance);
                    if (message.is_BOT_TOKEN()) {
                        continue;
                    }
                }
                TraceBuilder builder = (TraceBuilder) instanceBuilders.get(message.getThreadId());
                if (builder == null) {
                    Trace.Thread thread = new Trace.Thread(message.getThreadId());
                    thread.setParent(instance);
                    instance.getThreadList().add(thread);
                    builder = TraceBuilder.create(this, thread);
                    java.lang.Thread parserThread = new java.lang.Thread(builder, "trace thread " + thread.getId());
                    builder.setParserThread(parserThread);
                    inputs.put(parserThread, new LinkedBlockingQueue());
                    instanceBuilders.put(message.getThreadId(), builder);
                    builders.add(builder);
                    parserThread.start();
                }
                getInput(builder).add(message);
            }
        } finally {
            endInputs(instanceBuilders.values(), line);
            for (Iterator i = builders.iterator(); i.hasNext();) {
                TraceBuilder builder = (TraceBuilder) i.next();
                while (builder.isAlive()) {
                    try {
                        builder.getParserThread().join();
                    } catch (InterruptedException e) {
                        throw new TraceAnalyzerException("Trace analysis interrupted", e);
                    }
                }
                inputs.remove(builder.getParserThread());
            }
        }
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            ((TraceAnalyzerEventListener) i.next()).traceAnalysisFinished(trace);
        }
        return trace;
    }

    private BlockingQueue getInput(TraceBuilder builder) {
        return (BlockingQueue) inputs.get(builder.getParserThread());
    }

    private void endInputs(Collection builders, int line) {
        for (Iterator i = builders.iterator(); i.hasNext();) {
            getInput((TraceBuilder) i.next()).add(TraceMessage.create_EOF_TOKEN(line));
        }
    }

    /** The next message for the builder that runs in the calling thread; EOF again after EOF. */
    public Token nextToken() throws TokenStreamException {
        BlockingQueue input = (BlockingQueue) inputs.get(java.lang.Thread.currentThread());
        try {
            TraceMessage message = (TraceMessage) input.take();
            if (message.is_EOF_TOKEN()) {
                input.add(TraceMessage.create_EOF_TOKEN(message.getLine()));
            }
            return message;
        } catch (InterruptedException e) {
            throw new TokenStreamException("Trace analysis interrupted");
        }
    }

    void fireElementCreated(Trace.StructuralElement element) {
        synchronized (listeners) {
            for (Iterator i = listeners.iterator(); i.hasNext();) {
                ((TraceAnalyzerEventListener) i.next()).elementCreated(element);
            }
        }
    }

    synchronized boolean reachedMaxStructuralFailuresCount() {
        return currentStructuralFailuresCount >= trace.getMaxStrucuturalFailuresCount();
    }

    synchronized void incrementCurrentStructuralFailuresCount() {
        currentStructuralFailuresCount++;
    }
}
