package com.ibm.activity.reference;

import java.util.Vector;

import javax.activity.coordination.SubordinateSignalSet;

/**
 * An internal class used to keep track of a SignalSet table.
 * <p>
 * This class contains a SignalSet and the table of action/priority
 * pairs associated with the SignalSet.
 */
final class ActionTable
{
    /**
     * The SignalSet to use.
     */
    public SubordinateSignalSet sigset = null;
    
    /**
     * A flag to indicate whether the SignalSet is already being processed.
     */
    public boolean processing = false;

    /**
     * A vector of action/priority pairs.
     */
    public Vector actionList = null;

    /**
     * Constructor.
     * 
     * @param sigset The SignalSet to use.
     */
    public ActionTable(SubordinateSignalSet sigset)
    {
        // The SignalSet is fixed for the life of the table; the map key it is stored under matches
        // its name.
        this.sigset = sigset;
        // Starts empty; entries are appended in registration order and sorted by priority only
        // into a separate vector when a signal is driven.
        this.actionList = new Vector();
    }
}
