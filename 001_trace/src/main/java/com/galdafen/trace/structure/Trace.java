/*
 * Holds the per-trace settings and the list of Instances, and defines as nested classes every node
 * of the analysed tree plus the visitor interface over them. Each concrete node's accept casts the
 * visitor to Trace_Visitor and calls the method for its own kind, so a visitor of another type
 * throws ClassCastException. Compound elements create their children list on first use through
 * createChildren, which subclasses override to choose the list type. Several getters work by
 * walking parent links, which are transient Node fields, so their results depend on parents having
 * been set. An OracleCall's coverage is worked out from the marks, branch and formula values it
 * collects, matched against its Coverage.CoverageStructure.
 */
package com.galdafen.trace.structure;

import com.galdafen.atp.tree.Node;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.ehcache.Cache;

/**
 * The model of an analysed trace: one Instance per trace document of the stream, one Thread per
 * thread id of an instance, and below each thread the elements that the builder makes. Children
 * of compound elements are kept in the trace's cache.
 */
public class Trace {

    /**
     * The analyzer sets this to the name passed to analyze.
     */
    private String description;
    private File file;
    private Cache cache;
    /**
     * The analyzer compares its failure count against this with >=. A limit of 0 therefore counts
     * as reached before any failure.
     */
    private int maxStrucuturalFailuresCount;
    private final List instances = new ArrayList();

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Cache getCache() {
        return cache;
    }

    public void setCache(Cache cache) {
        this.cache = cache;
    }

    public int getMaxStrucuturalFailuresCount() {
        return maxStrucuturalFailuresCount;
    }

    public void setMaxStrucuturalFailuresCount(int maxStrucuturalFailuresCount) {
        this.maxStrucuturalFailuresCount = maxStrucuturalFailuresCount;
    }

    public List getInstances() {
        return instances;
    }

    /**
     * Index overload; the index must be in 0 to sizeInstances()-1, otherwise
     * IndexOutOfBoundsException.
     */
    public Instance getInstances(int i) {
        return (Instance) instances.get(i);
    }

    public int sizeInstances() {
        return instances.size();
    }

    /**
     * One method per node class. Implementations receive the node already cast to its kind by that
     * node's accept.
     */
    public interface Trace_Visitor {
        void visitInstance(Instance node);
        void visitStructuralElement(StructuralElement node);
        void visitCompoundStructuralElement(CompoundStructuralElement node);
        void visitMessage(Message node);
        void visitThread(Thread node);
        void visitScenario(Scenario node);
        void visitState(State node);
        void visitTransition(Transition node);
        void visitSerializationBlock(SerializationBlock node);
        void visitCallInfo(CallInfo node);
        void visitModelCall(ModelCall node);
        void visitOracleCall(OracleCall node);
        void visitPrecondition(Precondition node);
        void visitInvariant(Invariant node);
        void visitImplementationCall(ImplementationCall node);
        void visitValue(Value node);
        void visitCoveredBranch(CoveredBranch node);
        void visitCoveredMark(CoveredMark node);
        void visitCoveredFormula(CoveredFormula node);
        void visitCoveredElement(CoveredElement node);
        void visitCoverageStructure(CoverageStructure node);
        void visitInfoMessage(InfoMessage node);
        void visitExceptionMessage(ExceptionMessage node);
        void visitAbstractFailure(AbstractFailure node);
        void visitFailure(Failure node);
        void visitStructuralFailure(StructuralFailure node);
    }

    /**
     * One trace document of the stream. Version "2.2" is written when the document gives none.
     */
    public static class Instance extends Node {
        /**
         * Transient and final, so an Instance read back by deserialization has a null trace.
         */
        private final transient Trace trace;
        private final int versionMajor;
        private final int versionMinor;
        private final List threadList = new ArrayList();

        public Instance(Trace trace, String version) {
            this.trace = trace;
            // Major is the part before the first dot and minor the rest. "2.2" gives 2 and 2, and
            // "3" gives 3 and 0. "2.2.1" leaves "2.1" as minor, which throws
            // NumberFormatException, and a null version throws NullPointerException.
            int dot = version.indexOf('.');
            versionMajor = Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
            versionMinor = dot < 0 ? 0 : Integer.parseInt(version.substring(dot + 1));
        }

        public Trace getTrace() {
            return trace;
        }

        public int getVersionMajor() {
            return versionMajor;
        }

        public int getVersionMinor() {
            return versionMinor;
        }

        public List getThreadList() {
            return threadList;
        }

        public Thread getThreadList(int i) {
            return (Thread) threadList.get(i);
        }

        public int sizeThreadList() {
            return threadList.size();
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitInstance(this);
        }
    }

    /**
     * Base of the elements a builder puts under a thread. Each has a dump name and can find its
     * thread.
     */
    public abstract static class StructuralElement extends Node {

        /** The dump's element name: the class name in lower case words, e.g. "model_call". */
        public String getElementName() {
            // Inserts "_" only between a lowercase letter and the uppercase letter after it, then
            // lowercases: "InfoMessage" gives "info_message". Value overrides this name.
            return getClass().getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
        }

        /** The nearest Thread above this element, or null. */
        public Thread getTraceThread() {
            // Starts at the parent, not at this element, so a Thread whose parent is an Instance
            // gets null. The result is also null wherever parent links were not restored after
            // reading from a cache.
            Node n = getParent();
            while (n != null && !(n instanceof Thread)) {
                n = n.getParent();
            }
            return (Thread) n;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitStructuralElement(this);
        }
    }

    /**
     * An element with a line range, a verdict and lazily created children.
     */
    public abstract static class CompoundStructuralElement extends StructuralElement {
        private int startLine;
        private int endLine;
        /**
         * Starts true; only setVerdict changes it.
         */
        private boolean verdict = true;
        /**
         * Null until the first getChildren; after that the same list is always returned.
         */
        private List children;

        public int getStartLine() {
            return startLine;
        }

        public void setStartLine(int startLine) {
            this.startLine = startLine;
        }

        public int getEndLine() {
            return endLine;
        }

        public void setEndLine(int endLine) {
            this.endLine = endLine;
        }

        public boolean getVerdict() {
            return verdict;
        }

        public void setVerdict(boolean verdict) {
            this.verdict = verdict;
        }

        /**
         * Calls createChildren once, at first use. The kind of list a subclass returns there is
         * fixed for the life of this element.
         */
        public List getChildren() {
            if (children == null) {
                children = createChildren();
            }
            return children;
        }

        protected List createChildren() {
            // By default the children are a CachedList bound to this element, in line with the
            // trace's cache.
            return new CachedList(this);
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitCompoundStructuralElement(this);
        }
    }

    public abstract static class Message extends StructuralElement {
        private int line;

        public int getLine() {
            return line;
        }

        public void setLine(int line) {
            this.line = line;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitMessage(this);
        }
    }

    /**
     * The element for one thread id within an Instance. The analyzer sets the Instance as its
     * parent and adds it to the instance's thread list.
     */
    public static class Thread extends CompoundStructuralElement {
        private final String id;
        private TraceMode traceMode;
        private final Properties environmentProperties = new Properties();
        /**
         * A LinkedHashMap, so iteration gives structures in the order they were put in.
         */
        private final Map coverageStructureMap = new LinkedHashMap();
        private final Map modelCallMap = new HashMap();
        /**
         * Failures the trace reports. Those found by the analyzer go to structuralFailureList
         * instead.
         */
        private final List failureList = new ArrayList();
        private final List structuralFailureList = new ArrayList();

        public Thread(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public TraceMode getTraceMode() {
            return traceMode;
        }

        public void setTraceMode(TraceMode traceMode) {
            this.traceMode = traceMode;
        }

        public Properties getEnvironmentProperties() {
            return environmentProperties;
        }

        /** Named coverage structures by name. */
        public Map getCoverageStructureMap() {
            return coverageStructureMap;
        }

        /** Model calls outside any transition by id. */
        public Map getModelCallMap() {
            return modelCallMap;
        }

        public List getFailureList() {
            return failureList;
        }

        public Failure getFailureList(int i) {
            return (Failure) failureList.get(i);
        }

        public int sizeFailureList() {
            return failureList.size();
        }

        public List getStructuralFailureList() {
            return structuralFailureList;
        }

        public StructuralFailure getStructuralFailureList(int i) {
            return (StructuralFailure) structuralFailureList.get(i);
        }

        public int sizeStructuralFailureList() {
            return structuralFailureList.size();
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitThread(this);
        }
    }

    /**
     * A scenario run. Its children list also tracks states, which Transition.getEndState reads.
     */
    public static class Scenario extends CompoundStructuralElement {
        private final String packageName;
        private final String name;
        private final String id;
        private Date startTime;
        private Date endTime;
        private final Map coveredElements = new HashMap();

        public Scenario(String packageName, String name, String id) {
            this.packageName = packageName;
            this.name = name;
            this.id = id;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }

        /** Ids of the covered global elements, a set for each coverage id. */
        public Map getCoveredElements() {
            return coveredElements;
        }

        /**
         * Returns a ScenarioChildrenList so getStateList can cast it. A subclass overriding this
         * must still return that type, or getStateList throws ClassCastException.
         */
        protected List createChildren() {
            return new ScenarioChildrenList(this);
        }

        public List getStateList() {
            return ((ScenarioChildrenList) getChildren()).getStateList();
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitScenario(this);
        }
    }

    public static class State extends CompoundStructuralElement {
        private final String identifier;
        private String type;
        private String value;
        private String xmlValue;
        /**
         * The state's position in its scenario's state list. Transition.getEndState reads the
         * element at this index + 1, so it must match the real position.
         */
        private int stateListIndex;

        public State(String identifier) {
            this.identifier = identifier;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setXmlValue(String xmlValue) {
            this.xmlValue = xmlValue;
        }

        public int getStateListIndex() {
            return stateListIndex;
        }

        public void setStateListIndex(int stateListIndex) {
            this.stateListIndex = stateListIndex;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitState(this);
        }
    }

    /**
     * A step out of a state. isJump is fixed at construction, while name, certain and dummy are
     * set afterwards.
     */
    public static class Transition extends CompoundStructuralElement {
        private final String identifier;
        private final boolean isJump;
        private String name;
        private boolean certain;
        private boolean dummy;
        private final Map modelCallMap = new HashMap();

        public Transition(String identifier, boolean isJump) {
            this.identifier = identifier;
            this.isJump = isJump;
        }

        public String getIdentifier() {
            return identifier;
        }

        public boolean isJump() {
            return isJump;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean getCertain() {
            return certain;
        }

        public void setCertain(boolean certain) {
            this.certain = certain;
        }

        public void setDummy(boolean dummy) {
            this.dummy = dummy;
        }

        /** Model calls of this transition by id. */
        public Map getModelCallMap() {
            return modelCallMap;
        }

        /**
         * Counts only direct children that are ModelCalls, walking the whole children list on each
         * call. Entries of modelCallMap are not counted.
         */
        public int sizeModelCallList() {
            int size = 0;
            for (Iterator i = getChildren().iterator(); i.hasNext();) {
                if (i.next() instanceof ModelCall) {
                    size++;
                }
            }
            return size;
        }

        /** The state this transition leaves. */
        public State getStartState() {
            // A transition is expected under the state it leaves. Any other parent, or none, gives
            // null.
            return getParent() instanceof State ? (State) getParent() : null;
        }

        /** The next state of the same scenario, null until that state exists. */
        public State getEndState() {
            // Example: a start state with index 2 in a list of 4 states gives the state at index
            // 3. From index 3, next is 4, which is not less than 4, so null until a fifth state is
            // added.
            State start = getStartState();
            if (start == null || !(start.getParent() instanceof Scenario)) {
                return null;
            }
            List states = ((Scenario) start.getParent()).getStateList();
            int next = start.getStateListIndex() + 1;
            return next < states.size() ? (State) states.get(next) : null;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitTransition(this);
        }
    }

    /**
     * A compound element with no fields of its own, visited through visitSerializationBlock.
     */
    public static class SerializationBlock extends CompoundStructuralElement {
        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitSerializationBlock(this);
        }
    }

    /** Target, signature and values of a model or implementation call. */
    public static class CallInfo extends Node {
        private String target;
        private String targetKind;
        private String packageName;
        private String signature;
        private final List parameterList = new ArrayList();
        private Value returnValue;
        private Value exception;

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public void setTargetKind(String targetKind) {
            this.targetKind = targetKind;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public List getParameterList() {
            return parameterList;
        }

        public Value getReturnValue() {
            return returnValue;
        }

        public void setReturnValue(Value returnValue) {
            this.returnValue = returnValue;
        }

        public Value getException() {
            return exception;
        }

        public void setException(Value exception) {
            this.exception = exception;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitCallInfo(this);
        }
    }

    public static class ModelCall extends CompoundStructuralElement {
        /**
         * Created with the call and never replaced. The target lives here, which is why getTarget
         * and setTarget delegate.
         */
        private final CallInfo callInfo = new CallInfo();
        private String refid;
        private String kind;
        private String testAgentId;
        private String testAgentEventId;
        private Value channelValue;
        private Value timestampValue;

        public ModelCall(String target) {
            callInfo.setTarget(target);
        }

        public CallInfo getCallInfo() {
            return callInfo;
        }

        public String getTarget() {
            return callInfo.getTarget();
        }

        public void setTarget(String target) {
            callInfo.setTarget(target);
        }

        public String getRefid() {
            return refid;
        }

        public void setRefid(String refid) {
            this.refid = refid;
        }

        public String getKind() {
            return kind;
        }

        public void setKind(String kind) {
            this.kind = kind;
        }

        public String getTestAgentId() {
            return testAgentId;
        }

        public void setTestAgentId(String testAgentId) {
            this.testAgentId = testAgentId;
        }

        public void setTestAgentEventId(String testAgentEventId) {
            this.testAgentEventId = testAgentEventId;
        }

        public void setChannelValue(Value channelValue) {
            this.channelValue = channelValue;
        }

        /** The value of the call's channel value, or null. */
        public String getChannelId() {
            // Reads the stored Value's own value string, so null both when no channel value is set
            // and when that value is null.
            return channelValue != null ? channelValue.getValue() : null;
        }

        public void setTimestampValue(Value timestampValue) {
            this.timestampValue = timestampValue;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitModelCall(this);
        }
    }

    /**
     * An oracle and its coverage: formula values seen before its covered branch (or nested
     * oracle) and after it, marks seen before and after the branch, and the covered elements of
     * its structure's own coverages.
     */
    public static class OracleCall extends CompoundStructuralElement {
        /**
         * A null or empty packageName makes getQualifiedSignature return the signature alone;
         * otherwise "pkg.sig".
         */
        private final String refid;
        private final String packageName;
        private final String signature;
        private ModelCall modelCall;
        private Coverage.CoverageStructure coverageStructure;
        /**
         * Empty until a structure is set, then one slot per formula, each null until a value is
         * recorded. A null slot becomes '*' in getDisjunctString.
         */
        private Boolean[] formulaValues = new Boolean[0];
        private Boolean[] formulaAfterValues = new Boolean[0];
        private String coveredBranchName;
        private String coveredBranchDesc;
        private final List marks = new ArrayList();
        private final List postMarks = new ArrayList();
        private final Map coveredElements = new HashMap();

        public OracleCall(String refid, String packageName, String signature) {
            this.refid = refid;
            this.packageName = packageName;
            this.signature = signature;
        }

        public String getRefid() {
            return refid;
        }

        public String getSignature() {
            return signature;
        }

        /** The signature behind the package and a dot, or the signature alone without a package. */
        public String getQualifiedSignature() {
            return packageName == null || packageName.length() == 0 ? signature : packageName + "." + signature;
        }

        public void setModelCall(ModelCall modelCall) {
            this.modelCall = modelCall;
        }

        public Coverage.CoverageStructure getCoverageStructure() {
            return coverageStructure;
        }

        /**
         * Replaces both arrays with new all-null arrays sized from the structure, so values
         * recorded before this call are lost. A null structure throws NullPointerException.
         */
        public void setCoverageStructure(Coverage.CoverageStructure coverageStructure) {
            this.coverageStructure = coverageStructure;
            formulaValues = new Boolean[coverageStructure.sizeFormulaList()];
            formulaAfterValues = new Boolean[coverageStructure.sizeFormulaList()];
        }

        public Boolean[] getFormulaValues() {
            return formulaValues;
        }

        public Boolean[] getFormulaAfterValues() {
            return formulaAfterValues;
        }

        /**
         * Once the name is non-null, later marks go to postMarks instead of marks.
         */
        public void setCoveredBranch(String name, String desc) {
            coveredBranchName = name;
            coveredBranchDesc = desc;
        }

        /** The branch of the structure that the oracle covered, or null. */
        public Coverage.BranchElement getCoveredBranch() {
            // Without a structure or a covered branch there is nothing to match, so the derived
            // getters built on this one also return null.
            if (coverageStructure == null || coveredBranchName == null) {
                return null;
            }
            // Matches the branch name against the branch elements' text, so a name missing from
            // the structure gives null.
            return (Coverage.BranchElement) coverageStructure.getBranchCoverage().getElementByText(coveredBranchName);
        }

        /** Marks before the covered branch make the marked path, later ones the post-marked path. */
        public void setCoveredMark(String name) {
            (coveredBranchName == null ? marks : postMarks).add(name);
        }

        /** The marks before the branch and the branch name, each mark followed by "; ". */
        public Coverage.MarkedPathElement getCoveredMarkedPath() {
            Coverage.BranchElement branch = getCoveredBranch();
            if (branch == null) {
                return null;
            }
            // Example: marks ["a","b"] and branch "B1" give "a; b; B1"; with no marks the text is
            // just "B1". The result is looked up by exact text in the mark coverage.
            StringBuffer path = new StringBuffer();
            for (Iterator i = marks.iterator(); i.hasNext();) {
                path.append(i.next()).append("; ");
            }
            path.append(branch.getName());
            return (Coverage.MarkedPathElement) coverageStructure.getMarkCoverage().getElementByText(path.toString());
        }

        /** The marks after the covered branch, joined by "; ". */
        public String getPostMarkedPath() {
            StringBuffer path = new StringBuffer();
            for (Iterator i = postMarks.iterator(); i.hasNext();) {
                // The separator comes only between marks: ["x","y"] gives "x; y", and no post
                // marks give "".
                path.append(path.length() > 0 ? "; " : "").append(i.next());
            }
            return path.toString();
        }

        /**
         * '+', '-' or '*' (no value) for each formula value before the branch and, for a structure
         * without disjuncts, '+' for the covered branch and '-' for each other branch.
         */
        public String getDisjunctString() {
            // Example: formula values [TRUE, null, FALSE] give "+*-". With noDisjuncts and three
            // branches where the second is covered, "-+-" is appended, giving "+*--+-". With no
            // covered branch, every branch gets '-'.
            StringBuffer s = new StringBuffer();
            for (int i = 0; i < formulaValues.length; i++) {
                s.append(formulaValues[i] == null ? '*' : formulaValues[i].booleanValue() ? '+' : '-');
            }
            if (coverageStructure != null && coverageStructure.isNoDisjuncts()) {
                Coverage.BranchElement branch = getCoveredBranch();
                List branches = coverageStructure.getBranchCoverage().getElementList();
                for (int i = 0; i < branches.size(); i++) {
                    // Compares by identity. The branch must be the same object stored in the
                    // branch coverage, which it is when it comes from getCoveredBranch.
                    s.append(branches.get(i) == branch ? '+' : '-');
                }
            }
            return s.toString();
        }

        /** The disjunct of the covered marked path that the formula values fall under, or null. */
        public Coverage.DisjunctElement getCoveredDisjunct() {
            Coverage.MarkedPathElement markedPath = getCoveredMarkedPath();
            if (markedPath == null) {
                return null;
            }
            String values = getDisjunctString();
            // Scans the disjuncts in order and takes the first whose marked path is this same
            // object and whose text matches the values. A disjunct without its coverage link set
            // has a null marked path and never qualifies.
            for (Iterator i = coverageStructure.getDisjunctCoverage().getElementList().iterator(); i.hasNext();) {
                Coverage.DisjunctElement disjunct = (Coverage.DisjunctElement) i.next();
                if (disjunct.getMarkedPath() == markedPath && disjunct.matches(values)) {
                    return disjunct;
                }
            }
            return null;
        }

        public Coverage.PredicateElement getCoveredPredicate() {
            // Null whenever no disjunct is found, since the predicate is read only from the
            // covered disjunct.
            Coverage.DisjunctElement disjunct = getCoveredDisjunct();
            return disjunct != null ? disjunct.getPredicate() : null;
        }

        /** The first oracle among the children, or null. */
        public OracleCall getNestedOracle() {
            // Only direct children are searched, in list order, so a deeper oracle inside another
            // child is not found.
            for (Iterator i = getChildren().iterator(); i.hasNext();) {
                Object child = i.next();
                if (child instanceof OracleCall) {
                    return (OracleCall) child;
                }
            }
            return null;
        }

        /** Covered element ids of the structure's own coverages by coverage id. */
        public Map getCoveredElements() {
            return coveredElements;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitOracleCall(this);
        }
    }

    public static class Precondition extends CompoundStructuralElement {
        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitPrecondition(this);
        }
    }

    /**
     * An invariant check identified by its signature.
     */
    public static class Invariant extends CompoundStructuralElement {
        private final String signature;

        public Invariant(String signature) {
            this.signature = signature;
        }

        public String getSignature() {
            return signature;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitInvariant(this);
        }
    }

    /**
     * Owns its call data. The start and end times are null until set.
     */
    public static class ImplementationCall extends CompoundStructuralElement {
        private final CallInfo callInfo = new CallInfo();
        private Date startTime;
        private Date endTime;

        public CallInfo getCallInfo() {
            return callInfo;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitImplementationCall(this);
        }
    }

    /**
     * A value message. Its name, type and value are fixed at construction, and only the scope can
     * change afterwards.
     */
    public static class Value extends Message {
        private final ValueKind kind;
        private final String type;
        private final String name;
        private final String value;
        private String xmlValue;
        private ValueScope scope;

        public Value(ValueKind kind, String type, String name, String value) {
            this.kind = kind;
            this.type = type;
            this.name = name;
            this.value = value;
        }

        public ValueKind getKind() {
            return kind;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getXmlValue() {
            return xmlValue;
        }

        /**
         * Null until set. The scope decides the element name below.
         */
        public void setScope(ValueScope scope) {
            this.scope = scope;
        }

        /** The trace element the value came from, e.g. "model_value", or "value" without a scope. */
        public String getElementName() {
            // Overrides the class-derived name. With scope MODEL the result is "model_value";
            // without a scope it is "value", which is also what the default would give.
            return scope == null ? "value" : scope.elementName;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitValue(this);
        }
    }

    /**
     * The name is fixed. The description is set separately and may stay null.
     */
    public static class CoveredBranch extends Message {
        private final String name;
        private String desc;

        public CoveredBranch(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitCoveredBranch(this);
        }
    }

    public static class CoveredMark extends Message {
        private final String name;

        public CoveredMark(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitCoveredMark(this);
        }
    }

    /**
     * The id is a position in the enclosing oracle's formula list, not a Formula.getId.
     */
    public static class CoveredFormula extends Message {
        private final int id;
        private final boolean value;

        public CoveredFormula(int id, boolean value) {
            this.id = id;
            this.value = value;
        }

        public int getId() {
            return id;
        }

        public boolean getValue() {
            return value;
        }

        /** The formula's text in the structure of the enclosing oracle, or "". */
        public String getText() {
            // Climbs to the nearest OracleCall, skipping other ancestors. Example: a structure
            // with 3 formulas and id 3 fails the range check and gives "", as do a missing oracle
            // and an oracle without a structure.
            Node n = getParent();
            while (n != null && !(n instanceof OracleCall)) {
                n = n.getParent();
            }
            Coverage.CoverageStructure structure = n != null ? ((OracleCall) n).getCoverageStructure() : null;
            if (structure == null || id < 0 || id >= structure.sizeFormulaList()) {
                return "";
            }
            return ((Coverage.Formula) structure.getFormulaList().get(id)).getText();
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitCoveredFormula(this);
        }
    }

    /**
     * Three ids kept as strings and never checked against any structure.
     */
    public static class CoveredElement extends Message {
        private final String structureId;
        private final String coverageId;
        private final String elementId;

        public CoveredElement(String structureId, String coverageId, String elementId) {
            this.structureId = structureId;
            this.coverageId = coverageId;
            this.elementId = elementId;
        }

        public String getStructureId() {
            return structureId;
        }

        public String getCoverageId() {
            return coverageId;
        }

        public String getElementId() {
            return elementId;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitCoveredElement(this);
        }
    }

    /**
     * Wraps a Coverage.CoverageStructure as a message in the tree. Inside Trace this name means
     * the wrapper, which is why OracleCall writes the qualified Coverage.CoverageStructure.
     */
    public static class CoverageStructure extends Message {
        private final Coverage.CoverageStructure structure;

        public CoverageStructure(Coverage.CoverageStructure structure) {
            this.structure = structure;
        }

        public Coverage.CoverageStructure getStructure() {
            return structure;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitCoverageStructure(this);
        }
    }

    public static class InfoMessage extends Message {
        private final InfoMessageKind kind;
        private final String content;
        /**
         * Null until set.
         */
        private Properties properties;

        public InfoMessage(InfoMessageKind kind, String content) {
            this.kind = kind;
            this.content = content;
        }

        public String getContent() {
            return content;
        }

        public Properties getProperties() {
            return properties;
        }

        public void setProperties(Properties properties) {
            this.properties = properties;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitInfoMessage(this);
        }
    }

    public static class ExceptionMessage extends Message {
        /**
         * Every field but info is fixed at construction; info can be replaced with setInfo.
         */
        private final String kind;
        private final String failureKind;
        private String info;
        private final String where;
        private final String backtrace;
        private final boolean internal;
        private final boolean interim;
        private Properties properties;

        public ExceptionMessage(String kind, String failureKind, String info, String where, String backtrace,
                                boolean internal, boolean interim) {
            this.kind = kind;
            this.failureKind = failureKind;
            this.info = info;
            this.where = where;
            this.backtrace = backtrace;
            this.internal = internal;
            this.interim = interim;
        }

        public String getKind() {
            return kind;
        }

        public String getFailureKind() {
            return failureKind;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public String getWhere() {
            return where;
        }

        public String getBacktrace() {
            return backtrace;
        }

        public boolean getInternal() {
            return internal;
        }

        public boolean getInterim() {
            return interim;
        }

        public Properties getProperties() {
            return properties;
        }

        public void setProperties(Properties properties) {
            this.properties = properties;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitExceptionMessage(this);
        }
    }

    /**
     * A Node outside the StructuralElement hierarchy, kept in a thread's failure lists rather than
     * among children. The line is fixed, while the open element is set afterwards.
     */
    public abstract static class AbstractFailure extends Node {
        private final int line;
        private CompoundStructuralElement element;

        protected AbstractFailure(int line) {
            this.line = line;
        }

        public int getLine() {
            return line;
        }

        /** The element that was open when the failure happened. */
        public CompoundStructuralElement getElement() {
            return element;
        }

        public void setElement(CompoundStructuralElement element) {
            this.element = element;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitAbstractFailure(this);
        }
    }

    /** A failure that the trace reports: a non-interim exception message. */
    public static class Failure extends AbstractFailure {
        private final ExceptionMessage exception;

        public Failure(int line, ExceptionMessage exception) {
            super(line);
            this.exception = exception;
        }

        public ExceptionMessage getException() {
            return exception;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitFailure(this);
        }
    }

    /** A fault in the trace's structure, found by the analyzer. */
    public static class StructuralFailure extends AbstractFailure {
        private final String message;
        private String exception;

        public StructuralFailure(int line, String message) {
            super(line);
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        /** The exception as text, or null. */
        public String getException() {
            return exception;
        }

        public void setException(Throwable exception) {
            // Keeps only the throwable's toString() text, e.g. "java.io.IOException: closed", not
            // the object itself. A null throwable clears the field.
            this.exception = exception != null ? exception.toString() : null;
        }

        public void accept(Object visitor) {
            ((Trace_Visitor) visitor).visitStructuralFailure(this);
        }
    }

    /**
     * The role a Value plays; UNKNOWN covers roles outside this list.
     */
    public enum ValueKind {
        GENSTATE, SCENARIO_METHOD, ITERATION_VARIABLE, ARGUMENT, ARGUMENT_OUT, RESULT, EXCEPTION, PRE_VALUE,
        POST_VALUE, PARAMETER, TEST_ENGINE_PROPERTY, CHANNEL, TIMESTAMP, UNKNOWN
    }

    /**
     * Each constant carries the element name that Value.getElementName returns for it.
     */
    public enum ValueScope {
        SCENARIO("scenario_value"), MODEL("model_value"), IMPL("implementation_value");

        private final String elementName;

        ValueScope(String elementName) {
            this.elementName = elementName;
        }
    }

    public enum InfoMessageKind {
        SYSTEM, USER
    }

    /** What a thread traces, as a bit mask: SCENARIO 1, MODEL 2, IMPL 4. */
    public static final class TraceMode implements Serializable {
        /**
         * All eight combinations of the three bits are made once. get therefore returns the same
         * instance for the same key, so get(3) == get(3).
         */
        private static final TraceMode[] MODES = new TraceMode[8];
        static {
            for (int i = 0; i < MODES.length; i++) {
                MODES[i] = new TraceMode(i);
            }
        }

        /**
         * Static initializers run in textual order, so the static block above must stay ahead of
         * these fields or they would read null slots.
         */
        public static final TraceMode SCENARIO = MODES[1];
        public static final TraceMode MODEL = MODES[2];
        public static final TraceMode IMPL = MODES[4];

        private final int key;

        private TraceMode(int key) {
            this.key = key;
        }

        /**
         * The key must be 0 to 7; other values throw ArrayIndexOutOfBoundsException. Example:
         * get(6) is the mode with the MODEL and IMPL bits.
         */
        public static TraceMode get(int key) {
            return MODES[key];
        }

        public int key() {
            return key;
        }

        /** Whether every bit of the given mode is set in this one. */
        public boolean check(TraceMode mode) {
            // Example: key 6 checked against MODEL (2) gives 6 & 2 = 2, so true. Against SCENARIO
            // (1) it gives 0, so false. Checking against get(0) is always true.
            return (key & mode.key) == mode.key;
        }
    }
}
