package com.galdafen.trace.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galdafen.trace.structure.Trace;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class TraceAnalyzerTest {

    private final List<Trace> traces = new ArrayList<Trace>();

    @After
    public void release() throws Exception {
        for (Trace trace : traces) {
            TraceManager.releaseTrace(trace);
        }
    }

    /** Analyses the messages in a trace document; those without a thread id get thread 1. */
    Trace analyze(TraceAnalyzer analyzer, String messages) throws Exception {
        String xml = "<trace version=\"3.0\">\n" + messages.replaceAll("<(\\w+)(?![^>]*trace=)", "<$1 trace=\"1\"")
                + "\n</trace>";
        return analyze(analyzer, new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    Trace analyze(TraceAnalyzer analyzer, InputStream input) throws Exception {
        Trace trace = analyzer.analyze(input, "test");
        traces.add(trace);
        return trace;
    }

    Trace analyze(String messages) throws Exception {
        return analyze(new TraceAnalyzer(), messages);
    }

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
        assertEquals(2, events.size() - events.indexOf("scenario"));
    }

    @Test
    public void reportsStructuralFailuresAndEndsTheAnalysis() throws Exception {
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
    public void keepsNoMoreStructuralFailuresThanTheLimit() throws Exception {
        Trace trace = analyze(new TraceAnalyzer(1), STATE_0
                + "<scenario_value kind=\"x\"/><scenario_value kind=\"y\"/>" + END);
        assertEquals(1, thread(trace, 0).sizeStructuralFailureList());
    }

    @Test
    public void givesEachThreadIdItsThread() throws Exception {
        Trace trace = analyze(STATE_0 + END + "<environment_property name=\"n\" value=\"v\" trace=\"2\"/>");
        assertEquals(2, trace.getInstances(0).sizeThreadList());
        assertEquals("1", thread(trace, 0).getId());
        assertEquals("v", thread(trace, 1).getEnvironmentProperties().getProperty("n"));
        assertSame(trace.getInstances(0), thread(trace, 1).getParent());
    }
}
