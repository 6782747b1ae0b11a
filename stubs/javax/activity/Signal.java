// Stand-in for the javax.activity API, holding only the members that this library and its callers use.
package javax.activity;

import java.io.Serializable;

public class Signal implements Serializable
{
    private final String signalName;
    private final String signalSetName;
    private final Serializable data;

    public Signal(String signalName, String signalSetName, Serializable data)
    {
        this.signalName = signalName;
        this.signalSetName = signalSetName;
        this.data = data;
    }

    public String getSignalName()
    {
        return signalName;
    }

    public String getSignalSetName()
    {
        return signalSetName;
    }

    public Serializable getApplicationSpecificData()
    {
        return data;
    }
}
