/*
 * Child list of a scenario that also records where each State child sits, so states can be read as
 * their own list. StateList is a read-only view that maps a state's number to its position in the
 * full list and reads the state from there.
 */
package com.galdafen.trace.structure;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ScenarioChildrenList extends CachedList {

	private static final long serialVersionUID = -1575103103180714442L;

	private final List stateIndexes = new ArrayList();

	private final List stateList = new StateList(this); 
	
	public ScenarioChildrenList(Trace.Scenario parent) {
		super(parent);
	}

	public boolean add(Object o) {
		if (o instanceof Trace.State) {
			Trace.State state = (Trace.State) o;
			// Recorded before super.add, while size() still equals the new child's position; for
			// children transition then state, the state gets number 0 at position 1.
			state.setStateListIndex(stateIndexes.size());
			stateIndexes.add(new Integer(size()));
		}
		return super.add(o);
	}
	
	public List getStateList() {
		return stateList;
	}

	private static class StateList extends AbstractList implements Serializable {
		private static final long serialVersionUID = -4583289348393629516L;
		final ScenarioChildrenList list;

		private StateList(ScenarioChildrenList list) {
			this.list = list;
		}

		public Object get(int i) {
			return list.get(((Integer) list.stateIndexes.get(i)).intValue());
		}

		public int size() {
			return list.stateIndexes.size();
		}

		/**
		 * Answers from the number that add stored on the state, instead of scanning.
		 */
		public int indexOf(Object o) {
			return ((Trace.State)o).getStateListIndex();
		}

		public int lastIndexOf(Object o) {
			return ((Trace.State)o).getStateListIndex();
		}
	}	

}
