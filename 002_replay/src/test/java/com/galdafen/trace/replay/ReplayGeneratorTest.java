/*
 * Builds small trace XML documents from string helpers, writes them to a temporary folder and runs
 * ReplayGenerator.main on them. Each test then compares the FILE.out analysis text and the
 * FILE_scenario.c replay code with expected fragments. The helpers nest: st, call, arg and fail
 * emit events of trace 1, scenario wraps them in scenario_start and scenario_end, and doc adds the
 * trace root. Errors met while reading a trace are expected as text at the start of its .out file,
 * not as exceptions from main.
 */
package com.galdafen.trace.replay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs ReplayGenerator.main on traces written to a temporary folder and checks FILE.out and FILE_scenario.c. */
public class ReplayGeneratorTest {

    /**
     * Each test gets a fresh folder; a second run within one test overwrites the same replay.xml.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A state; a name "sN" gets the trace identifier N, so its model id is N+1. */
    static String st(String name) {
        // "s3" becomes id "3", but a name such as "start" is used as the id text unchanged.
        String id = name.matches("s\\d+") ? name.substring(1) : name;
        // Each state is two events: the identifier and a state value carrying the name printed in
        // the output.
        return "<state_identifier trace=\"1\" id=\"" + id + "\"/>\n"
                + "<scenario_value trace=\"1\" kind=\"state\" value=\"" + name + "\"/>\n";
    }

    static String call(String method, String... inner) {
        // All transitions use id 0; any argument or exception events go between the method name
        // and the end event.
        return "<transition_start trace=\"1\" id=\"0\"/>\n"
                + "<scenario_value trace=\"1\" kind=\"scenario method\" value=\"" + method + "\"/>\n"
                + String.join("", inner) + "<transition_end trace=\"1\"/>\n";
    }

    static String arg(String type, String name, String xmlValue) {
        return "<scenario_value trace=\"1\" kind=\"argument\" type=\"" + type + "\" name=\"" + name
                + "\" value=\"" + xmlValue + "\"/>\n";
    }

    static String fail(String info) {
        // Inside a call this marks that transition as failing; before any call it is orphaned and
        // rejected.
        return "<exception trace=\"1\" kind=\"POSTCONDITION_FAILED\" info=\"" + info + "\"/>\n";
    }

    static String scenario(String... parts) {
        // The name demo.Stack yields SCENARIO_NAME "Stack" and "extern dfsm Stack" in the C code.
        return "<scenario_start trace=\"1\" name=\"demo.Stack\" time=\"1\"/>\n" + String.join("", parts)
                + "<scenario_end trace=\"1\" time=\"2\"/>\n";
    }

    static String doc(String... scenarios) {
        return "<trace version=\"3.0\">\n" + String.join("", scenarios) + "</trace>\n";
    }

    static String lines(String... lines) {
        // Every line ends with \n, including the last, to match files after read normalizes line
        // ends.
        return String.join("\n", lines) + "\n";
    }

    File write(String name, String xml) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The text of a file with \n line ends, or null when it was not written. */
    static String read(File f) throws Exception {
        // Replacing CRLF keeps the expected text independent of the platform line separator.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n") : null;
    }

    static String out(File trace) throws Exception {
        return read(new File(trace.getPath() + ".out"));
    }

    static String code(File trace) throws Exception {
        return read(new File(trace.getPath() + "_scenario.c"));
    }

    /** Writes the trace as replay.xml and runs main on it after the options; returns {FILE.out, FILE_scenario.c}. */
    String[] run(String xml, String... options) throws Exception {
        File f = write("replay.xml", xml);
        // copyOf pads the array with one null slot, which the trace path fills, so the options
        // come before the file they apply to.
        String[] args = Arrays.copyOf(options, options.length + 1);
        args[options.length] = f.getPath();
        ReplayGenerator.main(args);
        return new String[] {out(f), code(f)};
    }

    /** Component members come from a HashSet; sort them so the text is deterministic. */
    static String sortComponents(String out) {
        // For example, "Component #0: [state s2, state s0, state s1]" becomes "[state s0, state
        // s1, state s2]".
        Matcher m = Pattern.compile("(?m)^(Component #\\d+: \\[)(.*)]$").matcher(out);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String[] states = m.group(2).split(", ");
            Arrays.sort(states);
            // quoteReplacement stops a $ or backslash in a state name from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + String.join(", ", states) + "]"));
        }
        return m.appendTail(sb).toString();
    }

    /**
     * The walk is s0 -push 1-> s1 -push 2-> s2 -pop-> s1 -pop-> s0 -fill 3-> s2 -clear-> s3: seven
     * states, six transitions and four distinct names.
     */
    static final String LOOPING = doc(scenario(st("s0"), call("push", arg("int", "x", "1")), st("s1"),
            call("push", arg("int", "x", "2")), st("s2"), call("pop"), st("s1"), call("pop"), st("s0"),
            call("fill", arg("int", "x", "3")), st("s2"), call("clear"), st("s3")));

    @Test
    public void writesAnalysisAndReplayCodeOfALoopingScenario() throws Exception {
        String[] res = run(LOOPING);
        // The first straight path to s2 takes both pushes, but the shortest is the single fill(3).
        // States s0, s1 and s2 form one component with five internal arcs, and clear leaves it for
        // s3. The two loops become paths #3 and #2, and the fill/clear tail is path #1.
        assertEquals(lines("States in raw trace: 7", "Transitions in raw trace: 6",
                "There are no failures in processed trace.", "",
                "----- Analysis results -----", "--- Scenario method signatures:",
                "clear()", "fill(int x)", "pop()", "push(int x)", "",
                "--- Distinct states: 4",
                "State: id = 1, name = s0", " First straight path found:", " Shortest path found:",
                "State: id = 2, name = s1", " First straight path found:", "  call__push(int x=1)",
                " Shortest path found:", "  call__push(int x=1)",
                "State: id = 3, name = s2", " First straight path found:", "  call__push(int x=1)",
                "  call__push(int x=2)", " Shortest path found:", "  call__fill(int x=3)",
                "State: id = 4, name = s3", " First straight path found:", "  call__push(int x=1)",
                "  call__push(int x=2)", "  call__clear()", " Shortest path found:", "  call__fill(int x=3)",
                "  call__clear()", "",
                "--- Condensation: 2 components.",
                "Component #0: [state s0, state s1, state s2]", " Internal arcs: 5, states: 3",
                " Exit arc: call__clear() (event #5) from state \"s2\" to state \"s3\"",
                "Component #1: [state s3]", " Internal arcs: 0, states: 1",
                " Entry arc: call__clear() (event #5) from state \"s2\" to state \"s3\"", "",
                "--- Pathes and loops: 3",
                "Path #3 is:", "  check_state(\"s1\")", "  call__push(int x=2) // event #1",
                "  check_state(\"s2\")", "  call__pop() // event #2",
                "Path #2 is:", "  check_state(\"s0\")", "  call__push(int x=1) // event #0",
                "  check_state(\"s1\")", "  call__pop() // event #3",
                "Path #1 is:", "  check_state(\"s0\")", "  call__fill(int x=3) // event #4",
                "  check_state(\"s2\")", "  call__clear() // event #5"), sortComponents(res[0]));
        String c = res[1];
        assertTrue(c, c.contains(lines("#define MAIN_PROC     main_replay", "#define SCENARIO_NAME \"Stack\"")));
        assertTrue(c, c.contains("#define MAX_PATH_NUMBER     3\n"));
        assertTrue(c, c.contains("static bool replay_call__clear(int __event_num);\n"));
        assertTrue(c, c.contains("static bool replay_call__push(int __event_num, int x);\n"));
        // Check arguments are the event number, the model id and the name; for example, event 1
        // checks s1 with id 2. Path number 3 replays both loops, 2 skips the inner push/pop loop,
        // and 1 runs only the straight path.
        assertTrue(c, c.contains(lines("static int do_replay(int path_number)", "{",
                "if (path_number > 1) {",
                "  GOOD_CALL(replay_check_state(0, 1, \"s0\"))", "  GOOD_CALL(replay_call__push(0, 1))", "}",
                "if (path_number > 2) {",
                "  GOOD_CALL(replay_check_state(1, 2, \"s1\"))", "  GOOD_CALL(replay_call__push(1, 2))",
                "  GOOD_CALL(replay_check_state(2, 3, \"s2\"))", "  GOOD_CALL(replay_call__pop(2))", "}",
                "if (path_number > 1) {",
                "  GOOD_CALL(replay_check_state(3, 2, \"s1\"))", "  GOOD_CALL(replay_call__pop(3))", "}",
                "/* Straight path */",
                "  GOOD_CALL(replay_check_state(4, 1, \"s0\"))", "  GOOD_CALL(replay_call__fill(4, 3))",
                "  GOOD_CALL(replay_check_state(5, 3, \"s2\"))", "  GOOD_CALL(replay_call__clear(5))",
                "  GOOD_CALL(replay_check_state(6, 4, \"s3\"))", "", "  return 0;")));
        assertTrue(c, c.contains("extern dfsm Stack;\n"));
        // Each argument gets a numbered field with its original name in a comment, plus init and
        // used flags.
        assertTrue(c, c.contains(lines("struct __push_Par{", "  int x_0 /*x*/ ;", "  int x_0_init;",
                "  int x_0_used;", "  int use_iter_vars_as_is;", "};", "typedef struct __push_Par __push_Par;",
                "extern const Type type___push_Par;", "extern bool __push_call (Object *__par);")));
        assertTrue(c, c.contains(lines("static bool replay_call__push(int __event_num, int x)", "{",
                "  bool __res;", "  __push_Par *par;", "  trace_start(__event_num, \"push\");", "",
                "  par = (__push_Par*)create(&type___push_Par);", "  par->x_0 = x;",
                "  par->x_0_init = par->x_0_used = 1;", "  par->use_iter_vars_as_is = 1;", "",
                "  __res = __push_call(par);", "  traceTransitionEnd();", "  return __res;", "}")));
        // clear has no arguments, so its parameter struct holds only a dummy member.
        assertTrue(c, c.contains(lines("struct __clear_Par{", "  int dummy;")));
    }

    @Test
    public void writesEmptyPathsForAScenarioWithOneStateAndNoTransition() throws Exception {
        // A single state gives no signatures, components or paths, but still lists the state with
        // empty paths.
        String xml = doc(scenario(st("s0")));
        String[] res = run(xml);
        assertEquals(lines("States in raw trace: 1", "Transitions in raw trace: 0",
                "There are no failures in processed trace.", "", "----- Analysis results -----",
                "--- Scenario method signatures:", "", "--- Distinct states: 1", "State: id = 1, name = s0",
                " First straight path found:", " Shortest path found:", "", "--- Condensation: 0 components.", "",
                "--- Pathes and loops: 0"), res[0]);
        // -noout only suppresses the .out file; the generated C code is identical.
        assertEquals(run(xml, "-noout")[1], res[1]);
    }

    @Test
    public void mergesPrefixSignaturesAndRejectsConflictingOnes() throws Exception {
        // f(int a) is a prefix of f(int a, int b), so the two merge; the one-argument calls then
        // appear only as pseudo-call comments.
        String[] res = run(doc(scenario(st("s0"), call("f", arg("int", "a", "1")), st("s1"),
                call("f", arg("int", "a", "2"), arg("int", "b", "3")), st("s0"),
                call("f", arg("int", "a", "4")), st("s1"))));
        assertTrue(res[0], res[0].contains(lines("--- Scenario method signatures:", "f(int a, int b)", "")));
        // Calls shorter than the merged signature are not replayed.
        assertTrue(res[1], res[1].contains(lines("if (path_number > 1) {",
                "  GOOD_CALL(replay_check_state(0, 1, \"s0\"))", "  /* pseudo-call: replay_call__f(1) */",
                "  GOOD_CALL(replay_check_state(1, 2, \"s1\"))", "  GOOD_CALL(replay_call__f(1, 2, 3))", "}",
                "/* Straight path */", "  GOOD_CALL(replay_check_state(2, 1, \"s0\"))",
                "  /* pseudo-call: replay_call__f(4) */", "  GOOD_CALL(replay_check_state(3, 2, \"s1\"))")));
        // Giving the same first argument the types int and long cannot merge, so the error text
        // leads the .out file.
        res = run(doc(scenario(st("s0"), call("f", arg("int", "a", "1")), st("s1"),
                call("f", arg("long", "a", "1")), st("s0"))));
        assertTrue(res[0], res[0].startsWith("java.lang.IllegalStateException: Different signatures encountered"
                + " for scenario method f: f(int a) and f(long a)\n"));
    }

    @Test
    public void cutsLoopsIntoPathsUpToTheFirstFailure() throws Exception {
        // d fails and ends where the path began; the failing arc ends the last path instead of closing a loop.
        String[] res = run(doc(scenario(st("s0"), call("a"), st("s1"), call("b"), st("s1"), call("c"), st("s0"),
                call("a"), st("s1"), call("d", fail("boom")), st("s0"), call("e"), st("s2"))));
        String out = res[0];
        assertTrue(out, out.startsWith(lines("States in raw trace: 7", "Transitions in raw trace: 6",
                "First failure happened in transition #4: boom")));
        assertTrue(out, out.contains(lines("--- Scenario method signatures:", "a()", "b()", "c()", "d()", "")));
        // The state the failing call starts from lists that call with its event number.
        assertTrue(out, out.contains(lines("State: id = 2, name = s1", "*Failure call: call__d()(event #4)")));
        assertTrue(out, out.endsWith(lines("--- Pathes and loops: 3",
                "Path #3 is:", "  check_state(\"s1\")", "  call__b() // event #1",
                "Path #2 is:", "  check_state(\"s0\")", "  call__a() // event #0",
                "  check_state(\"s1\")", "  call__c() // event #2",
                "Path #1 is:", "  check_state(\"s0\")", "  call__a() // event #3",
                "  check_state(\"s1\")", "  call__d() // event #4")));
        // The failing call is wrapped in BAD_CALL, preceded by a comment with the original info
        // and kind, and everything after it is skipped.
        assertTrue(res[1], res[1].contains(lines("{", "if (path_number > 1) {",
                "  GOOD_CALL(replay_check_state(0, 1, \"s0\"))", "  GOOD_CALL(replay_call__a(0))", "}",
                "if (path_number > 2) {",
                "  GOOD_CALL(replay_check_state(1, 2, \"s1\"))", "  GOOD_CALL(replay_call__b(1))", "}",
                "if (path_number > 1) {",
                "  GOOD_CALL(replay_check_state(2, 2, \"s1\"))", "  GOOD_CALL(replay_call__c(2))", "}",
                "/* Straight path */",
                "  GOOD_CALL(replay_check_state(3, 1, \"s0\"))", "  GOOD_CALL(replay_call__a(3))",
                "  GOOD_CALL(replay_check_state(4, 2, \"s1\"))",
                "  /*!!! Original error: info = 'boom', kind = 'Postcondition Failed' */",
                "  BAD_CALL(replay_call__d(4))", "/* The rest of replay is skipped */", "", "  return 0;")));
        assertFalse(res[1], res[1].contains("replay_call__e"));
    }

    @Test
    public void treatsStartEndInitializeAndFinalizeAsPseudo() throws Exception {
        // The names start and end, and the methods initialize and finalize, are handled as pseudo.
        // Both states get model id 0, and neither method gets a signature or a parameter struct.
        String[] res = run(doc(scenario(st("start"), call("initialize"), st("s0"), call("f"), st("s0"),
                call("finalize"), st("end"))));
        assertTrue(res[0], res[0].contains(lines("--- Scenario method signatures:", "f()", "",
                "--- Distinct states: 3", "State: id = 0, name = end /*pseudo*/")));
        assertTrue(res[0], res[0].contains("State: id = 0, name = start /*pseudo*/\n"));
        // Pseudo steps become comments instead of checks or calls, so the replay code really
        // checks only the f loop and the later s0 check.
        assertTrue(res[1], res[1].contains(lines("{", "/* Straight path */",
                "  /* pseudo-check: replay_check_state(0, 0, \"start\") */",
                "  /* pseudo-call: replay_call__initialize() */",
                "if (path_number > 1) {",
                "  GOOD_CALL(replay_check_state(1, 1, \"s0\"))", "  GOOD_CALL(replay_call__f(1))", "}",
                "/* Straight path */", "  GOOD_CALL(replay_check_state(2, 1, \"s0\"))",
                "  /* pseudo-call: replay_call__finalize() */",
                "  /* pseudo-check: replay_check_state(3, 0, \"end\") */", "", "  return 0;")));
        assertFalse(res[1], res[1].contains("__initialize_Par"));
    }

    @Test
    public void convertsArgumentTypesAndValuesToC() throws Exception {
        // "a&quot;b\c" is a"b\c once parsed as XML, and "&lt;NULL&gt;" is <NULL>.
        String[] res = run(doc(scenario(st("s0"), call("f", arg("char *", "s", "a&quot;b\\c"), arg("char", "c", "'"),
                arg("Integer *", "i", "7"), arg("unsigned char", "u", "200"), arg("String *", "t", "x"),
                arg("struct Foo *", "p", "&lt;NULL&gt;"), arg("struct Foo *", "q", "{1}"), arg("Foo **", "r", "r1")),
                st("s1"))));
        String c = res[1];
        // Replay signatures use plain C types. Integer* becomes int, unsigned char becomes int
        // with the real type in a comment, and the String and struct pointer types are passed as
        // char* strings.
        assertTrue(c, c.contains("static bool replay_call__f(int __event_num, char * s, char c, int i, "
                + "/*unsigned char*/ int u, /*String*/ char * t, /* struct Foo * */ char * p, "
                + "/* struct Foo * */ char * q, /* Foo ** */ char * r);\n"));
        // Each pointer type other than char*, Integer* and String* needs a user-written parse_
        // function, named after the type with * spelled _ptr.
        assertTrue(c, c.contains(lines("/* ------ Required user-defined convertors ------ */",
                "extern struct Foo * parse_struct_Foo(char *val);", "extern Foo ** parse_Foo_ptr(char *val);", "")));
        assertTrue(c, c.contains("  GOOD_CALL(replay_call__f(0, \"a\\\"b\\\\c\", '\\'', 7, 200, \"x\", /*NULL*/0, \"{1}\", \"r1\"))\n"));
        assertTrue(c, c.contains(lines("  struct Foo * p_2 /*p*/ ;", "  struct Foo * q_1 /*q*/ ;", "  Foo ** r_0 /*r*/ ;")));
        // Field suffixes count down in argument order, from s_7 to r_0. Each value is rebuilt from
        // its replay argument by strdup, a cast, a create_ helper or a parse_ function.
        for (String eval : new String[] {"s_7 = (char *)(s==0 ? 0 : strdup(s))", "c_6 = c", "i_5 = create_Integer(i)",
                "u_4 = (unsigned char)u", "t_3 = create_String(t)", "p_2 = parse_struct_Foo(p)",
                "q_1 = parse_struct_Foo(q)", "r_0 = parse_Foo_ptr(r)"}) {
            assertTrue(eval, c.contains("  par->" + eval + ";\n"));
        }
        assertEquals("", CGenerator.escapeString(null));
        // Newline and carriage return become the two-character escapes \n and \r.
        assertEquals("1\\n2\\r", CGenerator.escapeString("1\n2\r"));
    }

    @Test
    public void appliesOptionsToTheTraceFilesNamedAfterThem() throws Exception {
        // The walk is s0 -f-> s1 -g-> s0 -f (fails)-> s1, so four states.
        String xml = doc(scenario(st("s0"), call("f"), st("s1"), call("g"), st("s0"), call("f", fail("boom")), st("s1")));
        File a = write("a.xml", xml), b = write("b.xml", xml), c = write("c.xml", xml), d = write("d.xml", xml);
        // Options affect only the files named after them. a.xml gets the defaults, while b.xml
        // gets -debug and -pp.
        ReplayGenerator.main(new String[] {a.getPath(), "-debug", "-pp", b.getPath()});
        ReplayGenerator.main(new String[] {"-nocode", c.getPath()});
        ReplayGenerator.main(new String[] {"-noout", d.getPath()});
        assertTrue(out(a), out(a).startsWith("States in raw trace: 4\n"));
        assertTrue(code(a), code(a).contains(lines("static int do_replay(int path_number)", "{", "if (path_number > 1) {")));
        // With -debug, the .out text starts with parser messages about each exception and its
        // transition.
        assertTrue(out(b), out(b).startsWith("Adding exception 'boom' @line "));
        assertTrue(out(b), out(b).contains(" for transition f @line "));
        String pp = code(b);
        // With -pp, the path choice moves to preprocessor #if tests on DEFAULT_PATH_NUMBER, and
        // do_replay loses its parameter.
        assertTrue(pp, pp.contains(lines("static int do_replay()", "{", "#if (DEFAULT_PATH_NUMBER > 1)")));
        assertTrue(pp, pp.contains(lines("#endif", "/* Straight path */")));
        assertTrue(pp, pp.contains("  res = replay_path(argc,argv); /* ==true if failure found */"));
        assertFalse(pp, pp.contains("path_number > "));
        assertEquals(out(a), out(c));
        assertEquals(null, code(c));
        assertEquals(null, out(d));
        // Apart from the names derived from the trace file, -noout leaves the C code the same as
        // with the defaults.
        assertEquals(code(a).replace("trace:   a", "trace:   d").replace("main_a", "main_d"), code(d));
    }

    @Test
    public void printsParseTimeErrorsIntoTheOutFile() throws Exception {
        // The three files hold two scenarios, scenarios with two different trace ids, and an
        // exception before any transition.
        File scenarios = write("scenarios.xml", doc(scenario(st("s0")), scenario(st("s0"))));
        File threads = write("threads.xml", doc(scenario(st("s0"), call("f"), st("s1")),
                scenario(st("s0")).replace("trace=\"1\"", "trace=\"2\"")));
        File orphan = write("orphan.xml", doc(scenario(st("s0"), fail("lost"), call("f"), st("s1"))));
        // All three files are processed in one call, and each gets its own .out describing its
        // error.
        ReplayGenerator.main(new String[] {"-nocode", scenarios.getPath(), threads.getPath(), orphan.getPath()});
        assertTrue(out(scenarios).startsWith("java.lang.IllegalStateException: Multiple scenarios in trace\n"));
        assertTrue(out(threads).startsWith("java.lang.IllegalStateException: Multi-threaded traces not supported\n"));
        assertTrue(out(orphan).startsWith("java.lang.IllegalStateException: Orphaned failures\n"));
    }
}
