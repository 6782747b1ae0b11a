/*
 * Implements the UserActivity interface as a per-instance front end over a registered
 * ServiceManager. Every operation except registerService and getService first requires that a
 * service has been registered. Most then look up the calling thread's LocalActivityContext through
 * threadContextManager, keyed by the service's name, and hand the work to that context or its
 * ActivityCoordinator. registerService must run first: it binds the instance to the service's
 * context group and loads the property group managers that begin and recreate pass into each new
 * context. recreate builds a context away from the calling thread and re-attaches every action the
 * service manager can recover for the given global id.
 */
package com.ibm.activity.reference;

import java.util.Hashtable;

import javax.activity.ActivityCompletedException;
import javax.activity.ActivityCoordinator;
import javax.activity.ActivityNotProcessedException;
import javax.activity.ActivityPendingException;
import javax.activity.ContextPendingException;
import javax.activity.GlobalId;
import javax.activity.InvalidActivityException;
import javax.activity.InvalidStateException;
import javax.activity.NoActivityException;
import javax.activity.NoImplementException;
import javax.activity.NotOriginatorException;
import javax.activity.Outcome;
import javax.activity.PropertyGroupUnknownException;
import javax.activity.RecreateData;
import javax.activity.ServiceAlreadyRegisteredException;
import javax.activity.ServiceInformation;
import javax.activity.ServiceNotRegisteredException;
import javax.activity.SignalSetUnknownException;
import javax.activity.SystemException;
import javax.activity.TimeoutRangeException;
import javax.activity.UserActivity;
import javax.activity.coordination.RecoverableAction;
import javax.activity.coordination.ServiceManager;
import javax.activity.coordination.SignalSet;
import javax.activity.propertygroup.PropertyGroup;

public class UserActivityImpl implements UserActivity
{
	/**
	 * Maps service name to ServiceManager and is shared by every instance; registerService writes
	 * it, and a later registration under the same name from another instance overwrites the
	 * earlier entry, as Hashtable.put does.
	 */
	private static Hashtable serviceManagers = new Hashtable();
	
	/**
	 * Maps property group name to the manager the registered service returned for it; the same
	 * table is handed to every LocalActivityContext created by begin and recreate.
	 */
	private Hashtable propertyGroupManagers = new Hashtable();
	/**
	 * Stays null until registerService succeeds, and while it is null almost every method throws
	 * ServiceNotRegisteredException; once it is set, a second registration on the same instance is
	 * refused.
	 */
	protected ServiceManager serviceManager = null;		
	/**
	 * Supplies the per-thread context lookup; the constructor's group is replaced by the service's
	 * context group when a service registers.
	 */
	protected ThreadContextManager threadContextManager = null;	
	/**
	 * Starts at 0; in this class only setTimeout writes it and only getTimeout reads it.
	 */
	protected int defaultTimeout = 0;

	protected UserActivityImpl()
	{
		Trace.entry("UserActivityImpl.UserActivityImpl");
		threadContextManager = ThreadContextManager.getThreadContextManager("");
		Trace.exit("UserActivityImpl.UserActivityImpl");
	}

	/**
	 * Creates a new instance on each call, so registration, timeout and property groups are per
	 * caller; only the static serviceManagers table is shared.
	 */
	public static UserActivity instance()
	{
		Trace.entry("UserActivityImpl.instance");
    	UserActivityImpl userActivity = new UserActivityImpl();
		Trace.exit("UserActivityImpl.instance",userActivity);
		return userActivity;
	}

	/**
	 * Delegates with a null global id, which leaves the id of the new activity to
	 * LocalActivityContext.
	 */
	public void begin(int timeout) throws InvalidStateException, ServiceNotRegisteredException, TimeoutRangeException, SystemException
	{
		begin(timeout, null);
	}

	/**
	 * The registration check comes before the range check, so an unregistered caller sees
	 * ServiceNotRegisteredException even with a bad timeout. With a service registered, a timeout
	 * of -2 throws TimeoutRangeException, while -1, 0 and any positive value go through to the new
	 * context's begin.
	 */
	public void begin(int timeout, GlobalId globalId) throws InvalidStateException, ServiceNotRegisteredException, TimeoutRangeException, SystemException
	{
		Trace.entry("UserActivityImpl.begin",new Integer(timeout));

		if	(serviceManager == null)
		{
			throw new ServiceNotRegisteredException();
		}

		if	(timeout < -1)
		{
			throw new TimeoutRangeException();
		}

		LocalActivityContext activityContext = new LocalActivityContext(propertyGroupManagers,serviceManager,threadContextManager,globalId);
		activityContext.begin(timeout);
		Trace.exit("UserActivityImpl.begin");
	}

	public Outcome complete() throws ServiceNotRegisteredException, NoActivityException, ActivityPendingException, ActivityNotProcessedException, ContextPendingException, NotOriginatorException, SystemException
	{
		Trace.entry("UserActivityImpl.complete");

		if	(serviceManager == null)
		{
			throw new ServiceNotRegisteredException();
		}

		Outcome outcome = null;
		// The lookup key is the registered service's name, so only a context stored under that
		// name on this thread is found.
		LocalActivityContext activityContext = (LocalActivityContext)threadContextManager.getCurrentContext(serviceManager.getServiceInformation().getServiceName());

		if	(activityContext == null)
		{
			throw new NoActivityException();
		}

		// Completion is delegated entirely to the context; the outcome it returns is passed back
		// unchanged.
		outcome = activityContext.complete();
		Trace.exit("UserActivityImpl.complete",outcome);
		return outcome;
	}

	public Outcome completeWithStatus(int completionStatus) throws NoActivityException, ActivityPendingException, ContextPendingException, ServiceNotRegisteredException, NotOriginatorException, ActivityNotProcessedException, InvalidStateException, SystemException
	{
		Trace.entry("UserActivityImpl.completeWithStatus",new Integer(completionStatus));

		if	(serviceManager == null)
		{
			throw new ServiceNotRegisteredException();
		}

		Outcome outcome = null;
		LocalActivityContext activityContext = (LocalActivityContext)threadContextManager.getCurrentContext(serviceManager.getServiceInformation().getServiceName());

		if	(activityContext == null)
		{
			throw new NoActivityException();
		}

		// The status is set before complete so that completion sees it; if setting it throws
		// InvalidStateException, complete is never called.
		activityContext.setCompletionStatus(completionStatus);
		outcome = activityContext.complete();
		Trace.exit("UserActivityImpl.completeWithStatus",outcome);
		return outcome;
	}

	public void setCompletionStatus(int completionStatus) throws ServiceNotRegisteredException, NoActivityException, InvalidStateException, SystemException
	{
		Trace.entry("UserActivityImpl.setCompletionStatus",new Integer(completionStatus));

		if	(serviceManager == null)
		{
			throw new ServiceNotRegisteredException();
		}

		LocalActivityContext activityContext = (LocalActivityContext)threadContextManager.getCurrentContext(serviceManager.getServiceInformation().getServiceName());

		if	(activityContext == null)
		{
			throw new NoActivityException();
		}

		activityContext.setCompletionStatus(completionStatus);
		Trace.exit("UserActivityImpl.setCompletionStatus");
	}

	/**
	 * Unlike getName and getGlobalId, this throws NoActivityException instead of returning a
	 * default when the thread has no activity.
	 */
	public int getCompletionStatus() throws NoActivityException, ServiceNotRegisteredException, SystemException
	{
		Trace.entry("UserActivityImpl.getCompletionStatus");

		if	(serviceManager == null)
		{
			throw new ServiceNotRegisteredException();
		}

		int completionStatus = 0;
		LocalActivityContext activityContext = (LocalActivityContext)threadContextManager.getCurrentContext(serviceManager.getServiceInformation().getServiceName());

		if	(activityContext == null)
		{
			throw new NoActivityException();
		}

		completionStatus = activityContext.getCompletionStatus();
		Trace.exit("UserActivityImpl.getCompletionStatus",new Integer(completionStatus));
		return completionStatus;
	}

	public int getStatus() throws ServiceNotRegisteredException, SystemException
	{
		Trace.entry("UserActivityImpl.getStatus");
		// The same value is assigned again in the no-context branch, so the result is 3 whenever
		// no activity is found.
		int status = 3;

		if	(serviceManager == null)
		{
			throw new ServiceNotRegisteredException();
		}

		LocalActivityContext context = (LocalActivityContext)threadContextManager.getCurrentContext(serviceManager.getServiceInformation().getServiceName());

		if	(context == null)
		{
			// no activity on this thread
			status = 3;
		}
		else
		{
			ActivityCoordinator coordinator = context.getCoordinator();

			if	(coordinator == null)
			{
				// A context without a coordinator counts as a system failure here rather than as
				// "no activity".
				throw new SystemException ("Missing coordinator");
			}

			status = coordinator.getStatus();
		}

		Trace.exit("UserActivityImpl.getStatus",new Integer(status));
		return status;
	}

	public String getName() throws ServiceNotRegisteredException, SystemException
	{
		Trace.entry("UserActivityImpl.getName");
	
		if	(serviceManager == null)
		{
			throw new ServiceNotRegisteredException();
		}
	
		String name = null;
		LocalActivityContext activityContext = (LocalActivityContext)threadContextManager.getCurrentContext(serviceManager.getServiceInformation().getServiceName());
	
		if	(activityContext != null)
		{
			// Returns null, not an exception, when the thread has no activity.
			name = activityContext.getName();
		}
	
		Trace.exit("UserActivityImpl.getName",name);
		return name;
    }

	/**
	 * Uses the same range rule as begin (-2 is rejected, -1 is accepted) but only stores the
	 * value; it does not touch any activity already on the thread.
	 */
	public void setTimeout(int timeout) throws ServiceNotRegisteredException, TimeoutRangeException, SystemException
	{
		Trace.entry("UserActivityImpl.setTimeout",new Integer(timeout));

		if	(serviceManager == null)
		{
			throw new ServiceNotRegisteredException();
		}

		if	(timeout < -1)
		{
			throw new TimeoutRangeException();
		}

		defaultTimeout = timeout;	
		Trace.exit("UserActivityImpl.setTimeout");
	}

	public int getTimeout() throws ServiceNotRegisteredException, SystemException
	{
		Trace.entry("UserActivityImpl.getTimeout");

		if	(serviceManager == null)
		{
			throw new ServiceNotRegisteredException();
		}

		int timeout = defaultTimeout;

		Trace.exit("UserActivityImpl.getTimeout",new Integer(timeout));
		return timeout;
    }

	public GlobalId getGlobalId() throws ServiceNotRegisteredException, SystemException
	{
		Trace.entry("UserActivityImpl.getGlobalId");

		if	(serviceManager == null)
		{
			throw new ServiceNotRegisteredException();
		}

		GlobalId globalId = null;
		LocalActivityContext activityContext = (LocalActivityContext)threadContextManager.getCurrentContext(serviceManager.getServiceInformation().getServiceName());

		if	(activityContext != null)
		{
			// Null is returned when the thread has no activity.
			globalId = activityContext.getGlobalId();
		}

		Trace.exit("UserActivityImpl.getGlobalId",globalId);
		return globalId;
    }

	public Outcome broadcast(String signalSetName) throws NoActivityException, ServiceNotRegisteredException, SignalSetUnknownException, ActivityNotProcessedException, InvalidActivityException, SystemException
	{
		Trace.entry("UserActivityImpl.broadcast",signalSetName);

		if	(serviceManager == null)
		{
			throw new ServiceNotRegisteredException();
		}

		Outcome outcome = null;
		LocalActivityContext activityContext = (LocalActivityContext)threadContextManager.getCurrentContext(serviceManager.getServiceInformation().getServiceName());

		if	(activityContext == null)
		{
			throw new NoActivityException();
		}

		// The two reserved signal set names are rejected before the coordinator is consulted; a
		// null name passes this test and reaches processSignalSet.
		if	(signalSetName != null &&
				(
					signalSetName.equals("org.omg.CosActivity.ChildLifetime") ||
					signalSetName.equals("org.omg.CosActivity.Synchronization")
				)
			)
		{
			throw new InvalidActivityException();
		}

		ActivityCoordinator coordinator = activityContext.getCoordinator();

		// If the context has no coordinator, nothing is broadcast and the method returns a null
		// outcome.
		if	(coordinator != null)
		{
			// only an active activity may broadcast
			if	(coordinator.getStatus() != 0)
			{
				throw new InvalidActivityException();
			}

			// The cast throws ClassCastException if the coordinator is some other
			// ActivityCoordinator implementation; the context's current completion status is
			// passed along with the signal set name.
			outcome = ((ActivityCoordinatorImpl)coordinator).processSignalSet(signalSetName,activityContext.getCompletionStatus());
		}

		Trace.exit("UserActivityImpl.broadcast",outcome);
		return outcome;
    }

	public ActivityCoordinator getCoordinator() throws ServiceNotRegisteredException, NoImplementException, SystemException
	{
		Trace.entry("UserActivityImpl.getCoordinator");

		if	(serviceManager == null)
		{
			throw new ServiceNotRegisteredException();
		}

		ActivityCoordinator coordinator = null;
		LocalActivityContext activityContext = (LocalActivityContext)threadContextManager.getCurrentContext(serviceManager.getServiceInformation().getServiceName());

		if	(activityContext != null)
		{
			coordinator = activityContext.getCoordinator();
		}

		Trace.exit("UserActivityImpl.getCoordinator",coordinator);
		return coordinator;
	}

	public ActivityCoordinator getParentCoordinator() throws ServiceNotRegisteredException, NoImplementException, SystemException
	{
		Trace.entry("UserActivityImpl.getParentCoordinator");

		if	(serviceManager == null)
		{
			throw new ServiceNotRegisteredException();
		}

		ActivityCoordinator coordinator = null;
		LocalActivityContext activityContext = (LocalActivityContext)threadContextManager.getCurrentContext(serviceManager.getServiceInformation().getServiceName());

		if	(activityContext != null)
		{
			// A parent is used only when it is itself a LocalActivityContext; any other kind of
			// parent, or no parent, yields null.
			LocalThreadContext parent = activityContext.getParentContext();

			if	(parent != null)
			{
				if	(parent instanceof LocalActivityContext)
				{
					coordinator = ((LocalActivityContext)parent).getCoordinator();
				}
			}
		}

		Trace.exit("UserActivityImpl.getParentCoordinator",coordinator);
		return coordinator;
	}

	public PropertyGroup getPropertyGroup(String propertyGroupName) throws ServiceNotRegisteredException, PropertyGroupUnknownException, NoActivityException, SystemException
	{
		Trace.entry("UserActivityImpl.getPropertyGroup",propertyGroupName);

		if	(serviceManager == null)
		{
			throw new ServiceNotRegisteredException();
		}

		PropertyGroup propertyGroup = null;
		LocalActivityContext activityContext = (LocalActivityContext)threadContextManager.getCurrentContext(serviceManager.getServiceInformation().getServiceName());

		if	(activityContext == null)
		{
			throw new NoActivityException();
		}

		propertyGroup = activityContext.getPropertyGroup(propertyGroupName);

		// A null from the context becomes PropertyGroupUnknownException carrying the requested
		// name, so callers never receive a null group.
		if	(propertyGroup == null)
		{
			throw new PropertyGroupUnknownException(propertyGroupName);
		}

		Trace.exit("UserActivityImpl.getPropertyGroup",propertyGroup);
		return propertyGroup;
	}

	/**
	 * Checks run in order: null manager, already registered, then incomplete ServiceInformation.
	 * The field and the static table are written last, so a failure part way through leaves
	 * serviceManager null. The thread context manager may already have been replaced and the
	 * property group table cleared or partly filled by then.
	 */
	public void registerService(ServiceManager serviceManager) throws ServiceAlreadyRegisteredException, PropertyGroupUnknownException, SystemException
	{
		Trace.entry("UserActivityImpl.registerService");

		try
		{
			if	(serviceManager == null)
			{
				throw new SystemException("Service Manager null");
			}

			if	(this.serviceManager != null)
			{
				throw new ServiceAlreadyRegisteredException();
			}
	
			ServiceInformation serviceInformation = serviceManager.getServiceInformation();
	
			if	(serviceInformation == null ||
					serviceInformation.getServiceName() == null ||
					serviceInformation.getContextGroup() == null)
			{
				throw new SystemException("Service Manager implementation incomplete");
			}
	
			String serviceName = serviceInformation.getServiceName();
			// The context group from ServiceInformation replaces the constructor's manager before
			// any property groups are loaded.
			threadContextManager = ThreadContextManager.getThreadContextManager(serviceInformation.getContextGroup());
			propertyGroupManagers.clear();
	
			String propertyGroups[] = serviceManager.getPropertyGroupNames();
	
			if	(propertyGroups != null)
			{
				for	(int i = 0;i<propertyGroups.length;i++)
				{
					// Null names are skipped and a name listed twice keeps the last manager
					// returned. A null manager would make Hashtable.put throw
					// NullPointerException.
					if	(propertyGroups[i] != null)
					{
						propertyGroupManagers.put(propertyGroups[i],serviceManager.getPropertyGroupManager(propertyGroups[i]));
					}
				}
			}
	
			serviceManagers.put(serviceName,serviceManager);
			this.serviceManager = serviceManager;
		}
		finally
		{
			// Runs on success and on every exception, so the trace exit is always recorded.
			Trace.exit("UserActivityImpl.registerService");
		}
	}

	/**
	 * Has no registration check; it returns null until registerService has succeeded.
	 */
	public ServiceManager getService() throws SystemException
	{
		Trace.entry("UserActivityImpl.getService");
		Trace.exit("UserActivityImpl.getService",serviceManager);
		return serviceManager;
	}

	public ActivityCoordinator recreate(GlobalId globalId, GlobalId originId, boolean isSubordinate, RecreateData recreateInterface) throws ServiceNotRegisteredException, ActivityCompletedException, IllegalArgumentException, SystemException
	{
		Trace.entry("UserActivityImpl.recreate");

		if	(serviceManager == null)
		{
			throw new ServiceNotRegisteredException();
		}

		// Checks run in order: a subordinate may not carry an origin id, then a null global id is
		// refused. Both cases raise IllegalArgumentException.
		if	(originId != null && isSubordinate)
		{
			throw new IllegalArgumentException();
		}

		if	(globalId == null)
		{
			throw new IllegalArgumentException();
		}

		// The context is built with the same property group table and service manager as begin
		// uses, but beginOffThread starts it from the recreate data rather than on the calling
		// thread.
		LocalActivityContext activityContext = new LocalActivityContext(propertyGroupManagers,serviceManager,threadContextManager,globalId);
		activityContext.beginOffThread(recreateInterface, originId, isSubordinate);

		ActivityCoordinator coordinator = activityContext.getCoordinator();
		// Recovered actions are re-added in a fixed order: per signal set from recoverSignalSets,
		// then global actions, then the Synchronization and ChildLifetime sets. Each keeps its
		// recovered priority.
		SignalSet signalSets[] = serviceManager.recoverSignalSets(globalId);

		if	(signalSets != null)
		{
			for	(int i = 0;i<signalSets.length;i++)
			{
				try
				{
					RecoverableAction actions[] = serviceManager.recoverActions(globalId,signalSets[i].getSignalSetName());

					if	(actions != null)
					{
						for	(int j = 0;j<actions.length;j++)
						{
							coordinator.addAction(actions[j].getAction(),signalSets[i].getSignalSetName(),actions[j].getPriority());
						}
					}
				}
				catch	(IllegalStateException e)
				{
					// IllegalStateException is traced and rethrown unchanged, while
					// SignalSetUnknownException is wrapped in SystemException; a failure stops
					// recovery, leaving actions added earlier on the coordinator.
					Trace.exception("UserActivityImpl.recreate",e);
					throw e;
				}
				catch	(SignalSetUnknownException e)
				{
					Trace.exception("UserActivityImpl.recreate",e);
					throw new SystemException(e);
				}
			}
		}

		try
		{
			// A null signal set name asks the service manager for global actions, which go through
			// addGlobalAction rather than addAction.
			RecoverableAction actions[] = serviceManager.recoverActions(globalId,null);

			if	(actions != null)
			{
				for	(int i = 0;i<actions.length;i++)
				{
					coordinator.addGlobalAction(actions[i].getAction(),actions[i].getPriority());
				}
			}

			// The two reserved signal sets are fetched by explicit name, separately from the sets
			// recoverSignalSets reports.
			RecoverableAction synchronizationActions[] = serviceManager.recoverActions(globalId,"org.omg.CosActivity.Synchronization");

			if	(synchronizationActions != null)
			{
				for	(int i = 0;i<synchronizationActions.length;i++)
				{
					coordinator.addAction(synchronizationActions[i].getAction(),"org.omg.CosActivity.Synchronization",synchronizationActions[i].getPriority());
				}
			}

			RecoverableAction childLifetimeActions[] = serviceManager.recoverActions(globalId,"org.omg.CosActivity.ChildLifetime");

			if	(childLifetimeActions != null)
			{
				for	(int i = 0;i<childLifetimeActions.length;i++)
				{
					coordinator.addAction(childLifetimeActions[i].getAction(),"org.omg.CosActivity.ChildLifetime",childLifetimeActions[i].getPriority());
				}
			}
		}
		catch	(IllegalStateException e)
		{
			Trace.exception("UserActivityImpl.recreate",e);
			throw e;
		}
		catch	(SignalSetUnknownException e)
		{
			Trace.exception("UserActivityImpl.recreate",e);
			throw new SystemException(e);
		}

		Trace.exit("UserActivityImpl.recreate");
		return coordinator;
	}

	/**
	 * After the registration check this returns null, so callers must cope with a null array
	 * rather than an empty one.
	 */
	public GlobalId[] recover() throws ServiceNotRegisteredException, SystemException
	{
		Trace.entry("UserActivityImpl.recover");

		if	(serviceManager == null)
		{
			throw new ServiceNotRegisteredException();
		}

		Trace.exit("UserActivityImpl.recover");
		return null;
	}

	/**
	 * Throws ServiceNotRegisteredException before registration; otherwise it returns after tracing
	 * entry and exit.
	 */
	public void forget(GlobalId globalId) throws ServiceNotRegisteredException, SystemException
	{
		Trace.entry("UserActivityImpl.forget");

		if	(serviceManager == null)
		{
			throw new ServiceNotRegisteredException();
		}

		Trace.exit("UserActivityImpl.forget");
	}
}
