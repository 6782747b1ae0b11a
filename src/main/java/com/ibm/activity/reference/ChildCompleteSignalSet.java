/*
 * Produces a single childComplete signal of the ChildLifetime signal set for a bound
 * LocalActivityContext. getSignal works like the childBegin set: it reads the global id and
 * completion status from the context, and falls back to a null id and status 1 when no context is
 * set. Unlike the childBegin set, it keeps no completion status of its own. setResponse returns
 * null for every outcome, getCompletionStatus always returns 0, and setCompletionStatus discards
 * its arguments, so the responses to the signal never change its state.
 */
package com.ibm.activity.reference;

import javax.activity.ActivityCoordinator;
import javax.activity.ActivityInformation;
import javax.activity.CoordinationInformation;
import javax.activity.GlobalId;
import javax.activity.Outcome;
import javax.activity.Signal;
import javax.activity.SignalSetActiveException;
import javax.activity.SignalSetInactiveException;
import javax.activity.coordination.SubordinateSignalSet;

final class ChildCompleteSignalSet implements SubordinateSignalSet
{
    private LocalActivityContext _context = null;
    private ThreadContextManager _tcm = null;
    private String _signalSetName = "org.omg.CosActivity.ChildLifetime";
    private String _signalName = "childComplete";

    public ChildCompleteSignalSet()
    {
	Trace.entry("ChildCompleteSignalSet");
	Trace.exit("ChildCompleteSignalSet");
    }

    /**
     * Must be called before getSignal, or the signal reports a null id and status 1.
     */
    public void setContext(LocalActivityContext context)
    {
	Trace.entry("ChildCompleteSignalSet.setContext",context);
	_context = context;
	Trace.exit("ChildCompleteSignalSet.setContext");
    }

    public String getSignalSetName() 
    { 
	Trace.entry("ChildCompleteSignalSet.getSignalSetName");
	Trace.exit("ChildCompleteSignalSet.getSignalSetName",_signalSetName);
	return _signalSetName; 
    }

    public Signal getSignal()
    { 
	Trace.entry("ChildCompleteSignalSet.getSignal");
	// Fallback status used when no context is bound.
	int status = 1;
	GlobalId id = null;

	if (_context != null)
        {
	    id = _context.getGlobalId();
	    status = _context.getCompletionStatus();
        }

	Signal signal = new Signal(_signalName, _signalSetName,
		new ActivityInformation(id,status));
	Trace.exit("ChildCompleteSignalSet.getSignal",signal);
	return signal; 
    }

    public void setSignal(Signal s) {
	Trace.entry("ChildCompleteSignalSet.setSignal",s);
	Trace.exit("ChildCompleteSignalSet.setSignal");
    }

    /**
     * Ignores the outcome and always returns null, whatever the response.
     */
    public CoordinationInformation setResponse(Outcome o) throws SignalSetInactiveException { 
	Trace.entry("ChildCompleteSignalSet.setResponse",o);
	Trace.exit("ChildCompleteSignalSet.setResponse");
	return null; 
    }
    public Outcome getOutcome() throws SignalSetActiveException { 
	Trace.entry("ChildCompleteSignalSet.getOutcome");
	Trace.exit("ChildCompleteSignalSet.getOutcome");
	return null; 
    }
    public Outcome getCurrentOutcome() { 
	Trace.entry("ChildCompleteSignalSet.getCurrentOutcome");
	Trace.exit("ChildCompleteSignalSet.getCurrentOutcome");
	return null; 
    }
    /**
     * Both arguments are traced or dropped; nothing is stored, so getCompletionStatus is
     * unaffected.
     */
    public void setCompletionStatus(int s, int f) { 
	Trace.entry("ChildCompleteSignalSet.setCompletionStatus",new Integer(s));
	Trace.exit("ChildCompleteSignalSet.setCompletionStatus");
    }
    /**
     * Fixed at 0, independent of the context's own completion status.
     */
    public int getCompletionStatus() throws SignalSetActiveException{ 
	Trace.entry("ChildCompleteSignalSet.getCompletionStatus");
	Trace.exit("ChildCompleteSignalSet.getCompletionStatus");
	return 0; 
    }

    public void destroy() { 
	Trace.entry("ChildCompleteSignalSet.destroy");
	Trace.exit("ChildCompleteSignalSet.destroy");
    }
    public void setActivityCoordinator(ActivityCoordinator ac) throws SignalSetActiveException { 
	Trace.entry("ChildCompleteSignalSet.setActivityCoordinator");
	Trace.exit("ChildCompleteSignalSet.setActivityCoordinator");
    }
}
