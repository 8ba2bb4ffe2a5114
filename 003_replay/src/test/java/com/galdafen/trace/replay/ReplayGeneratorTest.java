/*
 * Exercises the replay generator end to end: each test writes a small XML trace into a temporary
 * folder, runs the generator's main on that path, then reads the text files it writes beside the
 * input (path plus ".out" and path plus "_scenario.c") and checks fragments of them. The helpers
 * build the trace lines, so a test only states the order of states and calls.
 */
package com.galdafen.trace.replay;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs this copy's ReplayGenerator.main on a looping trace and checks FILE.out and FILE_scenario.c. */
public class ReplayGeneratorTest {

    /**
     * The rule gives each test a fresh directory that is removed afterwards, so output files from
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String state(int id) {
        // Each state gets the name "s" followed by its id, which is what the expected output
        // matches on.
        return "<state_identifier trace=\"1\" id=\"" + id + "\"/><scenario_value trace=\"1\" kind=\"state\" value=\"s" + id + "\"/>\n";
    }

    /**
     * A null argument leaves out the argument element, giving a call with no parameters such as
     * pop().
     */
    static String call(String method, String argument) {
        return "<transition_start trace=\"1\" id=\"0\"/><scenario_value trace=\"1\" kind=\"scenario method\" value=\""
                + method + "\"/>\n" + (argument == null ? "" : "<scenario_value trace=\"1\" kind=\"argument\" type=\"int\""
                + " name=\"x\" value=\"" + argument + "\"/>\n") + "<transition_end trace=\"1\"/>\n";
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesAnalysisAndReplayCodeOfALoopingScenario() throws Exception {
        File f = new File(tmp.getRoot(), "replay.xml");
        // The trace walks s0, push 1, s1, push 2, s2, pop, s1, pop, s0. That gives 5 states and 4
        // transitions, and the returns to s1 and s0 form the loops that are counted below.
        Files.write(f.toPath(), ("<trace version=\"3.0\">\n<scenario_start trace=\"1\" name=\"demo.Stack\" time=\"1\"/>\n"
                + state(0) + call("push", "1") + state(1) + call("push", "2") + state(2) + call("pop", null) + state(1)
                + call("pop", null) + state(0) + "<scenario_end trace=\"1\" time=\"2\"/>\n</trace>\n")
                .getBytes(StandardCharsets.UTF_8));
        ReplayGenerator.main(new String[] {f.getPath()});
        String out = read(new File(f.getPath() + ".out"));
        String c = read(new File(f.getPath() + "_scenario.c"));
        assertTrue(out, out.startsWith("States in raw trace: 5\nTransitions in raw trace: 4\n"
                + "There are no failures in processed trace.\n"));
        assertTrue(out, out.contains("--- Scenario method signatures:\npop()\npush(int x)\n"));
        assertTrue(out, out.contains("State: id = 3, name = s2\n First straight path found:\n"
                + "  call__push(int x=1)\n  call__push(int x=2)\n"));
        assertTrue(out, out.contains("--- Condensation: 1 components.\n"));
        assertTrue(out, out.contains("--- Pathes and loops: 3\nPath #3 is:\n  check_state(\"s1\")\n"
                + "  call__push(int x=2) // event #1\n  check_state(\"s2\")\n  call__pop() // event #2\n"));
        // Steps of path #3 are guarded by path_number > 2, matching the third path in the .out
        // listing.
        assertTrue(c, c.contains("if (path_number > 2) {\n  GOOD_CALL(replay_check_state(1, 2, \"s1\"))\n"
                + "  GOOD_CALL(replay_call__push(1, 2))\n"));
        assertTrue(c, c.contains("struct __push_Par{\n  int x_0 /*x*/ ;\n"));
        assertTrue(c, c.contains("static bool replay_call__push(int __event_num, int x)\n{\n"));
        assertTrue(c, c.contains("  par->x_0 = x;\n"));
    }

    @Test
    public void writesEmptyPathsForAStateWithoutTransitions() throws Exception {
        File f = new File(tmp.getRoot(), "single.xml");
        Files.write(f.toPath(), ("<trace version=\"3.0\">\n<scenario_start trace=\"1\" name=\"demo.Stack\" time=\"1\"/>\n"
                + state(0) + "<scenario_end trace=\"1\" time=\"2\"/>\n</trace>\n").getBytes(StandardCharsets.UTF_8));
        ReplayGenerator.main(new String[] {f.getPath()});
        String out = read(new File(f.getPath() + ".out"));
        // With a single state and no transitions, the state is still listed but its path lists are
        // empty and both counts are 0. endsWith also proves that nothing follows.
        assertTrue(out, out.endsWith("State: id = 1, name = s0\n First straight path found:\n Shortest path found:\n\n"
                + "--- Condensation: 0 components.\n\n--- Pathes and loops: 0\n"));
    }
}
