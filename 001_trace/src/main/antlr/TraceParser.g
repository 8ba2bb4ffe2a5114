header {
package com.galdafen.trace.analyzer;

import com.galdafen.trace.structure.Trace;
}

/**
 * The messages of one trace thread. Info, exception, coverage mark and unknown messages are
 * hidden tokens (SYSTEM_INFO_MESSAGE to UNKNOWN_MESSAGE): the builder picks them up before the
 * next message it processes.
 * Each rule that can fail saves the builder's state with start() and drops it with commit();
 * on a syntax error the builder's recover() rolls back to that state and parsing goes on.
 */
class TraceParser extends Parser;

options {
    k = 1;
    defaultErrorHandler = false;
    classHeaderPrefix = "public abstract";
}

tokens {
    SYSTEM_INFO_MESSAGE;
    USER_INFO_MESSAGE;
    EXCEPTION_MESSAGE;
    COVERAGE_MARK_MESSAGE;
    XML_EVENT;
    UNKNOWN_MESSAGE;
    ENVIRONMENT_PROPERTY;
    TRACE_MODE;
    SCENARIO_START_MESSAGE;
    SCENARIO_END_MESSAGE;
    STATE_IDENTIFIER_MESSAGE;
    SCENARIO_VALUE_MESSAGE;
    COVERAGE_ELEMENT_MESSAGE;
    TRANSITION_START_MESSAGE;
    TRANSITION_END_MESSAGE;
    JUMP_START_MESSAGE;
    JUMP_END_MESSAGE;
    MODEL_OBJECT_MESSAGE;
    MODEL_CLASS_MESSAGE;
    MODEL_OPERATION_START_MESSAGE;
    MODEL_VALUE_MESSAGE;
    MODEL_OPERATION_END_MESSAGE;
    ORACLE_START_MESSAGE;
    PRECONDITION_END_MESSAGE;
    ORACLE_END_MESSAGE;
    BRANCH_MESSAGE;
    COVERAGE_STRUCTURE_MESSAGE;
    PRIME_FORMULA_MESSAGE;
    INVARIANT_START_MESSAGE;
    INVARIANT_END_MESSAGE;
    SERIALIZATION_START_MESSAGE;
    SERIALIZATION_END_MESSAGE;
    IMPLEMENTATION_OBJECT_MESSAGE;
    IMPLEMENTATION_CLASS_MESSAGE;
    IMPLEMENTATION_OPERATION_START_MESSAGE;
    IMPLEMENTATION_VALUE_MESSAGE;
    IMPLEMENTATION_WORKING_TIME_MESSAGE;
    IMPLEMENTATION_OPERATION_END_MESSAGE;
}

{
    // The builder's contract

    protected abstract void start();
    protected abstract void commit();
    protected abstract void popToScenario();
    protected abstract Trace.CompoundStructuralElement currentElement();
    protected abstract void addHiddenTokens(Token t);

    protected abstract void process_ENVIRONMENT_PROPERTY(Token token);
    protected abstract void process_TRACE_MODE(Token token);
    protected abstract void process_SCENARIO_START_MESSAGE(Token token);
    protected abstract void process_SCENARIO_END_MESSAGE(Token token);
    protected abstract void process_STATE_IDENTIFIER_MESSAGE(Token token);
    protected abstract void process_SCENARIO_VALUE_MESSAGE(Token token);
    protected abstract void process_TRANSITION_START_MESSAGE(Token token);
    protected abstract void process_TRANSITION_END_MESSAGE(Token token);
    protected abstract void process_JUMP_START_MESSAGE(Token token);
    protected abstract void process_JUMP_END_MESSAGE(Token token);
    protected abstract void process_MODEL_OBJECT_MESSAGE(Token token);
    protected abstract void process_MODEL_CLASS_MESSAGE(Token token);
    protected abstract void process_MODEL_OPERATION_START_MESSAGE(Token token);
    protected abstract void process_MODEL_VALUE_MESSAGE(Token token);
    protected abstract void process_MODEL_OPERATION_END_MESSAGE(Token token);
    protected abstract void process_ORACLE_START_MESSAGE(Token token);
    protected abstract void process_PRECONDITION_END_MESSAGE(Token token);
    protected abstract void process_ORACLE_END_MESSAGE(Token token);
    protected abstract void process_COVERAGE_STRUCTURE_MESSAGE(Token token);
    protected abstract void process_BRANCH_MESSAGE(Token token);
    protected abstract void process_PRIME_FORMULA_MESSAGE(Token token);
    protected abstract void process_COVERAGE_ELEMENT_MESSAGE(Token token);
    protected abstract void process_INVARIANT_START_MESSAGE(Token token);
    protected abstract void process_INVARIANT_END_MESSAGE(Token token);
    protected abstract void process_SERIALIZATION_START_MESSAGE(Token token);
    protected abstract void process_SERIALIZATION_END_MESSAGE(Token token);
    protected abstract void process_IMPLEMENTATION_OBJECT_MESSAGE(Token token);
    protected abstract void process_IMPLEMENTATION_CLASS_MESSAGE(Token token);
    protected abstract void process_IMPLEMENTATION_OPERATION_START_MESSAGE(Token token);
    protected abstract void process_IMPLEMENTATION_VALUE_MESSAGE(Token token);
    protected abstract void process_IMPLEMENTATION_WORKING_TIME_MESSAGE(Token token);
    protected abstract void process_IMPLEMENTATION_OPERATION_END_MESSAGE(Token token);
}

thread
    :   { process_TRACE_MODE(null); }
        (   p:ENVIRONMENT_PROPERTY { process_ENVIRONMENT_PROPERTY(p); }
        |   m:TRACE_MODE { process_TRACE_MODE(m); }
        |   scenario
        |   element
        |   unexpected
        |   unexpected_outside_scenario
        )*
        e:EOF { addHiddenTokens(e); }
    ;

scenario options { defaultErrorHandler = true; }
    :   { start(); }
        s:SCENARIO_START_MESSAGE { process_SCENARIO_START_MESSAGE(s); }
        (   state
        |   transition
        |   jump
        |   element
        |   unexpected
        )*
        e:SCENARIO_END_MESSAGE { process_SCENARIO_END_MESSAGE(e); commit(); }
    ;

// A state ends the open transition and its state; any other open element above the scenario is
// closed first.
state
    :   s:STATE_IDENTIFIER_MESSAGE
        {
            if (!(currentElement() instanceof Trace.Transition)) {
                popToScenario();
            }
            process_STATE_IDENTIFIER_MESSAGE(s);
        }
    ;

// Without an end message the transition stays open until the next state or the scenario's end.
transition
    :   s:TRANSITION_START_MESSAGE { process_TRANSITION_START_MESSAGE(s); }
        ( options { greedy = true; } : element )*
        ( options { greedy = true; } : e:TRANSITION_END_MESSAGE { process_TRANSITION_END_MESSAGE(e); } )?
    ;

jump
    :   s:JUMP_START_MESSAGE { process_JUMP_START_MESSAGE(s); }
        ( options { greedy = true; } : element )*
        ( options { greedy = true; } : e:JUMP_END_MESSAGE { process_JUMP_END_MESSAGE(e); } )?
    ;

element
    :   model_call
    |   implementation_call
    |   oracle
    |   invariant
    |   serialization
    |   coverage
    |   s:SCENARIO_VALUE_MESSAGE { process_SCENARIO_VALUE_MESSAGE(s); }
    |   m:MODEL_VALUE_MESSAGE { process_MODEL_VALUE_MESSAGE(m); }
    |   i:IMPLEMENTATION_VALUE_MESSAGE { process_IMPLEMENTATION_VALUE_MESSAGE(i); }
    |   b:BRANCH_MESSAGE { process_BRANCH_MESSAGE(b); }
    ;

// What a precondition may hold
coverage
    :   s:COVERAGE_STRUCTURE_MESSAGE { process_COVERAGE_STRUCTURE_MESSAGE(s); }
    |   f:PRIME_FORMULA_MESSAGE { process_PRIME_FORMULA_MESSAGE(f); }
    |   c:COVERAGE_ELEMENT_MESSAGE { process_COVERAGE_ELEMENT_MESSAGE(c); }
    ;

model_call options { defaultErrorHandler = true; }
    :   { start(); }
        (   o:MODEL_OBJECT_MESSAGE { process_MODEL_OBJECT_MESSAGE(o); }
        |   c:MODEL_CLASS_MESSAGE { process_MODEL_CLASS_MESSAGE(c); }
        )?
        s:MODEL_OPERATION_START_MESSAGE { process_MODEL_OPERATION_START_MESSAGE(s); }
        ( element )*
        e:MODEL_OPERATION_END_MESSAGE { process_MODEL_OPERATION_END_MESSAGE(e); commit(); }
    ;

implementation_call options { defaultErrorHandler = true; }
    :   { start(); }
        (   o:IMPLEMENTATION_OBJECT_MESSAGE { process_IMPLEMENTATION_OBJECT_MESSAGE(o); }
        |   c:IMPLEMENTATION_CLASS_MESSAGE { process_IMPLEMENTATION_CLASS_MESSAGE(c); }
        )?
        s:IMPLEMENTATION_OPERATION_START_MESSAGE { process_IMPLEMENTATION_OPERATION_START_MESSAGE(s); }
        (   element
        |   w:IMPLEMENTATION_WORKING_TIME_MESSAGE { process_IMPLEMENTATION_WORKING_TIME_MESSAGE(w); }
        )*
        e:IMPLEMENTATION_OPERATION_END_MESSAGE { process_IMPLEMENTATION_OPERATION_END_MESSAGE(e); commit(); }
    ;

// The precondition ends with its end message or with a nested oracle.
oracle options { defaultErrorHandler = true; }
    :   { start(); }
        s:ORACLE_START_MESSAGE { process_ORACLE_START_MESSAGE(s); }
        ( coverage )*
        (   p:PRECONDITION_END_MESSAGE { process_PRECONDITION_END_MESSAGE(p); } ( element )*
        |   oracle ( element )*
        )?
        e:ORACLE_END_MESSAGE { process_ORACLE_END_MESSAGE(e); commit(); }
    ;

invariant options { defaultErrorHandler = true; }
    :   { start(); }
        s:INVARIANT_START_MESSAGE { process_INVARIANT_START_MESSAGE(s); }
        ( element )*
        e:INVARIANT_END_MESSAGE { process_INVARIANT_END_MESSAGE(e); commit(); }
    ;

serialization options { defaultErrorHandler = true; }
    :   { start(); }
        s:SERIALIZATION_START_MESSAGE { process_SERIALIZATION_START_MESSAGE(s); }
        ( element )*
        e:SERIALIZATION_END_MESSAGE { process_SERIALIZATION_END_MESSAGE(e); commit(); }
    ;

// End messages with nothing open to end: reported and skipped
unexpected { Token bad = LT(1); }
    :   (   TRANSITION_END_MESSAGE
        |   JUMP_END_MESSAGE
        |   MODEL_OPERATION_END_MESSAGE
        |   PRECONDITION_END_MESSAGE
        |   ORACLE_END_MESSAGE
        |   INVARIANT_END_MESSAGE
        |   SERIALIZATION_END_MESSAGE
        |   IMPLEMENTATION_WORKING_TIME_MESSAGE
        |   IMPLEMENTATION_OPERATION_END_MESSAGE
        )
        { reportError(new NoViableAltException(bad, getFilename())); }
    ;

unexpected_outside_scenario { Token bad = LT(1); }
    :   (   SCENARIO_END_MESSAGE
        |   STATE_IDENTIFIER_MESSAGE
        |   TRANSITION_START_MESSAGE
        |   JUMP_START_MESSAGE
        )
        { reportError(new NoViableAltException(bad, getFilename())); }
    ;
