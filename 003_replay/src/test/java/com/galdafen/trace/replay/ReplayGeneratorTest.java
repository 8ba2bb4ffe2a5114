package com.galdafen.trace.replay;

import static org.junit.Assert.assertEquals;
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

/** Runs ReplayGenerator.main on a looping trace in a temporary folder and checks FILE.out and FILE_scenario.c. */
public class ReplayGeneratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A state; a name "sN" gets the trace identifier N, so its model id is N+1. */
    static String st(String name) {
        String id = name.matches("s\\d+") ? name.substring(1) : name;
        return "<state_identifier trace=\"1\" id=\"" + id + "\"/>\n"
                + "<scenario_value trace=\"1\" kind=\"state\" value=\"" + name + "\"/>\n";
    }

    static String call(String method, String... inner) {
        return "<transition_start trace=\"1\" id=\"0\"/>\n"
                + "<scenario_value trace=\"1\" kind=\"scenario method\" value=\"" + method + "\"/>\n"
                + String.join("", inner) + "<transition_end trace=\"1\"/>\n";
    }

    static String arg(String type, String name, String xmlValue) {
        return "<scenario_value trace=\"1\" kind=\"argument\" type=\"" + type + "\" name=\"" + name
                + "\" value=\"" + xmlValue + "\"/>\n";
    }

    static String lines(String... lines) {
        return String.join("\n", lines) + "\n";
    }

    static String read(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n") : null;
    }

    /** Component members come from a HashSet; sort them so the text is deterministic. */
    static String sortComponents(String out) {
        Matcher m = Pattern.compile("(?m)^(Component #\\d+: \\[)(.*)]$").matcher(out);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String[] states = m.group(2).split(", ");
            Arrays.sort(states);
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + String.join(", ", states) + "]"));
        }
        return m.appendTail(sb).toString();
    }

    static final String LOOPING = "<trace version=\"3.0\">\n<scenario_start trace=\"1\" name=\"demo.Stack\" time=\"1\"/>\n"
            + String.join("", st("s0"), call("push", arg("int", "x", "1")), st("s1"),
            call("push", arg("int", "x", "2")), st("s2"), call("pop"), st("s1"), call("pop"), st("s0"),
            call("fill", arg("int", "x", "3")), st("s2"), call("clear"), st("s3"))
            + "<scenario_end trace=\"1\" time=\"2\"/>\n</trace>\n";

    @Test
    public void writesAnalysisAndReplayCodeOfALoopingScenario() throws Exception {
        File f = new File(tmp.getRoot(), "replay.xml");
        Files.write(f.toPath(), LOOPING.getBytes(StandardCharsets.UTF_8));
        ReplayGenerator.main(new String[] {f.getPath()});
        String[] res = {read(new File(f.getPath() + ".out")), read(new File(f.getPath() + "_scenario.c"))};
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
        assertTrue(c, c.contains(lines("struct __push_Par{", "  int x_0 /*x*/ ;", "  int x_0_init;",
                "  int x_0_used;", "  int use_iter_vars_as_is;", "};", "typedef struct __push_Par __push_Par;",
                "extern const Type type___push_Par;", "extern bool __push_call (Object *__par);")));
        assertTrue(c, c.contains(lines("static bool replay_call__push(int __event_num, int x)", "{",
                "  bool __res;", "  __push_Par *par;", "  trace_start(__event_num, \"push\");", "",
                "  par = (__push_Par*)create(&type___push_Par);", "  par->x_0 = x;",
                "  par->x_0_init = par->x_0_used = 1;", "  par->use_iter_vars_as_is = 1;", "",
                "  __res = __push_call(par);", "  traceTransitionEnd();", "  return __res;", "}")));
        assertTrue(c, c.contains(lines("struct __clear_Par{", "  int dummy;")));
    }
}
