// Stand-in for the javax.activity API, holding only the members that this library and its callers use.
package javax.activity;

import javax.activity.coordination.Action;

public interface ActivityCoordinator
{
    void addAction(Action action, String signalSetName, int priority) throws SignalSetUnknownException, SystemException, IllegalStateException;

    void addGlobalAction(Action action, int priority) throws SystemException, IllegalStateException;

    void removeAction(Action action) throws ActionNotFoundException, SystemException;

    void removeAction(Action action, String signalSetName) throws ActionNotFoundException, SystemException, IllegalStateException;

    void removeGlobalAction(Action action) throws ActionNotFoundException, SystemException, IllegalStateException;

    int getNumberRegisteredActions(String signalSetName) throws SignalSetUnknownException, SystemException;

    ActivityCoordinator getParent() throws SystemException;

    GlobalId getGlobalId() throws SystemException;

    int getStatus() throws SystemException;

    int getParentStatus() throws SystemException;

    String getName() throws SystemException;

    boolean isSameActivity(ActivityCoordinator coordinator) throws SystemException;

    RecreateData setPersistent() throws SystemException;

    void setCompletionSignalSetName(String signalSetName) throws SignalSetUnknownException, IllegalStateException, SystemException;

    String getCompletionSignalSetName();

    Action[] getActions(String signalSetName) throws SignalSetUnknownException, SystemException;

    Outcome heuristicComplete(int completionStatus) throws ActivityPendingException, ContextPendingException, InvalidStateException, ActivityNotProcessedException, SystemException;

    RecreateData hibernate() throws SystemException, ActivityPendingException, ContextPendingException;
}
