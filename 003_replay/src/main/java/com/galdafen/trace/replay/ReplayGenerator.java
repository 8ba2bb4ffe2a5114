/*
 * Builds a replay model from one parsed execution trace and reports on it. attachTo registers a
 * TraceAnalyzer listener that turns each transition into an Arc and each trace state into a shared
 * State keyed by decoded name. The listener attaches failure messages to their enclosing
 * transitions, rejects multi-threaded traces and repeated scenarios, and cuts the event list after
 * the first failing arc to form fullPath. After parsing, analyze() picks one call signature per
 * method, marks pseudo events and splits fullPath into loops. outputResults() then prints
 * diagnostics, and generateCode() passes this object to CGenerator; main runs these steps in that
 * order for each trace file.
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

	private PrintStream out; // PrintStream for diagnostics
	private PrintStream genCode; // PrintStream for C code generation

	private boolean debug;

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

	private boolean preprocessor;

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

	protected String traceName;

	/**
	 * Drops only the last extension and then maps dots and dashes to underscores, e.g.
	 * "run-1.trace.xml" becomes "run-1.trace" and then "run_1_trace"; a null name gives "" and a
	 * name whose only dot is at index 0 keeps it and turns it into "_".
	 */
	public void setTraceName(String s) {
		if (s == null)
			s = "";
		int idx = s.lastIndexOf('.');
		if (idx > 0)
			s = s.substring(0, idx);
		s = s.replace('.', '_').replace('-', '_');
		traceName = s;
	}

	public String getTraceName() {
		return traceName;
	}

	protected String scenarioName;

	public void setScenarioName(String s) {
		scenarioName = s;
	}

	public String getScenarioName() {
		return scenarioName;
	}

	/**
	 * One argument of a recorded call, copied from a Trace.Value with its value XML-decoded;
	 * equals compares name, type and value, while signatureEquals ignores the value.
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
			name = val.getName();
			type = val.getType();
			value = decode(val.getValue());
		}

		/**
		 * Produces text such as "int count=5", with no spaces around '=' and the decoded value
		 * inserted as is.
		 */
		public String generateInfoCall() {
			return type + ' ' + name + '=' + value;
		}

		public boolean signatureEquals(CallParam cp) {
			return equal(name, cp.name) && equal(type, cp.type);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof CallParam))
				return false;
			CallParam cp = (CallParam) o;
			return equal(name, cp.name) && equal(type, cp.type) && equal(value, cp.value);
		}

		@Override
		public int hashCode() {
			// Sums null-tolerant hashes of the same three fields that equals compares, so equal
			// parameters hash alike.
			return hash(name) + hash(type) + hash(value);
		}
	}

	protected class ScenarioMethodCall {
		public String name;
		public List<CallParam> callParams = new ArrayList<CallParam>();

		public ScenarioMethodCall() {
		}

		public ScenarioMethodCall(Trace.Transition tr) {
			fillWith(tr);
		}

		/**
		 * Only Trace.Value children become parameters, in child order; any other child of the
		 * transition is skipped, and earlier parameters are cleared first so the object can be
		 * refilled.
		 */
		public void fillWith(Trace.Transition tr) {
			name = tr.getName();
			callParams.clear();
			for (Object o : tr.getChildren()) {
				if (o instanceof Trace.Value) {
					Trace.Value val = (Trace.Value) o;
					callParams.add(new CallParam(val));
				}
			}
		}

		/**
		 * Types and names without values, e.g. "send(int len, char* buf)"; analyze uses this text
		 * for conflict messages and outputResults for the sorted signature list.
		 */
		public String getPureSignature() {
			final StringBuilder sb = new StringBuilder();
			sb.append(name).append('(');
			for (int i = 0; i < callParams.size(); i++) {
				if (i > 0)
					sb.append(", ");
				CallParam cp = callParams.get(i);
				sb.append(cp.type + ' ' + cp.name);
			}
			sb.append(')');
			return sb.toString();
		}

		public String generateInfoCall() {
			final StringBuilder sb = new StringBuilder();
			sb.append("call__").append(name).append('(');
			for (int i = 0; i < callParams.size(); i++) {
				CallParam cp = callParams.get(i);
				if (i > 0)
					sb.append(", ");
				sb.append(cp.generateInfoCall());
			}
			sb.append(')');
			return sb.toString();
		}

		/**
		 * True when this call's parameters are a name-and-type prefix of smc's. With strict set,
		 * smc must also have more parameters: f(int a) against f(int a, int b) gives true either
		 * way, while f(int a) against f(int a) gives false when strict and true otherwise. A call
		 * with no parameters is a prefix of any call.
		 */
		public boolean isSubSignatureOf(ScenarioMethodCall smc, boolean strict) {
			int s1 = callParams.size();
			int s2 = smc.callParams.size();
			if (s1 > s2 || (strict && s1 == s2))
				return false;
			for (int i = 0; i < s1; i++) {
				CallParam cp1 = callParams.get(i);
				CallParam cp2 = smc.callParams.get(i);
				if (!cp1.signatureEquals(cp2))
					return false;
			}
			return true;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (!(o instanceof ScenarioMethodCall))
				return false;
			ScenarioMethodCall smc = (ScenarioMethodCall) o;
			if (!equal(name, smc.name))
				return false;
			// List equality goes through CallParam.equals, so two calls differing only in an
			// argument value are not equal.
			if (!equal(callParams, smc.callParams))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			return hash(name) + hash(callParams);
		}
	}

	protected class Failure {
		public String info;
		public String kind;

		public Failure() {
		}

		/**
		 * Copies only the info text and failure kind out of the trace message.
		 */
		public Failure(Trace.ExceptionMessage em) {
			info = em.getInfo();
			kind = em.getFailureKind();
		}
	}

	protected abstract class TraceEvent {

		Failure failure = null; // not null if a failure occurred at that
								// event
		boolean isPseudo = false; // true for pseudo events like init/finish

		public Failure getFailure() {
			return failure;
		}

		public void setFailure(Failure f) {
			failure = f;
		}

		public boolean isPseudo() {
			return isPseudo;
		}

		public void setPseudo(boolean isPseudo) {
			this.isPseudo = isPseudo;
		}
	}

	/**
	 * One occurrence of a transition in the trace; startState and endState stay null until
	 * processDeferredTransitions resolves them.
	 */
	protected class Arc extends TraceEvent {
		public ScenarioMethodCall call = new ScenarioMethodCall();
		public State startState;
		public State endState;
		public int eventNum; // only for diagnostics
		public int pathNum; // only for diagnostics

		public Arc() {
			super();
		}

		public Arc(Trace.Transition tr) {
			super();
			fillWith(tr);
		}

		public void fillWith(Trace.Transition tr) {
			call.fillWith(tr);
		}

		public String generateInfoCall() {
			return call.generateInfoCall();
		}
	}

	protected class State extends TraceEvent {
		public String name;
		public int id = 0;
		/**
		 * The start state of fullPath gets 0 and a state reached by fullPath[i] gets i + 1, e.g. a
		 * state first entered by fullPath[3] has firstAppearance 4; -1 means it was never reached.
		 */
		public int firstAppearance = -1; // in Arcs (event# + 1)
		public int lastAppearance = -1; // in Arcs (event# + 1)

		public State(String name) {
			super();
			this.name = name;
		}

		public State(Trace.State st) {
			super();
			fillWith(st);
		}

		/**
		 * The id is the trace identifier plus one, so identifier "0" gives id 1; a non-numeric
		 * identifier leaves id at 0 without an error.
		 */
		public void fillWith(Trace.State st) {
			name = decode(st.getValue());
			try {
				id = Integer.parseInt(st.getIdentifier()) + 1;
			} catch (NumberFormatException e) {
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
	 * State names and parameter values are compared and printed in this decoded form, so escaped
	 * and unescaped spellings of one name map to one State.
	 */
	static String decode(String s) {
		return Utils.decodeXML(s, true);
	}

	static boolean equal(Object o1, Object o2) {
		if (o1 == o2)
			return true;
		if (o1 == null || o2 == null)
			return false;
		return o1.equals(o2);
	}

	static int hash(Object o) {
		if (o == null)
			return 0;
		return o.hashCode();
	}

	/**
	 * A two-element list used as a map key for a (start, end) state pair. ArrayList equality
	 * compares elements in order, and State does not override equals, so keys match only for the
	 * same two State objects in the same order.
	 */
	static Object pair(Object o1, Object o2) {
		ArrayList<Object> l = new ArrayList<Object>(2);
		l.add(o1);
		l.add(o2);
		return l;
	}

	/**
	 * Kept so that main can report parse errors after analysis, whatever the analyzer does with
	 * the exception thrown from inside the listener.
	 */
	private List<RuntimeException> parsetimeExceptions = new ArrayList<RuntimeException>();
	private Trace.Thread processedThread = null;

	protected List<RuntimeException> getParsetimeExceptions() {
		return parsetimeExceptions;
	}

	/**
	 * Records the exception and then throws it; the declared return type lets callers write "throw
	 * raiseParsetimeException(...)", so the compiler treats the call site as ending the branch.
	 */
	protected RuntimeException raiseParsetimeException(RuntimeException e) throws RuntimeException {
		parsetimeExceptions.add(e);
		throw e;
	}

	/**
	 * The first element that carries a thread fixes processedThread, and later elements must carry
	 * the same thread object (compared by identity). Elements without a thread are not checked.
	 * traceAnalysisFinished clears processedThread for the next trace.
	 */
	protected void checkTraceId(Trace.StructuralElement el) throws IllegalStateException {
		final Trace.Thread currentThread = el.getTraceThread();
		if (currentThread == null) {
			// No thread information, skip the check
			return;
		}
		if (processedThread == null) {
			processedThread = currentThread;
		} else {
			if (processedThread != currentThread) {
				throw raiseParsetimeException(new IllegalStateException("Multi-threaded traces not supported"));
			}
		}
	}

	/**
	 * These four collections live only between traceAnalysisStarted and traceAnalysisFinished,
	 * which creates them and then drops them.
	 */
	private List<Arc> tmpTraceEvents;
	private Map<Trace.Transition, Arc> unprocessedRawTransitions;
	private Map<Trace.Transition, Trace.ExceptionMessage> unprocessedFailures;
	private Set<Trace.ExceptionMessage> orphanedFailures;

	protected void processDeferredTransitions() {
		processDeferredTransitions(false, null);
	}

	/**
	 * Create arcs for transitions which were previously network-started or not
	 * network-ended
	 * 
	 * @param force
	 *            If false, only processes those transitions which are network
	 *            ended (startState and endState are both non-null). If true,
	 *            processes all events
	 * @param dummyState
	 *            Used as startState and/or endState of the resulting
	 *            transitions where the corresponding trace state is missing
	 */
	protected void processDeferredTransitions(boolean force, State dummyState) {
		// Removes entries through the iterator, so the map can shrink while it is being scanned.
		Iterator<Map.Entry<Trace.Transition, Arc>> i = unprocessedRawTransitions.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<Trace.Transition, Arc> e = i.next();
			Trace.Transition tr = e.getKey();
			Trace.State startState = tr.getStartState();
			Trace.State endState = tr.getEndState();
			// A transition may be created before its start or end state is known. Its arc waits in
			// the map until both are set, is rechecked on each new transition, and is forced
			// through at the end of the trace.
			if ((startState != null && endState != null) || force) {
				Arc arc = e.getValue();
				// getState returns the shared State for the decoded name, so arcs touching the
				// same named state point at one object.
				arc.startState = startState != null ? getState(startState) : dummyState;
				arc.endState = endState != null ? getState(endState) : dummyState;
				i.remove();
			}
		}
	}

	/**
	 * Only a failure already registered for tr is attached here. A failure registered later stays
	 * in unprocessedFailures, and if no failure arc exists by the end of the trace it triggers the
	 * orphaned-failures error.
	 */
	protected void addTransition(Trace.Transition tr) {
		debugRawTransitionsNum++;
		Arc arc = new Arc(tr);
		Trace.ExceptionMessage em = unprocessedFailures.remove(tr);
		if (em != null) {
			arc.setFailure(new Failure(em));
			if (firstFailureArc == null) {
				firstFailureArc = arc;
				// The size before the add equals this arc's index in fullPath, since events are
				// appended in order and the later truncation keeps the prefix.
				firstFailureNum = tmpTraceEvents.size();
			}
		}
		unprocessedRawTransitions.put(tr, arc);
		// Reprocessing runs before the arc is appended, so the new arc and any older pending arcs
		// get their states if both are now known.
		processDeferredTransitions();
		tmpTraceEvents.add(arc);
	}

	protected void addState(Trace.State st) {
		debugRawStatesNum++;
		getState(st);
	}

	/**
	 * Walks up the parent chain from the message. A SerializationBlock ancestor seen before any
	 * transition drops the message. The nearest Transition ancestor becomes its anchor, and
	 * reaching the root without one makes the message orphaned.
	 */
	protected void addException(Trace.ExceptionMessage em) {
		final boolean debug = this.debug && out != null;
		Object o;
		for (o = em; o != null; o = ((Node) o).getParent()) {
			if (o instanceof Trace.SerializationBlock) {
				if (debug)
					out.println("Failure ignored: line=" + em.getLine() + ", info='" + em.getInfo() + "', kind='"
							+ em.getFailureKind() + "'");
				return;
			}
			if (o instanceof Trace.Transition)
				break;
		}
		if (o == null) {
			if (debug)
				out.println("Adding orphaned exception '" + em.getInfo() + "' (line " + em.getLine() + ")");
			orphanedFailures.add(em);
		} else {
			if (debug) {
				final Trace.Transition transition = (Trace.Transition) o;
				out.println("Adding exception '" + em.getInfo() + "' @line " + em.getLine() + " for transition "
						+ transition.getName() + " @line " + transition.getStartLine());
			}
			unprocessedFailures.put((Trace.Transition) o, em);
		}
	}

	/**
	 * Register as TraceAnalyzer listener
	 */
	public void attachTo(TraceAnalyzer traceAnalyzer) {
		traceAnalyzer.addEventListener(new TraceAnalyzerEventListener() {

			@SuppressWarnings("synthetic-access")
			public void traceAnalysisStarted(Trace trace) {
				// Reset all data
				setScenarioName(null);
				// Only the scenario name and the temporary collections are reset here; states,
				// signatures and first-failure fields keep whatever earlier runs left in them.
				tmpTraceEvents = new ArrayList<Arc>();
				unprocessedRawTransitions = new HashMap<Trace.Transition, Arc>();
				unprocessedFailures = new HashMap<Trace.Transition, Trace.ExceptionMessage>();
				orphanedFailures = new HashSet<Trace.ExceptionMessage>();
			}

			@SuppressWarnings("synthetic-access")
			public void elementCreated(Trace.StructuralElement el) {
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
					final Trace.Scenario sc = (Trace.Scenario) el;
					// A trace may hold one Scenario element; a second one becomes a parse-time
					// error.
					if (getScenarioName() != null)
						throw raiseParsetimeException(new IllegalStateException("Multiple scenarios in trace"));
					setScenarioName(sc.getName());
				}
			}

			@SuppressWarnings("synthetic-access")
			public void traceAnalysisFinished(Trace trace) {
				setTraceName(trace.getDescription());
				processDeferredTransitions();
				if (!unprocessedRawTransitions.isEmpty()) {
					// Handle traces with invalid/unvisualized network
					// information
					final State dummyState = new State("No state in trace");
					dummyState.setPseudo(true);
					nameToState.put(null, dummyState);
					processDeferredTransitions(true, dummyState);
					nameToState.remove(null);
				}
				// Unanchored failures are an error only when no arc received a failure; once a
				// failure arc exists, leftover messages are ignored.
				if (firstFailureArc == null
						&& (!orphanedFailures.isEmpty() || !unprocessedFailures.isEmpty())) {
					// Failures lack anchor transitions, consider them
					// as parse-time problems
					if (debug && out != null) {
						final SortedSet<Trace.ExceptionMessage> sortedOrphans = new TreeSet<Trace.ExceptionMessage>(
								new Comparator<Trace.ExceptionMessage>() {

									// Orders by descending line number; the TreeSet treats
									// messages on the same line as duplicates, so only one of them
									// is printed.
									public int compare(Trace.ExceptionMessage o1, Trace.ExceptionMessage o2) {
										final int line1 = o1.getLine();
										final int line2 = o2.getLine();
										return line2 - line1;
									}

								});
						sortedOrphans.addAll(orphanedFailures);
						sortedOrphans.addAll(unprocessedFailures.values());
						for (Trace.ExceptionMessage em : sortedOrphans) {
							out.println("Orphaned failure: line=" + em.getLine() + ", info='" + em.getInfo()
									+ "', kind='" + em.getFailureKind() + "'");
						}
					}
					throw raiseParsetimeException(new IllegalStateException("Orphaned failures"));
				}
				// Keeps events up to and including the first failure, e.g. with firstFailureNum 3
				// and 10 events, indices 4 to 9 are removed.
				if (firstFailureNum >= 0 && tmpTraceEvents.size() != firstFailureNum + 1)
					tmpTraceEvents.subList(firstFailureNum + 1, tmpTraceEvents.size()).clear();
				fullPath = tmpTraceEvents.toArray(new Arc[tmpTraceEvents.size()]);
				// No more parse exceptions can be generated
				processedThread = null; // reset to allow one observer for
										// multiple traces
				// Free all temporary data structures
				tmpTraceEvents = null;
				unprocessedRawTransitions = null;
				unprocessedFailures = null;
				orphanedFailures = null;
			}
		});
	}

	/**
	 * The winning call per method name, i.e. the one with the longest parameter list seen among
	 * compatible calls.
	 */
	protected Map<String, ScenarioMethodCall> signatures = new HashMap<String, ScenarioMethodCall>();
	protected Arc[] fullPath;
	protected Arc firstFailureArc;
	protected int firstFailureNum = -1;
	protected List<Arc[]> pathes = new ArrayList<Arc[]>();

	protected List<Collection<State>> debugCondensation = new ArrayList<Collection<State>>();
	protected Map<State, List<Arc>> debugFirstStraightPath = new HashMap<ReplayGenerator.State, List<Arc>>();
	protected Map<State, List<Arc>> debugShortestPath = new HashMap<ReplayGenerator.State, List<Arc>>();
	private int debugRawStatesNum;
	private int debugRawTransitionsNum;
	protected int maxPathNum;

	/**
	 * States keyed by decoded name; two trace states with the same name but different identifiers
	 * merge into the first one created, which keeps that one's id.
	 */
	protected Map<String, State> nameToState = new HashMap<String, ReplayGenerator.State>();

	protected State getState(Trace.State st) {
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

	static Set<String> createDictionary(String[] elems) {
		return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(elems)));
	}

	/**
	 * Names that mark states and transitions as pseudo events; analyze excludes pseudo transitions
	 * from signature selection.
	 */
	protected final static Collection<String> pseudoStateNames = createDictionary(new String[] { "start", "end" });
	protected final static Collection<String> pseudoTransNames = createDictionary(new String[] { "initialize",
			"finalize" });

	/**
	 * Builds the path leading to n by following entry arcs backwards
	 */
	static List<Arc> traverseBackPath(State n, final Map<State, Arc> entryArcs) {
		final LinkedList<Arc> path = new LinkedList<Arc>();
		while (true) {
			final Arc inArc = entryArcs.get(n);
			if (inArc == null || inArc.startState == null)
				break;
			if (path.contains(inArc)) {
				// Entrance to itself - theoretically impossible
				break;
			}
			path.addFirst(inArc);
			n = inArc.startState;
		}
		return path;
	}

	/**
	 * Tags every arc with its path number for the diagnostics and returns them as an array in path
	 * order.
	 */
	static Arc[] dumpPath(List<Arc> path, int pathNum) {
		final Arc[] p = path.toArray(new Arc[path.size()]);
		for (int i = 0; i < p.length; i++)
			p[i].pathNum = pathNum;
		return p;
	}

	/**
	 * Needs fullPath from traceAnalysisFinished; if it is missing or empty, nothing is computed
	 * and signatures and pathes stay empty.
	 */
	public void analyze() {
		if (fullPath == null || fullPath.length == 0)
			return;
		final State startState = fullPath[0].startState;
		final Map<Object, Arc> firstTransitionArc = new HashMap<Object, Arc>();
		final Map<Object, Arc> lastTransitionArc = new HashMap<Object, Arc>();
		final Map<State, Arc> firstEntryArc = new HashMap<ReplayGenerator.State, Arc>();
		final Map<State, Arc> shortestEntryArc = new HashMap<ReplayGenerator.State, Arc>();
		final Set<State> allStates = new HashSet<ReplayGenerator.State>(nameToState.values());
		//
		// Discrimination between pseudo states and non-pseudo states
		for (State state : allStates)
			state.setPseudo(pseudoStateNames.contains(state.name));
		//
		// Discrimination between pseudo transitions and non-pseudo transitions,
		// fill in call signatures and check them
		for (int i = 0; i < fullPath.length; i++) {
			final Arc arc = fullPath[i];
			final String callName = arc.call.name;
			arc.eventNum = i;
			arc.setPseudo(pseudoTransNames.contains(callName));
			if (arc.isPseudo())
				continue;
			final ScenarioMethodCall signature = signatures.get(callName);
			// The first call of a name wins, and a later call that strictly extends the winner
			// replaces it. A call that is a prefix of the winner is accepted, and anything else is
			// a conflict. E.g. f(int a), then f(int a, int b) replaces it, then f(int a) is
			// accepted, and f(char c) throws.
			if (signature == null || signature.isSubSignatureOf(arc.call, true)) {
				signatures.put(callName, arc.call);
				continue;
			}
			if (arc.call.isSubSignatureOf(signature, false))
				continue;
			throw new IllegalStateException("Different signatures encountered for scenario method " + callName + ": "
					+ signature.getPureSignature() + " and " + arc.call.getPureSignature());
		}
		//
		// Mark as pseudo all parametrized transitions which lost in signature
		// battle
		for (int i = 0; i < fullPath.length; i++) {
			final Arc arc = fullPath[i];
			if (arc.isPseudo())
				continue;
			final ScenarioMethodCall signature = signatures.get(arc.call.name);
			// Calls strictly shorter than the final winner become pseudo, so only calls with the
			// full parameter list count as real method calls.
			if (arc.call.isSubSignatureOf(signature, true)) {
				// Shorter than the winning signature
				arc.setPseudo(true);
			}
		}
		//
		// Fill in appearance order and transition maps
		if (out != null) {
			startState.lastAppearance = 0;
			startState.firstAppearance = 0;
			for (int i = 0; i < fullPath.length; i++) {
				final Arc arc = fullPath[i];
				final State arcStart = arc.startState;
				final State arcEnd = arc.endState;
				// Self-loops are kept out of the transition and entry maps; a state change is
				// needed to record a transition.
				if (arcStart != arcEnd) {
					final Object trans = pair(arcStart, arcEnd);
					if (!firstTransitionArc.containsKey(trans))
						firstTransitionArc.put(trans, arc);
					lastTransitionArc.put(trans, arc);
					if (arcStart != arcEnd && !firstEntryArc.containsKey(arcEnd))
						firstEntryArc.put(arcEnd, arc);
				}
				arcEnd.lastAppearance = i + 1;
				if (arcEnd.firstAppearance < 0)
					arcEnd.firstAppearance = i + 1;
			}
			Iterator<State> i = allStates.iterator();
			while (i.hasNext()) {
				State n = i.next();
				// Drops states no arc ends in and that are not the start state, e.g. states seen
				// only through addState, from both the local set and nameToState.
				if (n.lastAppearance < 0) {
					i.remove();
					nameToState.remove(n.name);
				}
			}
		}
		//
		// Strongly connected components. Now it serves no meaningful purpose
		// and only for debug output...
		if (out != null) {
			// Groups states whose appearance intervals overlap, seeding each group with the
			// earliest remaining state. E.g. A spanning 0..5 and B spanning 2..8 join, while C at
			// 9..9 forms its own group. The comparisons are strict, so intervals that only touch
			// stay apart.
			final Set<State> restOfStates = new HashSet<State>(allStates);
			while (!restOfStates.isEmpty()) {
				// No appearance number exceeds fullPath.length, so this bound is above every
				// candidate.
				int minNum = fullPath.length + 1;
				State stateFound = null;
				for (State n : restOfStates) {
					if (n.firstAppearance < minNum) {
						stateFound = n;
						minNum = n.firstAppearance;
					}
				}
				final List<State> thisComponent = new ArrayList<ReplayGenerator.State>();
				thisComponent.add(stateFound);
				restOfStates.remove(stateFound);
				for (int i = 0; i < thisComponent.size(); i++) {
					State thisState = thisComponent.get(i);
					final Iterator<State> j = restOfStates.iterator();
					while (j.hasNext()) {
						final State thatState = j.next();
						if (thisState.lastAppearance > thatState.firstAppearance
								&& thatState.lastAppearance > thisState.firstAppearance) {
							thisComponent.add(thatState);
							j.remove();
						}
					}
				}
				debugCondensation.add(thisComponent);
			}
		}
		//
		// Construct shortest pathes to every node
		if (out != null) {
			// Breadth-first layers from the start state over recorded transitions. A state takes
			// its entry arc from the first layer that reaches it, using the last arc seen for that
			// state pair, which gives each state a fewest-hops path.
			Set<State> nextLayer, thisLayer = Collections.singleton(startState);
			while (!thisLayer.isEmpty()) {
				nextLayer = new HashSet<ReplayGenerator.State>();
				for (State n1 : thisLayer) {
					STOP: for (State n2 : allStates) {
						if (n2 == startState || shortestEntryArc.containsKey(n2))
							continue STOP;
						final Object pair = pair(n1, n2);
						final Arc arc = lastTransitionArc.get(pair);
						if (arc == null)
							continue STOP;
						shortestEntryArc.put(n2, arc);
						nextLayer.add(n2);
					}
				}
				thisLayer = nextLayer;
			}
		}
		if (out != null) {
			// Terminal marks for startState
			shortestEntryArc.put(startState, null);
			firstEntryArc.put(startState, null);
			for (State n : allStates) {
				debugFirstStraightPath.put(n, traverseBackPath(n, firstEntryArc));
				debugShortestPath.put(n, traverseBackPath(n, shortestEntryArc));
			}
		}
		//
		// Simplified analysis: split the trace into loops, stopping at the
		// first failure
		int pathNum = 0;
		List<Arc> currentPath = new ArrayList<Arc>();
		// Arcs are appended one at a time, and scanning stops after the first failure arc. When an
		// arc ends in the start state of an arc already in currentPath, that suffix becomes a
		// loop. E.g. A->B, B->C, C->B: the third arc returns to B, so [B->C, C->B] becomes path 0
		// and currentPath is left as [A->B].
		STOP: for (int i = 0;; i++) {
			if (i >= fullPath.length)
				break STOP;
			currentPath.add(fullPath[i]);
			if (firstFailureArc == fullPath[i])
				break STOP;
			State curState = fullPath[i].endState;
			for (int j = 0; j < currentPath.size(); j++) {
				Arc arc = currentPath.get(j);
				if (curState == arc.startState) {
					// loop was found
					final List<Arc> newLoop = currentPath.subList(j, currentPath.size());
					pathes.add(dumpPath(newLoop, pathNum++));
					// The subList is a view, so clearing it removes the loop's arcs from
					// currentPath itself.
					newLoop.clear();
					continue STOP;
				}
			}
		}
		// The remaining arcs, possibly none, form the last path, numbered with the count of loops
		// found; that count is kept in maxPathNum.
		pathes.add(dumpPath(currentPath, pathNum));
		maxPathNum = pathNum;
	}

	public void outputResults() {
		if (out == null)
			return;
		out.println("States in raw trace: " + debugRawStatesNum);
		out.println("Transitions in raw trace: " + debugRawTransitionsNum);
		// firstFailureNum is the failing arc's index in fullPath.
		if (firstFailureNum >= 0)
			out.println("First failure happened in transition #" + firstFailureNum + ": "
					+ firstFailureArc.getFailure().info);
		else
			out.println("There are no failures in processed trace.");

		out.println();
		out.println("----- Analysis results -----");

		//
		// Output signatures
		out.println("--- Scenario method signatures:");
		final TreeSet<String> sigs = new TreeSet<String>();
		for (ScenarioMethodCall smc : signatures.values())
			sigs.add(smc.getPureSignature());
		for (String s : sigs)
			out.println(s);
		out.println();

		//
		// Output states
		out.println("--- Distinct states: " + nameToState.size());
		for (String stateName : new TreeSet<String>(nameToState.keySet())) {
			State state = nameToState.get(stateName);
			out.println("State: id = " + state.id + ", name = " + stateName + (state.isPseudo() ? " /*pseudo*/" : ""));
			if (firstFailureArc != null && firstFailureArc.startState == state)
				out.println("*Failure call: " + firstFailureArc.generateInfoCall() + "(event #" + firstFailureNum + ")");
			out.println(" First straight path found:");
			// States missing from the debug maps print empty path lists instead of failing.
			for (Arc arc : debugFirstStraightPath.getOrDefault(state, Collections.<Arc>emptyList())) {
				out.println("  " + arc.generateInfoCall());
			}
			out.println(" Shortest path found:");
			for (Arc arc : debugShortestPath.getOrDefault(state, Collections.<Arc>emptyList())) {
				out.println("  " + arc.generateInfoCall());
			}
		}

		out.println();
		out.println("--- Condensation: " + debugCondensation.size() + " components.");
		for (int i = 0; i < debugCondensation.size(); i++) {
			final Collection<State> component = debugCondensation.get(i);
			// Find incoming and outgoing arcs
			int first = Integer.MAX_VALUE; // first appearance number of the
											// component
			int last = -1; // last appearance number of the component
			for (State n : component) {
				if (n.firstAppearance < first)
					first = n.firstAppearance;
				if (n.lastAppearance > last)
					last = n.lastAppearance;
			}
			out.println("Component #" + i + ": " + component);
			out.println(" Internal arcs: " + (last - first) + ", states: " + component.size());
			if (first > 0) {
				out.println(" Entry arc: " + fullPath[first - 1].generateInfoCall() + " (event #" + (first - 1) + ")"
						+ " from state \"" + fullPath[first - 1].startState.name + "\" to state \""
						+ fullPath[first - 1].endState.name + "\"");
			}
			if (last >= 0 && last < fullPath.length) {
				out.println(" Exit arc: " + fullPath[last].generateInfoCall() + " (event #" + (last) + ")"
						+ " from state \"" + fullPath[last].startState.name + "\" to state \"" + fullPath[last].endState.name + "\"");
			}
		}

		out.println();
		out.println("--- Pathes and loops: " + pathes.size());
		for (int i = 0; i < pathes.size(); i++) {
			final Arc[] path = pathes.get(i);
			// Paths are printed in reverse number order: with maxPathNum 2 there are three paths,
			// printed as #3, #2 and #1.
			out.println("Path #" + (maxPathNum - i + 1) + " is:");
			for (int j = 0; j < path.length; j++) {
				out.println("  " + path[j].startState.generateInfoCall());
				out.println("  " + path[j].generateInfoCall() + " // event #" + path[j].eventNum);
			}
		}
	}

	/**
	 * CGenerator reads the model built by analyze through this object, so it must run after
	 * analyze.
	 */
	public void generateCode() {
		if (genCode == null)
			return;
		CGenerator cgen = new CGenerator(this, genCode);
		cgen.setPreprocessor(preprocessor);
		cgen.generate();
	}

	public static void main(String[] args) throws TraceAnalyzerException, IOException {
		if (args.length == 0) {
			printHelp();
			return;
		}
		boolean skipOut = false;
		boolean skipCode = false;
		boolean debugInfo = false;
		boolean preprocessor = false;
		for (int i = 0; i < args.length; i++)
			if ("-noout".equals(args[i]))
				skipOut = true;
			else if ("-nocode".equals(args[i]))
				skipCode = true;
			else if ("-debug".equals(args[i]))
				debugInfo = true;
			else if ("-pp".equals(args[i]))
				preprocessor = true;
			else {

				InputStream in = null;
				PrintStream out = null;
				PrintStream genCode = null;
				String scenarioName = new File(args[i]).getName();

				final TraceAnalyzer traceAnalyzer = new TraceAnalyzer();
				final ReplayGenerator generator = new ReplayGenerator();

				try {
					if (!skipOut) {
						final String fileName = args[i] + ".out";
						out = new PrintStream(new FileOutputStream(fileName));
						generator.setDebug(debugInfo);
					}
					if (!skipCode) {
						final String fileName = args[i] + "_scenario.c";
						genCode = new PrintStream(new FileOutputStream(fileName));
					}
					generator.setPreprocessor(preprocessor);
					in = new FileInputStream(args[i]);
					generator.setOut(out);
					generator.setCodeOut(genCode);
					generator.attachTo(traceAnalyzer);
					traceAnalyzer.analyze(in, scenarioName);
					// Errors raised inside the listener are recorded as well as thrown, so they
					// are checked here even if the analyzer returns normally.
					if (!generator.getParsetimeExceptions().isEmpty())
						throw new IllegalStateException("Parse-time errors encountered");
					generator.analyze();
					generator.outputResults();
					generator.generateCode();
				} catch (Throwable e) {
					// Recorded parse-time errors are printed in place of the caught exception,
					// which may only wrap or follow from them.
					List<RuntimeException> pte = generator.getParsetimeExceptions();
					if (!pte.isEmpty()) {
						for (Throwable e2 : pte)
							e2.printStackTrace(out == null ? System.err : out);
					} else
						e.printStackTrace(out == null ? System.err : out);
				} finally {
					try {
						// Runs after every file whatever the outcome; any error from the shutdown
						// is ignored so that the streams are still closed.
						TraceManager.shutdown();
					} catch (Throwable e1) {
					}
				}
				if (in != null)
					in.close();
				if (out != null)
					out.close();
				if (genCode != null)
					genCode.close();
			}
	}

	static void printHelp() {
		System.err.println("Usage: " + ReplayGenerator.class.getName() + " [-noout | -debug] [-nocode] [-pp] tracenames");
		System.err.println("Parameters:");
		System.err.println("  -noout\tTo skip generation of trace analysis");
		System.err.println("  -debug\tTo produce debug output along with analysis");
		System.err.println("  -nocode\tTo skip generation of C-code");
		System.err.println("  -pp\t\tTo generate preprocessor checks instead of code checks");
		System.err.println("  tracenames\tNames of trace files");
	}
}
