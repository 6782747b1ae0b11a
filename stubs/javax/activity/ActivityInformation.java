// Stand-in for the javax.activity API, holding only the members that this library and its callers use.
package javax.activity;

import java.io.Serializable;

public class ActivityInformation implements Serializable
{
    private final GlobalId globalId;
    private final int completionStatus;
    private final Outcome outcome;

    public ActivityInformation(GlobalId globalId, int completionStatus)
    {
        this(globalId, completionStatus, null);
    }

    public ActivityInformation(GlobalId globalId, int completionStatus, Outcome outcome)
    {
        this.globalId = globalId;
        this.completionStatus = completionStatus;
        this.outcome = outcome;
    }

    public GlobalId getGlobalId()
    {
        return globalId;
    }

    public int getCompletionStatus()
    {
        return completionStatus;
    }

    public Outcome getOutcome()
    {
        return outcome;
    }
}
