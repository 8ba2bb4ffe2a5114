/*
 * Analyzes the coverage.xml resource into a Trace and dumps it through DumpBeautifiedVisitor as
 * UTF-8. The result is checked twice: parsed as a DOM for element text and attributes, and read as
 * raw text for exact attribute order and indentation. The trace is released in a finally block, so
 * its cache goes away even when the dump throws.
 */
package com.galdafen.trace.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galdafen.trace.analyzer.TraceAnalyzer;
import com.galdafen.trace.analyzer.TraceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class DumpBeautifiedVisitorTest {

    @Test
    public void writesTheModelAsIndentedXml() throws Exception {
        Trace trace = new TraceAnalyzer().analyze(getClass().getResourceAsStream("/coverage.xml"), "coverage.xml");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new DumpBeautifiedVisitor(out, "UTF-8").visit(trace);
        } finally {
            TraceManager.releaseTrace(trace);
        }
        String dump = out.toString("UTF-8");

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("Nonempty stack", document.getElementsByTagName("covered_branch").item(0).getTextContent());
        assertEquals("**+", document.getElementsByTagName("covered_disjunct").item(0).getTextContent());
        assertEquals("[7]", document.getElementsByTagName("state").item(0).getAttributes()
                .getNamedItem("value").getNodeValue());
        assertTrue(dump.contains("<transition start=\"7\" end=\"23\" verdict=\"true\" identifier=\"0\" isJump=\"false\""
                + " name=\"pop\" certain=\"true\">"));
        assertTrue(dump.contains("<model_value line=\"10\" name=\"n\" type=\"int\" value=\"1\" />"));
        assertTrue(dump.contains("<failure line=\"20\">com.galdafen.trace.structure.Trace$OracleCall[12, 21]"));
        assertTrue(dump.contains("<info>Postcondition failed: wrong result</info>"));
        assertTrue(dump.contains("<coverage_structure name=\"stack.pop(int n)\">"));

        // every element that spans lines ends at the depth where it starts
        Stack<String> open = new Stack<String>();
        int checked = 0;
        // A line's indent is the whitespace before its trimmed tag. Each opening tag that does not
        // also close on that line pushes its indent, and each closing tag pops one and must match
        // it. For example, an element opened at two spaces must close at two spaces.
        for (String line : dump.split("\n")) {
            String tag = line.trim();
            String indent = line.substring(0, line.indexOf(tag));
            if (tag.startsWith("</")) {
                assertEquals(tag, open.pop(), indent);
                checked++;
            } else if (tag.startsWith("<") && !tag.startsWith("<?") && !tag.endsWith("/>") && !tag.contains("</")) {
                open.push(indent);
            }
        }
        // An empty stack means every multi-line element was closed. Requiring more than five
        // checked closings keeps the depth check from passing vacuously on a nearly flat dump.
        assertTrue(open.isEmpty());
        assertTrue(checked > 5);
    }
}
