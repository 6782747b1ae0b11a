/*
 * Produces a single childBegin signal of the ChildLifetime signal set for a bound
 * LocalActivityContext. getSignal reads the global id and completion status from that context;
 * with no context set, it sends a null id and status 1. setResponse reacts only to an ActionError
 * outcome, recording completion status 2 and returning coordination information; every other
 * outcome, including null, yields null. The remaining operations only trace, or return fixed
 * values.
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

final class ChildBeginSignalSet implements SubordinateSignalSet
{
    private LocalActivityContext _context = null;
    private String _signalSetName = "org.omg.CosActivity.ChildLifetime";
    private String _signalName = "childBegin";
    /**
     * Starts at 0 and is changed only by setCompletionStatus or by an ActionError in setResponse.
     * getSignal never reads it; it takes the status from the context instead.
     */
    private int _completionStatus = 0;

    public ChildBeginSignalSet()
    {
	Trace.entry("ChildBeginSignalSet");
	Trace.exit("ChildBeginSignalSet");
    }

    /**
     * Must be called before getSignal for the signal to carry the context's id and status.
     */
    public void setContext(LocalActivityContext context)
    {
	Trace.entry("ChildBeginSignalSet.setContext",context);
	_context = context;
	Trace.exit("ChildBeginSignalSet.setContext");
    }

    public String getSignalSetName() 
    { 
	Trace.entry("ChildBeginSignalSet.getSignalSetName");
	Trace.exit("ChildBeginSignalSet.getSignalSetName",_signalSetName);
	return  _signalSetName; 
    }
    public Signal getSignal()
    { 
	Trace.entry("ChildBeginSignalSet.getSignal");
	// Default status sent when no context has been set.
	int status = 1;
	GlobalId id = null;

	if (_context != null)
        {
	    id = _context.getGlobalId();
	    status = _context.getCompletionStatus();
        }

	Signal signal = new Signal(_signalName, _signalSetName,
		new ActivityInformation(id,status));
	Trace.exit("ChildBeginSignalSet.getSignal",signal);
	return signal; 
    }

    /**
     * The incoming signal is traced on entry and otherwise ignored.
     */
    public void setSignal(Signal s) {
	Trace.entry("ChildBeginSignalSet.setSignal");
	Trace.exit("ChildBeginSignalSet.setSignal");
    }

    public CoordinationInformation setResponse(Outcome o) throws SignalSetInactiveException
    { 
	Trace.entry("ChildBeginSignalSet.setResponse",o);
	CoordinationInformation i = null;

	if (o != null) {
	    // Matched by exact outcome name. Example: an outcome named org.omg.CosActivity.ActionError
	    // sets _completionStatus to 2, and any other name leaves it unchanged and returns null.
	    if (o.getName().equals("org.omg.CosActivity.ActionError")) {
		_completionStatus = 2;
		i = new CoordinationInformation(true, true);
	    }
	}

	Trace.exit("ChildBeginSignalSet.setResponse",i);
	return i;
    }

    public Outcome getOutcome() throws SignalSetActiveException { 
	Trace.entry("ChildBeginSignalSet.getOutcome");
	Trace.exit("ChildBeginSignalSet.getOutcome");
	// No outcome is ever kept, so this always returns null.
	return null; 
    }
    public Outcome getCurrentOutcome() { 
	Trace.entry("ChildBeginSignalSet.getCurrentOutcome");
	Trace.exit("ChildBeginSignalSet.getCurrentOutcome");
	return null; 
    }

    /**
     * failureReason is ignored; only status is stored, overwriting any value set by setResponse.
     */
    public void setCompletionStatus(int status, int failureReason) { 
	Trace.entry("ChildBeginSignalSet.setCompletionStatus",new Integer(status));
	_completionStatus = status;
	Trace.exit("ChildBeginSignalSet.setCompletionStatus");
    }
    
    public int getCompletionStatus() throws SignalSetActiveException{ 
	Trace.entry("ChildBeginSignalSet.getCompletionStatus");
	Trace.exit("ChildBeginSignalSet.getCompletionStatus",new Integer(_completionStatus));
	return _completionStatus; 
    }

    public void destroy() { 
	Trace.entry("ChildBeginSignalSet.destroy");
	Trace.exit("ChildBeginSignalSet.destroy");
    }
    
    public void setActivityCoordinator(ActivityCoordinator ac) throws SignalSetActiveException { 
	Trace.entry("ChildBeginSignalSet.setActivityCoordinator");
	Trace.exit("ChildBeginSignalSet.setActivityCoordinator");
    }
}
