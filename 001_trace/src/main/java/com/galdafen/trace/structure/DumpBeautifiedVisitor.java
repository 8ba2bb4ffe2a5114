/*
 * Writes a trace tree as indented XML through a StAX writer, acting as a visitor. visit(Trace)
 * opens the document and walks the instances, their threads and then each structural element, and
 * dumpEnd visits an element's children before closing its tag. Each start tag goes through
 * writeNL(1), which raises the indent level and writes a newline plus two spaces per level, and
 * each close lowers it again, so the indent field tracks nesting depth. Attributes must be written
 * straight after a start tag, before any child or text, and this fixes the order of steps in each
 * visit method. Most write errors are printed and writing carries on.
 */
package com.galdafen.trace.structure;

import com.ctc.wstx.stax.MinimalOutputFactory;
import com.galdafen.atp.dynattrs.Accessor;
import com.galdafen.atp.tree.Node;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class DumpBeautifiedVisitor implements Trace.Trace_Visitor {

	private MinimalOutputFactory factory;
	private XMLStreamWriter serializer;	
	private String encoding;
	
	/**
	 * Starts at -1 so the first start tag, raised by writeNL(1), sits at level 0 with no leading
	 * spaces.
	 */
	private int indent = -1;

	public DumpBeautifiedVisitor(OutputStream output, String encoding) throws XMLStreamException {
		// The field is always null at this point, so each visitor builds its own factory; the
		// writer uses the given encoding, which visit also declares in the document header.
		if( factory == null ) {
			factory = 	MinimalOutputFactory.newMinimalInstance();
		}
		this.encoding = encoding;
		serializer = factory.createXMLStreamWriter(output, encoding);
	}

	public void visit(Trace trace) throws XMLStreamException {
		serializer.writeStartDocument(encoding, "1.0");		
		// Root element; each instance below nests its own trace element inside it.
		dumpStartTag("trace");
		dumpAttribute("trace", trace.getDescription());
		for (int i = 0; i < trace.sizeInstances(); i++) {
			trace.getInstances(i).accept(this);
		}
		// A newline at the current level puts the closing tag on its own line, under its opening
		// tag.
		writeNL(0);
		dumpEndTag("trace");
		serializer.writeEndDocument();
		serializer.flush();
	}

	public void visitInstance(Trace.Instance instance) {
		dumpStartTag("trace");
		for (int i = 0; i < instance.sizeThreadList(); i++) {
			instance.getThreadList(i).accept(this);
			// visitThread ends with an extra decrement, which this increment offsets so that each
			// thread starts at the same depth.
			indent++;
		}
		writeNL(0);
		dumpEndTag("trace");
	}

	/**
	 * Abstract node kinds are never written; reaching one throws.
	 */
	protected void defaultVisit(Node node) {
		throw new UnsupportedOperationException();
	}

	protected void visitChildren(Trace.CompoundStructuralElement element) {
		// Children are accepted in list order, so each one dispatches to its own visit method and
		// nests inside the open element.
		Iterator i = element.getChildren().iterator();
		while (i.hasNext()) {
			((Trace.StructuralElement) i.next()).accept(this);
		}
	}

	public void visitStructuralElement(Trace.StructuralElement node) {
		defaultVisit(node);
	}

	public void visitCompoundStructuralElement(
			Trace.CompoundStructuralElement node) {
		defaultVisit(node);
	}

	public void visitMessage(Trace.Message node) {
		defaultVisit(node);
	}

	public void visitThread(Trace.Thread thread) {
		dumpStart(thread);
		dumpAttribute(thread, "id");
		Trace.TraceMode traceMode = thread.getTraceMode();
		// A mode key of 0 writes no mode attributes; otherwise all three flags are written as true
		// or false.
		if (traceMode.key() != 0) {
			dumpAttribute("scenario", traceMode
					.check(Trace.TraceMode.SCENARIO) ? "true" : "false");
			dumpAttribute("model", traceMode.check(Trace.TraceMode.MODEL) ? "true"
					: "false");
			dumpAttribute("implementation", traceMode
					.check(Trace.TraceMode.IMPL) ? "true" : "false");
		}
		// Environment entries, coverage structures and failures become child elements, so every
		// attribute of the thread must already be written above this point.
		Properties environmentProperties = thread.getEnvironmentProperties();
		Enumeration propertyNames = environmentProperties.propertyNames();
		while (propertyNames.hasMoreElements()) {
			String propertyName = (String) propertyNames.nextElement();
			dumpStartTag("environment");
			dumpAttribute("name", propertyName);
			dumpAttribute("value", environmentProperties
					.getProperty(propertyName));
			dumpEndTag("environment");
		}
		Map coverageStructureMap = thread.getCoverageStructureMap();
		Iterator coverageStructures = coverageStructureMap
				.values()
				.iterator();
		while (coverageStructures.hasNext()) {
			dumpCoverageStructure((Coverage.CoverageStructure)coverageStructures.next());
		}
		for (int i = 0; i < thread.sizeFailureList(); i++) {
			thread.getFailureList(i).accept(this);
		}
		for (int i = 0; i < thread.sizeStructuralFailureList(); i++) {
			thread.getStructuralFailureList(i).accept(this);
		}
		// Writes the thread's own children and then closes it.
		dumpEnd(thread);
		indent--;
	}

	private void dumpCoverageStructure(Coverage.CoverageStructure coverageStruct) {
		dumpStartTag("coverage_structure");
		dumpAttribute("name", coverageStruct.getName());
		dumpStartTag("formulae");
		// Formulae come first, then each coverage declaration with its elements; the texts are
		// written as CDATA sections.
		for (Iterator formulae = coverageStruct.getFormulaList().iterator(); formulae.hasNext();) {
			Coverage.Formula formula = (Coverage.Formula) formulae.next();
			dumpStartTag("formula");
			dumpAttribute("id", ""+formula.getId());
			dumpCDATA(formula.getText());
			dumpEndTag("formula");
		}
		// A closing tag written without writeNL drops the level but stays on the line of the last
		// child; writeNL(0) puts it on its own line.
		writeNL(0);
		dumpEndTag("formulae");
		for (Iterator covs = coverageStruct.getCoverageList().iterator(); covs.hasNext();) {
			Coverage.CoverageDeclaration cov = (Coverage.CoverageDeclaration) covs.next();
			dumpStartTag("coverage");
			dumpAttribute("name", cov.getName());
			for (Iterator elems = cov.getElementList().iterator(); elems.hasNext();) {
				Coverage.CoverageElement elem = (Coverage.CoverageElement) elems.next();
				dumpStartTag("element");
				dumpAttribute("id", ""+elem.getId());
				dumpCDATA(elem.getText());
				dumpEndTag("element");
			}
			writeNL(0);
			dumpEndTag("coverage");
		}
		writeNL(0);
		dumpEndTag("coverage_structure");
	}

	public void visitScenario(Trace.Scenario scenario) {
		dumpStart(scenario);
		// The package comes from a getter; the other values are read by name through Accessor, and
		// a missing value is written as an empty string.
		dumpAttribute("package", scenario.getPackageName());
		dumpAttribute(scenario, "name");
		dumpAttribute(scenario, "id");
		dumpAttribute(scenario, "startTime");
		dumpAttribute(scenario, "endTime");
		dumpEnd(scenario);
	}

	public void visitState(Trace.State state) {
		dumpStart(state);
		dumpAttribute(state, "identifier");
		dumpAttribute(state, "type");
		// A value that holds a newline is written as CDATA after the attributes instead of as an
		// attribute.
		dumpAttributeOrCDATA(state, "value");
		dumpEnd(state);
	}

	public void visitTransition(Trace.Transition transition) {
		dumpStart(transition);
		dumpAttribute(transition, "identifier");
		dumpAttribute(transition, "isJump");
		dumpAttribute(transition, "name");
		dumpAttribute(transition, "certain");
		dumpEnd(transition);
	}

	public void visitSerializationBlock(
			Trace.SerializationBlock serializationBlock) {
		dump(serializationBlock);
	}

	public void visitCallInfo(Trace.CallInfo call) {
		// Parameters come first, then the return value, then the exception, each as a Value
		// element; a null return value or exception is skipped.
		Iterator i = call.getParameterList().iterator();
		while (i.hasNext()) visitValue((Trace.Value) i.next()); 
		if (call.getReturnValue() != null) {
			visitValue(call.getReturnValue());
		}
		if (call.getException() != null) {
			visitValue(call.getException());
		}		
	}

	public void visitModelCall(Trace.ModelCall modelCall) {
		dumpStart(modelCall);
		// Package and signature come from the call info and the other attributes from the model
		// call itself; the call info's values are written before dumpEnd adds the call's children.
		dumpAttribute(modelCall.getCallInfo(), "packageName");
		dumpAttribute(modelCall.getCallInfo(), "signature");
		dumpAttribute(modelCall, "target");
		dumpAttribute(modelCall, "kind");
		dumpAttribute(modelCall, "refid");
		dumpAttribute(modelCall, "testAgentId");
		dumpAttribute(modelCall, "channelId");
		visitCallInfo(modelCall.getCallInfo());
		dumpEnd(modelCall);
	}

	public void visitOracleCall(Trace.OracleCall oracleCall) {
		dumpStart(oracleCall); 
		dumpAttribute(oracleCall, "refid");
		dumpAttribute(oracleCall, "signature");
		// Each covered item is optional and is written as a child element that holds only text.
		if (oracleCall.getCoveredBranch() != null)  {
			dumpText("covered_branch", oracleCall.getCoveredBranch().getText());
		}
		if (oracleCall.getCoveredMarkedPath() != null)  {
			dumpText("covered_marked_path", oracleCall.getCoveredMarkedPath().getText());
		}
		if(oracleCall.getCoveredPredicate() != null) {
			dumpText("covered_predicate", oracleCall.getCoveredPredicate().getText());
		}
		if(oracleCall.getCoveredDisjunct() != null) {
			dumpText("covered_disjunct", oracleCall.getCoveredDisjunct().getText());
		}
		dumpEnd(oracleCall);			
	}

	public void visitPrecondition(Trace.Precondition precondition) {
		dump(precondition);
	}

	public void visitInvariant(Trace.Invariant invariant) {
		dumpStart(invariant);
		dumpAttribute(invariant, "signature");
		dumpEnd(invariant);		
	}

	public void visitImplementationCall(Trace.ImplementationCall implementationCall) {
		dumpStart(implementationCall);
		dumpAttribute(implementationCall.getCallInfo(), "packageName");
		dumpAttribute(implementationCall.getCallInfo(), "signature");
		dumpAttribute(implementationCall, "startTime");
		dumpAttribute(implementationCall, "endTime");
		visitCallInfo(implementationCall.getCallInfo());
		dumpEnd(implementationCall);
	}

	public void visitValue(Trace.Value value) {
        String tag = value.getElementName();
        dumpStartTag(tag);
		dumpAttribute(value, "line");
		dumpAttribute(value, "name");
		dumpAttribute(value, "type");
		dumpAttributeOrCDATA(value, "value");
        dumpEndTag(tag);
	}

	public void visitCoveredBranch(Trace.CoveredBranch coveredBranch) {
		// false leaves out the verdict attribute.
		dumpStart(coveredBranch, false); 
		dumpAttribute(coveredBranch, "name");
		dumpEnd(coveredBranch);		
	}

	public void visitCoveredMark(Trace.CoveredMark coveredMark) {
		dumpStart(coveredMark, false); 
		dumpAttribute(coveredMark, "name");
		dumpEnd(coveredMark);		
	}

	public void visitCoveredFormula(Trace.CoveredFormula coveredFormula) {
		dumpStart(coveredFormula, false);
		dumpAttribute(coveredFormula, "id");
		dumpAttribute(coveredFormula, "value");
		dumpCDATA(coveredFormula.getText());
		dumpEnd(coveredFormula);
	}

	public void visitCoveredElement(Trace.CoveredElement coveredElement) {
		dumpStart(coveredElement, false);
		dumpAttribute(coveredElement, "coverageId");
		dumpAttribute(coveredElement, "elementId");
		dumpEnd(coveredElement);
	}

	public void visitInfoMessage(Trace.InfoMessage infoMessage) {
        try {
			// Opens the element one level deeper; the matching decrement follows the closing
			// writeEndElement.
			writeNL(1);
			serializer.writeStartElement("info");
			serializer.writeAttribute("line", String.valueOf(infoMessage.getLine()));
			Properties props = infoMessage.getProperties();
			// With properties, each one becomes a property child; without them, the content is
			// written as text.
			if (props != null) {	
			    for(Iterator it = props.entrySet().iterator(); it.hasNext(); ) {
				    Map.Entry pair = (Map.Entry)it.next();
					writeNL(1);
					serializer.writeStartElement("property");
			        dumpAttribute("name", (String) pair.getKey());
					dumpAttributeOrCDATA("value", (String) pair.getValue());
					serializer.writeEndElement();
		            // Returns to the info level after each property.
		            indent--;
			    }
			} else {
				serializer.writeCharacters(infoMessage.getContent());
			}
			serializer.writeEndElement();
            indent--;
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	public void visitExceptionMessage(Trace.ExceptionMessage exceptionMessage) {
        try {
			writeNL(1);
			serializer.writeStartElement("exception");
			serializer.writeAttribute("internal", Boolean.toString(exceptionMessage.getInternal()));
			serializer.writeAttribute("line", String.valueOf(exceptionMessage.getLine()));
			serializer.writeAttribute("kind", ""+exceptionMessage.getKind());
			serializer.writeAttribute("failureKind", ""+exceptionMessage.getFailureKind());
			// where sits one level deeper than exception, and info follows at the same level
			// through writeNL(0); the later writeNL(-1) brings the closing exception tag back to
			// its own level.
			writeNL(1);
			serializer.writeStartElement("where");
			// A null location leaves where empty.
			if (exceptionMessage.getWhere() != null) {
				serializer.writeCharacters(exceptionMessage.getWhere());
			}
			serializer.writeEndElement();
			writeNL(0);
			serializer.writeStartElement("info");
			serializer.writeCharacters(exceptionMessage.getInfo());
			serializer.writeEndElement();			
			if (exceptionMessage.getBacktrace() != null) {
				writeNL(1);
				serializer.writeStartElement("backtrace");
				serializer.writeCData(exceptionMessage.getBacktrace());
				serializer.writeEndElement();
	            indent--;
			}
			Properties props = exceptionMessage.getProperties();
            if (props != null) {
			    for(Iterator it = props.entrySet().iterator(); it.hasNext(); ) {
				    Map.Entry pair = (Map.Entry)it.next();
					writeNL(1);
					serializer.writeStartElement("property");
			        dumpAttribute("name", (String) pair.getKey());
					dumpAttributeOrCDATA("value", (String) pair.getValue());
					serializer.writeEndElement();
		            indent--;
			    }
            }
			writeNL(-1);
			serializer.writeEndElement();
            indent--;
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	public void visitAbstractFailure(Trace.AbstractFailure failure) {
		defaultVisit(failure);
	}

	public void visitFailure(Trace.Failure failure) {
        try {
			writeNL(1);
			serializer.writeStartElement("failure");
			serializer.writeAttribute("line", ""+failure.getLine());
			Trace.CompoundStructuralElement el = failure.getElement();
			if (el != null) {
				// The text names the failing element's class and line span, such as ClassName[10,
				// 20] for start 10 and end 20.
				serializer.writeCharacters(el.getClass().getName() + "["
						+ el.getStartLine() + ", " + el.getEndLine() + "]");
			}
			// The exception message nests inside the failure element.
			failure.getException().accept(this);
			writeNL(0);
			serializer.writeEndElement();
            indent--;
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	public void visitStructuralFailure(Trace.StructuralFailure failure) {
		dumpStartTag("structural_failure");
		dumpAttribute(failure, "line");
		dumpAttribute(failure, "message");
		dumpAttribute(failure, "exception");
		Trace.CompoundStructuralElement el = failure.getElement();
		if (el != null) {
			// The element's class and line span are written as attributes here, while visitFailure
			// writes them as text.
			dumpAttribute("element", el.getClass().getName());
			dumpAttribute("start", String.valueOf(el
					.getStartLine()));
			dumpAttribute("end", String.valueOf(el
					.getEndLine()));
		}
		String ex = failure.getException();
		if (ex != null) {
			try {
				// Written as CDATA after all the attributes.
				serializer.writeCData(ex);
			} catch (XMLStreamException e) {
				e.printStackTrace();
			}
		}
		dumpEndTag("structural_failure");
	}

	private void dump(Trace.StructuralElement element) {
		dumpStart(element, true);
		dumpEnd(element);
	}

	private void dumpStart(Trace.StructuralElement element) {
		dumpStart(element, true);
	}

	private void dumpStart(Trace.StructuralElement element, boolean withVerdict) {
        try {
			writeNL(1);
			serializer.writeStartElement(element.getElementName());
            // Messages carry one line number; every other element is cast to
            // CompoundStructuralElement for its start and end lines and, when asked, its verdict.
            if (element instanceof Trace.Message) {
            	serializer.writeAttribute("line", String.valueOf(((Trace.Message)element).getLine()));
            } else {
                serializer.writeAttribute("start", String.valueOf(((Trace.CompoundStructuralElement) element)
                        .getStartLine()));
                serializer.writeAttribute("end", String.valueOf(((Trace.CompoundStructuralElement) element)
                        .getEndLine()));
                if (withVerdict) {
                    serializer.writeAttribute("verdict", Boolean.toString(((Trace.CompoundStructuralElement) element)
                            .getVerdict()));
                }
            } 
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	private void dumpEnd(Trace.StructuralElement element) {
        try {
            // Compound elements get their children and a newline before the closing tag; messages
            // close right after their attributes.
            if (element instanceof Trace.CompoundStructuralElement) {
                visitChildren((Trace.CompoundStructuralElement) element);
                writeNL(0);
            }
			serializer.writeEndElement();
            indent--;
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	private void dumpStartTag(String tag) {
		try {
			writeNL(1);
			serializer.writeStartElement(tag);
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	private void dumpEndTag(String tag) {
		try {
			serializer.writeEndElement();
            indent--;
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	private void dumpAttributeOrCDATA(Node node, String name) {
		Object value = Accessor.getAttribute(node, name);
		// A null value becomes an empty string, which has no newline and so is written as an
		// attribute.
		dumpAttributeOrCDATA(name, value != null ? value.toString() : "");
	}
	
	private void dumpAttributeOrCDATA(String name, String value) {
		// A null value writes nothing, whereas dumpAttribute writes an empty attribute.
		if (value != null) {
			if (value.indexOf('\n') < 0) {
				dumpAttribute(name, value);
			} else {
				dumpCDATA(value);
			}
		}
	}

	private void dumpAttribute(Node node, String name) {
		Object value = Accessor.getAttribute(node, name);
		dumpAttribute(name, value != null ? value.toString() : "");
	}

	private void dumpAttribute(String name, String value) {
		try {
			serializer.writeAttribute(name, value != null ? value : "");
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	private void dumpText(String tag, String text) {
		// A null tag writes the text alone into the element that is open.
		if (tag != null)
			dumpStartTag(tag);
		try {
			serializer.writeCharacters(text);
		} catch (XMLStreamException e) {
			e.printStackTrace();			
		}
		if (tag != null)
			dumpEndTag(tag);
	}

	private void dumpCDATA(String text) {
		try {
			serializer.writeCData(text);
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	private void writeNL(int increment) {
		try {
			serializer.writeCharacters("\n");
			// The increment applies before the spaces are written, so writeNL(1) indents the new
			// tag one level deeper; at level 2 it writes a newline and six spaces.
			indent += increment;
			for (int i = 0; i < indent; i++)
				serializer.writeCharacters("  ");
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}

	public void visitCoverageStructure(Trace.CoverageStructure node) {
		// Coverage structures found inside the tree are written the same way as those listed on a
		// thread.
		dumpCoverageStructure(node.getStructure());		
	}
	
}
