/*
 * Provides suspend and resume of thread-associated activity contexts at three scopes: the current
 * context for the registered service, the top context, and all contexts. Each suspend returns a
 * token that the matching resume accepts. The group and all variants wrap their ActivityTokenImpl
 * in a private GroupToken or AllToken, so each resume can reject tokens from the wrong kind of
 * suspend. Every operation first requires the inherited serviceManager to be non-null. A null
 * threadContextManager makes a suspend return null, and a null token passed to any resume does
 * nothing.
 */
package com.ibm.activity.reference;

import javax.activity.ActivityManager;
import javax.activity.ActivityToken;
import javax.activity.InvalidActivityException;
import javax.activity.InvalidParentContextException;
import javax.activity.ServiceNotRegisteredException;
import javax.activity.SystemException;

public class ActivityManagerImpl extends UserActivityImpl
    implements ActivityManager
{
    public ActivityManagerImpl()
    {
	Trace.entry("ActivityManagerImpl.ActivityManagerImpl");
	
	Trace.exit("ActivityManagerImpl.ActivityManagerImpl");
    }

    /**
     * Creates a fresh ActivityManagerImpl on every call; no instance is cached or shared.
     */
    public static ActivityManager getInstance()
    {
	Trace.entry("ActivityManagerImpl.getInstance");
	Trace.exit("ActivityManagerImpl.getInstance");

	return new ActivityManagerImpl();
    }

    public ActivityToken suspend()
	throws ServiceNotRegisteredException,
               SystemException
    {
	ActivityTokenImpl token = null;

	Trace.entry("ActivityManagerImpl.suspend");

	// serviceManager and threadContextManager are inherited fields; a missing service manager
	// fails here, before any context is touched.
	if (serviceManager == null)
	    throw new ServiceNotRegisteredException();

	if (threadContextManager != null)
        {
        // The context is looked up by the registered service's name, so only that service's
        // context is detached; if there is none, the method returns null.
        String serviceName = serviceManager.getServiceInformation().getServiceName();
	    LocalThreadContext context = threadContextManager.getCurrentContext(serviceName);

	    if (context != null)
		token = context.suspend();
        }

	Trace.exit("ActivityManagerImpl.suspend", token);

	return token;
    }

    public void resume(ActivityToken activityToken)
	throws InvalidActivityException,
               ServiceNotRegisteredException, InvalidParentContextException,
               SystemException
    {
	Trace.entry("ActivityManagerImpl.resume", activityToken);

	if (serviceManager == null)
	    throw new ServiceNotRegisteredException();

	if (activityToken != null)
        {
	    // GroupToken and AllToken do not extend ActivityTokenImpl, so tokens from suspendGroup or
	    // suspendAll are rejected here rather than resumed at the wrong scope.
	    if (!(activityToken instanceof ActivityTokenImpl)) {
		throw new InvalidActivityException("invalid token");
	    }

	    LocalThreadContext context = ((ActivityTokenImpl)activityToken).getContext();

	    // A token whose context is null is ignored without error.
	    if (context != null)
		context.resume((ActivityTokenImpl)activityToken);
	}

	Trace.exit("ActivityManagerImpl.resume");
    }

    public ActivityToken suspendGroup()
	throws ServiceNotRegisteredException,
	       SystemException
    {
	GroupToken token = null;

	Trace.entry("ActivityManagerImpl.suspendGroup");

	if (serviceManager == null)
	    throw new ServiceNotRegisteredException();

	if (threadContextManager != null)
        {
	    // Unlike suspend, this uses the top context with no service-name lookup.
	    LocalThreadContext context = threadContextManager.getTopContext();

	    if (context != null)
            {
		// If context.suspend() returns null, the caller still gets a non-null GroupToken wrapping
		// null, which resumeGroup then treats as a no-op.
		token = new GroupToken(context.suspend());
	    }
        }

	Trace.exit("ActivityManagerImpl.suspendGroup", token);
	
	return token;
    }

    public void resumeGroup(ActivityToken activityToken)
	throws ServiceNotRegisteredException,
               InvalidActivityException,
	       InvalidParentContextException,
               SystemException
    {
	Trace.entry("ActivityManagerImpl.resumeGroup", activityToken);

	if (serviceManager == null)
	    throw new ServiceNotRegisteredException();

	if (activityToken != null)
        {
	    if (!(activityToken instanceof GroupToken))
		throw new InvalidActivityException("invalid token");

	    ActivityTokenImpl token = 
		((GroupToken)activityToken).getToken();

	    if (token != null)
            {
		LocalThreadContext context = token.getContext();

		if (context != null)
                {
		    // Only a context without a parent is accepted; a token whose context has a parent is
		    // refused as not coming from suspendGroup.
		    if (context.getParentContext() != null) {
			throw new InvalidActivityException("token not from suspendGroup");
		    }

		    context.resume(token);
		}
	    }
	}

	Trace.exit("ActivityManagerImpl.resumeGroup");
    }

    public ActivityToken suspendAll()
	throws ServiceNotRegisteredException,
               SystemException
    {
	AllToken token = null;

	Trace.entry("ActivityManagerImpl.suspendAll");

	if (serviceManager == null)
	    throw new ServiceNotRegisteredException();

	if (threadContextManager != null)
        {
	    // suspendAllContexts is static, but it is only reached when a threadContextManager is
	    // present. A null result leaves token null, so the caller gets null rather than an empty
	    // AllToken.
	    ActivityTokenImpl t = ThreadContextManager.suspendAllContexts();
	    if (t != null)
		token = new AllToken(t);
	}

	Trace.exit("ActivityManagerImpl.suspendAll", token);

	return token;
    }

    public void resumeAll(ActivityToken activityToken)
	throws ServiceNotRegisteredException,
               InvalidActivityException, 
	       InvalidParentContextException, 
               SystemException
    {
	Trace.entry("ActivityManagerImpl.resumeAll", activityToken);

	if (serviceManager == null)
	    throw new ServiceNotRegisteredException();

	if (activityToken != null)
        {
	    if (!(activityToken instanceof AllToken))
		throw new InvalidActivityException("invalid token");

	    ActivityTokenImpl token =
		((AllToken)activityToken).getToken();

	    if (token != null)
            {
		LocalThreadContext context = token.getContext();

		if (context != null)
                {
		    if (context.getParentContext() != null)
			throw new InvalidActivityException("token not from suspendAll");

		    // This is checked only after the token is unwrapped, so a token with a null inner
		    // token or a null context returns quietly even when no thread context manager exists.
		    if (threadContextManager == null)
			throw new SystemException("ResumeAll -- No Service Registered");

		    // Refuse to resume while any context is still current.
		    if (ThreadContextManager.anyCurrentContext())
			throw new InvalidParentContextException();

		    // Reached only after the parent, manager and current-context checks have all passed,
		    // so a refused resume leaves every context unchanged.
		    context.resume(token);
		}
	    }
	}

	Trace.exit("ActivityManagerImpl.resumeAll");
    }

    /**
     * Marks a token as produced by suspendGroup. Because the class is private, code outside this
     * class cannot construct one, and resumeGroup accepts nothing else.
     */
    private class GroupToken implements ActivityToken
    {
	private ActivityTokenImpl _token = null;
 
	public GroupToken(ActivityTokenImpl token)
	{
	    Trace.entry("ActivityManagerImpl.GroupToken.GroupToken");
	    _token = token;
	    Trace.exit("ActivityManagerImpl.GroupToken.GroupToken");
	}
 
	public ActivityTokenImpl getToken()
	{
	    Trace.entry("ActivityManagerImpl.GroupToken.getToken");
	    Trace.exit("ActivityManagerImpl.GroupToken.getToken");
	    return _token;
	}
    }

    /**
     * Marks a token as produced by suspendAll; resumeAll rejects any other ActivityToken type with
     * InvalidActivityException.
     */
    private class AllToken implements ActivityToken
    {
	private ActivityTokenImpl _token = null;
 
	public AllToken(ActivityTokenImpl token)
	{
	    Trace.entry("ActivityManagerImpl.AllToken.AllToken");
	    _token = token;
	    Trace.exit("ActivityManagerImpl.AllToken.AllToken");
	}
 
	public ActivityTokenImpl getToken()
	{
	    Trace.entry("ActivityManagerImpl.AllToken.getToken");
	    Trace.exit("ActivityManagerImpl.AllToken.getToken");
	    return _token;
	}
    }
}
