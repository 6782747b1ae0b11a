// Stand-in for the javax.activity API, holding only the members that this library and its callers use.
package javax.activity.coordination;

import javax.activity.Signal;

public interface SubordinateSignalSet extends SignalSet
{
    void setSignal(Signal signal);
}
