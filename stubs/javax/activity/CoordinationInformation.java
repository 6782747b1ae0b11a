// Stand-in for the javax.activity API, holding only the members that this library and its callers use.
package javax.activity;

public class CoordinationInformation
{
    private final boolean actionInterested;
    private final boolean useNextSignal;

    public CoordinationInformation(boolean actionInterested, boolean useNextSignal)
    {
        this.actionInterested = actionInterested;
        this.useNextSignal = useNextSignal;
    }

    public boolean isActionInterested()
    {
        return actionInterested;
    }

    public boolean useNextSignal()
    {
        return useNextSignal;
    }
}
