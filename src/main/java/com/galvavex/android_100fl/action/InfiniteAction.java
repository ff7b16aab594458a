/*
 * Re-runs the wrapped action; a count of -1 counts down away from zero.
 */
package com.galvavex.android_100fl.action;

public class InfiniteAction extends RepeaAction {

	public InfiniteAction(Action wrapAction) {
		super(wrapAction, -1);
	}

}
