/*
 * Writes a complete C program to a PrintStream that replays a recorded scenario, using the
 * scenario name, trace name, method signatures and arc sequence held by a ReplayGenerator.
 * generate is the only driver. It prints fixed text blocks, prototypes for each scenario method,
 * and a do_replay function that checks each start state and then makes each call in order. After
 * that come guessed extern declarations, a wrapper function per method, and finally replay_path
 * and the entry function. Type tables map trace parameter types to C parameter types, literals and
 * constructor expressions. setPreprocessor and setDebug only affect a later generate call.
 */
package com.galdafen.trace.replay;

import com.galdafen.trace.replay.ReplayGenerator.Arc;
import com.galdafen.trace.replay.ReplayGenerator.CallParam;
import com.galdafen.trace.replay.ReplayGenerator.Failure;
import com.galdafen.trace.replay.ReplayGenerator.ScenarioMethodCall;
import com.galdafen.trace.replay.ReplayGenerator.State;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Class for generating C-code for the scenario replay.
  * @see ReplayGenerator
  */
public class CGenerator {
  private ReplayGenerator replay;
  private PrintStream out;
  /**
   * When true, sub-paths are selected at compile time with #if on DEFAULT_PATH_NUMBER instead of
   * at run time with a path_number argument.
   */
  private boolean preprocessor = false;
  /**
   * When true, do_replay gets traceUserInfo markers before each real state check and call,
   * numbered by arc index.
   */
  private boolean debug = false;

  /** Constructs C-code generator.
    * @param replay class responsible for the overall scenario replay generation process (i.e., along states)
    * @param out output stream for generated code
    */
  public CGenerator(ReplayGenerator replay, PrintStream out) {
    this.replay = replay;
    this.out = out;
  }

  public void setPreprocessor (boolean preprocessor) {
    this.preprocessor = preprocessor;
  }

  public void setDebug (boolean debug) {
    this.debug = debug;
  }

 //****************************************************

  private static final String[] startInfo =
 { "/*",
   " * Generated from trace:   {1}",
   " * Original scenario name: {0}",
   " */",
   "#define MAIN_PROC     main_{1}",
   "#define SCENARIO_NAME \"{0}\"",
   "",
   "/* Default and maximal values for path number.",
   " * Use command line parameter -path <number> to set path to replay:",
   " * 1 for straight path to final state or error,",
   " * 2 to add exactly one loop, and so on...     */",
   "#define DEFAULT_PATH_NUMBER 1",
 };

 /**
  * GOOD_CALL and BAD_CALL jump to labels that only replayFinish emits, at the end of do_replay, so
  * these macros work only inside that function.
  */
 private static final String[] staticDecls =
 { "",
   "#include <string.h>",
   "#include <stdlib.h>",
   "#include <stdio.h>",
   "#include \"ts/dfsm.h\"",
   "#include \"c_tracer/c_tracer.h\"",
   "",
   "#define GOOD_CALL(call) if (!(call)) goto __unexpected_failure;",
   "#define BAD_CALL(call) if (call) goto __no_expected_failure; else goto __expected_failure;",
   "",
   "static bool replay_check_state(int event_num, int state_id, const char *state_name);",
   "static bool replay_call__initialize(int argc, char **argv);",
   "static bool replay_call__finalize();",
 };

 /**
  * Printed after do_replay and before the extern dfsm declaration, so the entry function can call
  * these two.
  */
 private static final String[] privateStaticDecls =
 { "extern /*TestSystemParameters*/ void *processStandardParameters(const char* name, /*ScenarioFunctionID*/ void *actions, int argc, char **argv);",
   "extern void disableStandardParameters(/*TestSystemParameters*/ void *pars);",
 };

 /**
  * Passed through MessageFormat by dumpWithNames, so literal braces are written quoted as '{' and
  * '}', while {0} becomes the scenario name, giving access to the dfsm's getState, init and finish
  * members. trace_buffer is shared by these helpers, replay_path and the entry function for
  * building numbers and messages.
  */
 private static final String[] helperFuncs =
 { "",
   "static char trace_buffer[100];",
   "",
   "static bool replay_check_state(int event_num, int state_id, const char *state_name)",
   "'{'",
   "  Object *current_state = {0}.getState ? (*{0}.getState)() : NULL;",
   "  struct String *state_string = toString(current_state);",
   "  const char *s = toCharArray_String(r(state_string));",
   "  bool res = ! strcmp(s, state_name);",
   "",
   "  sprintf (trace_buffer, \"%d\", state_id);",
   "  traceState (trace_buffer);",
   "  traceScenarioValue (\"state\", \"\", \"\", s);",
   "  if (!res) '{'",
   "    traceException(\"State expected:\");",
   "    traceUserInfo(state_name);",
   "  '}'",
   "  destroy(state_string);",
   "  return res;",
   "'}'",
   "",
   "static bool replay_call__initialize(int argc, char **argv)",
   "'{'",
   "  bool res = true;",
   "  setTraceAccidental(true);",
   "  traceState(\"start\");",
   "  traceScenarioValue (\"state\", \"\", \"\", \"start\");",
   "  traceTransitionStart(\"initialize\");",
   "  traceScenarioValue (\"scenario method\", \"\", \"\", \"initialize\");",
   "  if ({0}.init) '{'",
   "    clearOracleVerdict();",
   "    res = (*{0}.init)(argc,argv) && getOracleVerdict();",
   "  '}'",
   "  traceTransitionEnd();",
   "  return res;",
   "'}'",
   "",
   "static bool replay_call__finalize()",
   "'{'",
   "  bool __res = true;",
   "  traceTransitionStart(\"finalize\");",
   "  traceScenarioValue (\"scenario method\", \"\", \"\", \"finalize\");",
   "  if ({0}.finish) '{'",
   "    clearOracleVerdict();",
   "    (*{0}.finish)();",
   "    __res = getOracleVerdict();",
   "  '}'",
   "  traceTransitionEnd();",
   "  traceState(\"end\");",
   "  traceScenarioValue (\"state\", \"\", \"\", \"end\");",
   "  return __res;",
   "'}'",
   "",
   "static void trace_start(int event_num, const char *method_name)",
   "'{'",
   "  sprintf(trace_buffer, \"%d\", event_num);",
   "  traceTransitionStart(trace_buffer);",
   "  traceScenarioValue(\"scenario method\", \"\", \"\", method_name);",
   "'}'",
   "",
 };

 /**
  * Printed raw, so its braces are unquoted. Verdicts 0 (every call ran) and 2 (the expected
  * failure did not recur) give true. Finalize runs even when initialize failed, and its result is
  * ANDed into res.
  */
 private static final String[] replayPathProc =
 { "/** @return true for scenario success */",
   "static bool replay_path(int path_number, int argc, char **argv)",
   "{",
   "  bool res;",
   "  sprintf(trace_buffer, \"Scenario replay: trying path %i\", path_number);",
   "  traceUserInfo(trace_buffer);",
   "  traceScenarioStart(SCENARIO_NAME);",
   "",
   "  res = replay_call__initialize(argc,argv);",
   "  if (res) {",
   "    int verdict = do_replay(path_number);",
   "    res = (verdict==0 || verdict==2);",
   "  }",
   "  res = replay_call__finalize() && res;",
   "",
   "  traceScenarioEnd();",
   "  return res;",
   "}",
   "",
 };

 /**
  * This variant calls do_replay with no argument, because the preprocessor variant of do_replay
  * picks its sub-paths from DEFAULT_PATH_NUMBER at compile time.
  */
 private static final String[] replayPathPreProc =
 { "/** @return true for scenario success */",
   "static bool replay_path(int argc, char **argv)",
   "{",
   "  bool res;",
   "  sprintf(trace_buffer, \"Scenario replay: trying path %i\", DEFAULT_PATH_NUMBER);",
   "  traceUserInfo(trace_buffer);",
   "  traceScenarioStart(SCENARIO_NAME);",
   "",
   "  res = replay_call__initialize(argc,argv);",
   "  if (res) {",
   "    int verdict = do_replay();",
   "    res = (verdict==0 || verdict==2);",
   "  }",
   "  res = replay_call__finalize() && res;",
   "",
   "  traceScenarioEnd();",
   "  return res;",
   "}",
   "",
 };

 /**
  * The argv scan stops at argc-1 so that argv[++i] always exists after "-path". A positive number
  * replays that one path. Zero or less tries paths 1 up to MAX_PATH_NUMBER and stops at the first
  * one where replay_path returns false. Tracing is ended only if this function started it.
  */
 private static final String[] mainProc =
 { "/** @return 0 for success in finding failure */",
   "int MAIN_PROC(int argc, char **argv)",
   "{",
   "/*TestSystemParameters*/ void *tsp = processStandardParameters(SCENARIO_NAME \"__replay\", NULL, argc, argv);",
   "  bool tracing_was_started_here = false;",
   "  bool res = true;",
   "  int i, path_number = DEFAULT_PATH_NUMBER;",
   "",
   "  for (i = 1; i < argc-1; i++) {",
   "    if (strcmp(argv[i], \"-path\") == 0)",
   "      path_number = atoi(argv[++i]);",
   "  }",
   "  if (!isInTrace()) {",
   "    tracing_was_started_here = true;",
   "    startTrace();",
   "  }",
   "",
   "  if (path_number > 0) {",
   "    res = replay_path(path_number,argc,argv); /* ==true if failure found */",
   "  } else {",
   "    for (path_number = 1; path_number <= MAX_PATH_NUMBER; path_number++) {",
   "      res = replay_path(path_number,argc,argv);",
   "      if (!res) {",
   "        sprintf(trace_buffer, \"Scenario replay: failure found at path %i\", path_number);",
   "        traceUserInfo(trace_buffer);",
   "        break;",
   "      }",
   "    }",
   "    if (res) {",
   "      traceUserInfo(\"Scenario replay: could not repeat failure at any path\");",
   "    }",
   "  }",
   "",
   "  if (tracing_was_started_here) {",
   "    endTrace();",
   "  }",
   "  disableStandardParameters(tsp);",
   "  return res;",
   "}"
 };

 /**
  * There is no -path parsing here; replay_path runs once with the compile-time path number.
  */
 private static final String[] mainPreProc =
 { "/** @return 0 for success in finding failure */",
   "int MAIN_PROC(int argc, char **argv)",
   "{",
   "/*TestSystemParameters*/ void *tsp = processStandardParameters(SCENARIO_NAME \"__replay\", NULL, argc, argv);",
   "  bool tracing_was_started_here = false;",
   "  bool res = true;",
   "  if (!isInTrace()) {",
   "    tracing_was_started_here = true;",
   "    startTrace();",
   "  }",
   "",
   "  res = replay_path(argc,argv); /* ==true if failure found */",
   "",
   "  if (tracing_was_started_here) {",
   "    endTrace();",
   "  }",
   "  disableStandardParameters(tsp);",
   "  return res;",
   "}"
 };

 /**
  * Closes the do_replay body. Falling through returns 0, and the labels reached by GOOD_CALL and
  * BAD_CALL return 1, 2 or 3. replay_path interprets these numbers.
  */
 private static final String[] replayFinish =
 { "",
   "  return 0;",
   "",
   "__unexpected_failure:",
   "  traceException(\"Scenario replay: unexpected failure\");",
   "  return 1;",
   "__no_expected_failure:",
   "  traceException(\"Scenario replay: could not repeat failure\");",
   "  return 2;",
   "__expected_failure:",
   "  traceUserInfo(\"Scenario replay: repeatable failure\");",
   "  return 3;",
 };

 //****************************************************

  void dumpStrings(String[] strs) {
    // Lines are written verbatim, so braces and quotes are emitted as they stand.
    for (int i=0; i<strs.length; i++) {
      out.println(strs[i]);
    }
  }

  /**
   * Each line is formatted with argument 0 as the scenario name and argument 1 as the trace name,
   * so these blocks must quote any literal braces or apostrophes.
   */
  void dumpWithNames(String[] strs) {
    Object[] formatArgs = new Object[] { replay.scenarioName, replay.traceName };
    for (int i=0; i<strs.length; i++) {
      out.println(MessageFormat.format(strs[i],formatArgs));
    }
  }

  //////////////////////////////////////////////////////////////////////////////

  protected static final Set<String> numericTypes = ReplayGenerator.createDictionary (new String[] {
      "bool", "int", "unsigned int",
      "short", "unsigned short",
      "long", "unsigned long",
      "long long", "unsigned long long",
      "__int64", "unsigned __int64",
      "float", "double", "long double",
  });

  /**
   * Declared as int in the call signature and cast back to the char type by getEvalValue.
   */
  protected static final Set<String> shortIntTypes = ReplayGenerator.createDictionary (new String[] {
      "signed char", "unsigned char",
  });

  protected static final Set<String> cStringTypes = ReplayGenerator.createDictionary (new String[] {
      "char *", "signed char *", "unsigned char *",
  });

  protected static final String STRING_TYPE = "String *";
  protected static final String CHAR_TYPE = "char";
  protected static final String CHAR_SPEC_TYPE = "Char *";

  /**
   * Both maps are keyed by the same wrapper pointer types and are filled once in the static block
   * below.
   */
  protected static final Map<String,String> specToNumeric;
  protected static final Map<String,String> specNumericConstructors;

  static {
    // Triples of wrapper type, plain C type and constructor. Stepping i by 3 assumes the length is
    // a multiple of 3. For example, "Integer *" maps to "int" and to "create_Integer".
    String[] s = { "Double *", "double", "create_Double",
                   "Float *", "float", "create_Float",
                   "Integer *", "int", "create_Integer", "UInteger *", "unsigned int", "create_UInteger",
                   "Long *", "long", "create_Long", "ULong *", "unsigned long", "create_ULong",
                   "Short *", "short", "create_Short", "UShort *", "unsigned short", "create_UShort"
                 };
    // Sized to the triple count, 10 entries here.
    Map<String,String> num = new HashMap<String,String>(s.length / 3);
    Map<String,String> constr = new HashMap<String,String>(s.length / 3);
    for (int i=0; i<s.length; i+=3) {
      num.put(s[i],s[i+1]);
      constr.put(s[i],s[i+2]);
    }
    specToNumeric = Collections.unmodifiableMap(num);
    specNumericConstructors = Collections.unmodifiableMap(constr);
  }

  /**
   * Union of every type with a built-in mapping. generate treats any other parameter type as
   * needing a user convertor. This block follows the one above, so specToNumeric is already set.
   */
  protected static final Set<String> builtInProcessing;
  static {
    Set<String> bi = new HashSet<String>(32);
    bi.addAll(numericTypes);
    bi.addAll(shortIntTypes);
    bi.addAll(cStringTypes);
    bi.add(STRING_TYPE);
    bi.add(CHAR_TYPE);
    bi.add(CHAR_SPEC_TYPE);
    bi.addAll(specToNumeric.keySet());
    builtInProcessing = Collections.unmodifiableSet(bi);
  }

  /**
   * Maps the untrimmed parameter type text to its parse function name. It persists across calls,
   * so each type is named once per instance.
   */
  protected Map<String,String> userConvertors = new HashMap<String,String>();

  //////////////////////////////////////////////////////////////////////////////

  /** Escape charaters in the given string with backslashes (needed for
    * generation of string constants).
    * @param s input string
    * @return modified excaped string
    */
  public static String escapeString (String s) {
    // A null input yields an empty string, so the generated literal is empty.
    if (s == null) return "";

    // The scan lets strings needing no escape return the same instance without copying.
    boolean needProcessing = false;
    for (int i=0; i<s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' || c == '\"' || c == '\'' || c == '\n' || c == '\r') {
        needProcessing = true;
        break;
      }
    }
    if (!needProcessing) return s;

    // Example: the characters a, ", b and a newline become a\"b\n, with the quote prefixed by a
    // backslash and the newline written as backslash-n.
    StringBuilder sb = new StringBuilder();
    for (int i=0; i<s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\':
        case '\"':
        case '\'':
          sb.append('\\');
          sb.append(c);
          break;
        case '\n':
          sb.append("\\n");
          break;
        case '\r':
          sb.append("\\r");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  /** Get type to be used as type of parameter.
    * @param cp call parameter information
    * @return proper C type
    */
  public static String getCallMethodType(CallParam cp) {
    String type = cp.type;
    if (numericTypes.contains(type)) {
      return type;
    }

    if (cStringTypes.contains(type) || CHAR_TYPE.equals(type)) {
      return type;
    }

    if (shortIntTypes.contains(type)) {
      return "/*"+type+"*/ int";
    }

    if (STRING_TYPE.equals(type)) {
      return "/*String*/ char *";
    }

    if (CHAR_SPEC_TYPE.equals(type)) {
      return "/*Char*/ char";
    }

    String specVal = specToNumeric.get(type);
    if (specVal != null) {
      return specVal;
    }

    return "/* " + type + " */ char *";
  }

  /** Get call value to be used in code.
    * @param cp call parameter information
    * @return proper C value
    */
  public static String getCallValue(CallParam cp) {
    // The "<NULL>" marker is checked before the type, so a parameter of any type gets a zero
    // literal.
    if ("<NULL>".equals(cp.value)) return "/*NULL*/0";
    // Numeric values are emitted unquoted, exactly as recorded.
    if (numericTypes.contains(cp.type) || specToNumeric.containsKey(cp.type) || shortIntTypes.contains(cp.type)) return cp.value;
    if (CHAR_TYPE.equals(cp.type) || CHAR_SPEC_TYPE.equals(cp.type)) return '\''+escapeString(cp.value)+'\'';
    // Every remaining type, including user-defined ones, becomes a string literal to match the
    // char pointer parameter chosen by getCallMethodType.
    return '"'+escapeString(cp.value)+'"';
  }

  /** Get call method signature to be used in code.
    * @param    smc Scenario Method Call
    * @return   call signature of the scenario method call
    */
  public static String getCallMethodSignature (ScenarioMethodCall smc) {
    StringBuilder sb = new StringBuilder();
    // The leading __event_num parameter precedes the recorded parameters, in the same order
    // generateCodeCall emits the values.
    sb.append("replay_call__"+smc.name+"(int __event_num");
    for (int i=0; i<smc.callParams.size(); i++) {
      sb.append(", ");
      CallParam cp = smc.callParams.get(i);
      sb.append(getCallMethodType(cp)+' '+cp.name);
    }
    sb.append(')');
    return sb.toString();
  }

  /** Get line of code containing a call to scenario method call
    * with appropriate parameters.
    * @param smc scenario method call
    * @param eventNum event number
    * @param pseudo is it a pseudo call
    * @return "replay_call__" &lt;method call name&gt; "(" &lt;event number&gt;
    *         [ &lt;,&gt; &lt;value&gt; ... ] ")" if <code>pseudo</code> is <code>false</code>,
    *         "replay_call__" &lt;method call name&gt; "(" [ &lt;value&gt; &lt;,&gt; &lt;value&gt; ... ] ")" otherwise
    */
  public static String generateCodeCall (ScenarioMethodCall smc, int eventNum, boolean pseudo) {
    StringBuilder sb = new StringBuilder();
    sb.append("replay_call__").append(smc.name).append('(');
    // A pseudo call omits the event number and the comma before the first value. generate prints
    // such calls only inside comments.
    if (!pseudo) {
      sb.append(eventNum);
    }
    for (int i=0; i<smc.callParams.size(); i++) {
      CallParam cp = smc.callParams.get(i);
      if (!pseudo || i>0) sb.append(", ");
      sb.append(getCallValue(cp));
    }
    sb.append(')');
    return sb.toString();
  }

  /** Get name of the function for conversions to user-defined type.
    * If needded, new name is invented and is registered. This method ensures
    * that all references to the same user defined type outside refer to
    * single call for user convertor.
    * @param cp call parameter
    * @return name of parsing function for user-defined type
    */
  public String getUserConvertorName(CallParam cp) {
    // Looked up by the untrimmed type, so types that differ only in spacing get separate entries
    // but may get the same name.
    String parseFunction = userConvertors.get(cp.type);
    if (parseFunction==null) {
      String t = cp.type.trim();
      // Only one trailing star is removed before the remaining stars are rewritten.
      if (t.endsWith("*"))
        t = t.substring(0, t.length()-1);
      t = t.trim();
      // Example: "Foo **" loses one star to give "Foo *", then the space becomes "Foo_*", and
      // "_?\*" turns that into "Foo_ptr", giving parse_Foo_ptr.
      t = t.replace(' ','_').replaceAll("_?\\*","_ptr");
      parseFunction = "parse_" + t;
      userConvertors.put(cp.type,parseFunction);
    }
    return parseFunction;
  }

  /** Get proper (transformation) expression (as a string) for call value
    * of a certain type. For user-defined types, exemplary parsing function
    * is generated (with proper parsing function name, field name and type name).
    * @param cp call parameter
    * @return proper expression to produce value of the call parameter
    * @see #getCallMethodType
    */
  public String getEvalValue(CallParam cp) {
    String type = cp.type;
    String name = cp.name;

    // The expression converts the wrapper's parameter back to the type of the parameter-struct
    // field, mirroring the cases of getCallMethodType.
    if (numericTypes.contains(type) || CHAR_TYPE.equals(type)) return name;

    if (shortIntTypes.contains(type)) return "("+type+")"+name;

    // A C string is copied with strdup unless it is a zero pointer, which stays zero.
    if (cStringTypes.contains(type)) return "("+type+")("+name+"==0 ? 0 : strdup("+name+"))";

    if (STRING_TYPE.equals(type)) return "create_String("+name+')';

    if (CHAR_SPEC_TYPE.equals(type)) return "create_Char("+name+')';

    String specVal = specToNumeric.get(type);
    // Numeric wrappers are built by their constructor, for example create_Integer(x) for "Integer
    // *".
    if (specVal != null) return specNumericConstructors.get(type)+'('+name+')';

    // Calling this may register a new convertor name, but generate has already declared every name
    // before the wrappers are written.
    return getUserConvertorName(cp)+'('+name+')';
  }

  void openSubPath (int pathNum) {
    // A value of zero or less marks the straight path. It is printed as a comment and opens no
    // block, and closeSubPath returns without printing for it.
    if (pathNum <= 0)
       out.println ("/* Straight path */");
    else
       out.println (preprocessor ? "#if (DEFAULT_PATH_NUMBER > "+pathNum+")" : "if (path_number > "+pathNum+") {");
  }

  void closeSubPath (int pathNum) {
    if (pathNum <= 0) return;
    out.println (preprocessor ? "#endif" : "}");
  }

  String generateCodeCall (State state, int eventNum) {
    // The state name is escaped because it is placed inside a C string literal.
    return "replay_check_state(" + eventNum +  ", " + state.id + ", \"" + escapeString(state.name) + "\")";
  }

  void generateStateCheck(State state, int eventNum) {
    // Pseudo states produce only a commented check, so no code runs for them.
    if (state.isPseudo()) {
      out.println("  /* pseudo-check: " + generateCodeCall(state, eventNum) + " */");
    }
    else {
      out.println("  GOOD_CALL(" + generateCodeCall(state, eventNum) + ')');
    }
  }

  /** Generates C-code seqence. */
  public void generate () {
    // One array fixes the method order for the prototypes, struct declarations and wrappers, so
    // all three lists line up.
    Collection<ScenarioMethodCall> methodsColl = replay.signatures.values();
    ScenarioMethodCall[] ms = methodsColl.toArray(new ScenarioMethodCall[methodsColl.size()]);
    dumpWithNames(startInfo);
    // MAX_PATH_NUMBER is the number of paths, the upper bound of the entry function's search loop.
    out.println("#define MAX_PATH_NUMBER     "+replay.pathes.size());
    out.println();
    dumpStrings(staticDecls);
    for (int i=0; i<ms.length; i++) {
      out.println("static bool "+getCallMethodSignature(ms[i])+';');
    }
    boolean isFirst = true;
    for (int i=0; i<ms.length; i++) {
      for (int j=0; j<ms[i].callParams.size(); j++) {
        CallParam cp = ms[i].callParams.get(j);
        // Built-in types and already registered types are skipped. getUserConvertorName registers
        // a type on first use, so each extern convertor is declared only once.
        if (builtInProcessing.contains(cp.type) || userConvertors.containsKey(cp.type))
          continue;
        if (isFirst) {
          out.println();
          out.println("/* ------ Required user-defined convertors ------ */");
          isFirst = false;
        }
        out.println("extern "+cp.type+" "+getUserConvertorName(cp)+"(char *val);");
      }
    }
    out.println();
    out.println("/* ----------------------------------- */");
    out.println();
    out.println (preprocessor ? "static int do_replay()" : "static int do_replay(int path_number)");
    out.println('{');
    // Starts at -1, for which closeSubPath prints nothing, so the first arc opens a block unless
    // its own value is also -1.
    int lastPathNum = -1;
    Arc arc = null;
    for (int i=0; i<replay.fullPath.length; i++)
    {
	  arc = replay.fullPath[i];
      Failure f = arc.getFailure();
      // Example: with maxPathNum 3 and arc.pathNum 1, the value is 2, giving "if (path_number > 2)
      // {". Arcs with equal values share one block.
      int thisPathNum = replay.maxPathNum-arc.pathNum;
      if (thisPathNum != lastPathNum) {
         closeSubPath(lastPathNum);
         lastPathNum = thisPathNum;
         openSubPath(thisPathNum);
      }
      if (debug && !arc.startState.isPseudo()) {
        out.println("  traceUserInfo(\"State check: " + i + "\");");
      }
      generateStateCheck(arc.startState, arc.eventNum);
      if (debug && !arc.isPseudo()) {
        out.println("  traceUserInfo(\"Call: " + i + "\");");
      }
      // The boolean field arc.isPseudo picks the call text, while the arc.isPseudo() method below
      // picks between comment and macro.
      String arcCall = generateCodeCall(arc.call, arc.eventNum, arc.isPseudo);
      if (arc.isPseudo()) {
        out.println("  /* pseudo-call: " + arcCall + " */");
      }
      else if (f != null) {
        out.println("  /*!!! Original error: info = '"+f.info+"', kind = '"+f.kind+"' */");
        out.println("  BAD_CALL(" + arcCall + ')');
        out.println("/* The rest of replay is skipped */");
      } else {
        out.print("  GOOD_CALL(" + arcCall + ')');
        out.println();
      }
    }
    // arc still holds the last arc. The end state is checked only when that arc has no failure,
    // with fullPath.length as its event number.
    if (replay.fullPath.length > 0 && arc.getFailure() == null) {
      generateStateCheck(arc.endState, replay.fullPath.length);
    }
    // Closes whatever sub-path block the last arc left open before the labels are appended.
    closeSubPath(lastPathNum);
    dumpStrings(replayFinish);
    out.println('}');
    out.println();
    out.println ("/* Guess some declarations from "+replay.scenarioName+" */");
    dumpStrings(privateStaticDecls);
    out.println ("extern dfsm "+replay.scenarioName+';');
    for (int i=0; i<ms.length; i++) {
      ScenarioMethodCall smc = ms[i];
      // Each method gets a parameter struct named __<method>_Par. The wrapper functions below fill
      // in its fields.
      String paramStruct = "__"+smc.name+"_Par";
      out.println ("struct "+paramStruct+'{');
      int numParams = smc.callParams.size();
      for (int j=0; j<numParams; j++) {
        CallParam cp = smc.callParams.get(j);
        // Field suffixes count down from the last parameter, so parameters a, b, c become a_2,
        // b_1, c_0. The wrappers compute the same suffix.
        out.println("  "+cp.type+' '+cp.name+'_'+(numParams-j-1)+" /*"+cp.name+"*/ ;");
	  }
      if (numParams > 0) {
	    out.print("  int ");
        for (int j=0; j<numParams; j++) {
          if (j>0) out.print(", ");
          CallParam cp = smc.callParams.get(j);
          out.print(cp.name+'_'+(numParams-j-1)+"_init");
	    }
        out.println(';');
	    out.print("  int ");
        for (int j=0; j<numParams; j++) {
          if (j>0) out.print(", ");
          CallParam cp = smc.callParams.get(j);
          out.print(cp.name+'_'+(numParams-j-1)+"_used");
	    }
        out.println(';');
	  } else {
        // With no parameters, a dummy field keeps the struct from being empty.
        out.println("  int dummy;");
	  }
      out.println("  int use_iter_vars_as_is;");
	  out.println("};");
      out.println("typedef struct "+paramStruct+' '+paramStruct+';');
      out.println("extern const Type type_"+paramStruct+';');
      out.println("extern bool __"+smc.name+"_call (Object *__par);");
	}
	out.println("/* ----------------------------------- */");
    // The helpers come after the extern dfsm declaration because they read its getState, init and
    // finish members.
    dumpWithNames(helperFuncs);
    for (int i=0; i<ms.length; i++)
    { ScenarioMethodCall smc = ms[i];
      String paramStruct = "__"+smc.name+"_Par";
      out.println("static bool "+getCallMethodSignature(smc));
      out.println('{');
      out.println("  bool __res;");
      out.println("  "+paramStruct+" *par;");
      out.println("  trace_start(__event_num, \""+smc.name+"\");");
      out.println();
      // The struct is created from its type descriptor. Every field is then assigned and its _init
      // and _used flags set to 1.
      out.println("  par = ("+paramStruct+"*)create(&type_"+paramStruct+");");
      int numParams = smc.callParams.size();
      for (int p=0; p<numParams; p++)
      { CallParam cp = smc.callParams.get(p);
        int fieldNum = numParams-p-1;
        out.println("  par->"+cp.name+"_"+fieldNum+" = "+getEvalValue(cp)+';');
        out.println("  par->"+cp.name+'_'+fieldNum+"_init = par->"+cp.name+'_'+fieldNum+"_used = 1;");
	  }
      out.println("  par->use_iter_vars_as_is = 1;");
      out.println();
      // The wrapper's result is the result of the scenario's own __<method>_call. The transition
      // trace opened by trace_start is closed before returning.
      out.println("  __res = __"+smc.name+"_call(par);");
      out.println("  traceTransitionEnd();");
      out.println("  return __res;");
      out.println('}');
      out.println();
	}
    // Both blocks must match the do_replay signature chosen earlier from the same preprocessor
    // flag. The entry function comes last because it calls replay_path.
    dumpStrings (preprocessor ? replayPathPreProc : replayPathProc);
    dumpStrings (preprocessor ? mainPreProc : mainProc);
  }

}
