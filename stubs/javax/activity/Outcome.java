// Stand-in for the javax.activity API, holding only the members that this library and its callers use.
package javax.activity;

import java.io.Serializable;

public class Outcome implements Serializable
{
    private final String name;
    private final Serializable data;

    public Outcome(String name, Serializable data)
    {
        this.name = name;
        this.data = data;
    }

    public String getName()
    {
        return name;
    }

    public Serializable getApplicationSpecificData()
    {
        return data;
    }
}
