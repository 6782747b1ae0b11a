/*
 * Stands in as the Synchronization signal set for one activity, with one completion status field
 * shared by setCompletionStatus, setResponse and every preCompletion signal built. Until setSignal
 * stores a postCompletion signal, each getSignal call builds a new preCompletion signal from the
 * global id and the status at that moment. After setSignal, getSignal returns that same stored
 * signal on every call and never returns null. getOutcome always gives null.
 */
package com.ibm.activity.reference;

import javax.activity.ActivityInformation;
import javax.activity.CoordinationInformation;
import javax.activity.GlobalId;
import javax.activity.Outcome;
import javax.activity.Signal;
import javax.activity.SignalSetActiveException;
import javax.activity.SignalSetInactiveException;
import javax.activity.coordination.SubordinateSignalSet;

/**
 * Produces the preCompletion signal of the Synchronization set, and postCompletion once the
 * coordinator has handed in the final completion status and outcome through setSignal.
 */
final class SynchronizationSignalSet implements SubordinateSignalSet
{
    private GlobalId _globalId = null;
    /**
     * The set name is also stamped into each Signal this object builds, as that signal's set name.
     */
    private String _signalSetName = "org.omg.CosActivity.Synchronization";
    /**
     * Stays null until setSignal runs, and its being non-null is the only thing that switches
     * getSignal from preCompletion to postCompletion.
     */
    private Signal _postCompletion = null;
    /**
     * Starts at 0, is overwritten by setCompletionStatus and set to 2 by setResponse, and is read
     * into each preCompletion signal built afterwards.
     */
    private int _completionStatus = 0;

    public SynchronizationSignalSet(GlobalId globalId)
    {
        Trace.entry("SynchronizationSignalSet", globalId);
        _globalId = globalId;
        Trace.exit("SynchronizationSignalSet");
    }

    public String getSignalSetName()
    {
        Trace.entry("SynchronizationSignalSet.getSignalSetName");
        Trace.exit("SynchronizationSignalSet.getSignalSetName", _signalSetName);
        return _signalSetName;
    }

    public Signal getSignal()
    {
        Trace.entry("SynchronizationSignalSet.getSignal");
        Signal signal = _postCompletion;
        // A fresh preCompletion signal is built on each call, so a status raised to 2 by
        // setResponse shows in the next one.
        if (null == signal)
        {
            signal = new Signal("preCompletion", _signalSetName,
                new ActivityInformation(_globalId, _completionStatus));
        }
        Trace.exit("SynchronizationSignalSet.getSignal", signal);
        return signal;
    }

    /**
     * Takes the final completion status and outcome from the given signal's ActivityInformation.
     */
    public void setSignal(Signal s)
    {
        Trace.entry("SynchronizationSignalSet.setSignal", s);
        // The cast needs the incoming data to be an ActivityInformation; any other type throws
        // ClassCastException, and a null signal throws NullPointerException.
        ActivityInformation info = (ActivityInformation)s.getApplicationSpecificData();
        // Only the status and outcome come from the incoming info, while the global id stays this
        // set's own.
        _postCompletion = new Signal("postCompletion", _signalSetName,
            new ActivityInformation(_globalId, info.getCompletionStatus(), info.getOutcome()));
        Trace.exit("SynchronizationSignalSet.setSignal");
    }

    /**
     * An ActionError outcome makes the completion status 2. Null is returned, so every Action
     * gets each signal.
     */
    public CoordinationInformation setResponse(Outcome o) throws SignalSetInactiveException
    {
        Trace.entry("SynchronizationSignalSet.setResponse", o);
        // A null outcome, or any other outcome name, leaves the status as it was.
        if ((o != null) && o.getName().equals("org.omg.CosActivity.ActionError"))
        {
            _completionStatus = 2;
        }
        Trace.exit("SynchronizationSignalSet.setResponse");
        return null;
    }

    public Outcome getOutcome() throws SignalSetActiveException
    {
        Trace.entry("SynchronizationSignalSet.getOutcome");
        Trace.exit("SynchronizationSignalSet.getOutcome");
        // No outcome is ever produced for this set.
        return null;
    }

    public void setCompletionStatus(int status, int failureReason)
    {
        Trace.entry("SynchronizationSignalSet.setCompletionStatus", new Integer(status));
        // failureReason is not kept; only status is stored.
        _completionStatus = status;
        Trace.exit("SynchronizationSignalSet.setCompletionStatus");
    }

    public int getCompletionStatus() throws SignalSetActiveException
    {
        Trace.entry("SynchronizationSignalSet.getCompletionStatus");
        Trace.exit("SynchronizationSignalSet.getCompletionStatus", new Integer(_completionStatus));
        return _completionStatus;
    }

    public void destroy()
    {
        // Nothing is cleared here; the stored signal and status stay as they were.
        Trace.entry("SynchronizationSignalSet.destroy");
        Trace.exit("SynchronizationSignalSet.destroy");
    }
}
