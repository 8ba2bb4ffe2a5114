/*
 * Gives a Trace_Visitor that only needs to override one method. Every typed visit method forwards
 * its node to the protected visit(Node), so a subclass can handle all node kinds in one place or
 * override single visitX methods. An overridden visitX no longer reaches visit(Node) unless it
 * calls super.
 */
package com.galdafen.trace.structure;

import com.galdafen.atp.tree.Node;

/**
 * A Trace_Visitor that does nothing: each visit method hands its node to visit(Node), which
 * subclasses may override.
 */
public class EmptyTraceVisitor implements Trace.Trace_Visitor {

    /**
     * Hook for every node kind; the default does nothing. Walking into children is up to the
     * override, because no method here descends.
     */
    protected void visit(Node node) {
    }

    /**
     * Reached from Instance.accept; forwards with no other work.
     */
    public void visitInstance(Trace.Instance node) {
        visit(node);
    }

    /**
     * Every concrete node class in Trace overrides accept with its own method, so the four
     * abstract-kind methods here are reached only by direct calls.
     */
    public void visitStructuralElement(Trace.StructuralElement node) {
        visit(node);
    }

    public void visitCompoundStructuralElement(Trace.CompoundStructuralElement node) {
        visit(node);
    }

    public void visitMessage(Trace.Message node) {
        visit(node);
    }

    public void visitThread(Trace.Thread node) {
        visit(node);
    }

    public void visitScenario(Trace.Scenario node) {
        visit(node);
    }

    public void visitState(Trace.State node) {
        visit(node);
    }

    public void visitTransition(Trace.Transition node) {
        visit(node);
    }

    public void visitSerializationBlock(Trace.SerializationBlock node) {
        visit(node);
    }

    public void visitCallInfo(Trace.CallInfo node) {
        visit(node);
    }

    public void visitModelCall(Trace.ModelCall node) {
        visit(node);
    }

    public void visitOracleCall(Trace.OracleCall node) {
        visit(node);
    }

    public void visitPrecondition(Trace.Precondition node) {
        visit(node);
    }

    public void visitInvariant(Trace.Invariant node) {
        visit(node);
    }

    public void visitImplementationCall(Trace.ImplementationCall node) {
        visit(node);
    }

    public void visitValue(Trace.Value node) {
        visit(node);
    }

    public void visitCoveredBranch(Trace.CoveredBranch node) {
        visit(node);
    }

    public void visitCoveredMark(Trace.CoveredMark node) {
        visit(node);
    }

    public void visitCoveredFormula(Trace.CoveredFormula node) {
        visit(node);
    }

    public void visitCoveredElement(Trace.CoveredElement node) {
        visit(node);
    }

    public void visitCoverageStructure(Trace.CoverageStructure node) {
        visit(node);
    }

    public void visitInfoMessage(Trace.InfoMessage node) {
        visit(node);
    }

    public void visitExceptionMessage(Trace.ExceptionMessage node) {
        visit(node);
    }

    public void visitAbstractFailure(Trace.AbstractFailure node) {
        visit(node);
    }

    public void visitFailure(Trace.Failure node) {
        visit(node);
    }

    public void visitStructuralFailure(Trace.StructuralFailure node) {
        visit(node);
    }
}
