/*
 * Models an oracle's coverage structure as serializable nested types linked by ids and
 * back-references; the outer class has no members of its own. A CoverageStructure owns its formula
 * list, a list of user coverages and five built-in CoverageDeclarations created with the structure
 * as their parent, and each declaration owns a list of CoverageElements. A DisjunctElement keeps
 * only the ids of its branch, marked path and predicate. It resolves them on demand by climbing
 * from its own declaration to the structure and searching the matching built-in declaration, so
 * those links work only once the element's coverage and the declaration's parent are set. Every
 * lookup is a linear scan that returns the first match or null.
 */
package com.galdafen.trace.structure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Coverage structures of oracles: prime formulae, the built-in branch, mark, predicate, disjunct
 * and post-mark coverages, and coverages declared by the user.
 */
public class Coverage {

    /**
     * The root of one oracle's coverage. The five built-in declarations exist from construction
     * and cannot be replaced, while user coverages are added to coverageList by the caller.
     */
    public static class CoverageStructure implements Serializable {
        private String name;
        private boolean isGlobal;
        /**
         * When true, OracleCall.getDisjunctString appends one character per branch after the
         * formula characters, so disjunct texts in such a structure are that much longer.
         */
        private boolean noDisjuncts;
        private int transitionStartLine;
        /**
         * Formula objects in order. OracleCall sizes its formula value arrays from this list, and
         * CoveredFormula.getText uses a formula id as a position in it, not as Formula.getId.
         */
        private final List formulaList = new ArrayList();
        private final List coverageList = new ArrayList();
        /**
         * Passing this as parent is what lets DisjunctElement climb from a built-in declaration
         * back to this structure.
         */
        private final CoverageDeclaration branchCoverage = new CoverageDeclaration("branches", this);
        private final CoverageDeclaration markCoverage = new CoverageDeclaration("marked_paths", this);
        private final CoverageDeclaration predicateCoverage = new CoverageDeclaration("predicates", this);
        private final CoverageDeclaration disjunctCoverage = new CoverageDeclaration("disjuncts", this);
        private final CoverageDeclaration postMarkCoverage = new CoverageDeclaration("post_marked_paths", this);

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setIsGlobal(boolean isGlobal) {
            this.isGlobal = isGlobal;
        }

        public boolean isNoDisjuncts() {
            return noDisjuncts;
        }

        public void setNoDisjuncts(boolean noDisjuncts) {
            this.noDisjuncts = noDisjuncts;
        }

        public int getTransitionStartLine() {
            return transitionStartLine;
        }

        public void setTransitionStartLine(int transitionStartLine) {
            this.transitionStartLine = transitionStartLine;
        }

        public List getFormulaList() {
            return formulaList;
        }

        /**
         * OracleCall.setCoverageStructure reads this to size its before and after value arrays, so
         * formulas added later do not resize arrays already made.
         */
        public int sizeFormulaList() {
            return formulaList.size();
        }

        /** The coverages declared by the user. */
        public List getCoverageList() {
            return coverageList;
        }

        /** The user coverage with this id, or null. */
        public CoverageDeclaration getCoverage(String id) {
            // Linear scan in list order, so with duplicate names the first declaration wins. A
            // null id throws NullPointerException, because the call is id.equals(...).
            for (Iterator i = coverageList.iterator(); i.hasNext();) {
                CoverageDeclaration coverage = (CoverageDeclaration) i.next();
                if (id.equals(coverage.getName())) {
                    return coverage;
                }
            }
            return null;
        }

        public CoverageDeclaration getBranchCoverage() {
            return branchCoverage;
        }

        public CoverageDeclaration getMarkCoverage() {
            return markCoverage;
        }

        public CoverageDeclaration getPredicateCoverage() {
            return predicateCoverage;
        }

        public CoverageDeclaration getDisjunctCoverage() {
            return disjunctCoverage;
        }

        public CoverageDeclaration getPostMarkCoverage() {
            return postMarkCoverage;
        }
    }

    /**
     * A named list of coverage elements. Built-in declarations know their structure; user ones get
     * it only through setParent.
     */
    public static class CoverageDeclaration implements Serializable {
        private final String name;
        private CoverageStructure parent;
        private final List elementList = new ArrayList();

        /**
         * Leaves parent null. A DisjunctElement in such a declaration resolves no branch, marked
         * path or predicate until setParent is called.
         */
        public CoverageDeclaration(String name) {
            this.name = name;
        }

        CoverageDeclaration(String name, CoverageStructure parent) {
            this(name);
            this.parent = parent;
        }

        public String getName() {
            return name;
        }

        public CoverageStructure getParent() {
            return parent;
        }

        public void setParent(CoverageStructure parent) {
            this.parent = parent;
        }

        public List getElementList() {
            return elementList;
        }

        /**
         * Index overload of the list getter; an index outside 0 to size-1 throws
         * IndexOutOfBoundsException.
         */
        public CoverageElement getElementList(int i) {
            return (CoverageElement) elementList.get(i);
        }

        public int sizeElementList() {
            return elementList.size();
        }

        /** The element with this id, or null. */
        public CoverageElement getElement(int id) {
            // First element whose id equals the argument. Ids are not checked for uniqueness, so a
            // later element with the same id is never returned.
            for (Iterator i = elementList.iterator(); i.hasNext();) {
                CoverageElement element = (CoverageElement) i.next();
                if (element.getId() == id) {
                    return element;
                }
            }
            return null;
        }

        /** The first element with this text, or null. */
        public CoverageElement getElementByText(String text) {
            for (Iterator i = elementList.iterator(); i.hasNext();) {
                CoverageElement element = (CoverageElement) i.next();
                // Exact, case-sensitive match. OracleCall uses it to find a branch by name and a
                // marked path by its "mark; mark; branch" text. An element with null text throws
                // NullPointerException here.
                if (element.getText().equals(text)) {
                    return element;
                }
            }
            return null;
        }

        /** The element with this id and text, or null. */
        public CoverageElement getElementByIdAndText(int id, String text) {
            for (Iterator i = elementList.iterator(); i.hasNext();) {
                CoverageElement element = (CoverageElement) i.next();
                // Both must match. For example, id 2 with the wrong text gives null even if
                // another element has that text.
                if (element.getId() == id && element.getText().equals(text)) {
                    return element;
                }
            }
            return null;
        }
    }

    /**
     * Id and text are fixed at construction. The back-link to the owning declaration is separate
     * state that the caller sets.
     */
    public abstract static class CoverageElement implements Serializable {
        private final int id;
        private final String text;
        private CoverageDeclaration coverage;

        protected CoverageElement(int id, String text) {
            this.id = id;
            this.text = text;
        }

        public int getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public CoverageDeclaration getCoverage() {
            return coverage;
        }

        /**
         * Adding an element to a declaration's list does not call this. Both steps are needed for
         * DisjunctElement's getBranch, getMarkedPath and getPredicate to return anything.
         */
        public void setCoverage(CoverageDeclaration coverage) {
            this.coverage = coverage;
        }
    }

    /**
     * The user coverage element's name is stored as its text.
     */
    public static class UserDefinedCoverageElement extends CoverageElement {
        public UserDefinedCoverageElement(int id, String name) {
            super(id, name);
        }
    }

    /**
     * The text is the branch name. The lists are filled by the caller and are not derived from the
     * disjunct coverage.
     */
    public static class BranchElement extends CoverageElement {
        private String description;
        private final List markedPaths = new ArrayList();
        private final List disjunctList = new ArrayList();

        public BranchElement(int id, String name) {
            super(id, name);
        }

        /**
         * Alias for the text. OracleCall appends this name at the end of a marked path string.
         */
        public String getName() {
            return getText();
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public List getMarkedPaths() {
            return markedPaths;
        }

        public List getDisjunctList() {
            return disjunctList;
        }
    }

    /**
     * The text is the path as OracleCall builds it: the marks each followed by "; ", then the
     * branch name, e.g. "a; b; B1".
     */
    public static class MarkedPathElement extends CoverageElement {
        private final List predicates = new ArrayList();
        private final List disjunctList = new ArrayList();

        public MarkedPathElement(int id, String text) {
            super(id, text);
        }

        public List getPredicates() {
            return predicates;
        }

        public List getDisjunctList() {
            return disjunctList;
        }
    }

    /**
     * A predicate element; its disjunct list is filled by the caller.
     */
    public static class PredicateElement extends CoverageElement {
        private final List disjunctList = new ArrayList();

        public PredicateElement(int id, String text) {
            super(id, text);
        }

        public List getDisjunctList() {
            return disjunctList;
        }
    }

    /**
     * The text holds one '+', '-' or '*' (any value) per formula and, in a structure without a
     * disjuncts section, one per branch.
     */
    public static class DisjunctElement extends CoverageElement {
        /**
         * Ids only. They are resolved on each call, through the structure's built-in declarations,
         * by getElement, so a resolved element is never stored here.
         */
        private final int branchId;
        private final int markedPathId;
        private final int predicateId;
        private final List postMarkedPathList = new ArrayList();

        public DisjunctElement(int id, String formulae, int branchId, int markedPathId, int predicateId) {
            super(id, formulae);
            this.branchId = branchId;
            this.markedPathId = markedPathId;
            this.predicateId = predicateId;
        }

        /**
         * Null when this element has no coverage link or that declaration has no parent structure.
         * Every getter below then returns null.
         */
        private CoverageStructure getStructure() {
            return getCoverage() != null ? getCoverage().getParent() : null;
        }

        /**
         * Looks the branch id up in the branch coverage. A missing id also gives null, and an
         * element of another type stored there under that id would throw ClassCastException on the
         * cast.
         */
        public BranchElement getBranch() {
            CoverageStructure structure = getStructure();
            return structure != null ? (BranchElement) structure.getBranchCoverage().getElement(branchId) : null;
        }

        /**
         * The identity of the object returned here is what OracleCall.getCoveredDisjunct compares
         * with ==, so the marked path must come from the same structure.
         */
        public MarkedPathElement getMarkedPath() {
            CoverageStructure structure = getStructure();
            return structure != null ? (MarkedPathElement) structure.getMarkCoverage().getElement(markedPathId) : null;
        }

        public PredicateElement getPredicate() {
            CoverageStructure structure = getStructure();
            return structure != null ? (PredicateElement) structure.getPredicateCoverage().getElement(predicateId) : null;
        }

        public List getPostMarkedPathList() {
            return postMarkedPathList;
        }

        /** Whether values written as '+', '-' and '*' fall under this disjunct. */
        public boolean matches(String values) {
            // Only a '*' in this disjunct's text is a wildcard; a '*' in values matches only a '*'
            // here. Example: text "+*-" matches "+--" and "+*-", but not "-+-" (it fails at
            // position 0) or "+-" (the lengths differ).
            String formulae = getText();
            if (formulae.length() != values.length()) {
                return false;
            }
            for (int i = 0; i < formulae.length(); i++) {
                if (formulae.charAt(i) != '*' && formulae.charAt(i) != values.charAt(i)) {
                    return false;
                }
            }
            return true;
        }
    }

    public static class PostMarkedPathElement extends CoverageElement {
        public PostMarkedPathElement(int id, String path) {
            super(id, path);
        }
    }

    /**
     * One formula of a structure, an id with its text. Lookups from CoveredFormula go by list
     * position, so they do not read this id.
     */
    public static class Formula implements Serializable {
        private final int id;
        private final String text;

        public Formula(int id, String text) {
            this.id = id;
            this.text = text;
        }

        public int getId() {
            return id;
        }

        public String getText() {
            return text;
        }
    }
}
