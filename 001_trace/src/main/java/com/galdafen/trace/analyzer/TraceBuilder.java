/*
 * Builds the tree of trace structural elements for one Trace.Thread while the ANTLR trace parser
 * it extends recognises the message tokens. A stack of compound elements holds the element being
 * filled: the process_* action routines push and pop it, and each pop fires fireElementCreated on
 * the analyzer. Message tokens that the filter from create hides are attached by addHiddenTokens
 * as children of the current element, just before the real token that follows them is handled.
 * Malformed input becomes structural failures on the thread rather than an abort: recover rolls
 * the stack back to the depth saved by start, and run drains the input after any throwable.
 */
package com.galdafen.trace.analyzer;

import antlr.CommonHiddenStreamToken;
import antlr.MismatchedTokenException;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamHiddenTokenFilter;
import antlr.collections.impl.BitSet;

import com.galdafen.atp.tree.Node;
import com.galdafen.trace.structure.Coverage;
import com.galdafen.trace.structure.Trace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * An extension of the trace parser for building test trace model.
 */
public class TraceBuilder extends TraceParser implements Runnable {

  // Attaches children to the current element
  private AddChildVisitor addChildVisitor = new AddChildVisitor(this);

  // Non parser state

  // Used for the line number of failures reported by run()
  private Token lastConsumedToken;

  /**
   * Stack of CompoundStructuralElement. The bottom entry is the trace thread pushed by the
   * constructor, and getScenario expects the scenario at index 1. The top entry receives new
   * children.
   */
  private Stack currentElementStack = new Stack();

  /**
   * Root element of the model. It also holds the failure lists, the thread-wide model-call map,
   * the coverage-structure map and the environment properties used below.
   */
  private Trace.Thread traceThread;

  /**
   * Java thread that runs this builder through run(). isAlive dereferences it, so setParserThread
   * must be called first.
   */
  private Thread parserThread;

  protected Trace.Thread getTraceThread() {
    return traceThread;
  }

  protected void setParserThread(Thread parserThread) {
    this.parserThread = parserThread;
  }

  protected Thread getParserThread() {
    return parserThread;
  }

  protected boolean isAlive() {
    return parserThread.isAlive();
  }

  /**
   * True only when the Trace.Instance that owns the thread reports version 2.2. In that mode
   * addHiddenTokens folds info messages that follow an exception message into the exception's info
   * text. The parent is cast, so it must be a Trace.Instance.
   */
  protected boolean getCompatibilityMode() {
    Trace.Instance instance = (Trace.Instance) getTraceThread().getParent();
    if (instance.getVersionMajor() == 2 &&
        instance.getVersionMinor() == 2) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Replaces ANTLR's token-skipping recovery and ignores tokenSet. It pops the snapshot saved by
   * the last start() and closes every element pushed since then. A call with no pending start()
   * would pop an empty Stack and throw EmptyStackException.
   */
  public void recover(RecognitionException ex,
                      BitSet tokenSet)
  {
    rollback();
  }

  /**
   * BuilderState snapshots pushed by start and removed by commit or rollback. Each start must be
   * matched by exactly one of them, or later rollbacks restore the wrong depth.
   */
  private Stack stateStack = new Stack();

  /** Save current state. */
  protected void start() {
    stateStack.push(getState());
  }

  /** Roll back to the last saved state and continue. */
  protected void rollback() {
    State state = (State) stateStack.pop();
    setState(state);
  }


  /**
   * Closes every element above index 1, leaving the thread at 0 and the scenario at 1. Each closed
   * element gets maxLineNumber as its end line and is fired.
   */
  protected void popToScenario() {
    // keep the thread and the scenario on the stack
    setState(2);
  }

  /**
   * Assumes the element at index 1 is a Scenario. With a shallower stack, or another element
   * there, get or the cast throws.
   */
  Trace.Scenario getScenario() {
    return (Trace.Scenario) currentElementStack.get(1);
  }

  /** Commit the changes made since last start. */
  protected void commit() {
    // Drops the snapshot without touching the element stack, so the elements opened since start
    // stay open.
    stateStack.pop();
  }

  /** Internal representation of state. */
  protected interface State {
  }

  /**
   * A snapshot is only the depth of the element stack. Restoring it pops down to that depth and
   * never re-pushes anything, so a snapshot deeper than the current stack restores nothing.
   */
  protected class BuilderState implements State {

    private int stackSize;

    protected BuilderState(int stackSize) {
      this.stackSize = stackSize;
    }

    protected int getStackSize() {
      return stackSize;
    }
  }

  /** Save current state to be able to restore it on demand. */
  protected State getState() {
    return new BuilderState(this.currentElementStack.size());
  }

  protected void setState(State state) {
    setState(((BuilderState) state).getStackSize());
  }

  /** Restore the state of the parser (return to the state with given stack size). */
  protected void setState(int stackSize) {
    int line = getMaxLineNumber();  // Token is not available here, this line number is better than nothing.
    // Example: with a stack of size 5 and a saved depth of 3, two elements are popped, innermost
    // first. Both get the same end line, and each fires its created event.
    while (this.currentElementStack.size() > stackSize) {
      Trace.CompoundStructuralElement element =
          (Trace.CompoundStructuralElement) this.currentElementStack.pop();
      element.setEndLine(line);
      this.analyzer.fireElementCreated(element);
    }
  }



  /** Push the element on stack and add it as a child to parent on the top */
  protected void pushCurrentElement(Trace.CompoundStructuralElement currentElement,
                                    Token token) {
    // The first push is the trace thread, made by the constructor with a null token. It has no
    // parent, and addHiddenTokens would throw on a null token, so both steps are skipped. Hidden
    // tokens are attached before the new element joins its parent. Messages that precede a start
    // token therefore go to the enclosing element, not to the new one.
    if (!this.currentElementStack.isEmpty()) {
      this.addHiddenTokens(token);
      addChild(currentElement);
    }
    this.currentElementStack.push(currentElement);
  }

  /** Push the element on stack and add it as a child to parent on the top,
   *  but without adding hidden tokens. */
  protected void pushCurrentElement(Trace.CompoundStructuralElement currentElement) {
    if (!this.currentElementStack.isEmpty()) {
      addChild(currentElement);
    }
    this.currentElementStack.push(currentElement);
  }

  /** Return the currently filled element */
  protected Trace.CompoundStructuralElement currentElement() {
    // peek throws EmptyStackException if the stack is empty, including after the trace thread
    // itself has been popped.
    return (Trace.CompoundStructuralElement) this.currentElementStack.peek();
  }

  protected void popCurrentElement(Token token) {
    // Hidden tokens go first so that messages just before an end token become children of the
    // element being closed. This method does not set the end line, so callers call setLine before
    // popping.
    this.addHiddenTokens(token); // for possible interim messages

    Trace.CompoundStructuralElement elem =
        (Trace.CompoundStructuralElement) this.currentElementStack.pop();
    this.analyzer.fireElementCreated(elem);
  }

  /** Adds a structural element to the current element */
  protected void addChild(Trace.StructuralElement elem) {
    // AddChildVisitor chooses how the child is attached for the given parent type. Non-compound
    // children are complete at once, so they fire here, but only if the visitor actually gave them
    // a parent. Compound elements fire later, when they are popped.
    addChildVisitor.addChild(currentElement(), elem);
    if (!(elem instanceof Trace.CompoundStructuralElement)) {
      if (elem.getParent() != null) {
        this.analyzer.fireElementCreated(elem);
      }
    }
  }

  // the last hidden token whose events have been fired already
  CommonHiddenStreamToken lastAddedHiddenToken;

  { lastAddedHiddenToken = null; }

  /**
   * Adds hidden tokens as children of the current element.
   * @param t token
   */
  protected void addHiddenTokens(Token t) {
    // The cast requires a CommonHiddenStreamToken, and a null t throws. getHiddenBefore returns
    // the hidden token nearest to t. Comparing it with lastAddedHiddenToken makes a second call
    // for the same real token do nothing, as happens when a start message is pushed and then
    // processed again. maxLineNumber is assigned that token's line directly, not through Math.max.
    CommonHiddenStreamToken token =
        ((CommonHiddenStreamToken) t).getHiddenBefore();
    if (token != null &&
        token != this.lastAddedHiddenToken) {
      this.lastAddedHiddenToken = token;
      maxLineNumber = token.getLine();

      // Step back to the earliest hidden token of the run, so that messages are attached in file
      // order while walking forward.
      while (token.getHiddenBefore() != null) {
        token = token.getHiddenBefore();
      }

      TraceMessage traceMessage;
      Trace.ExceptionMessage exceptionMessage = null;
      // exceptionMessage remembers the latest exception message in this run. In compatibility
      // mode, each info message after it is appended to its info instead of becoming a child.
      // Example: exception "X", then user infos "A" and "B", gives info "X", "A", "B" joined by
      // the platform line separator.
      boolean compatibilityMode = false;
      while (token != null) {
        switch (token.getType()) {
        case SYSTEM_INFO_MESSAGE:
        case USER_INFO_MESSAGE:
          traceMessage = (TraceMessage) token;
          compatibilityMode = getCompatibilityMode();
          if (exceptionMessage != null && compatibilityMode) {
            exceptionMessage.setInfo(
                exceptionMessage.getInfo() + System.getProperty("line.separator") +
                                             traceMessage.getContents());
          } else {
            Trace.InfoMessage infoMessage = createInfoMessage(traceMessage);
            addChild(infoMessage);
          }
          break;
        case EXCEPTION_MESSAGE:
          exceptionMessage = createExceptionMessage((TraceMessage) token);
          addChild(exceptionMessage);
          // Interim exceptions are attached as children, but they record no Failure and leave the
          // verdict alone.
          if (!exceptionMessage.getInterim()) {
            addFailure(exceptionMessage);
          }
          break;
        case COVERAGE_MARK_MESSAGE:
          TraceMessage message = (TraceMessage) token;
          // getProperty records a structural failure for a missing name and builds the mark with
          // "".
          Trace.Message coverageInfo = new Trace.CoveredMark(getProperty(message, "name"));
          setLine(coverageInfo, message);
          addChild(coverageInfo);
          break;
        case XML_EVENT:
          // There should not be such tokens
          addStructuralFailure(token.getLine(),
                               "Unexpected event from XML parser: " + token.getText(), null);
          break;
        case UNKNOWN_MESSAGE:
          addStructuralFailure(token.getLine(),
                               "Unrecognized trace message type: " + token.getText(), null);
          break;
        }
        token = token.getHiddenAfter();
      }
    }
  };

  /**
   * ANTLR calls this for a syntax error. Only MismatchedTokenException and NoViableAltException
   * carry the offending token, whose preceding hidden messages are attached first. The token is
   * cast to TraceMessage. At end of input, an "Unexpected end of file" failure is recorded and
   * ParserEOFException is thrown, so the partial trace is abandoned. Otherwise a "syntax error"
   * failure is recorded at the exception's line.
   */
  public void reportError(RecognitionException ex) {
    Token token = null;

    if (ex instanceof MismatchedTokenException) { // contains more info
      token = ((MismatchedTokenException) ex).token;
    } else if (ex instanceof NoViableAltException) { // contains more info
      token = ((NoViableAltException) ex).token;
    }
    if (token != null) {
      addHiddenTokens(token); // for possible interim messages
      // this is too bad for the end of file to happen in the middle of trace,
      // finish up parsing
      if (((TraceMessage) token).is_EOF_TOKEN()) {
        int endLine = token.getLine();
        addStructuralFailure(endLine, "Unexpected end of file", null);

        throw new ParserEOFException(this);
      }
    }
    addStructuralFailure(ex.getLine(),
                         "syntax error", ex);

  }


  public static TraceBuilder create(TraceAnalyzer analyzer,
                                    Trace.Thread traceThread) {

    // Token types SYSTEM_INFO_MESSAGE to UNKNOWN_MESSAGE are taken out of the grammar's token
    // stream and kept as hidden tokens.
    // addHiddenTokens later attaches them to whichever real token follows them; its switch must
    // cover the same types.
    TokenStreamHiddenTokenFilter filter = new TokenStreamHiddenTokenFilter(analyzer);
    filter.hide(SYSTEM_INFO_MESSAGE);
    filter.hide(USER_INFO_MESSAGE);
    filter.hide(EXCEPTION_MESSAGE);
    filter.hide(COVERAGE_MARK_MESSAGE);
    filter.hide(XML_EVENT);
    filter.hide(UNKNOWN_MESSAGE);
    return new TraceBuilder(analyzer, filter, traceThread);
  }

  /**
   * The trace thread is pushed onto an empty stack, so its null token and the analyzer are never
   * used for that push. Callers go through create so that the hidden-token filter is configured.
   */
  protected TraceBuilder(TraceAnalyzer analyzer,
                         TokenStreamHiddenTokenFilter filter,
                         Trace.Thread traceThread) {
    super(filter);

    this.filter = filter;
    this.analyzer = analyzer;
    this.pushCurrentElement(traceThread, null);
    this.traceThread = traceThread;
  }

  protected TokenStreamHiddenTokenFilter filter;

  /**
   * Receives fireElementCreated for every completed element. It also keeps the count and the limit
   * of structural failures.
   */
  protected TraceAnalyzer analyzer;

  // the maximum line number we discovered so far
  private int maxLineNumber;

  /**
   * Serves as the end line for elements closed by setState, where no token is available.
   */
  public int getMaxLineNumber() {
    return maxLineNumber;
  }

  public void consume() throws antlr.TokenStreamException {
    // Records LT(1) before consuming it, so that run can report the line of the last token
    // actually consumed.
    lastConsumedToken = LT(1);
    super.consume();
  }

  /**
   * The first pass runs the top-level thread rule. Any Throwable, including ParserEOFException and
   * errors, records a structural failure at the last consumed line, or 0 if nothing was consumed.
   * Later passes skip the rule and only consume up to EOF. The loop ends after the first pass that
   * finishes without throwing.
   */
  public void run() {
    boolean recovery = false;
    while (true) {
      try {
        if (!recovery) {
          this.thread();
        }
        // Token.EOF_TYPE is end of input in ANTLR 2, so this drains whatever the grammar left
        // unread.
        this.consumeUntil(Token.EOF_TYPE);
        break;
      } catch (Throwable e) {
        recovery = true;
        this.addStructuralFailure(lastConsumedToken != null ? lastConsumedToken.getLine() : 0,
                                  "Exception occured: ",
                                  e);
      }
    }
  }

  public void setLine(Trace.StructuralElement element,
                      TraceMessage message) {
    int line = message.getLine();
    if (element instanceof Trace.Message) {
      ((Trace.Message) element).setLine(line);
    } else {
      if (message.isEndMessage()) {
        ((Trace.CompoundStructuralElement) element).setEndLine(line);
      } else {
        ((Trace.CompoundStructuralElement) element).setStartLine(line);
      }
    }
    this.maxLineNumber = Math.max(this.maxLineNumber, line);
  }

  /**
   * Applies to the top of the stack. Call it after pushing for start messages and before popping
   * for end messages, as the process_* routines do.
   */
  public void setLine(TraceMessage message) {
    setLine(currentElement(), message);
  }


  /**
   * Binds the exception to the current element and appends it to the thread's failure list, then
   * marks the current element failed. Unlike structural failures, no count or limit applies.
   */
  public void addFailure(Trace.ExceptionMessage exceptionMessage) {
    Trace.Failure failure = new Trace.Failure(exceptionMessage.getLine(),
                                              exceptionMessage);
    failure.setElement(currentElement());
    traceThread.getFailureList().add(failure);
    currentElement().setVerdict(false);
  }

  /**
   * force bypasses the analyzer's maximum, and forced failures still increment the count.
   * Duplicate or dangling model-call references use force.
   */
  public void addStructuralFailure(Trace.StructuralFailure failure, boolean force) {
    if (force || (!this.analyzer.reachedMaxStructuralFailuresCount())) {
          traceThread.getStructuralFailureList().add(failure);
          this.analyzer.incrementCurrentStructuralFailuresCount();
    }
  }

  public void addStructuralFailure(int line, String message, Throwable exception) {
    Trace.StructuralFailure failure =
      new Trace.StructuralFailure(line, message);
    failure.setException(exception);
    // The element and its false verdict are set even when the limit then drops the failure.
    failure.setElement(this.currentElement());
    currentElement().setVerdict(false);
    addStructuralFailure(failure, false);
  }

  //
  // Action routine implementation
  //

  private static Map valueKindMap; static {
    // Keys are the exact, case-sensitive texts of a value message's "kind" attribute. An unmatched
    // text gives null, which processValue replaces with UNKNOWN.
    valueKindMap = new HashMap();
    valueKindMap.put("state", Trace.ValueKind.GENSTATE);
    valueKindMap.put("scenario method", Trace.ValueKind.SCENARIO_METHOD);
    valueKindMap.put("iteration variable", Trace.ValueKind.ITERATION_VARIABLE);
    valueKindMap.put("argument", Trace.ValueKind.ARGUMENT);
    valueKindMap.put("argument out", Trace.ValueKind.ARGUMENT_OUT);
    valueKindMap.put("result", Trace.ValueKind.RESULT);
    valueKindMap.put("exception", Trace.ValueKind.EXCEPTION);
    valueKindMap.put("pre-value", Trace.ValueKind.PRE_VALUE);
    valueKindMap.put("post-value", Trace.ValueKind.POST_VALUE);
    valueKindMap.put("parameter", Trace.ValueKind.PARAMETER);
    valueKindMap.put("test engine property", Trace.ValueKind.TEST_ENGINE_PROPERTY);
    valueKindMap.put("channel", Trace.ValueKind.CHANNEL);
    valueKindMap.put("timestamp", Trace.ValueKind.TIMESTAMP);
  }

  private static Map valueScopeMap; static {
    // Keys are the value message's own name. Any other name gives a null scope.
    valueScopeMap = new HashMap();
    valueScopeMap.put("scenario_value", Trace.ValueScope.SCENARIO);
    valueScopeMap.put("model_value", Trace.ValueScope.MODEL);
    valueScopeMap.put("implementation_value", Trace.ValueScope.IMPL);
  }

  //
  // Failure info classification
  //

  private static final String POSTCONDITION_FAILED_PATTERN = "Postcondition failed";
  /**
   * Substrings that getKind searches for in an exception's free-text info when no "kind" attribute
   * resolves the failure kind.
   */
  private static final String SERIALIZATION_FAILED_PATTERN = "Serialization failed";
  private static final String SCENARIO_FUNCTION_FAILED_PATTERN = "Scenario function failed";
  private static final String MEDIATOR_FAILED_PATTERN = "Mediator failed";
  private static final String PRECONDITION_FAILED_PATTERN = "Precondition failed";

  private static final String INCORRECT_SET_OF_INTERACTIONS_PATTERN =
      "Incorrect set of interactions";

  private static final String UNCONNECTED_GRAPH_PATTERN1 = "No back arc";
  private static final String UNCONNECTED_GRAPH_PATTERN2 =
      "Deterministic path to the incompletely tested states not found";

  private static final String NONDETERMINISTIC_GRAPH_PATTERN = "Nondeterministic behavior";

  private static final String SCENARIO_INITIALIZATION_FAILED_PATTERN =
      "Scenario initialization failed";

  private static final String INVALID_SCENARIO_PATTERN1 =
      "is_stationary field should be initialized if deferred reactions are enabled";
  private static final String INVALID_SCENARIO_PATTERN2 =
      "save_model_state field should be initialized if deferred reactions are enabled";
  private static final String INVALID_SCENARIO_PATTERN3 =
      "restore_model_state field should be initialized if deferred reactions are enabled";

  private static final String NONDETERMINISTIC_MODEL_PATTERN = "Non-deterministic serialization";

  private static final String NONSTATIONARY_STATE_PATTERN =
      "Series has been finished in a nonstationary state";


  private static Map failureKindMap; static {

    // Maps the "kind" attribute of an exception message to a display name. getKind has no pattern
    // for INVARIANT_FAILED or INTERNAL_ERROR, so only this map and the "internal" flag produce
    // those names.
    failureKindMap = new HashMap();

    failureKindMap.put("POSTCONDITION_FAILED", "Postcondition Failed");
    failureKindMap.put("SERIALIZATION_FAILED", "Serialization Failed");
    failureKindMap.put("SCENARIO_FUNCTION_FAILED", "Scenario Function Failed");
    failureKindMap.put("MEDIATOR_FAILED", "Mediator Failed");
    failureKindMap.put("PRECONDITION_FAILED", "Precondition Failed");
    failureKindMap.put("INVARIANT_FAILED", "Invariant Failed");
    failureKindMap.put("INCORRECT_SET_OF_INTERACTIONS",
                       "Incorrect Set Of Interactions");
    failureKindMap.put("UNCONNECTED_GRAPH",
                       "Unconnected Graph");
    failureKindMap.put("NONDETERMINISTIC_GRAPH",
                       "Nondeterministic Graph");
    failureKindMap.put("SCENARIO_INITIALIZATION_FAILED",
                       "Scenario Initialization Failed");
    failureKindMap.put("INVALID_SCENARIO",
                       "Invalid Scenario");
    failureKindMap.put("NONDETERMINISTIC_MODEL",
                       "Nondeterministic Model");
    failureKindMap.put("NONSTATIONARY_STATE",
                       "Nonstationary State");
    failureKindMap.put("INTERNAL_ERROR",
                       "Internal Error");
  }

  protected static Trace.ValueKind getValueKind(String kindStr) {
    return (Trace.ValueKind) valueKindMap.get(kindStr);
  }

  protected static Trace.ValueScope getValueScope(String scopeStr) {
    return (Trace.ValueScope) valueScopeMap.get(scopeStr);
  }

  //
  // These methods get called when the correspondent token is parsed,
  // so their names are the token names
  //

  protected void processValue(Token token) {
    // Unknown kinds record "Bad value kind" and fall back to UNKNOWN. The element text wins over
    // the "value" attribute when it is non-empty. Example: empty text with value="7" gives "7",
    // and with neither the value is "". getContents() must not be null here.
    this.addHiddenTokens(token);
    TraceMessage message = (TraceMessage) token;
    Trace.ValueKind kind = getValueKind(message.getProperty("kind"));
    if (kind == null) {
      this.addStructuralFailure(message.getLine(),
                                "Bad value kind", null);
      kind = Trace.ValueKind.UNKNOWN;
    }
    Trace.Value value = new Trace.Value(kind,
                                        message.getProperty("type"),
                                        message.getProperty("name"),
                                        (message.getContents().length() > 0)
                                            ? message.getContents()
                                            : message.getProperty("value", ""));
    setLine(value, message);
    value.setScope(getValueScope(message.getName()));
    this.addChild(value);
  }


  /**
   * A jump is named after its identifier in angle brackets: kind "reset" gives "<reset>". The push
   * happens before setLine, so the start line lands on the transition itself.
   */
  protected void createTransition(Token token,
                                  String identifierPropertyName,
                                  boolean isJump) {
    TraceMessage message = (TraceMessage) token;
    String identifier = getProperty(message, identifierPropertyName);
    Trace.Transition transition = new Trace.Transition(identifier, isJump);
    if (isJump) {
      transition.setName("<" + identifier + ">");
    }
    this.pushCurrentElement(transition, token);
    setLine(message);
  }

  protected Trace.Transition getTransition() {
    // Searches from the top down, so the innermost open transition wins. Returns null when none is
    // open, and getSerializationBlock below works the same way.
    for (int i = currentElementStack.size() - 1; i >= 0; i--) {
      Object elem = currentElementStack.get(i);
      if (elem instanceof Trace.Transition) {
        return (Trace.Transition) elem;
      }
    }
    return null;
  }

  protected Trace.SerializationBlock getSerializationBlock() {
    for (int i = currentElementStack.size() - 1; i >= 0; i--) {
      Object elem = currentElementStack.get(i);
      if (elem instanceof Trace.SerializationBlock) {
        return (Trace.SerializationBlock) elem;
      }
    }
    return null;
  }


  protected void createModelCall(Token token,
                                 String targetPropertyName) {
    TraceMessage message = (TraceMessage) token;
    Trace.ModelCall modelCall = new Trace.ModelCall(getProperty(message, targetPropertyName));
    // Sets the start line directly rather than through setLine, so maxLineNumber is not raised
    // here.
    modelCall.setStartLine(message.getLine());
    this.pushCurrentElement(modelCall, token);
  }


  /**
   * A null name selects the element's text contents instead of an attribute.
   */
  protected String getOptionalProperty(TraceMessage message, String name) {
    return name != null ? message.getProperty(name) : message.getContents();
  }

  /**
   * A missing value records "Missing attribute: name", or "Missing text" for contents, with a
   * NullPointerException as the cause. It returns "" so that the caller can still build its
   * element.
   */
  protected String getProperty(TraceMessage message, String name) {
    String value = getOptionalProperty(message, name);
    if (value == null) {
      String error = name == null
          ? "Missing text" : "Missing attribute: " + name;
      this.addStructuralFailure(message.getLine(), error,
                                new NullPointerException(name));
      value = "";
    }
    return value;
  }

  //
  // Coverage info messages:
  //    BRANCH_MESSAGE name=<condition name>, contents=<description>
  //    PRIME_FORMULA_MESSAGE id=<index> value=<bool>
  //    COVERAGE_ELEMENT_MESSAGE structure=<id> coverage=<id> id=<id>
  //

  protected void addCoverageInfo(Token token) {
    // Branches take their name from "name" and their description from the text. For a prime
    // formula, an id that is not an int records "Bad formula id" and uses 0, and Boolean.valueOf
    // gives false for a missing or non-"true" value. For a coverage element, the coverage id
    // defaults to the structure id.
    this.addHiddenTokens(token);
    TraceMessage message = (TraceMessage) token;
    Trace.Message coverageInfo = null;
    if (message.getType() == BRANCH_MESSAGE) {
      Trace.CoveredBranch cb = new Trace.CoveredBranch(getProperty(message, "name"));
      coverageInfo = cb;
      String branchDesc = message.getContents();
      if (branchDesc != null) {
        cb.setDesc(branchDesc);
      }
    }

    else if (message.getType() == PRIME_FORMULA_MESSAGE) {
    int formulaId = 0;
    try {
      formulaId = Integer.parseInt(message.getProperty("id"));
    } catch (NumberFormatException e) {
      this.addStructuralFailure(message.getLine(), "Bad formula id", e);
    }
    boolean formulaValue = Boolean.valueOf(message.getProperty("value"));
      coverageInfo = new Trace.CoveredFormula(formulaId, formulaValue);
    }

    else if (message.getType() == COVERAGE_ELEMENT_MESSAGE) {
      String structureId = message.getProperty("structure");
      String coverageId = message.getProperty("coverage");
      if (coverageId == null) {  // coverage defaults to the structure id
        coverageId = structureId;
      }
      coverageInfo = new Trace.CoveredElement(structureId, coverageId, getProperty(message, "id"));
    }

    else {  // internal error
      this.addStructuralFailure(message.getLine(),
                                "Unknown coverage info type: " + message.getType(), null);
    }
    setLine(coverageInfo, message);
    this.addChild(coverageInfo);
  }

  protected void createImplementationCall(Token token,
                                          String targetPropertyName) {
    // The call is pushed before setLine, so the message line becomes its start line. The target is
    // then read from the named property.
    Trace.ImplementationCall implementationCall = new Trace.ImplementationCall();
    this.pushCurrentElement(implementationCall, token);
    TraceMessage message = (TraceMessage) token;
    setLine(message);
    implementationCall.getCallInfo().setTarget(getProperty(message, targetPropertyName));
  }

  /**
   * Patterns are tried in the order written, and the first one found wins. Example: "Mediator
   * failed: Postcondition failed" gives "Postcondition Failed", because postcondition is checked
   * first. A null info or no match gives "Unknown Kind".
   */
  public static String getKind(String info) {
    if (info == null)
      return "Unknown Kind";
    if (info.indexOf(POSTCONDITION_FAILED_PATTERN) != -1)
      return "Postcondition Failed";
    if (info.indexOf(SERIALIZATION_FAILED_PATTERN) != -1)
      return "Serialization Failed";
    if (info.indexOf(SCENARIO_FUNCTION_FAILED_PATTERN) != -1)
      return "Scenario Function Failed";
    if (info.indexOf(MEDIATOR_FAILED_PATTERN) != -1)
      return "Mediator Failed";
    if (info.indexOf(PRECONDITION_FAILED_PATTERN) != -1)
      return "Precondition Failed";
    if (info.indexOf(INCORRECT_SET_OF_INTERACTIONS_PATTERN) != -1)
      return "Incorrect Set Of Interactions";
    if (info.indexOf(UNCONNECTED_GRAPH_PATTERN1) != -1)
      return "Unconnected Graph";
    if (info.indexOf(UNCONNECTED_GRAPH_PATTERN2) != -1)
      return "Unconnected Graph";
    if (info.indexOf(NONDETERMINISTIC_GRAPH_PATTERN) != -1)
      return "Nondeterministic Graph";
    if (info.indexOf(SCENARIO_INITIALIZATION_FAILED_PATTERN) != -1)
      return "Scenario Initialization Failed";
    if (info.indexOf(INVALID_SCENARIO_PATTERN1) != -1)
      return "Invalid Scenario";
    if (info.indexOf(INVALID_SCENARIO_PATTERN2) != -1)
      return "Invalid Scenario";
    if (info.indexOf(INVALID_SCENARIO_PATTERN3) != -1)
      return "Invalid Scenario";
    if (info.indexOf(NONDETERMINISTIC_MODEL_PATTERN) != -1)
      return "Nondeterministic Model";
    if (info.indexOf(NONSTATIONARY_STATE_PATTERN) != -1)
      return "Nonstationary State";
    return "Unknown Kind";
  }

  protected Trace.ExceptionMessage createExceptionMessage(TraceMessage message) {
    // The resolution order is: the kind attribute through failureKindMap; then "internal"=true,
    // which overrides with "Internal Error"; then getKind on the info. Example:
    // kind="MEDIATOR_FAILED" with no info gives both failureKind and info "Mediator Failed". An
    // unknown kind records a failure and leaves info unchanged, so a missing info stays null and
    // yields "Unknown Kind".
    String kind = message.getProperty("kind");
    String info = getOptionalProperty(message, "info");
    boolean isInternal = Boolean.valueOf(message.getProperty("internal", "false")).booleanValue();
    String failureKind = null;
    if (kind != null) {
      failureKind = (String) failureKindMap.get(kind);
      if (failureKind == null) {
        this.addStructuralFailure(message.getLine(),
                                  "Unexpected kind attribute value:" + kind, null);
      }
      if (info == null) {
        info = failureKind;
      }
    }
    if (isInternal) {
      failureKind = "Internal Error";
    }
    if (failureKind == null) {
      failureKind = getKind(info);
    }
    Trace.ExceptionMessage res =
        new Trace.ExceptionMessage(kind,
                                   failureKind,
                                   info,
                                   message.getProperty("where"),
                                   message.getProperty("backtrace"),
                                   isInternal,
                                   Boolean.valueOf(message.getProperty("interim", "false")).booleanValue());
    res.setLine(message.getLine());
    res.setProperties(message.getProperties());
    return res;
  }

  protected Trace.InfoMessage createInfoMessage(TraceMessage token) {
    Trace.InfoMessageKind type;
    // Maps the token type to SYSTEM or USER; the message text becomes the content, and the line
    // and all properties are copied.
    switch (token.getType()) {
    case SYSTEM_INFO_MESSAGE:
      type = Trace.InfoMessageKind.SYSTEM;
      break;
    case USER_INFO_MESSAGE:
      type = Trace.InfoMessageKind.USER;
      break;
    default:
      // Only SYSTEM_INFO_MESSAGE and USER_INFO_MESSAGE are info messages; addHiddenTokens calls
      // this only for those.
      throw new InternalError("Unexpected info message type: " + token.getType());
    }
    Trace.InfoMessage res = new Trace.InfoMessage(type, token.getContents());
    res.setLine(token.getLine());
    res.setProperties(token.getProperties());
    return res;
  }

  protected void process_ENVIRONMENT_PROPERTY(Token token) {
    // Stores the name/value pair in the thread's environment properties. isCTESK later reads the
    // "Product Name" entry, so that message must come before the serialization and coverage
    // messages that depend on it.
    this.addHiddenTokens(token);
    TraceMessage message = (TraceMessage) token;
    setLine(message);
    getTraceThread().getEnvironmentProperties().
        put(getProperty(message, "name"),
            getProperty(message, "value"));
  }

  protected void process_TRACE_MODE(Token token) {
    // A null token means the trace had no trace-mode message, and mode 0 is used. Otherwise each
    // true attribute sets a bit: scenario 1, model 2, implementation 4. Example: scenario and
    // implementation true give 5.
    if (token == null) {
      getTraceThread().setTraceMode(Trace.TraceMode.get(0));
      return;
    }
    this.addHiddenTokens(token);
    int traceMode = 0;
    TraceMessage message = (TraceMessage) token;
    setLine(message);
    String scenarioAttr = message.getProperty("scenario");
    if (scenarioAttr != null && Boolean.valueOf(scenarioAttr).booleanValue()) {
      traceMode |= 1;
    }
    String modelAttr = message.getProperty("model");
    if (modelAttr != null && Boolean.valueOf(modelAttr).booleanValue()) {
      traceMode |= 2;
    }
    String implAttr = message.getProperty("implementation");
    if (implAttr != null && Boolean.valueOf(implAttr).booleanValue()) {
      traceMode |= 4;
    }
    getTraceThread().setTraceMode(Trace.TraceMode.get(traceMode));
  }

  /**
   * Without a "package" attribute, the package is split off the last dot of the name. Example:
   * "a.b.Foo" gives package "a.b" and name "Foo", while "Foo" alone gets "~default package~".
   * "time" is parsed as epoch milliseconds, and a missing or bad value records a "time" failure.
   */
  protected void process_SCENARIO_START_MESSAGE(Token token) {
    TraceMessage message = (TraceMessage) token;
    String packageName = message.getProperty("package");
    String name = message.getProperty("name", "");
    if (packageName == null || "".equals(packageName)) {
      int dotpos = name.lastIndexOf('.');
      if (dotpos != -1) {
        packageName = name.substring(0, dotpos);
        name = name.substring(dotpos + 1);
      } else {
        packageName = "~default package~";
      }
    }
    Trace.Scenario scenario =
      new Trace.Scenario(packageName, name, message.getProperty("id", ""));
    this.pushCurrentElement(scenario, token);
    setLine(message);
    try {
      scenario.setStartTime(new java.util.Date(Long.parseLong(message.getProperty("time"))));
    } catch (NumberFormatException e) {
      this.addStructuralFailure(token.getLine(), "time", e);
    }
  }

  protected void process_SCENARIO_END_MESSAGE(Token token) {
    TraceMessage message = (TraceMessage) token;
    // Expects the stack to end in scenario, state, transition. An open transition and its state
    // are both closed one line before this message. Then a synthetic "end" state is opened on this
    // line, with its start line copied from the end line that setLine gave it.
    if (currentElement() instanceof Trace.Transition) {
      int endLine = token.getLine() - 1;
      currentElement().setEndLine(endLine);
      popCurrentElement(token);
      currentElement().setEndLine(endLine);
      popCurrentElement(token);
      Trace.State state = new Trace.State("end");
      state.setValue("end");
      pushCurrentElement(state, token);
      setLine(message);
      state.setStartLine(state.getEndLine());
    }
    // Closes whatever state is still open, so the scenario is on top for the end time and the
    // final pop.
    if (currentElement() instanceof Trace.State) {
      popCurrentElement(token);
    }
    Trace.Scenario scenario = (Trace.Scenario) currentElement();
    try {
      scenario.setEndTime(new java.util.Date(Long.parseLong(message.getProperty("time"))));
    } catch (NumberFormatException e) {
      this.addStructuralFailure(token.getLine(), "time", e);
    }
    setLine(message);
    popCurrentElement(token);
  }

  protected void process_STATE_IDENTIFIER_MESSAGE(Token token) {
    // A transition still open here is closed, together with its state, one line before this
    // message. The new state starts and ends on the message line. Following transitions nest
    // inside it until a transition or jump end closes both.
    if (currentElement() instanceof Trace.Transition) {
      int endLine = token.getLine() - 1;
      currentElement().setEndLine(endLine);
      popCurrentElement(token);
      currentElement().setEndLine(endLine);
      popCurrentElement(token);
    }
    TraceMessage message = (TraceMessage) token;
    Trace.State state = new Trace.State(getProperty(message, "id"));
    pushCurrentElement(state, token);
    setLine(message);
    state.setEndLine(state.getStartLine());
  }

  protected void process_SCENARIO_VALUE_MESSAGE(Token token) {
    processValue(token);
  }

  protected void process_TRANSITION_START_MESSAGE(Token token) {
    createTransition(token, "id", false);
  }

  protected void process_TRANSITION_END_MESSAGE(Token token) {
    TraceMessage message = (TraceMessage) token;
    // An explicit "certain" attribute wins. Otherwise the transition counts as certain exactly
    // when it made at least one model call. The transition and its parent state both take this
    // line, and then both are popped, so each state closes with its outgoing transition.
    Trace.Transition transition = (Trace.Transition) currentElement();
    String isCertain = message.getProperty("certain");
    if (isCertain != null) {
      transition.setCertain(Boolean.valueOf(isCertain).booleanValue());
    } else {
      transition.setCertain(transition.sizeModelCallList() > 0);
    }
    setLine(message);
    setLine((Trace.State) transition.getParent(), message);
    popCurrentElement(token);
    popCurrentElement(token);
  }

  protected void process_JUMP_START_MESSAGE(Token token) {
    createTransition(token, "kind", true);
  }

  /**
   * Same as a transition end, but without the certainty flag: the jump and its parent state both
   * take this line and are then popped.
   */
  protected void process_JUMP_END_MESSAGE(Token token) {
    TraceMessage message = (TraceMessage) token;
    Trace.Transition transition = (Trace.Transition) currentElement();
    setLine(message);
    setLine((Trace.State) transition.getParent(), message);
    popCurrentElement(token);
    popCurrentElement(token);
  }

  protected void process_MODEL_OBJECT_MESSAGE(Token token) {
    // The target comes from "id", but non-blank element text replaces it.
    createModelCall(token, "id");
    Trace.ModelCall modelCall = (Trace.ModelCall) currentElement();
    TraceMessage message = (TraceMessage) token;
    String contents = message.getContents();
    if (contents != null && contents.trim().length() > 0) {
      modelCall.setTarget(contents);
    }
    modelCall.getCallInfo().setTargetKind("object");
  }

  /**
   * Opens a model call whose target comes from "name" and marks its target kind as class.
   */
  protected void process_MODEL_CLASS_MESSAGE(Token token) {
    createModelCall(token, "name");
    ((Trace.ModelCall) currentElement()).getCallInfo().setTargetKind("class");
  }

  /**
   * Model-call refids are scoped to the innermost open transition, or thread-wide outside any
   * transition. Oracles resolve their "ref" through the same scope.
   */
  protected Map getModelCallMap() {
    Trace.Transition transition = getTransition();
    if (transition != null) {
      return transition.getModelCallMap();
    } else {
      return traceThread.getModelCallMap();
    }
  }

  /**
   * When an object or class message has already opened a ModelCall, this message fills that call
   * in. Otherwise a function-kind call is opened here. The second addHiddenTokens does nothing
   * when the push has already attached the same run.
   */
  protected void process_MODEL_OPERATION_START_MESSAGE(Token token) {
    if (!(currentElement() instanceof Trace.ModelCall)) {
      this.createModelCall(token, "signature");
      ((Trace.ModelCall) currentElement()).getCallInfo().setTargetKind("function");

    }
    this.addHiddenTokens(token);

    Trace.ModelCall modelCall = (Trace.ModelCall) currentElement();
    TraceMessage message = (TraceMessage) token;
    setLine(message);

    String refid = message.getProperty("refid");
    modelCall.setRefid(refid);

    modelCall.setKind(message.getProperty("kind"));
    modelCall.getCallInfo().setPackageName(message.getProperty("package"));
    modelCall.getCallInfo().setSignature(getProperty(message, "signature"));

    modelCall.setTestAgentId(message.getProperty("test_agent_id"));
    modelCall.setTestAgentEventId(message.getProperty("test_agent_event_id"));

    if (refid != null) {
      Map mcm = getModelCallMap();
      // A duplicate refid records a forced failure and keeps the first call in the map.
      if (mcm.containsKey(refid)) {
        this.addStructuralFailure(new Trace.StructuralFailure(message.getLine(),
                                                              "Model call with id '" +
                                                              refid + "' already defined"),
                                  true);
      } else {
        mcm.put(refid, modelCall);
      }
    }
  }

  protected void process_MODEL_VALUE_MESSAGE(Token token) {
    processValue(token);
  }

  /**
   * Closes the ModelCall, whichever object, class or operation message opened it.
   */
  protected void process_MODEL_OPERATION_END_MESSAGE(Token token) {
    TraceMessage message = (TraceMessage) token;
    setLine(message);
    popCurrentElement(token);
  }

  protected void process_ORACLE_START_MESSAGE(Token token) {
    TraceMessage message = (TraceMessage) token;
    // A precondition left open by a previous oracle is closed first, so that the new oracle joins
    // the correct parent.
    if (currentElement() instanceof Trace.Precondition) {
      this.popCurrentElement(token);
    }

    String refid = message.getProperty("ref");
    String signature = getProperty(message, "signature");
    Trace.OracleCall oracle = new Trace.OracleCall(refid, message.getProperty("package"), signature);
    this.pushCurrentElement(oracle, token);

    Map coverageStructureMap = traceThread.getCoverageStructureMap();
    // A coverage structure registered earlier under the oracle's qualified signature is attached
    // to it.
    if (coverageStructureMap.containsKey(oracle.getQualifiedSignature())) {
      oracle.setCoverageStructure(
          (Coverage.CoverageStructure) coverageStructureMap.get(oracle.getQualifiedSignature()));
    }

    // setLine comes before the precondition is pushed, so the start line lands on the oracle.
    // Later messages go into the precondition until it is closed.
    setLine(message);
    Trace.Precondition precondition = new Trace.Precondition();
    this.pushCurrentElement(precondition, token);

    // The ref is resolved in the scope given by getModelCallMap, and an unknown ref records a
    // forced failure. Inside a serialization block, an oracle without a ref also records a forced
    // failure.
    if (refid != null) {
      Trace.ModelCall modelCall = (Trace.ModelCall) getModelCallMap().get(refid);
      if (modelCall != null) {
        oracle.setModelCall(modelCall);
      } else {
        this.addStructuralFailure(new Trace.StructuralFailure(message.getLine(),
                                                              "No model call with id '" +
                                                              refid + "'"), true);
      }
    } else if (this.isInSerializationBlock()) {
      this.addStructuralFailure(new Trace.StructuralFailure(message.getLine(),
                                                            "Model call reference isn't defined for oracle in serialization"),
                                true);
    }
  }

  protected void process_PRECONDITION_END_MESSAGE(Token token) {
    TraceMessage message = (TraceMessage) token;
    setLine(message);
    Trace.Precondition precondition = (Trace.Precondition) currentElement();
    // A precondition gets no line when it is pushed. If nothing set its start line meanwhile, it
    // is copied from the end line just set.
    if (precondition.getStartLine() == 0) {
      precondition.setStartLine(precondition.getEndLine());
    }
    this.popCurrentElement(token);
  }

  /**
   * Does nothing unless the oracle has a coverage structure and a covered branch. A covered
   * disjunct outside the declared coverage records an unforced failure. Otherwise the post-mark
   * element for the pair (disjunct id, path text) is looked up and, if absent, created and
   * registered both in the coverage declaration and on the disjunct, so each pair is added only
   * once.
   */
  private void buildCoveredPostMarkedPath(Trace.OracleCall oracle) {

    Coverage.CoverageStructure coverageStructure = oracle.getCoverageStructure();
    if (coverageStructure == null)
      return;
    if (oracle.getCoveredBranch() == null)
      return;
    Coverage.DisjunctElement de = oracle.getCoveredDisjunct();
    if (de == null) {
      this.addStructuralFailure(new Trace.StructuralFailure(oracle.getEndLine(),
                                                            "covered disjunct doesn't belong to defined coverage: " +
                                                            oracle.getDisjunctString()),
                                false);
      return;
    }

    Coverage.CoverageDeclaration pmc = coverageStructure.getPostMarkCoverage();
    String postMarkedPath = oracle.getPostMarkedPath();
    Coverage.PostMarkedPathElement pmpe = (Coverage.PostMarkedPathElement)
                                          pmc.getElementByIdAndText(de.getId(),
                                                                    postMarkedPath);
    if (pmpe == null) {
      pmpe = new Coverage.PostMarkedPathElement(de.getId(),
                                                postMarkedPath);
      pmpe.setCoverage(pmc);
      pmc.getElementList().add(pmpe);
      de.getPostMarkedPathList().add(pmpe);
    }
  }

  protected void process_ORACLE_END_MESSAGE(Token token) {
    // An oracle whose precondition was never closed explicitly has it closed here with the same
    // token, which leaves the oracle on top.
    if (this.currentElement() instanceof Trace.Precondition) {
      this.process_PRECONDITION_END_MESSAGE(token);
    }
    TraceMessage message = (TraceMessage) token;
    setLine(message);
    Trace.OracleCall ce = (Trace.OracleCall) currentElement();
    this.popCurrentElement(token);
    // Runs after the pop, so every coverage child of the oracle is already attached.
    this.buildCoveredPostMarkedPath(ce);
  }

  protected void process_COVERAGE_STRUCTURE_MESSAGE(Token token) {
    this.addHiddenTokens(token);
    CoverageStructureMessage coverageMessage = (CoverageStructureMessage) token;

    Coverage.CoverageStructure coverageStructure = coverageMessage.getCoverageStructure();
    String name = coverageStructure.getName();
    // An unnamed structure belongs to the oracle that is the parent of the current element,
    // normally its precondition; anywhere else an unforced failure is recorded and nothing is
    // added. The structure takes the oracle's qualified signature as its name.
    if (name == null) {
      Node parent = currentElement().getParent();
      if (!(parent instanceof Trace.OracleCall)) {
        this.addStructuralFailure(new Trace.StructuralFailure(coverageMessage.getLine(),
                                                              "unnamed coverage structure outside oracle/precondition"),
                                  false);
        return;
      }

      Trace.OracleCall oracle = (Trace.OracleCall) parent;
      this.setLine(oracle, coverageMessage);
      coverageStructure.setName(oracle.getQualifiedSignature());

      Coverage.CoverageStructure cs = oracle.getCoverageStructure();
      // When the oracle already has a structure, a failure is recorded, except in CTESK inside a
      // serialization block. There, a failure is recorded only if the existing structure was
      // stored for a transition that starts on a different line.
      if (cs != null) {
        if (!isCTESK()) {
          this.addStructuralFailure(new Trace.StructuralFailure(coverageMessage.getLine(),
                                                                "coverage structure for this oracle is already set"),
                                    false);
        } else {
          Trace.SerializationBlock serBlock = getSerializationBlock();
          Trace.Transition transition = getTransition();
          if ((serBlock == null) || (cs.getTransitionStartLine() != transition.getStartLine())) {
            this.addStructuralFailure(new Trace.StructuralFailure(coverageMessage.getLine(),
                                                                  "coverage structure for this oracle is already set"),
                                      false);
          }
        }
      } else {
        oracle.setCoverageStructure(coverageStructure);
        // In CTESK inside a serialization block, the start line of the enclosing transition is
        // stored with the structure, for the duplicate check above.
        if (isCTESK()) {
          Trace.SerializationBlock serBlock = getSerializationBlock();
          if (serBlock != null) {
            Trace.Transition transition = getTransition();
            coverageStructure.setTransitionStartLine(transition.getStartLine());
          }
        }
      }
      // Failures reported by the coverage message are bound to the oracle, mark it failed and
      // count towards the limit.
      Iterator it = coverageMessage.getFailures().iterator();
      while (it.hasNext()) {
        Trace.StructuralFailure failure = (Trace.StructuralFailure) it.next();
        failure.setElement(oracle);
        oracle.setVerdict(false);
        this.addStructuralFailure(failure, false);
      }
    } else {
      // A named structure is registered thread-wide by name, and the first one is kept. A repeat
      // is a failure except inside a CTESK serialization block.
      setLine(currentElement(), coverageMessage);

      Map coverageStructureMap = getTraceThread().getCoverageStructureMap();
      if (coverageStructureMap.containsKey(name)) {
        if (!isInCTESKSerializationBlock()) {
          this.addStructuralFailure(new Trace.StructuralFailure(coverageMessage.getLine(),
                                                                "coverage structure for '" + name +
                                                                "' is already set"),
                                    false);
        }
      } else {
        coverageStructureMap.put(name, coverageStructure);
      }
    }
    // In every case that does not return early, a CoverageStructure element wrapping the structure
    // is added as a child of the current element.
    Trace.CoverageStructure cs = new Trace.CoverageStructure(coverageStructure);
    cs.setLine(coverageMessage.getLine());
    this.addChild(cs);
  }

  private boolean isCTESK() {
    // Compares the "Product Name" environment property with "CTESK", ignoring case. It is false
    // when the property has not been seen.
    String productName = getTraceThread().getEnvironmentProperties().
                         getProperty("Product Name");
    if (productName != null &&
        "CTESK".compareToIgnoreCase(productName) == 0) {
      return true;
    } else {
      return false;
    }
  }

  private boolean isInSerializationBlock() {
    if (this.getSerializationBlock() != null) {
      return true;
    }
    return false;
  }

  private boolean isInCTESKSerializationBlock() {
    if (isCTESK() &&
        isInSerializationBlock()) {
      return true;
    }
    return false;
  }

  protected void process_BRANCH_MESSAGE(Token token) {
    addCoverageInfo(token);
  }

  protected void process_PRIME_FORMULA_MESSAGE(Token token) {
    addCoverageInfo(token);
  }

  protected void process_COVERAGE_ELEMENT_MESSAGE(Token token) {
    addCoverageInfo(token);
  }

  protected void process_INVARIANT_START_MESSAGE(Token token) {
    TraceMessage message = (TraceMessage) token;
    this.pushCurrentElement(new Trace.Invariant(getProperty(message, "signature")), token);
    setLine(message);
  }

  protected void process_INVARIANT_END_MESSAGE(Token token) {
    TraceMessage message = (TraceMessage) token;
    setLine(message);
    this.popCurrentElement(token);
  }

  protected void process_SERIALIZATION_START_MESSAGE(Token token) {
    // Opening a block lets getSerializationBlock find it for nested oracles and coverage
    // structures until its end message.
    this.pushCurrentElement(new Trace.SerializationBlock(), token);
    TraceMessage message = (TraceMessage) token;
    setLine(message);
  }

  protected void process_SERIALIZATION_END_MESSAGE(Token token) {
    TraceMessage message = (TraceMessage) token;
    setLine(message);
    this.popCurrentElement(token);
  }

  protected void process_IMPLEMENTATION_OBJECT_MESSAGE(Token token) {
    // Mirrors the model object message: the target comes from "id", and non-blank element text
    // replaces it.
    createImplementationCall(token, "id");
    Trace.ImplementationCall implCall = (Trace.ImplementationCall) currentElement();
    TraceMessage message = (TraceMessage) token;
    String contents = message.getContents();
    if (contents != null && contents.trim().length() > 0) {
      implCall.getCallInfo().setTarget(contents);
    }
    implCall.getCallInfo().setTargetKind("object");
  }

  protected void process_IMPLEMENTATION_CLASS_MESSAGE(Token token) {
    createImplementationCall(token, "name");
    ((Trace.ImplementationCall) currentElement()).getCallInfo().setTargetKind("class");
  }

  protected void process_IMPLEMENTATION_OPERATION_START_MESSAGE(Token token) {
    // Reuses an implementation call already opened by an object or class message. Otherwise it
    // opens a function-kind call.
    if (!(currentElement() instanceof Trace.ImplementationCall)) {
      this.createImplementationCall(token, "signature");
      ((Trace.ImplementationCall) currentElement()).getCallInfo().setTargetKind("function");
    }
    TraceMessage message = (TraceMessage) token;
    setLine(message);
    Trace.ImplementationCall implementationCall = (Trace.ImplementationCall) currentElement();
    implementationCall.getCallInfo().setPackageName(message.getProperty("package"));
    implementationCall.getCallInfo().setSignature(getProperty(message, "signature"));
  }

  protected void process_IMPLEMENTATION_VALUE_MESSAGE(Token token) {
    processValue(token);
  }

  protected void process_IMPLEMENTATION_WORKING_TIME_MESSAGE(Token token) {
    // The current element must be an ImplementationCall. "start" and "end" are epoch milliseconds
    // and are parsed independently, so a missing or bad one records a failure named after that
    // attribute and leaves the other value set.
    this.addHiddenTokens(token);
    TraceMessage message = (TraceMessage) token;
    Trace.ImplementationCall implementationCall = (Trace.ImplementationCall) this.currentElement();
    try {
      implementationCall.setStartTime(
          new java.util.Date(Long.parseLong(message.getProperty("start"))));
    } catch (NumberFormatException e) {
      this.addStructuralFailure(token.getLine(), "start", e);
    }
    try {
      implementationCall.setEndTime(
          new java.util.Date(Long.parseLong(message.getProperty("end"))));
    } catch (NumberFormatException e) {
      this.addStructuralFailure(token.getLine(), "end", e);
    }
  }

  /**
   * Closes the implementation call, whichever message opened it, after giving it this message's
   * line.
   */
  protected void process_IMPLEMENTATION_OPERATION_END_MESSAGE(Token token) {
    TraceMessage message = (TraceMessage) token;
    setLine(message);
    popCurrentElement(token);
  }

}
