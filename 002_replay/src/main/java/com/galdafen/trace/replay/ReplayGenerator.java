/*
 * Turns one single-threaded execution trace into a replay scenario. attachTo registers a listener
 * on a TraceAnalyzer that gathers transitions, states and failures into an ordered array of Arc
 * objects; the array is cut after the first failing call. analyze() must run after parsing. It
 * settles one signature per scenario method, marks calls that need no code, and splits the event
 * sequence into loops and a remaining path. When a report stream is set, it also works out state
 * appearance periods, components and entry paths. outputResults() writes the report, and
 * generateCode() passes this instance to CGenerator to emit C code.
 */
package com.galdafen.trace.replay;

import com.galdafen.atp.tree.Node;
import com.galdafen.trace.analyzer.TraceAnalyzer;
import com.galdafen.trace.analyzer.TraceAnalyzerEventListener;
import com.galdafen.trace.analyzer.TraceAnalyzerException;
import com.galdafen.trace.analyzer.TraceManager;
import com.galdafen.trace.structure.Trace;
import com.galdafen.trace.structure.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ReplayGenerator {
    /**
     * Report stream for analysis results and debug lines; when null, analyze() skips all
     * report-only phases and outputResults() does nothing.
     */
    private PrintStream out;
    /**
     * Stream that receives the generated C scenario; generateCode() does nothing when it is null.
     */
    private PrintStream genCode;
    /**
     * Enables extra diagnostic lines about ignored, attached and orphaned failures, and only has
     * effect while out is set.
     */
    private boolean debug;
    /**
     * Passed to CGenerator to choose preprocessor checks instead of code checks.
     */
    private boolean preprocessor;
    
    public PrintStream getOut() {
        return out;
    }

    public void setOut(PrintStream out) {
        this.out = out;
    }
    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    public boolean getPreprocessor() {
        return preprocessor;
    }

    public void setPreprocessor(boolean preprocessor) {
        this.preprocessor = preprocessor;
    }

    public PrintStream getCodeOut() {
        return genCode;
    }

    public void setCodeOut(PrintStream out) {
        this.genCode = out;
    }
    /**
     * Trace description turned into an identifier by setTraceName, set when parsing finishes.
     */
    protected String traceName;
    /**
     * Drops the last extension unless the only dot is at index 0, then maps remaining '.' and '-'
     * to '_'; e.g. "run-1.trace.xml" becomes "run-1.trace" and then "run_1_trace", and null
     * becomes "".
     */
    public void setTraceName(String s) {
        if (s == null) {
            s = "";
        }
        int idx = s.lastIndexOf('.');
        if (idx > 0) {
            s = s.substring(0, idx);
        }
        s = s.replace('.', '_').replace('-', '_');
        traceName = s;
    }
    public String getTraceName() {
        return traceName;
    }
    /**
     * Reset to null when a trace starts and set from the single Scenario element; a second
     * Scenario raises a parse-time error.
     */
    protected String scenarioName;
    public void setScenarioName(String s) {
        scenarioName = s;
    }
    public String getScenarioName() {
        return scenarioName;
    }
    
    /**
     * One argument of a scenario method call, with its value decoded from XML.
     */
    protected class CallParam {
        public String name;
        public String type;
        public String value;
        
        public CallParam() {
        }
        
        public CallParam(Trace.Value val) {
            fillWith(val);
        }
        
        public void fillWith(Trace.Value val) {
            this.name = val.getName();
            this.type = val.getType();
            this.value = decode(val.getValue());
        }
        
        public String generateInfoCall() {
            return type + ' ' + name + '=' + value;
        }

        /**
         * Compares only name and type, ignoring the value, so calls with different argument values
         * share a signature.
         */
        public boolean signatureEquals(CallParam cp) {
            if (equal(this.name, cp.name) 
             && equal(this.type, cp.type)) 
                return true;
            return false;
        }
        /**
         * Unlike signatureEquals, also compares the value; hashCode sums the three null-safe
         * hashes, which keeps it consistent with this.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CallParam)) {
                return false;
            }
            CallParam cp = (CallParam) o;
            if (equal(this.name, cp.name) 
             && equal(this.type, cp.type) 
             && equal(this.value, cp.value))
                return true;
            return false;
        }
        @Override
        public int hashCode() {
            return hash(name) + hash(type) + hash(value);
        }
    }
    
    /**
     * Stores scenario method information
     * Needed to aggregate method calls and check validity of generated code
     */
    protected class ScenarioMethodCall {
        public String name;
        public List<CallParam> callParams = new ArrayList<CallParam>(); 
        
        public ScenarioMethodCall() {
        }
        
        public ScenarioMethodCall(Trace.Transition tr) {
            fillWith(tr);
        }
        
        /**
         * Only Trace.Value children become parameters, kept in child order; other children are
         * skipped, and any earlier parameters are discarded first.
         */
        public void fillWith(Trace.Transition tr) {
            this.name = tr.getName();
            callParams.clear();
            for (Object o: tr.getChildren()) {
                if (!(o instanceof Trace.Value)) {
                    continue;
                }
                Trace.Value val = (Trace.Value) o;
                callParams.add(new CallParam(val));
            }
        }
        
        /**
         * Builds a value-free signature such as "open(int fd, int mode)", used in error messages
         * and the report.
         */
        public String getPureSignature() {
            StringBuilder sb = new StringBuilder();
            sb.append(name);
            sb.append('(');
            for (int i = 0; i < callParams.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                CallParam cp = callParams.get(i);
                sb.append(cp.type + ' ' + cp.name);
            }
            sb.append(')');
            return sb.toString();
        }
        /**
         * Builds a readable call with values, e.g. "call__open(int fd=3)", for the report.
         */
        public String generateInfoCall() {
            StringBuilder sb = new StringBuilder();
            sb.append("call__").append(name).append('(');
            for (int i = 0; i < callParams.size(); i++) {
                CallParam cp = callParams.get(i);
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(cp.generateInfoCall());
            }
            sb.append(')');
            return sb.toString();
        }
        /**
         * Checks whether this method call's arguments are initial sequence of
         * another's arguments
         * @param smc the call to compare with
         * @param strict flag for set to consider identical signature invalid
         * @return boolean
         */
        public boolean isSubSignatureOf(ScenarioMethodCall smc, boolean strict) {
            // Example: for this=(int a) and smc=(int a, int b) the result is true in both modes;
            // when both are (int a), strict gives false and non-strict gives true.
            int s1 = callParams.size();
            int s2 = smc.callParams.size();
            if (s1 > s2 || (strict && s1 == s2)) {
                return false;
            }
            for (int i = 0; i < s1; i++) {
                CallParam cp1 = callParams.get(i);
                CallParam cp2 = smc.callParams.get(i);
                if (cp1.signatureEquals(cp2)) {
                    continue;
                }
                return false;
            }
            return true;
        }
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof ScenarioMethodCall)) {
                return false;
            }
            ScenarioMethodCall smc = (ScenarioMethodCall) o;
            if (!equal(this.name, smc.name)) {
                return false;
            }
            if (!equal(this.callParams, smc.callParams)) {
                return false;
            }
            return true;
        }
        @Override
        public int hashCode() {
            return hash(name) + hash(callParams);
        }
    }
    
    /**
     * Failure text and kind copied from the trace's exception message attached to a transition.
     */
    protected class Failure {
        public String info;
        public String kind;
        
        public Failure() {
        }
        
        public Failure(Trace.ExceptionMessage em) {
            this.info = em.getInfo();
            this.kind = em.getFailureKind();
        }
    }

    /**
     * Everything that occurs in trace: method calls (including
     * initialization and finalization) and states.
     */
    protected abstract class TraceEvent {
        /**
         * Null unless a failure from the trace was attached to this event.
         */
        Failure failure = null;
        public Failure getFailure() {
            return failure;
        }
        public void setFailure(Failure f) {
            failure = f;
        }
        /** Whether this event is of no interest to the user (e.g. it is 'initialize') */
        boolean isPseudo = false;
        public boolean isPseudo() {
            return isPseudo;
        }
        public void setPseudo(boolean isPseudo) {
            this.isPseudo = isPseudo;
        }
    }
    
    /**
     * One scenario method call leading from startState to endState; states are filled in later by
     * processDeferredTransitions, not by the constructor.
     */
    protected class Arc extends TraceEvent {
        public ScenarioMethodCall call;
        public State startState;
        public State endState;
        /**
         * Index in fullPath, assigned in analyze().
         */
        public int eventNum;
        /**
         * Index of the loop or path this arc was placed in by dumpPath.
         */
        public int pathNum;
        
        public Arc() {
            call = new ScenarioMethodCall();
        }
        
        public Arc(Trace.Transition tr) {
            call = new ScenarioMethodCall();
            fillWith(tr);
        }
        
        public void fillWith(Trace.Transition tr) {
            call.fillWith(tr);
        }

        public String generateInfoCall() {
            return call.generateInfoCall();
        }
    }

    /**
     * A trace state, shared by every arc that refers to the same decoded name through nameToState.
     */
    protected class State extends TraceEvent {
        public String name;
        /** Unique identifier to be used in model */
        public int id = 0;
        /** First appearance of state in trace, -1 if it is unknown */
        public int firstAppearance = -1;
        /** Last appearance of state in trace, -1 if it is unknown */
        public int lastAppearance = -1;
        
        public State(String name) {
            this.name = name;
        }
        
        public State(com.galdafen.trace.structure.Trace.State st) {
            fillWith(st);
        }
        
        /**
         * Identifier "0" gives id 1, so id 0 remains for states whose identifier did not parse.
         */
        public void fillWith(com.galdafen.trace.structure.Trace.State st) {
            name = decode(st.getValue());
            try {
                id = Integer.parseInt(st.getIdentifier()) + 1;
            } catch (NumberFormatException e) {
                // identifier is not numeric, keep default id
            }            
        }
        
        public String generateInfoCall() {
            return "check_state(\"" + name + "\")";
        }
        
        @Override
        public String toString() {
            return "state " + name;
        }
    }
    
    /**
     * Decodes XML-escaped text from the trace through the structure utilities.
     */
    static String decode(String s) {
        return Utils.decodeXML(s, true);
    }

    /**
     * Null-safe equality: two nulls are equal, and a single null is unequal to anything.
     */
    static boolean equal(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        return o1.equals(o2);
    }

    static int hash(Object o) {
        if (o == null) {
            return 0;
        }
        return o.hashCode();
    }
    
    /**
     * Wraps two objects in a two-element list, so the list's equals and hashCode make the pair
     * usable as a map key for a (start, end) state transition; State does not override equals, so
     * states are compared by identity.
     */
    static Object pair(Object o1, Object o2) {
        ArrayList<Object> l = new ArrayList<Object>(2);
        l.add(o1);
        l.add(o2);
        return l;
    }

    /**
     * Errors raised while the trace is parsed; main checks this list after parsing and prints
     * these in preference to the exception it caught.
     */
    private List<RuntimeException> parsetimeExceptions  = new ArrayList<RuntimeException>();
    
    protected List<RuntimeException> getParsetimeExceptions() {
        return parsetimeExceptions;
    }

    /**
     * Records the exception and always throws it; the return type lets callers write "throw
     * raiseParsetimeException(...)" so the compiler treats the call site as ending.
     */
    protected RuntimeException raiseParsetimeException(RuntimeException e) 
    throws RuntimeException
    {
        parsetimeExceptions.add(e);
        throw e;
    }

    private Trace.Thread processedThread = null;
    /**
     * The first element that has a thread fixes processedThread; any later element on a different
     * thread object is rejected, and elements without a thread are not checked.
     */
    protected void checkTraceId(Trace.StructuralElement el) 
    throws IllegalStateException {
        Trace.Thread currentThread = el.getTraceThread();
        if (currentThread == null)
            return;
        if (processedThread == null) {
            processedThread = currentThread;
        } else if (processedThread != currentThread) {
            throw raiseParsetimeException(new IllegalStateException("Multi-threaded traces not supported"));
        }
    }
    
    /**
     * Arcs in creation order while a trace is parsed; it becomes fullPath when parsing finishes.
     */
    private List<Arc> tmpTraceEvents;
    /**
     * Arcs whose start or end state was not yet available when their transition was created, keyed
     * by that transition.
     */
    private Map<Trace.Transition, Arc> unprocessedRawTransitions;
    /**
     * Failures attached to a transition element that has not been created yet; addTransition
     * removes the entry when the transition arrives.
     */
    private Map<Trace.Transition, Trace.ExceptionMessage> unprocessedFailures;
    /**
     * Failures with no enclosing transition.
     */
    private Set<Trace.ExceptionMessage> orphanedFailures;
    
    protected void processDeferredTransitions() {
        processDeferredTransitions(false, null);
    }
    
    /**
     * Without force, a transition stays queued until both of its states are known; with force,
     * each missing state is replaced by dummyState. Resolved entries are removed through the
     * iterator, which is the only safe removal during this loop.
     */
    protected void processDeferredTransitions(boolean force, State dummyState) {
        Iterator<Map.Entry<Trace.Transition, Arc>> i = unprocessedRawTransitions.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<Trace.Transition, Arc> e = i.next();
            Trace.Transition tr = e.getKey();
            Trace.State startState = tr.getStartState();
            Trace.State endState = tr.getEndState();
            if (startState == null || endState == null) {
                if (!force) {
                    continue;
                }
            }
            Arc arc = e.getValue();
            arc.startState = startState != null? getState(startState) : dummyState;
            arc.endState = endState != null? getState(endState) : dummyState;
            i.remove();
        }
    }
    protected int firstFailureNum = -1;
    protected Arc firstFailureArc;
    
    /**
     * A failure is matched only if it was registered before this transition, which means nested
     * exception elements must be reported before their enclosing transition. firstFailureNum takes
     * the list size before the add, so it equals the index the arc receives.
     */
    protected void addTransition(Trace.Transition tr) {
        debugRawTransitionsNum++;

        Arc arc = new Arc(tr);
        Trace.ExceptionMessage em = unprocessedFailures.remove(tr);
        if (em != null) {
            arc.setFailure(new Failure(em));
            if (firstFailureArc == null) {
                firstFailureArc = arc;
                firstFailureNum = tmpTraceEvents.size();
            }
        }

        unprocessedRawTransitions.put(tr, arc);
        
        // Each new transition also retries earlier ones whose states may have appeared since.
        processDeferredTransitions();

        tmpTraceEvents.add(arc);
    }

    protected void addState(com.galdafen.trace.structure.Trace.State st) {
        debugRawStatesNum++;
        getState(st);
    }

    /**
     * Walks up the parent chain to the nearest enclosing transition, assuming every ancestor is a
     * Node. A SerializationBlock met first makes the failure ignored, and reaching the root
     * without a transition makes it orphaned.
     */
    protected void addException(Trace.ExceptionMessage em) {
        boolean debug = this.debug && this.out != null;
        Object o = em;
        while (o != null && !(o instanceof Trace.Transition)) {
            if (o instanceof Trace.SerializationBlock) {
                if (debug) {
                    out.println("Failure ignored: line=" + em.getLine() 
                                + ", info='" + em.getInfo() 
                                + "', kind='" + em.getFailureKind() + "'");
                }
                return; // We should not consider failures from serialization blocks
            }
            o = ((Node) o).getParent();
        }
        if (o == null) {
            if (debug) {
                out.println("Adding orphaned exception '" + em.getInfo() 
                            + "' @line " + em.getLine());
            }
            orphanedFailures.add(em);
            return;
        }
        if (debug) {
            Trace.Transition transition = (Trace.Transition) o;
            out.println("Adding exception '" + em.getInfo() 
                        + "' @line " + em.getLine() 
                        + " for transition " + transition.getName() 
                        + " @line " + transition.getStartLine());
        }
        unprocessedFailures.put((Trace.Transition) o, em);
    }
    
    /**
     * Must be called before the analyzer parses the trace. The listener re-creates the per-trace
     * collections on start, routes elements as they are created, and on finish resolves states,
     * checks failures and freezes fullPath.
     */
    public void attachTo(TraceAnalyzer traceAnalyzer) {
        traceAnalyzer.addEventListener(new TraceAnalyzerEventListener() {
            @Override
            public void traceAnalysisStarted(Trace trace) {
                setScenarioName(null);
                tmpTraceEvents = new ArrayList<Arc>();
                unprocessedRawTransitions = new HashMap<Trace.Transition, Arc>();
                unprocessedFailures = new HashMap<Trace.Transition, Trace.ExceptionMessage>();
                orphanedFailures = new HashSet<Trace.ExceptionMessage>();
            }
            @Override
            public void elementCreated(Trace.StructuralElement el) {
                // Every handled element is checked for thread consistency before it is recorded.
                if (el instanceof Trace.Transition) {
                    checkTraceId(el);
                    addTransition((Trace.Transition) el);
                } else if (el instanceof Trace.State) {
                    checkTraceId(el);
                    addState((Trace.State) el);
                } else if (el instanceof Trace.ExceptionMessage) {
                    checkTraceId(el);
                    addException((Trace.ExceptionMessage) el);
                } else if (el instanceof Trace.Scenario) {
                    checkTraceId(el);
                    Trace.Scenario sc = (Trace.Scenario) el;
                    if (getScenarioName() != null) {
                        throw raiseParsetimeException(new IllegalStateException("Multiple scenarios in trace"));
                    }
                    setScenarioName(sc.getName());
                }
            }
            @Override
            public void traceAnalysisFinished(Trace trace) {
                // Transitions still missing a state at the end are resolved against a pseudo dummy
                // state. The dummy is not left in nameToState, so it is not counted among distinct
                // states later.
                setTraceName(trace.getDescription());
                processDeferredTransitions();
                if (!unprocessedRawTransitions.isEmpty()) {
                    State dummyState = new State("No state in trace");
                    dummyState.setPseudo(true);
                    nameToState.put(null, dummyState);
                    processDeferredTransitions(true, dummyState);
                    nameToState.remove(null);
                }
                // Unattached failures are fatal only when no failure was attached to any
                // transition. The debug listing orders failures by descending line, and two
                // failures on the same line compare equal, so only one of them is printed.
                if (firstFailureArc == null
                    && (!orphanedFailures.isEmpty() || !unprocessedFailures.isEmpty())) {
                    if (debug && out != null) {
                        SortedSet<Trace.ExceptionMessage> sortedOrphans = new TreeSet<Trace.ExceptionMessage>(new Comparator<Trace.ExceptionMessage>() {
                            @Override
                            public int compare(Trace.ExceptionMessage o1,
                                               Trace.ExceptionMessage o2) {
                                int line1 = o1.getLine();
                                int line2 = o2.getLine();
                                // We have newer failures first
                                return line2 - line1;
                            }
                        });
                        sortedOrphans.addAll(orphanedFailures);
                        sortedOrphans.addAll(unprocessedFailures.values());
                        for (Trace.ExceptionMessage em: sortedOrphans) {
                            out.println("Orphaned failure: line=" + em.getLine() 
                                        + ", info='" + em.getInfo() 
                                        + "', kind='" + em.getFailureKind() + "'");
                                
                        }
                    }
                    throw raiseParsetimeException(new IllegalStateException("Orphaned failures"));
                }
                // Keeps events up to and including the first failing call; e.g. firstFailureNum 3
                // with 7 events removes indexes 4 to 6 and leaves 4 events.
                if (firstFailureNum >= 0) {
                    if (tmpTraceEvents.size() != firstFailureNum + 1) {
                        // Reject stuff after first failure
                        tmpTraceEvents.subList(firstFailureNum + 1, tmpTraceEvents.size()).clear();
                    }
                }
                // Per-parse scratch state is released; fullPath is what analyze() works on.
                fullPath = tmpTraceEvents.toArray(new Arc[tmpTraceEvents.size()]);
                processedThread = null;
                tmpTraceEvents = null;
                unprocessedRawTransitions = null;
                unprocessedFailures = null;
                orphanedFailures = null;
            }
        });
    }
    
    /**
     * One signature per scenario method name, the longest argument list seen, filled in by
     * analyze().
     */
    protected Map<String, ScenarioMethodCall> signatures = new HashMap<String, ScenarioMethodCall>();
    
    protected Arc[] fullPath;
    /** 
     * Sequences of concrete scenario related transitions 
     * before breaking by arc reuse
     */
    protected List<Arc[]> pathes = new ArrayList<Arc[]>();
    
    /**
     * Report-only data: state components, and per-state back paths through the first entry arc and
     * through a breadth-first shortest path.
     */
    protected List<Collection<State>> debugCondensation = new ArrayList<Collection<State>>();
    protected Map<State, List<Arc>> debugFirstStraightPath = new HashMap<State, List<Arc>>();
    protected Map<State, List<Arc>> debugShortestPath = new HashMap<State, List<Arc>>();
    private int debugRawStatesNum;
    private int debugRawTransitionsNum;
    /**
     * Number of loops split off the trace; the remaining path has this index.
     */
    protected int maxPathNum;
    
    protected Map<String, State> nameToState = new HashMap<String, State>();
    
    /**
     * Returns the single State for a decoded name and creates it on first sight; a null trace
     * state yields null.
     */
    protected State getState(com.galdafen.trace.structure.Trace.State st) {
        if (st == null)
            return null;
        String name = decode(st.getValue());
        State state = nameToState.get(name);
        if (state == null) {
            state = new State(st);
            nameToState.put(name, state);
        }
        return state;
    }

    /**
     * Fixed, read-only names for pseudo states and pseudo calls, which are not of interest to the
     * user.
     */
    static Set<String> createDictionary(String[] elems) {
        return Collections.unmodifiableSet(
                new HashSet<String>(
                    Arrays.asList(elems)));
    }
    
    protected final static Collection<String> pseudoStateNames = createDictionary(
            new String[] {
                "start", "end"
            });
    protected final static Collection<String> pseudoTransNames = createDictionary(
            new String[] {
                "initialize", "finalize"
            });

    /**
     * Follows entry arcs backwards from n and builds the path front to back. It stops at a state
     * with no entry arc or null entry, at an arc with no start state, or when an arc repeats,
     * which keeps cyclic entry maps from looping forever.
     */
    static List<Arc> traverseBackPath(State n, 
                                      Map<State, Arc> entryArcs) {
        LinkedList<Arc> path = new LinkedList<Arc>();
        for (;;) {
            Arc inArc = entryArcs.get(n);
            if (inArc == null || inArc.startState == null || path.contains(inArc)) {
                break;
            }
            path.addFirst(inArc);
            n = inArc.startState;
        }
        return path;
    }
    
    /**
     * Copies the arcs to an array and stamps each shared Arc with pathNum, so the stamp is visible
     * through fullPath too.
     */
    static Arc[] dumpPath(List<Arc> path, int pathNum) {
        Arc[] p = path.toArray(new Arc[path.size()]);
        for (int i = 0; i < p.length; i++) {
            p[i].pathNum = pathNum;
        }
        return p;
    }
    
    public void analyze() {
        if (fullPath == null || fullPath.length == 0) {
            return; // No analysis needed
        }
        
        // The state before the first event serves as the root for appearance numbering and path
        // searches.
        State startState = fullPath[0].startState;

        Map<Object, Arc> firstTransitionArc = new HashMap<Object, Arc>();
        Map<Object, Arc> lastTransitionArc = new HashMap<Object, Arc>();
        Map<State, Arc> firstEntryArc = new HashMap<State, Arc>();
        Map<State, Arc> shortestEntryArc = new HashMap<State, Arc>();
        Set<State> allStates = new HashSet<State>(nameToState.values());
        
        // Mark pseudo-states
        for (State state: allStates) {
            // States named "start" or "end" are pseudo, and every other state is explicitly reset
            // to non-pseudo.
            state.setPseudo(pseudoStateNames.contains(state.name));
        }
            
        //
        // Now we want to filter pseudo-arcs out and check signature consistency
        //
        
        for (int i = 0; i < fullPath.length; i++) {
            Arc arc = fullPath[i];
            
            String callName = arc.call.name;

            arc.eventNum = i;
            
            arc.setPseudo(pseudoTransNames.contains(callName));
            
            if (arc.isPseudo()) {
                // Need no signature for pseudo-transient
                continue;
            }
            
            // We need to collect initial signatures
            ScenarioMethodCall signature = signatures.get(callName);
            // If the stored signature is a strict prefix of this call, this longer call replaces
            // it. If this call is a prefix of, or equal to, the stored one, it is kept. Any other
            // mismatch is an error. E.g. open(int fd), then open(int fd, int mode), then open(int
            // fd) leaves the two-argument signature.
            if (signature != null 
             && !signature.isSubSignatureOf(arc.call, true)) {
                if (!arc.call.isSubSignatureOf(signature, false)) {
                    throw new IllegalStateException(
                            "Different signatures encountered for scenario method " + callName 
                            + ": " + signature.getPureSignature() 
                            + " and " + arc.call.getPureSignature()
                            );
                }
                // Callee signature is a sub-signature for caller
                // so this is OK and will be handled later
            } else {
                signatures.put(callName, arc.call);
            }
        }

        //
        // Now all events are of type isPseudo or not
        // Let us filter out those pseudo-transitions that ended up to have no different signature
        //
        
        for (int i = 0; i < fullPath.length; i++) {
            Arc arc = fullPath[i];
            if (arc.isPseudo()) {
                continue; // Already processed
            }
            ScenarioMethodCall signature = signatures.get(arc.call.name);
            // Calls whose arguments are a strict prefix of the final signature become pseudo; the
            // arc whose call object was stored as the signature has an equal size, so it stays
            // non-pseudo.
            if (arc.call.isSubSignatureOf(signature, true)) {
                arc.setPseudo(true); // Do not need no method call in code
                continue;
            }
        }

        //
        // Now we should collect information about first and last appearance
        // of the state
        //
        
        if (out != null) {
            // Appearance k means the state is current after k events: the start state is 0, and
            // the end state of event i is i + 1. Self-loops add no transition or entry arc, but
            // they still update appearances.
            startState.lastAppearance = 0;
            startState.firstAppearance = 0;
            for (int i = 0; i < fullPath.length; i++) {
                Arc arc = fullPath[i];
                State arcStart = arc.startState;
                State arcEnd = arc.endState;
                if (arcStart != arcEnd) {
                    Object trans = pair(arcStart, arcEnd); 
                    if (!firstTransitionArc.containsKey(trans)) {
                        firstTransitionArc.put(trans, arc);
                    }
                    // Later occurrences overwrite earlier ones, so each (start, end) pair maps to
                    // its latest arc.
                    lastTransitionArc.put(trans, arc);
                    // In fact, entry state can cycle to itself without transition
                    if (arcStart != arcEnd && !firstEntryArc.containsKey(arcEnd)) {
                        firstEntryArc.put(arcEnd, arc);
                    }
                }
                arcEnd.lastAppearance = i + 1;
                if (arcEnd.firstAppearance < 0) {
                    arcEnd.firstAppearance = i + 1;
                }
            }
            for (Iterator<State> i = allStates.iterator(); i.hasNext(); ) {
                State n = i.next();
                // States never reached in fullPath are dropped from both the local set and
                // nameToState, so the report lists only visited states; the start state is kept
                // because its appearances were set to 0.
                if (n.lastAppearance < 0) { // Unused
                    i.remove();
                    nameToState.remove(n.name);
                }
            }
        }
    
        //
        // Now we should partition states into components with equal belonging
        // to some loops
        // Components can be found by intersections of trace appearance periods
        //
        
        if (out != null) {
            // Seeds a component with the earliest-appearing remaining state, then keeps adding
            // states whose open intervals between first and last appearance overlap any member.
            // E.g. A[0,5] and B[2,3] merge, while C[5,8] only touches A at 5 and starts its own
            // component.
            Set<State> rest = new HashSet<State>(allStates);
            while (!rest.isEmpty()) {
                int minNum = fullPath.length + 1;
                State stateFound = null;
                for (State n: rest) {
                    if (n.firstAppearance < minNum) {
                        stateFound = n;
                        minNum = n.firstAppearance;
                    }
                }
                List<State> thisComponent = new ArrayList<State>();
                thisComponent.add(stateFound);
                rest.remove(stateFound);
                for (int i = 0; i < thisComponent.size(); i++) {
                    State thisState = thisComponent.get(i);
                    for (Iterator<State> r = rest.iterator(); r.hasNext(); ) {
                        State thatState = r.next();
                        if (
                            thisState.lastAppearance <= thatState.firstAppearance
                            || thatState.lastAppearance <= thisState.firstAppearance
                        ) {
                            continue;
                        }
                        thisComponent.add(thatState);
                        r.remove();
                    }
                }
                debugCondensation.add(thisComponent);
            }
        }
        
        //
        // Now we should find paths (shortest with latest loops)
        // from starting state for each state
        //
        if (out != null) {
            // Construct initial front
            Set<State> thisLayer = Collections.singleton(startState);
            // Put everything in rest
            Set<State> rest = new HashSet<State>(allStates);
            rest.remove(startState);
            // Find shortest paths
            while (!thisLayer.isEmpty()) {
                Set<State> nextLayer = new HashSet<State>();
                for (State n1: thisLayer) {
                    for (Iterator<State> r = rest.iterator(); r.hasNext(); ) {
                        State n2 = r.next();
                        Object pair = pair(n1, n2);
                        Arc arc = lastTransitionArc.get(pair);
                        if (arc == null) {
                            continue;
                        }
                        shortestEntryArc.put(n2, arc);
                        nextLayer.add(n2);
                        r.remove();
                    }
                }
                thisLayer = nextLayer;
            }
        }
        
        //
        // Now we should collect resulting paths for debug output
        //
        
        if (out != null) {
            // Null entries for the start state make traverseBackPath stop there.
            shortestEntryArc.put(startState, null);
            firstEntryArc.put(startState, null);
    
            for (State n: allStates) {
                debugFirstStraightPath.put(n, traverseBackPath(n, firstEntryArc));
                debugShortestPath.put(n, traverseBackPath(n, shortestEntryArc));
            }
        }
        
        //
        // Now we should generate pathes for code
        //
        int pathNum = 0;
        List<Arc> currentPath = new ArrayList<Arc>();
        // After each event, if its end state is the start of an earlier arc still in currentPath,
        // that arc through the current one forms a loop. The loop is dumped under the next number
        // and cleared from currentPath through the subList view. E.g. s0→s1, s1→s2, s2→s1 yields
        // loop 0 = [s1→s2, s2→s1] and leaves [s0→s1].
        for (int i = 0; i < fullPath.length; i++) {
            currentPath.add(fullPath[i]);
            // The failing event is added before this check, so it ends the remaining path and is
            // never split into a loop.
            if (firstFailureArc == fullPath[i]) {
                // The path beyond failure is of no interest
                break;
            }
            State curState = fullPath[i].endState;
            for (int j = 0; j < currentPath.size(); j++) {
                Arc arc = currentPath.get(j);
                if (curState == arc.startState) {
                    List<Arc> newLoop = currentPath.subList(j, currentPath.size());
                    pathes.add(dumpPath(newLoop, pathNum++));
                    newLoop.clear();
                    break;
                }
            }
        }
        // Whatever was not split into loops becomes the last path, numbered maxPathNum.
        pathes.add(dumpPath(currentPath, pathNum));
        maxPathNum = pathNum;
    }

    /**
     * Writes the report in fixed sections: raw counts and first failure, signatures, states with
     * their debug paths, components, then loops and paths. It relies on analyze() having run
     * first.
     */
    public void outputResults() {
        if (out == null) {
            return;
        }

        {
            out.println("States in raw trace: " + debugRawStatesNum);
            out.println("Transitions in raw trace: " + debugRawTransitionsNum);
            // firstFailureNum equals the event number, because trimming only removed events after
            // it.
            if (firstFailureNum >= 0) {
                out.println("First failure happened in transition #" + firstFailureNum 
                            + ": " + firstFailureArc.getFailure().info);
            } else {
                out.println("There are no failures in processed trace.");
            }
            out.println();
        }
        
        {
            out.println("----- Analysis results -----");
            out.println("--- Scenario method signatures:");
            TreeSet<String> sigs = new TreeSet<String>();
            for (ScenarioMethodCall smc: signatures.values()) {
                sigs.add(smc.getPureSignature());
            }
            for (String s: sigs) {
                out.println(s);
            }
            out.println();
        }
        
        {
            out.println("--- Distinct states: " + nameToState.size());
            for (String stateName: new TreeSet<String>(nameToState.keySet())) {
                State state = nameToState.get(stateName);
                out.println("State: id = " + state.id 
                        + ", name = " + stateName 
                        + (state.isPseudo()? " /*pseudo*/" : ""));
                if (firstFailureArc != null && firstFailureArc.startState == state) {
                    out.println("*Failure call: " + firstFailureArc.generateInfoCall() 
                                + "(event #" + firstFailureNum + ")");
                }
                out.println(" First straight path found:");
                for (Arc arc: debugFirstStraightPath.getOrDefault(state, Collections.<Arc>emptyList())) {
                    out.println("  " + arc.generateInfoCall());
                }
                out.println(" Shortest path found:");
                for (Arc arc: debugShortestPath.getOrDefault(state, Collections.<Arc>emptyList())) {
                    out.println("  " + arc.generateInfoCall());
                }
            }
            out.println();
        }
        
        {
            out.println("--- Condensation: " + debugCondensation.size() + " components.");
            for (int i = 0; i < debugCondensation.size(); i++) {
                Collection<State> component = debugCondensation.get(i);
                int first = Integer.MAX_VALUE, last = -1;
                for (State n: component) {
                    if (n.firstAppearance < first) {
                        first = n.firstAppearance;
                    }
                    if (n.lastAppearance > last) {
                        last = n.lastAppearance;
                    }
                }
                out.println("Component #" + i + ": " + component);
                // The event that first reached a component's earliest state is fullPath[first-1],
                // since appearance k follows event k-1. The event after its last appearance is
                // fullPath[last], printed only if the component does not last to the end of the
                // trace.
                out.println(" Internal arcs: " + (last-first) 
                            + ", states: " + component.size());
                if (first > 0) {
                    out.println(" Entry arc: " + fullPath[first-1].generateInfoCall()
                                               + " (event #" + (first-1) + ")"
                                               + " from state \"" + fullPath[first-1].startState.name + "\""
                                               + " to state \"" + fullPath[first-1].endState.name + "\"");
                }
                if (last >= 0 && last < fullPath.length) {
                    out.println(" Exit arc: " + fullPath[last].generateInfoCall()
                                               + " (event #" + last + ")"
                                               + " from state \"" + fullPath[last].startState.name + "\""
                                               + " to state \"" + fullPath[last].endState.name + "\"");
                }
            }
            out.println();
        }
        
        {
            out.println("--- Pathes and loops: " + pathes.size());
            for (int i = 0; i < pathes.size(); i++) {
                Arc[] path = pathes.get(i);
                // Labels count down: with maxPathNum 1, loop 0 prints as #2 and the remaining path
                // as #1.
                out.println("Path #" + (maxPathNum - i + 1) + " is:");
                for (int j = 0; j < path.length; j++) {
                    out.println("  " + path[j].startState.generateInfoCall());
                    out.println("  " + path[j].generateInfoCall() 
                            + " // event #" + path[j].eventNum +
                              "");
                }
            }
        }
    }
    
    /**
     * Code generation is handed to CGenerator, which reads this generator's analysed state.
     */
    public void generateCode() {
        if (genCode == null) {
            return;
        }

        CGenerator cgen = new CGenerator(this, genCode);
        cgen.setPreprocessor(preprocessor);
        cgen.generate();
    }
    
    /**
     * Command-line interface to generator
     */
	public static void main(String[] args) throws TraceAnalyzerException, IOException {
	    if (args.length == 0) {
    		printHelp();
    		return;
        }
        boolean skipOut = false;
        boolean skipCode = false;
        boolean debugInfo = false;
        boolean preprocessor = false;
        for (int i = 0; i < args.length; i++) {
            if ("-noout".equals(args[i])) {
                skipOut = true;
            } else if ("-nocode".equals(args[i])) {
                skipCode = true;
            } else if ("-debug".equals(args[i])) {
                debugInfo = true;
            } else if ("-pp".equals(args[i])) {
                preprocessor = true;
            } else {
        		InputStream in = null;
        		PrintStream out = null;
        		PrintStream genCode = null;
        	    String scenarioName = new File(args[i]).getName();
        		TraceAnalyzer traceAnalyzer = new TraceAnalyzer();
        		ReplayGenerator generator = new ReplayGenerator();
        		try {
        		    if (!skipOut) {
        				out = new PrintStream(new FileOutputStream(args[i] + ".out"));
        				// Debug output is only switched on together with the report stream it
        				// writes to.
        				generator.setDebug(debugInfo);
        		    }
        		    if (!skipCode) {
        		        genCode = new PrintStream(new FileOutputStream(args[i] + "_scenario.c"));
        		    }
        		    
            	    generator.setPreprocessor(preprocessor);
	                
        			in = new FileInputStream(args[i]);
        			generator.setOut(out);
        			generator.setCodeOut(genCode);
        			generator.attachTo(traceAnalyzer);
            	    traceAnalyzer.analyze(in, scenarioName);
            	    // Parse-time errors stop processing before analysis even if the analyzer did
            	    // not propagate them.
            	    if (!generator.getParsetimeExceptions().isEmpty()) {
            	        throw new IllegalStateException("Parse-time errors encountered");
            	    }
            	    generator.analyze();
        			generator.outputResults();
        			generator.generateCode();
        		} catch (Throwable e) {
        		    List<RuntimeException> pte = generator.getParsetimeExceptions();
        		    if (!pte.isEmpty()) {
            	        for (Throwable e2: pte) {
            	            e2.printStackTrace(out == null? System.err : out);
            	        }
        		    } else {
                        e.printStackTrace(out == null? System.err : out);
        		    }
        		} finally {
        			try {
                        // The trace manager is shut down after every file, whether or not
                        // processing succeeded.
                        TraceManager.shutdown();
        			} catch (Throwable e) {
        				// shutdown failures are ignored
        			}
        		}
        		if (in != null) {
        		    in.close();
        		}
        		if (out != null) {
        		    out.close();
        		}
        		if (genCode != null) {
        		    genCode.close();
        		}
            }
        }
    }

    /**
     * Prints usage and the meaning of each flag to standard error; it is shown when no arguments
     * are given.
     */
    static void printHelp() {
		System.err.println("Usage: " 
			+ ReplayGenerator.class.getName()
			+ " [-noout | -debug] [-nocode] [-pp] tracenames");
		System.err.println("Parameters:");
        System.err.println("  -noout\tTo skip generation of trace analysis");
        System.err.println("  -debug\tTo produce debug output along with analysis");
        System.err.println("  -nocode\tTo skip generation of C-code");
        System.err.println("  -pp\t\tTo generate preprocessor checks instead of code checks");
		System.err.println("  tracenames\tNames of trace files");
    }

}
