// Stand-in for the javax.activity API, holding only the members that this library and its callers use.
package javax.activity;

import javax.activity.coordination.ServiceManager;
import javax.activity.propertygroup.PropertyGroup;

public interface UserActivity
{
    void begin(int timeout) throws InvalidStateException, ServiceNotRegisteredException, TimeoutRangeException, SystemException;

    void begin(int timeout, GlobalId globalId) throws InvalidStateException, ServiceNotRegisteredException, TimeoutRangeException, SystemException;

    Outcome complete() throws ServiceNotRegisteredException, NoActivityException, ActivityPendingException, ActivityNotProcessedException, ContextPendingException, NotOriginatorException, SystemException;

    Outcome completeWithStatus(int completionStatus) throws NoActivityException, ActivityPendingException, ContextPendingException, ServiceNotRegisteredException, NotOriginatorException, ActivityNotProcessedException, InvalidStateException, SystemException;

    void setCompletionStatus(int completionStatus) throws ServiceNotRegisteredException, NoActivityException, InvalidStateException, SystemException;

    int getCompletionStatus() throws NoActivityException, ServiceNotRegisteredException, SystemException;

    int getStatus() throws ServiceNotRegisteredException, SystemException;

    String getName() throws ServiceNotRegisteredException, SystemException;

    void setTimeout(int timeout) throws ServiceNotRegisteredException, TimeoutRangeException, SystemException;

    int getTimeout() throws ServiceNotRegisteredException, SystemException;

    GlobalId getGlobalId() throws ServiceNotRegisteredException, SystemException;

    Outcome broadcast(String signalSetName) throws NoActivityException, ServiceNotRegisteredException, SignalSetUnknownException, ActivityNotProcessedException, InvalidActivityException, SystemException;

    ActivityCoordinator getCoordinator() throws ServiceNotRegisteredException, NoImplementException, SystemException;

    ActivityCoordinator getParentCoordinator() throws ServiceNotRegisteredException, NoImplementException, SystemException;

    PropertyGroup getPropertyGroup(String propertyGroupName) throws ServiceNotRegisteredException, PropertyGroupUnknownException, NoActivityException, SystemException;

    void registerService(ServiceManager serviceManager) throws ServiceAlreadyRegisteredException, PropertyGroupUnknownException, SystemException;

    ServiceManager getService() throws SystemException;

    ActivityCoordinator recreate(GlobalId globalId, GlobalId originId, boolean isSubordinate, RecreateData recreateInterface) throws ServiceNotRegisteredException, ActivityCompletedException, IllegalArgumentException, SystemException;

    GlobalId[] recover() throws ServiceNotRegisteredException, SystemException;

    void forget(GlobalId globalId) throws ServiceNotRegisteredException, SystemException;
}
