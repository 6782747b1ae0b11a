// Stand-in for the javax.activity API, holding only the members that this library and its callers use.
package javax.activity.coordination;

import javax.activity.CoordinationInformation;
import javax.activity.Outcome;
import javax.activity.Signal;
import javax.activity.SignalSetActiveException;
import javax.activity.SignalSetInactiveException;

public interface SignalSet
{
    String getSignalSetName();

    Signal getSignal();

    CoordinationInformation setResponse(Outcome outcome) throws SignalSetInactiveException;

    Outcome getOutcome() throws SignalSetActiveException;

    void setCompletionStatus(int completionStatus, int status);

    int getCompletionStatus() throws SignalSetActiveException;

    void destroy();
}
