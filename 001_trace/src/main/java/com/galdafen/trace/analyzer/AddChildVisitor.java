/*
 * Attaches a newly parsed trace element to its parent in the trace tree, choosing the behaviour by
 * parent type through double dispatch: addChild stores the element in the child field and calls
 * parent.accept, which routes to the matching visit method. Most visit methods either append the
 * child with addChildTo or fold its data (values, coverage records) into the parent and return.
 * When a scenario or state receives a child that needs an enclosing state or transition, dummy
 * elements are pushed onto the builder and the child is passed again through builder.addChild. The
 * child field is shared state read by every visit method.
 */
package com.galdafen.trace.analyzer;

import com.galdafen.atp.tree.Node;
import com.galdafen.trace.structure.Coverage;
import com.galdafen.trace.structure.EmptyTraceVisitor;
import com.galdafen.trace.structure.Trace;

import java.util.HashSet;
import java.util.Set;

public class AddChildVisitor extends EmptyTraceVisitor {
	/**
	 * Receives structural failures and dummy elements, and supplies the current trace thread and
	 * scenario.
	 */
	protected TraceBuilder builder;

	/**
	 * The element being attached by the current addChild call; visit methods receive only the
	 * parent, so they read it from here.
	 */
	protected Trace.StructuralElement child;

	public AddChildVisitor(TraceBuilder builder) {
		this.builder = builder;
	}
	
	public void addChild(Trace.CompoundStructuralElement parent, Trace.StructuralElement child) {
		this.child = child;
		parent.accept(this);
	}

	protected void visit(Node node) {
		// A parent routed here instead of to a typed visit method makes addChild fail with
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	/**
	 * Links both directions, so later upward walks such as getModelCall and
	 * transition.getParent().getParent() can find ancestors.
	 */
	protected void addChildTo(Trace.CompoundStructuralElement parent) {
		parent.getChildren().add(child);
		child.setParent(parent);
	}

	public void visitThread(Trace.Thread node) {
		addChildTo(node);
	}

	/**
	 * Records a covered element of a named global coverage structure in the scenario's
	 * per-coverage-id set. A null structure id or an id missing from the thread's map produces a
	 * structural failure instead. Because the target is a set, repeats collapse: two records for
	 * coverage "c1", element "3" leave c1 -> {"3"}.
	 */
	void addGlobalCoveredElement(Trace.Scenario scenario) {
		Trace.CoveredElement covered = (Trace.CoveredElement) child;
		int startLine = covered.getLine();
		String structureId = covered.getStructureId();
		if (structureId == null) {
			builder.addStructuralFailure(startLine, "local coverage element at scenario level", null);
			return;
		}
		Coverage.CoverageStructure coverageStructure = (Coverage.CoverageStructure) builder.getTraceThread().getCoverageStructureMap().get(structureId);
		if (coverageStructure == null) {
			builder.addStructuralFailure(startLine, "coverage structure not defined: " + structureId, null);
			return;
		}
		String coverageId = covered.getCoverageId();
		Set coveredElements = (Set) scenario.getCoveredElements().get(coverageId);
		// The set is created lazily on the first element seen for a coverage id.
		if (coveredElements == null) {
			coveredElements = new HashSet();
			scenario.getCoveredElements().put(coverageId, coveredElements);
		}
		coveredElements.add(covered.getElementId());
	}

	/**
	 * States attach directly. Marks and compound elements arriving before any state get a dummy
	 * start state and initialize transition first. Covered elements are recorded globally and
	 * attached without dummies. Anything else attaches directly.
	 */
	public void visitScenario(Trace.Scenario scenario) {
		if (child instanceof Trace.State) {
			addChildTo(scenario);
		} else {
			int startLine;
			if (child instanceof Trace.CoveredMark) {
				startLine = ((Trace.CoveredMark) child).getLine();
			} else if (child instanceof Trace.CoveredElement) {
				addGlobalCoveredElement(scenario);
				addChildTo(scenario);
				return;
			} else if (child instanceof Trace.CompoundStructuralElement) {
				startLine = ((Trace.CompoundStructuralElement) child).getStartLine();
			} else {
				addChildTo(scenario);
				return;
			}
			// No state yet: open a dummy "start" state and "initialize" transition
			Trace.StructuralElement prevChild = child;

			// Both dummies take the triggering child's line as their start line.
			Trace.State state = new Trace.State("start");
			state.setValue("start");
			state.setStartLine(startLine);
			builder.pushCurrentElement(state);

			Trace.Transition transition = new Trace.Transition("initialize", false);
			transition.setName("initialize");
			transition.setStartLine(startLine);
			transition.setDummy(true);
			builder.pushCurrentElement(transition);

			// Call on a standard contract of the builder and the state machine transition
			builder.addChild(prevChild);
			// The nested builder call may overwrite the child field, so it is restored to the
			// element this call began with.
			child = prevChild;
		}
	}

	/**
	 * GENSTATE values set the state's type and value instead of being attached. Transitions
	 * attach. Other compound children first get a dummy finalize transition. Anything else
	 * attaches.
	 */
	public void visitState(Trace.State state) {
		if (child instanceof Trace.Value) {
			Trace.Value value = (Trace.Value) child;
			if (value.getKind() == Trace.ValueKind.GENSTATE) {
				state.setType(value.getType());
				// A GENSTATE value of null is shown as "<singleton>".
				state.setValue(value.getValue() == null ? "<singleton>" : value.getValue());
				// The XML value is replaced only when the new one is present, so an earlier one is
				// kept otherwise.
				if (value.getXmlValue() != null) {
					state.setXmlValue(value.getXmlValue());
				}
				return;
			}
		} else if (child instanceof Trace.Transition) {
			addChildTo(state);
		} else if (child instanceof Trace.CompoundStructuralElement) {
			Trace.CompoundStructuralElement compoundChild = (Trace.CompoundStructuralElement) child;

			Trace.Transition transition = new Trace.Transition("finalize", false);
			transition.setName("finalize");
			transition.setStartLine(compoundChild.getStartLine());
			transition.setDummy(true);
			builder.pushCurrentElement(transition);

			// Call on a standard contract of the builder and the state machine transition
			builder.addChild(compoundChild);
			child = compoundChild;

		} else {
			addChildTo(state);
		}
	}

	/**
	 * A SCENARIO_METHOD value renames the transition and is not attached; every other child,
	 * including covered elements, is attached.
	 */
	public void visitTransition(Trace.Transition transition) {
		if (child instanceof Trace.Value) {
			Trace.Value value = (Trace.Value) child;
			if (value.getKind() == Trace.ValueKind.SCENARIO_METHOD) {
				transition.setName(value.getValue());
				return;
			}
		} else if (child instanceof Trace.CoveredElement) {
			// Expects transition -> state -> scenario; any other grandparent makes the cast throw
			// ClassCastException.
			addGlobalCoveredElement((Trace.Scenario) transition.getParent().getParent());
		}
		addChildTo(transition);
	}

	/**
	 * Values fill the call info by kind: arguments append in arrival order, while result,
	 * exception, channel and timestamp replace the previous one. The value is attached as a child
	 * whatever its kind.
	 */
	public void visitModelCall(Trace.ModelCall modelCall) {
		if (child instanceof Trace.Value) {
			Trace.Value value = (Trace.Value) child;
			if (value.getKind() == Trace.ValueKind.ARGUMENT) {
				modelCall.getCallInfo().getParameterList().add(value);
			} else if (value.getKind() == Trace.ValueKind.RESULT) {
				modelCall.getCallInfo().setReturnValue(value);
			} else if (value.getKind() == Trace.ValueKind.EXCEPTION) {
				modelCall.getCallInfo().setException(value);
			} else if (value.getKind() == Trace.ValueKind.CHANNEL) {
				modelCall.setChannelValue(value);
			} else if (value.getKind() == Trace.ValueKind.TIMESTAMP) {
				modelCall.setTimestampValue(value);
			}
		}
		addChildTo(modelCall);
	}

	/**
	 * Walks up until a ModelCall is found; the oracle must sit below one, or the walk reaches a
	 * null parent and throws NullPointerException.
	 */
	protected static Trace.ModelCall getModelCall(Trace.OracleCall oracle) {
		Trace.StructuralElement ancestor = (Trace.StructuralElement) oracle.getParent();
		while (!(ancestor instanceof Trace.ModelCall)) {
			ancestor = (Trace.StructuralElement) ancestor.getParent();
		}
		return (Trace.ModelCall) ancestor;
	}

	public void visitOracleCall(Trace.OracleCall oracle) {
		if (child instanceof Trace.Value) {
			Trace.Value value = (Trace.Value) child;
			// Argument, result and exception values go to the enclosing model call's info, not to
			// the oracle itself.
			Trace.CallInfo callInfo = getModelCall(oracle).getCallInfo();
			if (value.getKind() == Trace.ValueKind.ARGUMENT) {
				callInfo.getParameterList().add(value);
				return;
			} else if (value.getKind() == Trace.ValueKind.RESULT) {
				callInfo.setReturnValue(value);
				// The result is re-dispatched to the parent, so it climbs nested oracles. For an
				// oracle directly under a model call, the return value is set here, set again by
				// visitModelCall, and attached there.
				if (oracle.getParent() instanceof Trace.OracleCall || oracle.getParent() instanceof Trace.ModelCall) {
					oracle.getParent().accept(this);
				}
				return;
			} else if (value.getKind() == Trace.ValueKind.EXCEPTION) {
				callInfo.setException(value);
				if (oracle.getParent() instanceof Trace.OracleCall || oracle.getParent() instanceof Trace.ModelCall) {
					oracle.getParent().accept(this);
				}
				return;
			}
		} else if (child instanceof Trace.CoveredFormula) {
			Trace.CoveredFormula formula = (Trace.CoveredFormula) child;
			if (oracle.getCoverageStructure() != null) {
				// Formula values seen before any covered branch or nested oracle go to
				// formulaValues; later ones go to formulaAfterValues. Both arrays are indexed by
				// formula id.
				if (oracle.getCoveredBranch() == null && oracle.getNestedOracle() == null) {
					oracle.getFormulaValues()[formula.getId()] = formula.getValue();
				} else {
					oracle.getFormulaAfterValues()[formula.getId()] = formula.getValue();
				}
			} else {
				builder.addStructuralFailure(formula.getLine(), "coverage structure not defined", null);
			}
		} else if (child instanceof Trace.CoveredBranch) {
			Trace.CoveredBranch branch = (Trace.CoveredBranch) child;
			Coverage.CoverageStructure cs = oracle.getCoverageStructure();
			if (cs != null) {
				String name = branch.getName();
				Coverage.BranchElement csBranch = (Coverage.BranchElement) cs.getBranchCoverage().getElementByText(name);
				if (csBranch != null) {
					String desc = csBranch.getDescription();
					String newDesc = branch.getDesc();
					// An empty stored description adopts the new one. A differing non-empty one
					// keeps the first and reports a failure: stored "a", new "b" records the
					// branch with "a".
					if (newDesc != null && newDesc.length() > 0) {
						if (desc == null || desc.length() == 0) {
							csBranch.setDescription(desc = newDesc);
						} else if (!desc.equals(newDesc)) {
							builder.addStructuralFailure(branch.getLine(),
									"different descriptions for branch " + name + ": " + desc + ", then " + newDesc, null);
						}
					}
					oracle.setCoveredBranch(name, desc);
				} else {
					builder.addStructuralFailure(branch.getLine(), "branch not defined: " + name, null);
				}
			} else {
				builder.addStructuralFailure(branch.getLine(), "coverage structure not defined", null);
			}
		} else if (child instanceof Trace.CoveredMark) {
			Trace.CoveredMark mark = (Trace.CoveredMark) child;
			if (oracle.getCoverageStructure() != null) {
				oracle.setCoveredMark(mark.getName());
			} else {
				builder.addStructuralFailure(mark.getLine(), "coverage structure not defined", null);
			}
		} else if (child instanceof Trace.CoverageStructure) {
		} else if (child instanceof Trace.CoveredElement) {
			Trace.CoveredElement covered = (Trace.CoveredElement) child;
			// Global elements go to the scenario. Local ones are stored on the oracle only after
			// the coverage id, structure, declared coverage and numeric in-range element id all
			// check out; each failed check adds one structural failure.
			if (covered.getStructureId() != null) {
				addGlobalCoveredElement(builder.getScenario());
			} else if (covered.getCoverageId() == null) {
				builder.addStructuralFailure(covered.getLine(), "coverage id not defined", null);
			} else if (oracle.getCoverageStructure() == null) {
				builder.addStructuralFailure(covered.getLine(), "coverage structure not defined", null);
			} else if (oracle.getCoverageStructure().getCoverage(covered.getCoverageId()) == null){
				builder.addStructuralFailure(covered.getLine(),
						"local coverage " + covered.getCoverageId() + " is not defined", null);
			} else {
				try {
					// A non-numeric element id such as "x" throws NumberFormatException and is
					// reported below.
					int elementId = Integer.parseInt(covered.getElementId());
					if (oracle.getCoverageStructure().getCoverage(covered.getCoverageId()).getElement(elementId) == null) {
						builder.addStructuralFailure(covered.getLine(),
								"element " + covered.getElementId() + " is out of coverage " + covered.getCoverageId(), null);
					} else {
						oracle.getCoveredElements().put(covered.getCoverageId(), covered.getElementId());
					}
				} catch (NumberFormatException e) {
					builder
							.addStructuralFailure(covered.getLine(),
									"covered element identifier is not a number: " + covered.getElementId(), null);
				}
			}
		} else if (child instanceof Trace.OracleCall || child instanceof Trace.ImplementationCall
				|| child instanceof Trace.Precondition || child instanceof Trace.Invariant
				|| child instanceof Trace.ExceptionMessage || child instanceof Trace.InfoMessage) {
		} else {
			// Any child type not listed above is rejected, so new element kinds need their own
			// branch.
			throw new IllegalArgumentException();
		}
		// Reached even after a structural failure, so the child stays in the tree.
		addChildTo(oracle);
	}

	public void visitPrecondition(Trace.Precondition precondition) {
		// A precondition's parent must be an OracleCall, or this cast throws.
		Trace.OracleCall oracle = (Trace.OracleCall) precondition.getParent();
		if (child instanceof Trace.CoveredFormula) {
			if (oracle.getCoverageStructure() != null) {
				Trace.CoveredFormula formula = (Trace.CoveredFormula) child;
				// Formula values in a precondition always go to formulaValues. Without a coverage
				// structure they are dropped and no failure is reported.
				oracle.getFormulaValues()[formula.getId()] = formula.getValue();
			}
		} else if (child instanceof Trace.CoverageStructure) {
		} else if (child instanceof Trace.CoveredElement) {
			Trace.CoveredElement covered = (Trace.CoveredElement) child;
			if (covered.getStructureId() != null) {
				addGlobalCoveredElement(builder.getScenario());
			} else {
				builder.addStructuralFailure(covered.getLine(), "local coverage element in precondition not allowed", null);
			}
		} else if (child instanceof Trace.CoveredMark) {
			Trace.CoveredMark mark = (Trace.CoveredMark) child;
			oracle.setCoveredMark(mark.getName());
		} else if (child instanceof Trace.ExceptionMessage || child instanceof Trace.InfoMessage) {
		} else {
			throw new IllegalArgumentException();
		}
		addChildTo(precondition);
		// A start line of 0 is treated as unset and is taken from the first child. Messages supply
		// getLine; any other child must be compound, or the cast throws.
		if (precondition.getStartLine() == 0) {
			if (child instanceof Trace.Message) {
				precondition.setStartLine(((Trace.Message) child).getLine());
			} else {
				precondition.setStartLine(((Trace.CompoundStructuralElement) child).getStartLine());
			}
		}
	}

	/**
	 * Argument, result and exception values are stored in the call info only; unlike with model
	 * calls, they are not attached as children.
	 */
	public void visitImplementationCall(Trace.ImplementationCall implementationCall) {
		if (child instanceof Trace.Value) {
			Trace.Value value = (Trace.Value) child;
			if (value.getKind() == Trace.ValueKind.ARGUMENT) {
				implementationCall.getCallInfo().getParameterList().add(value);
				return;
			} else if (value.getKind() == Trace.ValueKind.RESULT) {
				implementationCall.getCallInfo().setReturnValue(value);
				return;
			} else if (value.getKind() == Trace.ValueKind.EXCEPTION) {
				implementationCall.getCallInfo().setException(value);
				return;
			}
		}
		// Non-value children and other value kinds attach normally.
		addChildTo(implementationCall);
	}

	public void visitSerializationBlock(Trace.SerializationBlock block) {
		addChildTo(block);
	}

	public void visitInvariant(Trace.Invariant invariant) {
		addChildTo(invariant);
	}
}
