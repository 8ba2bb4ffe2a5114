package com.galdafen.trace.analyzer;

import com.galdafen.trace.structure.Coverage;
import com.galdafen.trace.structure.Trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>
 * Class represents coverage structure message.
 * </p>
 */
final class CoverageStructureMessage extends TraceMessage {

	/**
	 * Built up message by message. Problems are collected in failures rather than thrown, so
	 * parsing continues.
	 */
	private Coverage.CoverageStructure coverageStructure = new Coverage.CoverageStructure();

	/**
	 * Set by addCoverage(String). Adding a coverage element before that throws
	 * NullPointerException.
	 */
	private Coverage.CoverageDeclaration currentCoverage;
	
	private List failures = new ArrayList();

	/**
	 * <p>
	 * Creates coverage structure message.
	 * </p>
	 */
	public CoverageStructureMessage() {
		super("coverage_structure"); //$NON-NLS-1$
	}

	/**
	 * <p>
	 * Returns coverage structure.
	 * </p>
	 * 
	 * @return Coverage structure.
	 */
	public Coverage.CoverageStructure getCoverageStructure() {
		return coverageStructure;
	}

	/**
	 * <p>
	 * Returns collection of {@link Trace.StructuralFailure} messages occurred
	 * during processing coverage structure messages.
	 * </p>
	 * 
	 * @return Collection of {@link Trace.StructuralFailure} messages
	 */
	public Collection getFailures() {
		return failures;
	}

	/**
	 * Integer.parseInt also throws NumberFormatException for a missing (null) property, so absent
	 * ids are reported too, with "null" as the value.
	 */
	private int getMessageId(TraceMessage message, String propertyName, int defaultValue, String kind) {
		String propertyValue = message.getProperty(propertyName);
		try {
			return Integer.parseInt(propertyValue);
		} catch (NumberFormatException e) {
			Trace.StructuralFailure sf = new Trace.StructuralFailure(message.getLine(),
					kind + " identifier is not a number: " + propertyValue);
			failures.add(sf);
			sf.setException(e);
		}
		return defaultValue;
	}

	/**
	 * <p>
	 * Accepts formula message.
	 * </p>
	 * <p>
	 * Adds formula to the coverage structure. Formula message is treated well
	 * formed if its identifier is equal to sequential number of formula in the
	 * coverage structure; otherwise a structural failure is added to the
	 * failures collection.
	 * </p>
	 * 
	 * @param formulaMessage
	 *            Formula message to accept.
	 */
	public void addFormula(TraceMessage formulaMessage) {
		// The default is the current formula count, i.e. the position this formula will take. For
		// example, with 3 formulas already present a bad id becomes 3, which then passes the
		// sequence check.
		int id = getMessageId(formulaMessage, "id", coverageStructure.sizeFormulaList(), "formula");
		addFormula(coverageStructure, new Coverage.Formula(id, formulaMessage.getContents()), formulaMessage.getLine());
	}

	/**
	 * <p>
	 * Accepts branch message.
	 * </p>
	 * <p>
	 * Adds branch to the coverage structure and establishes relationship
	 * between branch object and branch coverage. If branch identifier is not a
	 * number then a structural failure is added to the failures collection.
	 * </p>
	 * 
	 * @param branchMessage
	 *            Branch message to accept.
	 */
	public void addBranch(TraceMessage branchMessage) {
		int id = getMessageId(branchMessage, "id", coverageStructure.getBranchCoverage().sizeElementList(), "branch");
		String cnts = branchMessage.getContents();
		// With a name property, the contents become the description; without one, the contents are
		// the name and there is no description.
		String name = branchMessage.getProperty("name");
		String desc = null;
		if (name == null) {
			name = cnts;
		} else {
			desc = cnts;
		}
		Coverage.BranchElement branch = new Coverage.BranchElement(id, name);
		if (desc != null) {
			branch.setDescription(desc);
		}
		addElement(coverageStructure.getBranchCoverage(), branch, branchMessage.getLine());
	}

	/**
	 * <p>
	 * Accepts marked path message.
	 * </p>
	 * <p>
	 * Adds marked path to the coverage structure and establishes relationship
	 * between marked path object and mark coverage. If marked path identifier
	 * is not a number then a structural failure is added to the failures
	 * collection.
	 * </p>
	 * 
	 * @param markedPathMessage
	 *            Marked path message to accept.
	 */
	public void addMarkedPath(TraceMessage markedPathMessage) {
		int id = getMessageId(markedPathMessage, "id", coverageStructure.getMarkCoverage().sizeElementList(),
				"marked path");
		addElement(
				coverageStructure.getMarkCoverage(),
				new Coverage.MarkedPathElement(id, markedPathMessage.getContents()),
				markedPathMessage.getLine());
	}

	/**
	 * <p>
	 * Accepts predicate message.
	 * </p>
	 * <p>
	 * Adds predicate to the coverage structure and establishes relationship
	 * between predicate object and predicate coverage. If predicate identifier
	 * is not a number then a structural failure is added to the failures
	 * collection.
	 * </p>
	 * 
	 * @param predicateMessage
	 *            Predicate message to accept.
	 */
	public void addPredicate(TraceMessage predicateMessage) {
		int id = getMessageId(predicateMessage, "id", coverageStructure.getPredicateCoverage()
				.sizeElementList(), "predicate");
		addElement(
				coverageStructure.getPredicateCoverage(),
				new Coverage.PredicateElement(id, predicateMessage.getContents()),
				predicateMessage.getLine());
	}

	/**
	 * <p>
	 * Accepts disjunct message.
	 * </p>
	 * <p>
	 * Adds disjunct to the coverage structure and links it with its branch,
	 * marked path and predicate. If any of the identifiers is not a number then
	 * a structural failure is added to the failures collection.
	 * </p>
	 * 
	 * @param disjunctMessage
	 *            Disjunct message to accept.
	 */
	public void addDisjunct(TraceMessage disjunctMessage) {
		int id = getMessageId(disjunctMessage, "id", coverageStructure.getDisjunctCoverage().sizeElementList(), "disjunct");
		// Missing or non-numeric references default to 0, and each one adds its own failure.
		int branchId = getMessageId(disjunctMessage, "branch", 0, "branch");
		int markedPathId = getMessageId(disjunctMessage, "marked_path", 0, "marked path");
		int predicateId = getMessageId(disjunctMessage, "predicate", 0, "predicate");
		String formulae = disjunctMessage.getProperty("formulae", "");
		Coverage.DisjunctElement disjunctElement = new Coverage.DisjunctElement(id, formulae, branchId, markedPathId, predicateId);
		addElement(coverageStructure.getDisjunctCoverage(), disjunctElement, disjunctMessage.getLine());
		// More than one character with no '+' or '-' marks the structure as having no disjuncts.
		// For example, "ab" sets the flag, while "+a-b", "a" and "" do not.
		if (formulae.length() > 1 && formulae.indexOf('+') < 0 && formulae.indexOf('-') < 0) {
			coverageStructure.setNoDisjuncts(true);
		}
		// Builds back-links: branch to marked path, marked path to predicate, and each of them to
		// this disjunct. Null links are skipped.
		Coverage.BranchElement brel = disjunctElement.getBranch();
		Coverage.MarkedPathElement mpel = disjunctElement.getMarkedPath();
		Coverage.PredicateElement prel = disjunctElement.getPredicate();
		if (brel != null) {
			if (mpel != null) {
				brel.getMarkedPaths().add(mpel);
			}
			brel.getDisjunctList().add(disjunctElement);
		}
		if (mpel != null) {
			if (prel != null) {
				mpel.getPredicates().add(prel);
			}
			mpel.getDisjunctList().add(disjunctElement);
		}
		if (prel != null) {
			prel.getDisjunctList().add(disjunctElement);
		}
	}

	/**
	 * <p>
	 * Accepts coverage message.
	 * </p>
	 * <p>
	 * Adds coverage to the coverage structure ({@link Coverage.CoverageDeclaration}
	 * instance).
	 * </p>
	 * @param name name of the coverage declaration.
	 */
	public void addCoverage(String name) {
		currentCoverage = new Coverage.CoverageDeclaration(name);
		addCoverage(coverageStructure, currentCoverage);
	}

	/**
	 * <p>Accepts coverage element message.</p>
	 * <p>
	 * This method constructs coverage element and adds it to current coverage.
	 * If element identifier is not a number then a structural failure is added
	 * to the failures collection.
	 * </p>
	 * @param elementMessage coverage element message to accept.
	 */
	public void addCoverageElement(TraceMessage elementMessage) {
		int id = getMessageId(elementMessage, "id", currentCoverage.sizeElementList(), "coverage element");
		// The name comes from the contents, falling back to the name property, then to "".
		Coverage.CoverageElement element = new Coverage.UserDefinedCoverageElement(id,
				elementMessage.getContents()
						.length() > 0 ? elementMessage.getContents() : elementMessage.getProperty("name", ""));
		addElement(currentCoverage, element, elementMessage.getLine());
	}

	/**
	 * <p>
	 * Adds a coverage declaration to coverage structure.
	 * </p>
	 * 
	 * @param structure
	 *            Coverage structure instance.
	 * @param coverage
	 *            Coverage declaration to add.
	 */
	public void addCoverage(Coverage.CoverageStructure structure, Coverage.CoverageDeclaration coverage) {
		structure.getCoverageList().add(coverage);
		coverage.setParent(structure);
	}

	private void addElement(Coverage.CoverageDeclaration coverage, Coverage.CoverageElement element, int line) {
		// Keeps both directions consistent: list membership and the element's owning coverage.
		coverage.getElementList().add(element);
		element.setCoverage(coverage);
	}

	private void addFormula(Coverage.CoverageStructure structure, Coverage.Formula formula, int line) {
		structure.getFormulaList().add(formula);
		// Ids must equal the list index. For example, the third formula, which makes the size 3,
		// must have id 2. The formula is kept even when the id is wrong.
		if (formula.getId() + 1 != structure.sizeFormulaList()) {
			failures.add(new Trace.StructuralFailure(line,
					"Illegal formula identifier: " + formula.getId() + " (expected " + (structure.sizeFormulaList() - 1) + ")"));
		}
	}
}
