/*
 * Generates a C source file that replays a recorded scenario trace, printing everything to one
 * PrintStream in a fixed order inside generate(). The order is: defines and includes, one
 * replay_call__ wrapper prototype per scenario method, extern declarations for user-supplied
 * parsers of unknown parameter types, and a do_replay function that walks the full path with state
 * checks and calls. After that come guessed declarations of the scenario's parameter structs, the
 * helper functions, the wrapper bodies, and the replay_path and main procedures. The preprocessor
 * flag chooses between picking the path at run time through a path_number argument and at compile
 * time through #if on DEFAULT_PATH_NUMBER. The static type sets decide, per parameter type, how a
 * trace value becomes a C literal, which C type the wrapper takes and how the wrapper rebuilds the
 * scenario's field value.
 */
package com.galdafen.trace.replay;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class CGenerator {
  private ReplayGenerator replay;
  private java.io.PrintStream out; 
  /**
   * When true, path segments are emitted as #if blocks on DEFAULT_PATH_NUMBER and the generated
   * main has no -path option; when false, they become run-time if blocks on path_number.
   */
  private boolean preprocessor = false;
  /**
   * When true, a traceUserInfo line numbered by the arc's index in fullPath is emitted before each
   * non-pseudo state check and each non-pseudo call.
   */
  private boolean debug = false;

  public CGenerator(ReplayGenerator replay, java.io.PrintStream out) {
    this.replay = replay;
    this.out = out;
  }
      
  public void setPreprocessor(boolean preprocessor) {
    this.preprocessor = preprocessor;
  }
  
  public void setDebug(boolean debug) {
    this.debug = debug;
  }
  
  /**
   * Passed through MessageFormat by dumpWithNames with {0} as the scenario name and {1} as the
   * trace name, so the trace name becomes part of the generated main function's name; generate()
   * prints MAX_PATH_NUMBER right after this block.
   */
  private static final String[] startInfo = {
    "/*",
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
    "#define DEFAULT_PATH_NUMBER 1"
  };
  
  /**
   * Printed verbatim. GOOD_CALL jumps to __unexpected_failure when a call returns false; BAD_CALL
   * wraps the call that failed in the trace and jumps to __no_expected_failure if it now succeeds
   * or to __expected_failure if it fails again. The labels are defined in replayFinish.
   */
  private static final String[] staticDecls = {
    "",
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
    "static bool replay_call__finalize();"
  };
  private static final String[] privateStaticDecls = {
    "extern /*TestSystemParameters*/ void *processStandardParameters(const char* name, /*ScenarioFunctionID*/ void *actions, int argc, char **argv);",
    "extern void disableStandardParameters(/*TestSystemParameters*/ void *pars);"
  };
  
  /**
   * Formatted with MessageFormat, so literal C braces are quoted as '{' and '}' and {0} becomes
   * the scenario's dfsm variable, whose getState, init and finish pointers are checked for null
   * before use. replay_check_state compares the string form of the current state with the recorded
   * name and traces the expected name on mismatch.
   */
  private static final String[] helperFuncs = { 
    "",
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
    ""
  };
  
  /**
   * Run-time variant: a do_replay verdict of 0 (path replayed to its end) or 2 (the recorded
   * failure did not recur) counts as success, while 1 and 3 give false. Finalize runs even when
   * initialize fails, because its call comes before the && with res.
   */
  private static final String[] replayPathProc = {
    "/** @return true for scenario success */",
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
    ""
  };
  
  /**
   * Compile-time variant: same flow, but the path is fixed by DEFAULT_PATH_NUMBER and do_replay
   * takes no argument, matching the do_replay signature that generate() emits when preprocessor is
   * set.
   */
  private static final String[] replayPathPreProc = {
    "/** @return true for scenario success */",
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
    ""
  };  
  
  /**
   * The -path scan stops before the last argument, so argv[++i] always exists. A positive number
   * replays only that path. Zero or a negative number tries paths 1 to MAX_PATH_NUMBER and stops
   * at the first one where replay_path returns false. Tracing is ended only when this function
   * started it.
   */
  private static final String[] mainProc = {
    "/** @return 0 for success in finding failure */",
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
   * Same as mainProc without the -path parsing or the path loop; the path comes from
   * DEFAULT_PATH_NUMBER at compile time.
   */
  private static final String[] mainPreProc = {
    "/** @return 0 for success in finding failure */",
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
   * Tail of do_replay: falling through returns 0, and the labels targeted by GOOD_CALL and
   * BAD_CALL return 1, 2 and 3, which replay_path turns into a success flag.
   */
  private static final String[] replayFinish = {
    "",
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
  
  /**
   * Prints each line as is, with no MessageFormat processing, so braces and quotes need no
   * escaping here.
   */
  void dumpStrings(String[] strs) {
    for (int i = 0; i < strs.length; i++) {
      out.println(strs[i]);
    }
  }
  
  /**
   * Each line is a MessageFormat pattern, so single quotes and braces in it are format syntax
   * rather than literal text.
   */
  void dumpWithNames(String[] strs) {
    Object[] formatArgs = { replay.scenarioName, replay.traceName};
    for (int i = 0; i < strs.length; i++) {
      out.println(java.text.MessageFormat.format(strs[i], formatArgs));
    }    
  }
  
  /**
   * Types whose trace value is emitted as is and whose wrapper parameter has the same C type.
   */
  protected final static Set<String> numericTypes = ReplayGenerator.createDictionary(new String[]{
    "bool",      "int",   "unsigned int",   "short",   "unsigned short", "long",  "unsigned long",
    "long long", "unsigned long long", "__int64", "unsigned __int64",
    "float",     "double", "long double"
  });

  /**
   * Character types that are passed to the wrapper as int and cast back to their own type when the
   * struct field is filled.
   */
  protected final static Set<String> shortIntTypes = ReplayGenerator.createDictionary(new String[]{
    "signed char", "unsigned char"
  });

  /**
   * C string types; the wrapper takes them as written and stores a strdup copy, or 0 for a null
   * pointer.
   */
  protected final static Set<String> cStringTypes = ReplayGenerator.createDictionary(new String[]{
    "char *", "signed char *", "unsigned char *"
  });

  protected final static String STRING_TYPE = "String *";
  protected final static String CHAR_TYPE = "char";
  protected final static String CHAR_SPEC_TYPE = "Char *";

  /**
   * Both maps are keyed by a spec wrapper pointer type: specToNumeric gives the plain C type used
   * for the wrapper parameter, and specNumericConstructors gives the function that builds the
   * object from it.
   */
  protected final static Map<String,String> specToNumeric;
  protected final static Map<String,String> specNumericConstructors;

  static {
    // Rows of three: wrapper type, C numeric type, constructor. For example, "Integer *" maps to
    // "int" and to "create_Integer".
    String[] s = {
      "Double *",    "double",        "create_Double",
      "Float *",     "float",         "create_Float",
      "Integer *",   "int",           "create_Integer",
      "UInteger *",  "unsigned int",  "create_UInteger",
      "Long *",      "long",          "create_Long",
      "ULong *",     "unsigned long", "create_ULong",
      "Short *",     "short",         "create_Short",
      "UShort *",    "unsigned short","create_UShort",
    };
    Map<String,String> num = new java.util.HashMap<String,String>(s.length/3);
    Map<String,String> constr = new java.util.HashMap<String,String>(s.length/3);
    for (int i=0; i<s.length; i+=3) {
      num.put(s[i], s[i+1]);
      constr.put(s[i], s[i+2]);
    }
    specToNumeric = java.util.Collections.unmodifiableMap(num);
    specNumericConstructors = java.util.Collections.unmodifiableMap(constr);
  }
      
  /**
   * Union of every type handled without a user convertor; generate() declares no parse function
   * for these types.
   */
  protected final static Set<String> builtInProcessing;
  static {
    Set<String> bi = new java.util.HashSet<String>(32);
    bi.addAll(numericTypes);
    bi.addAll(shortIntTypes);
    bi.addAll(cStringTypes);
    bi.add(STRING_TYPE);
    bi.add(CHAR_TYPE);
    bi.add(CHAR_SPEC_TYPE);
    bi.addAll(specToNumeric.keySet()); // spec numeric wrapper types
    builtInProcessing = java.util.Collections.unmodifiableSet(bi);
  }
  
  /**
   * Maps a parameter type to its parse function name. It is filled lazily by getUserConvertorName,
   * and its keys also stop generate() from declaring the same convertor twice.
   */
  protected Map<String,String> userConvertors = new java.util.HashMap<String, String>();
  
  /**
   * A null input gives an empty string. A first scan returns the input unchanged when it has no
   * special character. Otherwise backslash and both quote kinds get a backslash prefix, and
   * newline and carriage return become \n and \r; for example, a"b becomes a\"b. Other control
   * characters pass through.
   */
  public static String escapeString(String s) {
    if (s == null) return "";
    boolean needProcessing = false;
    for (int i=0; i<s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' || c == '"' || c == '\'' || c == '\n' || c == '\r') {
        needProcessing = true;
        break;
      }
    }
    if (! needProcessing) return s;
    StringBuilder sb = new StringBuilder();
    for (int i=0; i<s.length(); i++) {
      char c = s.charAt(i);
			switch (c) {
        case '\\':
        case '"':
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
				  break;
      }
    }
    return sb.toString();
  }

  public static String getCallMethodType(ReplayGenerator.CallParam cp) {
    String type = cp.type;
		if (numericTypes.contains(type) ||
        cStringTypes.contains(type) ||
        CHAR_TYPE.equals(type)) return type; //normal numeric/string type
		if (shortIntTypes.contains(type)) return "/*" + type + "*/ int";
		if (STRING_TYPE.equals(type)) return "/*String*/ char *";
    if (CHAR_SPEC_TYPE.equals(type)) return "/*Char*/ char";
    if (specToNumeric.containsKey(type)) {
      return specToNumeric.get(type);
    }
		return "/* " + type + " */ char *";
  }

  /**
   * The "<NULL>" marker becomes 0 whatever the type. Numeric, spec numeric and short int values
   * are emitted raw, char kinds in single quotes, and everything else, including unknown types, as
   * an escaped double-quoted string.
   */
  public static String getCallValue(ReplayGenerator.CallParam cp) {
    if ("<NULL>".equals(cp.value)) return "/*NULL*/0";
		if (numericTypes.contains(cp.type) || 
        specToNumeric.containsKey(cp.type) ||
        shortIntTypes.contains(cp.type)) return cp.value;
		if (CHAR_TYPE.equals(cp.type) || CHAR_SPEC_TYPE.equals(cp.type)) {
      return '\'' + escapeString(cp.value) + '\'';
		} else return '"' + escapeString(cp.value) + '"';
  }

  /**
   * The event number always comes first, followed by the parameters in recorded order with the
   * types from getCallMethodType.
   */
  public static String getCallMethodSignature(ReplayGenerator.ScenarioMethodCall smc) {
    StringBuilder sb = new StringBuilder();
    sb.append("replay_call__" + smc.name + "(int __event_num");
    for (int i = 0; i < smc.callParams.size(); i++) {
      sb.append(", ");
      ReplayGenerator.CallParam cp = smc.callParams.get(i);
      sb.append(getCallMethodType(cp) + ' ' + cp.name);
    }
    sb.append(')');
    return sb.toString();
  }

  /**
   * For a pseudo call the event number and the comma before the first value are left out; such
   * text is only printed inside a comment. For example, method push, event 4 and one value 7 give
   * replay_call__push(4, 7).
   */
  public static String generateCodeCall(ReplayGenerator.ScenarioMethodCall smc, int eventNum, boolean pseudo) {
    StringBuilder sb = new StringBuilder();
    sb.append("replay_call__").append(smc.name).append('(');
    if (! pseudo) sb.append(eventNum);
    for (int i = 0; i < smc.callParams.size(); i++) {
      ReplayGenerator.CallParam cp = smc.callParams.get(i);
      if (! pseudo || (i > 0)) sb.append(", ");
      sb.append(getCallValue(cp));
    }
    sb.append(')');
    return sb.toString();
  }

  /**
   * Strips one trailing *, turns spaces into _ and each remaining * (with an optional preceding _)
   * into _ptr. For example, "struct node **" becomes "struct node *", then "struct_node_*", then
   * parse_struct_node_ptr. The result is cached under the untrimmed type string.
   */
  public String getUserConvertorName(ReplayGenerator.CallParam cp) {
    String parseFunction = userConvertors.get(cp.type);
    if (parseFunction == null) {
      String t = cp.type.trim();
      if (t.endsWith("*")) t = t.substring(0,t.length()-1);
      t = t.trim();
      t = t.replace(' ','_').replaceAll("_?\\*","_ptr");
      parseFunction = "parse_" + t;
      userConvertors.put(cp.type, parseFunction);
    }
    return parseFunction;
  }

  /**
   * Builds the C expression that turns a wrapper parameter into the struct field value: direct for
   * numerics, a cast for short ints, a strdup copy for C strings, a create_ call for spec types
   * and the user parse function for anything else.
   */
  public String getEvalValue(ReplayGenerator.CallParam cp) {
    String type = cp.type;
    String name = cp.name;
    if (numericTypes.contains(type) || CHAR_TYPE.equals(type)) return name;
    if (shortIntTypes.contains(type)) return "(" + type + ")" + name;
    if (cStringTypes.contains(type)) return "(" + type + ")(" + name + "==0 ? 0 : strdup(" + name + "))";
    if (STRING_TYPE.equals(type)) return "create_String(" + name + ')';
    if (CHAR_SPEC_TYPE.equals(type)) return "create_Char(" + name + ')';
    if (specToNumeric.containsKey(type)) return specNumericConstructors.get(type) + '(' + name + ')';
    return getUserConvertorName(cp) + '(' + name + ')';
  }
  
  /**
   * A pathNum of 0 or less marks the straight path and opens no block. A positive value opens a
   * block entered only when the chosen path number exceeds it; for example, 1 gives if
   * (path_number > 1) {, which is replayed for path 2 and above.
   */
  void openSubPath(int pathNum) {
    if (pathNum <= 0) out.println("/* Straight path */");
    else out.println(preprocessor ? "#if (DEFAULT_PATH_NUMBER > " + pathNum + ")" : "if (path_number > " + pathNum + ") {");
  }
  
  /**
   * Closes only blocks that openSubPath actually opened, so the -1 start value and the straight
   * path print nothing.
   */
  void closeSubPath(int pathNum) {
    if (pathNum <= 0) return;
    out.println(preprocessor ? "#endif" : "}");
  }
  
  String generateCodeCall(ReplayGenerator.State state, int eventNum) {
    return "replay_check_state(" + eventNum + ", " + state.id + ", \"" + escapeString(state.name) + "\")";
  }
      
  /**
   * Pseudo states are written only as a comment, so they never affect the verdict.
   */
  void generateStateCheck(ReplayGenerator.State state, int eventNum) {
    if (state.isPseudo()) {
      out.println("  /* pseudo-check: " + generateCodeCall(state, eventNum) + " */");
      // pseudo-state -- no checking
    } else {
      out.println("  GOOD_CALL(" + generateCodeCall(state, eventNum) + ")");
    }
  }
  
	public void generate() {
		Collection<ReplayGenerator.ScenarioMethodCall> methodsColl = replay.signatures.values();
    ReplayGenerator.ScenarioMethodCall[] ms = methodsColl.toArray(new ReplayGenerator.ScenarioMethodCall[methodsColl.size()]);
    
    dumpWithNames(startInfo);
    // The path count is what the generated main loops up to when no positive -path is given.
    out.println("#define MAX_PATH_NUMBER     " + replay.pathes.size());
    out.println();
    dumpStrings(staticDecls);
    
		// Prototypes are needed because do_replay calls the wrappers before their bodies are
		// printed.
		for (int i = 0; i < ms.length; i++) {
			out.println("static bool " + getCallMethodSignature(ms[i]) + ';');
    }
      
    // Translators
    boolean isFirst = true;
		// Each non-built-in type is declared once: getUserConvertorName registers the type in
		// userConvertors, so later parameters of that type are skipped.
		for (int i = 0; i < ms.length; i++) {
			for (int j = 0; j < ms[i].callParams.size(); j++) {
			  ReplayGenerator.CallParam cp = ms[i].callParams.get(j);
			  if (builtInProcessing.contains(cp.type)) continue;
			  if (userConvertors.containsKey(cp.type)) continue;
        if (isFirst) {
          out.println();
          out.println("/* ------ Required user-defined convertors ------ */");
          isFirst = false;
        }
        out.println("extern " + cp.type + " " + getUserConvertorName(cp) + "(char *val);");
      }
    }
      

    out.println();
    out.println("/* ----------------------------------- */");
    out.println();
    // The signature follows the preprocessor flag, matching the replay_path variant printed at the
    // end.
    out.println(preprocessor ? "static int do_replay()" : "static int do_replay(int path_number)");
    out.println('{');

    // -1 means no sub-path block is open yet.
    int lastPathNum = -1;

    // taking path
    ReplayGenerator.Arc arc = null;
    for (int i = 0; i < replay.fullPath.length; i++) {
      arc = replay.fullPath[i];
      ReplayGenerator.Failure f = arc.getFailure();
      
      // Arcs with the highest pathNum land on the straight path (0). For example, with maxPathNum
      // 3 an arc with pathNum 2 gets block 1, replayed when path_number > 1. Consecutive arcs with
      // equal values share one block.
      int thisPathNum = replay.maxPathNum - arc.pathNum;
      if (thisPathNum != lastPathNum) {
        closeSubPath(lastPathNum);
        lastPathNum = thisPathNum;
        openSubPath(thisPathNum);
      }

      if (debug && ! arc.startState.isPseudo()) {
        out.println("  traceUserInfo(\"State check: " + i + "\");");
      }
      // The start state is checked before every arc, even when the call itself is a pseudo call.
      generateStateCheck(arc.startState, arc.eventNum);

      if (debug && ! arc.isPseudo()) {
        out.println("  traceUserInfo(\"Call: " + i + "\");");
      }
      String arcCall = generateCodeCall(arc.call, arc.eventNum, arc.isPseudo); 
      if (arc.isPseudo()) {
        out.println("  /* pseudo-call: " + arcCall + " */");
        // pseudo-node -- no call
      } else if (f != null) {
        out.println("  /*!!! Original error: info = '" + f.info + "', kind = '" + f.kind + "' */");
        out.println("  BAD_CALL(" + arcCall + ")");
        out.println("/* The rest of replay is skipped */");
      } else {
        out.print("  GOOD_CALL(" + arcCall + ")");
        out.println();
      }
    }
    // arc is the last element here. The end state is checked only when the path is not empty and
    // its last arc did not fail, using the path length as the event number.
    if ((replay.fullPath.length > 0) && (arc.getFailure() == null)) generateStateCheck(arc.endState, replay.fullPath.length);
    // The last block must be closed before replayFinish adds the labels.
    closeSubPath(lastPathNum);

		dumpStrings(replayFinish);
		out.println('}');
    out.println();
      
    // Each method gets a struct __<name>_Par whose fields are numbered from the end. For example,
    // parameters a and b give a_1 and b_0, each with _init and _used flags.
    out.println("/* Guess some declarations from " + replay.scenarioName + " */");
    dumpStrings(privateStaticDecls);
    out.println("extern dfsm " + replay.scenarioName + ';');

		for (int i = 0; i < ms.length; i++) {
			ReplayGenerator.ScenarioMethodCall smc = ms[i];
      String paramStruct = "__" + smc.name + "_Par"; 
      out.println("struct " + paramStruct + '{');
			int numParams = smc.callParams.size();
			for (int j = 0; j < numParams; j++) {
				ReplayGenerator.CallParam cp = smc.callParams.get(j);
				out.println("  " + cp.type + ' ' + cp.name + '_' + (numParams-j-1) + " /*" + cp.name + "*/ ;");
			}
      if (numParams > 0) {
        out.print("  int ");
        for (int j = 0; j < numParams; j++) {
          if (j > 0) out.print(", ");
          ReplayGenerator.CallParam cp = smc.callParams.get(j);
          out.print(cp.name + '_' + (numParams-j-1) + "_init");
        }
        out.println(';');
        out.print("  int ");
        for (int j = 0; j < numParams; j++) {
          if (j > 0) out.print(", ");
          ReplayGenerator.CallParam cp = smc.callParams.get(j);
          out.print(cp.name + '_' + (numParams-j-1) + "_used");
        }
        out.println(';');
      } else {
        // A placeholder field is added because a C struct with no members is not valid.
        out.println("  int dummy;");
      }
      out.println("  int use_iter_vars_as_is;");
			out.println("};");
      out.println("typedef struct " + paramStruct + ' ' + paramStruct + ';');
      out.println("extern const Type type_" + paramStruct + ';');
      out.println("extern bool __" + smc.name + "_call (Object *__par);");
    }
    out.println("/* ----------------------------------- */");
    // Printed after the dfsm extern, because the helper functions use the scenario variable.
    dumpWithNames(helperFuncs);
		// Each wrapper creates the parameter object, fills every field and marks it initialized
		// and used, calls __<name>_call, and ends the transition that trace_start began.
		for (int i = 0; i < ms.length; i++) {
			ReplayGenerator.ScenarioMethodCall smc = ms[i];
      String paramStruct = "__" + smc.name + "_Par";
      out.println("static bool " + getCallMethodSignature(smc));
      out.println('{');
      out.println("  bool __res;");
      out.println("  " + paramStruct + " *par;");
      out.println("  trace_start(__event_num, \"" + smc.name + "\");");
      out.println();

      out.println("  par = (" + paramStruct + "*)create(&type_" + paramStruct + ");");
      int numParams = smc.callParams.size();
			for (int p = 0; p < numParams; p++) {
        ReplayGenerator.CallParam cp = smc.callParams.get(p);
        // Uses the same end-counted numbering as the struct declaration, so the field names match.
        int fieldNum = numParams-p-1;
        out.println("  par->" + cp.name + "_" + fieldNum + " = " + getEvalValue(cp) + ';');
        out.println("  par->" + cp.name + '_' + fieldNum + "_init = par->" + cp.name + '_' + fieldNum + "_used = 1;");
			}
      out.println("  par->use_iter_vars_as_is = 1;");
      out.println();
      out.println("  __res = __" + smc.name + "_call(par);");
      out.println("  traceTransitionEnd();");
      out.println("  return __res;");
		  out.println('}');
      out.println();
		}
    // Both must agree with the do_replay signature chosen earlier by the same flag.
    dumpStrings(preprocessor ? replayPathPreProc : replayPathProc);
    dumpStrings(preprocessor ? mainPreProc : mainProc);
	}
}
