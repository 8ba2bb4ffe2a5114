/*
 * Reads a trace XML stream with a Woodstox StAX reader and turns it into TraceMessage tokens for
 * the parser, one per call to nextMessage. nextMessage skips text, comments, processing
 * instructions and end tags, and sends each start tag to a parser chosen by element name. Simple
 * elements become plain tokens, exception and user_info_map children become properties, the trace
 * root becomes a begin-of-trace token, and coverage_structure is built into a
 * CoverageStructureMessage. Each helper leaves the reader on the end tag of the element it
 * handled, so the next call resumes after it. End of input yields an end-of-file token.
 */
package com.galdafen.trace.analyzer;

import static javax.xml.stream.XMLStreamConstants.CDATA;
import static javax.xml.stream.XMLStreamConstants.CHARACTERS;
import static javax.xml.stream.XMLStreamConstants.COMMENT;
import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.ENTITY_REFERENCE;
import static javax.xml.stream.XMLStreamConstants.PROCESSING_INSTRUCTION;
import static javax.xml.stream.XMLStreamConstants.START_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import com.ctc.wstx.api.WstxInputProperties;
import com.ctc.wstx.cfg.InputConfigFlags;
import com.ctc.wstx.exc.WstxEOFException;
import com.ctc.wstx.stax.MinimalInputFactory;
import com.galdafen.trace.structure.Coverage;

import java.io.InputStream;
import java.util.Arrays;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class TraceScanner {

    /**
     * Created by the first scanner constructed and shared by every later one, so the configuration
     * below is applied only once.
     */
    private static MinimalInputFactory factory;

    private XMLStreamReader xmlReader;

    public TraceScanner(InputStream input) throws TraceScannerException {
        if (input == null)
            throw new TraceScannerException("Trace scanner input must be non-null");
        if (factory == null) {
            factory = MinimalInputFactory.newMinimalInstance();
            // Documents mode lets one stream hold a sequence of XML documents, and the
            // END_DOCUMENT case in nextMessage depends on this to continue into the next one.
            factory.setProperty("com.ctc.wstx.fragmentMode", WstxInputProperties.PARSING_MODE_DOCUMENTS);
            factory.getConfig().setConfigFlags(24578);
            // Whitespace before the root element is not reported as an event.
            factory.getConfig().clearConfigFlag(InputConfigFlags.CFG_REPORT_PROLOG_WS);
        }
        try {
            xmlReader = factory.createXMLStreamReader(input);
        } catch (XMLStreamException e) {
            throw new TraceScannerException("Could not set XML parser input", e);
        }
    }

    /**
     * Each skipped event is handled by a recursive call, so a run of n skippable events nests n
     * calls before a token is returned. Reader failures other than a premature end of input are
     * wrapped in TraceScannerException.
     */
    public TraceMessage nextMessage() throws TraceScannerException {
        try {
            switch (xmlReader.next()) {
                case START_ELEMENT:
                    if ("exception".equals(xmlReader.getLocalName()))
                        return parseExceptionMessage();
                    if ("user_info_map".equals(xmlReader.getLocalName()))
                        return parseUserInfoMapMessage();
                    if ("coverage_structure".equals(xmlReader.getLocalName()))
                        return parseCoverageStructureMessage();
                    if ("trace".equals(xmlReader.getLocalName()))
                        return parseBeginOfTrace();
                    return parseSimpleMessage();
                // End tags are skipped whether or not they close the trace root.
                case END_ELEMENT:
                    if ("trace".equals(xmlReader.getLocalName()))
                        return nextMessage();
                    else return nextMessage();
                case CHARACTERS:
                    return nextMessage();
                case COMMENT:
                    return nextMessage();
                case PROCESSING_INSTRUCTION:
                    return nextMessage();
                case START_DOCUMENT:
                    return nextMessage();
                case END_DOCUMENT:
                    try {
                        xmlReader.next();
                        return nextMessage();
                    }
                    catch (NoSuchElementException e) {
                        return TraceMessage.create_EOF_TOKEN(0);
                    }
                default:
                    // Other event kinds become raw tokens, and TraceMessage stores any type but
                    // EOF_TYPE as XML_EVENT.
                    return new TraceMessage(xmlReader.getEventType(), xmlReader.getText());
            }
        } catch (WstxEOFException eof) {
            // Input that is cut off in the middle of a document still ends the stream with an
            // end-of-file token, placed at the line where the reader stopped.
            return TraceMessage.create_EOF_TOKEN(eof.getLocation().getLineNumber());
        } catch (Throwable throwable) {
            throw new TraceScannerException(throwable);
        }
    }

    /**
     * The trace root's attributes are copied onto the begin-of-trace token.
     */
    private TraceMessage parseBeginOfTrace() {
        return setProperties(TraceMessage.create_BOT_TOKEN());
    }

    /**
     * Reused by every parseSimpleMessage call: it is cleared at the start of each call and copied
     * out with toString before the call returns.
     */
    private final StringBuffer text = new StringBuffer();

    /**
     * Builds a token from the current start tag: its name, line and attributes, then the text
     * directly after the tag. Text is taken only from consecutive character, CDATA and entity
     * reference events, so for <a>x<b/>y</a> the contents are "x". The reader then advances to the
     * first end tag with the same name, so child elements are consumed without being kept.
     */
    private TraceMessage parseSimpleMessage() throws XMLStreamException {
        TraceMessage message = new TraceMessage(xmlReader.getLocalName());
        message.setLine(xmlReader.getLocation().getLineNumber());

        setProperties(message);

        text.setLength(0);
        int eventType;
        for (eventType = xmlReader.next();
             eventType == CHARACTERS || eventType == CDATA || eventType == ENTITY_REFERENCE;
             eventType = xmlReader.next())
            text.append(decodeCdata(xmlReader.getText()));
        message.setContents(text.toString());

        // skip everything up to the closing tag of this message
        for (;
             eventType != END_ELEMENT || !message.getName().equals(xmlReader.getLocalName());
             eventType = xmlReader.next());

        return message;
    }

    private TraceMessage parseExceptionMessage() throws XMLStreamException {
        TraceMessage message = new TraceMessage(xmlReader.getLocalName());
        message.setLine(xmlReader.getLocation().getLineNumber());

        setProperties(message);

        // nextTag moves only between start and end tags and skips whitespace. parseSimpleMessage
        // reads each child whole and stops on the child's own end tag, so the loop ends at the
        // exception element's end tag. <property name="k" value="v"/> and <property
        // name="k">v</property> both add k=v, and any other child such as <msg>hi</msg> adds
        // msg=hi. A property with no name attribute passes a null key to Properties, which throws.
        for (int eventType = xmlReader.nextTag();
             eventType != END_ELEMENT || !message.getName().equals(xmlReader.getLocalName());
             eventType = xmlReader.nextTag()) {
            TraceMessage prop = parseSimpleMessage();
            if (prop.getName().equals("property")) {
                String value = prop.getProperty("value");
                if (value == null)
                    value = prop.getContents();
                message.setProperty(prop.getProperty("name"), value);
            } else {
                message.setProperty(prop.getName(), prop.getContents());
            }
        }
        return message;
    }

    private TraceMessage setProperties(TraceMessage message) {
        for (int i = 0; i < xmlReader.getAttributeCount(); i++)
            message.setProperty(xmlReader.getAttributeLocalName(i), xmlReader.getAttributeValue(i));
        return message;
    }

    /**
     * Reads children into properties by the same rules as parseExceptionMessage and stops at the
     * user_info_map end tag.
     */
    private TraceMessage parseUserInfoMapMessage() throws XMLStreamException {
        TraceMessage message = new TraceMessage(xmlReader.getLocalName());
        message.setLine(xmlReader.getLocation().getLineNumber());

        setProperties(message);

        for (int eventType = xmlReader.nextTag();
             eventType != END_ELEMENT || !message.getName().equals(xmlReader.getLocalName());
             eventType = xmlReader.nextTag()) {
            TraceMessage prop = parseSimpleMessage();
            if (prop.getName().equals("property")) {
                String value = prop.getProperty("value");
                if (value == null)
                    value = prop.getContents();
                message.setProperty(prop.getProperty("name"), value);
            } else {
                message.setProperty(prop.getName(), prop.getContents());
            }
        }

        return message;
    }

    /**
     * The attributes give the thread id and, when a name is present, mark the structure as global
     * under that name. Child sections are dispatched by name until the coverage_structure end tag,
     * and unrecognised tags are stepped over one tag at a time.
     */
    private CoverageStructureMessage parseCoverageStructureMessage() throws XMLStreamException {
        CoverageStructureMessage coverageStructure = new CoverageStructureMessage();
        coverageStructure.setLine(xmlReader.getLocation().getLineNumber());

        boolean noDisjuncts = true;

        Coverage.CoverageStructure cs = coverageStructure.getCoverageStructure();

        for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
            if ("trace".equals(xmlReader.getAttributeLocalName(i))) {
                coverageStructure.setThreadId(xmlReader.getAttributeValue(i));
            } else if ("name".equals(xmlReader.getAttributeLocalName(i))) {
                cs.setName(xmlReader.getAttributeValue(i));
                cs.setIsGlobal(true);
            }
        }

        for (int eventType = xmlReader.nextTag();
             eventType != END_ELEMENT || !"coverage_structure".equals(xmlReader.getLocalName());
             eventType = xmlReader.nextTag()) {
            String name = xmlReader.getLocalName();
            if ("formulae".equals(name))
                parsePrimeFormulae(coverageStructure);
            else if ("branches".equals(name))
                parseBranches(coverageStructure);
            else if ("marked_paths".equals(name))
                parseMarkedPaths(coverageStructure);
            else if ("predicates".equals(name))
                parsePredicates(coverageStructure);
            else if ("disjuncts".equals(name)) {
                parseDisjuncts(coverageStructure);
                noDisjuncts = false;
            }
            else if ("coverage".equals(name))
                parseUserCoverage(coverageStructure);
        }

        // With no disjuncts section, one chain is built for each branch: marked path i named after
        // branch i, a predicate named "predicate i", and disjunct i. They are linked branch to
        // path and disjunct, path to predicate and disjunct, and predicate to disjunct. The
        // disjunct's pattern has one '*' for each formula and each branch, with '+' at branch i's
        // position after the formulas. With 2 formulas and 3 branches, branch 1 gives "***+*".
        if (noDisjuncts) {
            cs.setNoDisjuncts(true);
            int sizeBranchList = cs.getBranchCoverage().sizeElementList();
            for (int i = 0; i < sizeBranchList; i++) {
                Coverage.BranchElement branchElement = (Coverage.BranchElement)cs.getBranchCoverage().getElementList(i);
                Coverage.MarkedPathElement markedPathElement = new Coverage.MarkedPathElement(i, branchElement.getName());
                cs.getMarkCoverage().getElementList().add(markedPathElement);
                markedPathElement.setCoverage(cs.getMarkCoverage());
                Coverage.PredicateElement predicateElement = new Coverage.PredicateElement(i, "predicate " + i);
                cs.getPredicateCoverage().getElementList().add(predicateElement);
                predicateElement.setCoverage(cs.getPredicateCoverage());
                int sizeFormulaList = cs.getFormulaList().size();
                char[] s = new char[sizeFormulaList + sizeBranchList];
                Arrays.fill(s, '*');
                s[sizeFormulaList + i] = '+';
                Coverage.DisjunctElement disjunctElement = new Coverage.DisjunctElement(i, String.valueOf(s), i, i, i);
                cs.getDisjunctCoverage().getElementList().add(disjunctElement);
                disjunctElement.setCoverage(cs.getDisjunctCoverage());
                branchElement.getMarkedPaths().add(markedPathElement);
                branchElement.getDisjunctList().add(disjunctElement);
                markedPathElement.getPredicates().add(predicateElement);
                markedPathElement.getDisjunctList().add(disjunctElement);
                predicateElement.getDisjunctList().add(disjunctElement);
            }
        }

        return coverageStructure;
    }

    /**
     * parseSimpleMessage consumes each child through its own end tag, so the first END_ELEMENT
     * that nextTag sees here is the end of the formulae section itself. The next four section
     * parsers follow the same pattern.
     */
    private void parsePrimeFormulae(CoverageStructureMessage coverageStructure) throws XMLStreamException {
        for (int eventType = xmlReader.nextTag();
             eventType != END_ELEMENT;
             eventType = xmlReader.nextTag()) {
            coverageStructure.addFormula(parseSimpleMessage());
        }
    }

    private void parseBranches(CoverageStructureMessage coverageStructure) throws XMLStreamException {
        for (int eventType = xmlReader.nextTag();
             eventType != END_ELEMENT;
             eventType = xmlReader.nextTag()) {
            coverageStructure.addBranch(parseSimpleMessage());
        }
    }

    private void parseMarkedPaths(CoverageStructureMessage coverageStructure) throws XMLStreamException {
        for (int eventType = xmlReader.nextTag();
             eventType != END_ELEMENT;
             eventType = xmlReader.nextTag()) {
            coverageStructure.addMarkedPath(parseSimpleMessage());
        }
    }

    private void parsePredicates(CoverageStructureMessage coverageStructure) throws XMLStreamException {
        for (int eventType = xmlReader.nextTag();
             eventType != END_ELEMENT;
             eventType = xmlReader.nextTag()) {
            coverageStructure.addPredicate(parseSimpleMessage());
        }
    }

    private void parseDisjuncts(CoverageStructureMessage coverageStructure) throws XMLStreamException {
        for (int eventType = xmlReader.nextTag();
             eventType != END_ELEMENT;
             eventType = xmlReader.nextTag()) {
            coverageStructure.addDisjunct(parseSimpleMessage());
        }
    }

    /**
     * The id attribute is read while the reader still sits on the coverage start tag, and each
     * child is then passed to addCoverageElement.
     */
    private void parseUserCoverage(CoverageStructureMessage coverageStructure) throws XMLStreamException {
        for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
            if ("id".equals(xmlReader.getAttributeLocalName(i))) {
                coverageStructure.addCoverage(xmlReader.getAttributeValue(i));
            }
        }
        for (int eventType = xmlReader.nextTag();
             eventType != END_ELEMENT;
             eventType = xmlReader.nextTag()) {
            coverageStructure.addCoverageElement(parseSimpleMessage());
        }
    }

    /**
     * Turns &#x3E;, &#x5D; and &#x26; back into >, ] and &. Any other text is left as it is.
     */
    private static String decodeCdata(String s) {
        // Each replacement runs only when its sequence occurs. For example, "a&#x5D;&#x5D;&#x3E;b"
        // becomes "a]]>b".
        if (s.indexOf("&#x3E;") >= 0)
            s = s.replace("&#x3E;", ">");
        if (s.indexOf("&#x5D;") >= 0)
            s = s.replace("&#x5D;", "]");
        // &#x26; is decoded last, so "&#x26;#x3E;" becomes the literal "&#x3E;" rather than ">".
        if (s.indexOf("&#x26;") >= 0)
            s = s.replace("&#x26;", "&");
        return s;
    }
}
