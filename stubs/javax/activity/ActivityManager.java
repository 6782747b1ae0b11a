// Stand-in for the javax.activity API, holding only the members that this library and its callers use.
package javax.activity;

public interface ActivityManager extends UserActivity
{
    ActivityToken suspend() throws ServiceNotRegisteredException, SystemException;

    void resume(ActivityToken activityToken) throws InvalidActivityException, ServiceNotRegisteredException, InvalidParentContextException, SystemException;

    ActivityToken suspendGroup() throws ServiceNotRegisteredException, SystemException;

    void resumeGroup(ActivityToken activityToken) throws ServiceNotRegisteredException, InvalidActivityException, InvalidParentContextException, SystemException;

    ActivityToken suspendAll() throws ServiceNotRegisteredException, SystemException;

    void resumeAll(ActivityToken activityToken) throws ServiceNotRegisteredException, InvalidActivityException, InvalidParentContextException, SystemException;
}
