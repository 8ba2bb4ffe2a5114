/*
 * Tests run TraceAnalyzer over XML trace documents and check the Trace model it builds: threads,
 * scenarios, states, transitions, model and oracle calls, coverage data and failures. Documents
 * come from inline message strings, which a helper wraps in a version 3.0 root, from a classpath
 * resource, or from raw byte streams. Every analysis goes through one helper, which records the
 * resulting trace so the trace can be released after the test. Small helpers fetch a thread from
 * the first instance list and collect structural failure messages in order.
 */
package com.galdafen.trace.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galdafen.trace.structure.Coverage;
import com.galdafen.trace.structure.Trace;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class TraceAnalyzerTest {

    /**
     * Holds every trace this test analysed so that release can hand each one back to TraceManager.
     * JUnit 4 makes a new test object for each test method, so this list only ever holds one
     * test's traces.
     */
    private final List<Trace> traces = new ArrayList<Trace>();

    /**
     * Runs after each test, including tests whose assertions failed, so no trace is left
     * unreleased.
     */
    @After
    public void release() throws Exception {
        for (Trace trace : traces) {
            TraceManager.releaseTrace(trace);
        }
    }

    /** Analyses the messages in a trace document; those without a thread id get thread 1. */
    Trace analyze(TraceAnalyzer analyzer, String messages) throws Exception {
        // For each opening tag with no trace attribute before its closing angle bracket, the regex
        // inserts trace="1" after the tag name. For example, <state_identifier id="0"/> becomes
        // <state_identifier trace="1" id="0"/>. A tag that already has trace="2" is left
        // unchanged, and closing tags are never matched because a slash is not a word character.
        // The root element is added after the replacement, so it never gets the attribute.
        String xml = "<trace version=\"3.0\">\n" + messages.replaceAll("<(\\w+)(?![^>]*trace=)", "<$1 trace=\"1\"")
                + "\n</trace>";
        return analyze(analyzer, new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /**
     * The string "test" becomes the trace description, which buildsTheModelOfATrace checks.
     * Recording the trace here means every path that analyses a trace also releases it.
     */
    Trace analyze(TraceAnalyzer analyzer, InputStream input) throws Exception {
        Trace trace = analyzer.analyze(input, "test");
        traces.add(trace);
        return trace;
    }

    Trace analyze(String messages) throws Exception {
        return analyze(new TraceAnalyzer(), messages);
    }

    /**
     * Gives the i-th thread of instance list 0, which is where all the documents in these tests
     * put their threads.
     */
    static Trace.Thread thread(Trace trace, int i) {
        return trace.getInstances(0).getThreadList(i);
    }

    static List<String> failureMessages(Trace.Thread thread) {
        List<String> messages = new ArrayList<String>();
        for (int i = 0; i < thread.sizeStructuralFailureList(); i++) {
            messages.add(thread.getStructuralFailureList(i).getMessage());
        }
        return messages;
    }

    /**
     * STATE_0 opens a scenario and its first state, the smallest prefix after which transitions
     * can be written. END closes the scenario.
     */
    static final String STATE_0 = "<scenario_start name=\"a.S\" time=\"1\"/>\n<state_identifier id=\"0\"/>\n";
    static final String END = "<scenario_end time=\"2\"/>";

    @Test
    public void buildsTheModelOfATrace() throws Exception {
        final List<String> events = new ArrayList<String>();
        TraceAnalyzer analyzer = new TraceAnalyzer();
        analyzer.addEventListener(new TraceAnalyzerEventListener() {
            public void traceAnalysisStarted(Trace trace) {
                events.add("started");
            }
            public void elementCreated(Trace.StructuralElement element) {
                events.add(element.getElementName());
            }
            public void traceAnalysisFinished(Trace trace) {
                events.add("finished");
            }
        });
        // The resource is read from the test classpath, and the listener records each event in the
        // order it happens.
        Trace trace = analyze(analyzer, getClass().getResourceAsStream("/coverage.xml"));
        Trace.Thread thread = thread(trace, 0);
        assertEquals("test", trace.getDescription());
        assertEquals(new ArrayList<String>(), failureMessages(thread));
        assertTrue(thread.getTraceMode().check(Trace.TraceMode.SCENARIO));
        assertFalse(thread.getTraceMode().check(Trace.TraceMode.IMPL));

        Trace.Scenario scenario = (Trace.Scenario) thread.getChildren().get(0);
        assertEquals("stack", scenario.getPackageName());
        assertEquals("StackScenario", scenario.getName());
        assertEquals(2, scenario.getStateList().size());
        Trace.State first = (Trace.State) scenario.getStateList().get(0);
        assertEquals("[7]", first.getValue());
        Trace.Transition transition = (Trace.Transition) first.getChildren().get(0);
        assertEquals("pop", transition.getName());
        assertSame(first, transition.getStartState());
        assertSame(scenario.getStateList().get(1), transition.getEndState());

        Trace.ModelCall call = (Trace.ModelCall) transition.getChildren().get(0);
        assertEquals("pop(int n)", call.getCallInfo().getSignature());
        assertEquals("1", ((Trace.Value) call.getCallInfo().getParameterList().get(0)).getValue());
        assertEquals("7", call.getCallInfo().getReturnValue().getValue());

        // If the model call has more than one oracle call among its children, this keeps the last
        // one.
        Trace.OracleCall oracle = null;
        for (Object child : call.getChildren()) {
            if (child instanceof Trace.OracleCall) {
                oracle = (Trace.OracleCall) child;
            }
        }
        assertEquals("stack.pop(int n)", oracle.getCoverageStructure().getName());
        assertEquals(Boolean.FALSE, oracle.getFormulaValues()[0]);
        assertEquals("Nonempty stack", oracle.getCoveredBranch().getName());
        assertEquals("-\u002d+", oracle.getDisjunctString());
        assertSame(oracle.getCoverageStructure().getDisjunctCoverage().getElementList(1), oracle.getCoveredDisjunct());
        assertEquals("predicate 1", oracle.getCoveredPredicate().getText());
        assertFalse(oracle.getVerdict());

        assertEquals(1, thread.sizeFailureList());
        Trace.Failure failure = thread.getFailureList(0);
        assertSame(oracle, failure.getElement());
        assertEquals("Postcondition Failed", failure.getException().getFailureKind());
        assertSame(oracle, failure.getException().getParent());

        assertEquals("started", events.get(0));
        assertEquals("finished", events.get(events.size() - 1));
        assertTrue(events.contains("oracle_call"));
        // The first "scenario" entry is exactly two from the end, so the scenario element is
        // announced after everything it contains, and only "finished" follows it.
        assertEquals(2, events.size() - events.indexOf("scenario"));
    }

    @Test
    public void recordsCoverageOfANamedStructure() throws Exception {
        // Traced from the input: formula 0 is false before precondition_end, so disjunct 1 ("-*")
        // is the one covered, giving predicate "!a" and disjunct string "-+". Mark m comes before
        // precondition_end, so together with branch B1 it selects marked path 1 ("m; B1"). Mark n
        // comes after precondition_end, so it becomes the post marked path. Formula 1 is written
        // twice after precondition_end, and its final value false is expected in the after values.
        Trace trace = analyze("<coverage_structure name=\"p.f()\">"
                + "<formulae><formula id=\"0\">a</formula><formula id=\"1\">b</formula></formulae>"
                + "<branches><branch id=\"0\">B0</branch><branch id=\"1\">B1</branch></branches>"
                + "<marked_paths><marked_path id=\"0\">B0</marked_path><marked_path id=\"1\">m; B1</marked_path></marked_paths>"
                + "<predicates><predicate id=\"0\">a</predicate><predicate id=\"1\">!a</predicate></predicates>"
                + "<disjuncts><disjunct id=\"0\" branch=\"0\" marked_path=\"0\" predicate=\"0\" formulae=\"+*\"/>"
                + "<disjunct id=\"1\" branch=\"1\" marked_path=\"1\" predicate=\"1\" formulae=\"-*\"/></disjuncts>"
                + "<coverage id=\"c\"><element id=\"0\">e0</element></coverage></coverage_structure>\n"
                + STATE_0 + "<transition_start id=\"0\"/><model_operation_start signature=\"f()\"/>"
                + "<oracle_start package=\"p\" signature=\"f()\"/><prime_formula id=\"0\" value=\"false\"/>"
                + "<coverage_mark name=\"m\"/><precondition_end/><prime_formula id=\"1\" value=\"true\"/>"
                + "<branch name=\"B1\">second</branch><prime_formula id=\"1\" value=\"false\"/>"
                + "<coverage_mark name=\"n\"/><coverage_element coverage=\"c\" id=\"0\"/>"
                + "<coverage_element structure=\"p.f()\" coverage=\"c\" id=\"0\"/><coverage_element coverage=\"c\" id=\"5\"/>"
                + "<oracle_end/><model_operation_end/><transition_end/>" + END);
        Trace.Thread thread = thread(trace, 0);
        // Both coverage_element messages for id 0, one with the structure attribute and one
        // without, resolve to element 0 of coverage c. Only id 5, which c does not define, is
        // reported.
        assertEquals("[element 5 is out of coverage c]", failureMessages(thread).toString());
        // The scenario is the thread's second child, because the coverage_structure message comes
        // before it.
        Trace.Scenario scenario = (Trace.Scenario) thread.getChildren().get(1);
        Trace.Transition transition = (Trace.Transition) ((Trace.State) scenario.getStateList().get(0)).getChildren().get(0);
        Trace.OracleCall oracle = (Trace.OracleCall) ((Trace.ModelCall) transition.getChildren().get(0)).getChildren().get(0);
        Coverage.CoverageStructure structure = (Coverage.CoverageStructure) thread.getCoverageStructureMap().get("p.f()");
        assertSame(structure, oracle.getCoverageStructure());
        assertEquals("-+", oracle.getDisjunctString());
        assertEquals(Boolean.FALSE, oracle.getFormulaAfterValues()[1]);
        assertEquals("second", oracle.getCoveredBranch().getDescription());
        assertSame(structure.getMarkCoverage().getElement(1), oracle.getCoveredMarkedPath());
        assertSame(structure.getDisjunctCoverage().getElement(1), oracle.getCoveredDisjunct());
        assertEquals("!a", oracle.getCoveredPredicate().getText());
        assertEquals("n", oracle.getPostMarkedPath());
        assertEquals("n", structure.getPostMarkCoverage().getElement(1).getText());
        assertEquals("0", oracle.getCoveredElements().get("c"));
        assertEquals(Collections.singleton("0"), scenario.getCoveredElements().get("c"));
    }

    @Test
    public void placesElementsOutsideStatesInDummyStatesAndTransitions() throws Exception {
        // Operations are placed outside any transition here. init() comes before any state, done()
        // comes between states 0 and 1 without a transition_start, and state 1 opens a transition
        // that is never ended.
        Trace trace = analyze("<scenario_start name=\"S\" time=\"1\"/><model_operation_start signature=\"init()\"/>"
                + "<model_operation_end/><state_identifier id=\"0\"/><model_operation_start signature=\"done()\"/>"
                + "<model_operation_end/><state_identifier id=\"1\"/><transition_start id=\"0\"/>" + END);
        Trace.Scenario scenario = (Trace.Scenario) thread(trace, 0).getChildren().get(0);
        List<String> states = new ArrayList<String>();
        for (Object state : scenario.getStateList()) {
            Trace.State s = (Trace.State) state;
            // Each state is written as its value, followed by the name of its first child
            // transition if it has one.
            states.add(s.getValue() + (s.getChildren().isEmpty() ? "" : ":" + ((Trace.Transition) s.getChildren().get(0)).getName()));
        }
        // Traced: init() lands in a dummy "start" state under an "initialize" transition, and
        // done() lands under a "finalize" transition on state 0. State 1's unended transition has
        // no name, and the scenario end adds a dummy "end" state. States 0 and 1 have null values
        // because state_identifier gives no value.
        assertEquals("[start:initialize, null:finalize, null:null, end]", states.toString());
        assertEquals(0, thread(trace, 0).sizeStructuralFailureList());
    }

    @Test
    public void reportsStructuralFailuresAndEndsTheAnalysis() throws Exception {
        // Each assertion analyses its own document, so each list holds exactly one failure: an
        // unknown value kind, a transition_start with no id, and a model_operation_end with no
        // matching start.
        assertEquals("[Bad value kind]", failureMessages(thread(analyze(STATE_0
                + "<scenario_value kind=\"colour\" value=\"x\"/>" + END), 0)).toString());
        assertEquals("[Missing attribute: id]", failureMessages(thread(analyze(STATE_0
                + "<transition_start/><transition_end/>" + END), 0)).toString());
        assertEquals("[syntax error]", failureMessages(thread(analyze(STATE_0
                + "<model_operation_end/>" + END), 0)).toString());
        Trace cut = analyze(new TraceAnalyzer(), new ByteArrayInputStream(
                "<trace><scenario_start trace=\"1\" name=\"S\" time=\"1\"/>\n<state_identifier trace=\"1\" id=\"0\"/>\n<tra"
                        .getBytes("UTF-8")));
        assertEquals("[Unexpected end of file, Exception occured: ]", failureMessages(thread(cut, 0)).toString());
        assertEquals(3, thread(cut, 0).getStructuralFailureList(0).getLine());
    }

    @Test
    public void appendsInfoToTheExceptionBeforeItInVersion22Traces() throws Exception {
        // The same messages are analysed twice, first under a root with no version and then under
        // version 3.1. Without a version, the user_info text is appended to the exception before
        // it, joined by the platform line separator, so the thread has one child. With version
        // 3.1, the user_info stays a separate child.
        String messages = "<exception trace=\"1\" info=\"failed\"/><user_info trace=\"1\">more</user_info>"
                + "<environment_property trace=\"1\" name=\"n\" value=\"v\"/></trace>";
        Trace old = analyze(new TraceAnalyzer(), new ByteArrayInputStream(("<trace>" + messages).getBytes("UTF-8")));
        assertEquals(1, thread(old, 0).getChildren().size());
        assertEquals("failed" + System.getProperty("line.separator") + "more",
                thread(old, 0).getFailureList(0).getException().getInfo());
        Trace current = analyze(new TraceAnalyzer(),
                new ByteArrayInputStream(("<trace version=\"3.1\">" + messages).getBytes("UTF-8")));
        assertEquals(2, thread(current, 0).getChildren().size());
        assertEquals("failed", thread(current, 0).getFailureList(0).getException().getInfo());
    }

    @Test
    public void keepsNoMoreStructuralFailuresThanTheLimit() throws Exception {
        // With a limit of 1, the second bad scenario_value does not add a second structural
        // failure.
        Trace trace = analyze(new TraceAnalyzer(1), STATE_0
                + "<scenario_value kind=\"x\"/><scenario_value kind=\"y\"/>" + END);
        assertEquals(1, thread(trace, 0).sizeStructuralFailureList());
    }

    @Test
    public void givesEachThreadIdItsThread() throws Exception {
        // The environment_property keeps trace="2" through the wrapping, so it creates a second
        // thread in the same instance list as thread 1.
        Trace trace = analyze(STATE_0 + END + "<environment_property name=\"n\" value=\"v\" trace=\"2\"/>");
        assertEquals(2, trace.getInstances(0).sizeThreadList());
        assertEquals("1", thread(trace, 0).getId());
        assertEquals("v", thread(trace, 1).getEnvironmentProperties().getProperty("n"));
        assertSame(trace.getInstances(0), thread(trace, 1).getParent());
    }
}
