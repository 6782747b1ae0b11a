// Stand-in for the javax.activity API, holding only the members that this library and its callers use.
package javax.activity.coordination;

import javax.activity.ActionErrorException;
import javax.activity.Outcome;
import javax.activity.Signal;

public interface Action
{
    Outcome processSignal(Signal signal) throws ActionErrorException;

    void destroy();
}
