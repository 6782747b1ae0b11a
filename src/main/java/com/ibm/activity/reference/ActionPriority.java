package com.ibm.activity.reference;

import javax.activity.coordination.Action;

/**
 * An internal class used to relate an event action to a priority.
 * <p>
 * An instance of this class is used to capture the priority of a registered action.
 */
final class ActionPriority
{
	/**
     * The event action to use.
	 */
	public Action action = null;
    /**
     * The priority to use.
     */
	public int    priority = 0;
    /**
     * Flag to indicate whether the action is enabled or not.
     */
	public boolean enabled = true;

	/**
	 * Constructor.
     * 
     * @param action The event action to use.
     * @param priority The priority to use.
	 */
	public ActionPriority(Action action, int priority)
	{
		// The priority is stored as given; the coordinator rejects negative values before
		// constructing one, so here it is always zero or greater.
		this.action = action;
		// Enabled starts true and is cleared only by the coordinator when a response reports the
		// Action is no longer interested.
		this.priority = priority;
	}
}
