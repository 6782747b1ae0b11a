/*
 * Represents one activity in the context tree that ThreadContextManager keeps per thread. Each
 * instance owns a GlobalId, a completion status, one PropertyGroup per registered
 * PropertyGroupManager, and an ActivityCoordinatorImpl that drives completion. begin builds the
 * property groups, seeding each from the nearest enclosing context with the same service name, and
 * then associates the calling thread. complete hands the current status to the coordinator, while
 * completed tears the context out of the tree, completes its groups and resumes any suspended
 * child chain on the thread. setPersistent, hibernate and beginOffThread must run in that order
 * and share the static persistentActivities map.
 */
package com.ibm.activity.reference;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.activity.ActivityCompletedException;
import javax.activity.ActivityCoordinator;
import javax.activity.ActivityNotProcessedException;
import javax.activity.ActivityPendingException;
import javax.activity.ContextPendingException;
import javax.activity.GlobalId;
import javax.activity.InvalidActivityException;
import javax.activity.InvalidParentContextException;
import javax.activity.InvalidStateException;
import javax.activity.NoImplementException;
import javax.activity.NotOriginatorException;
import javax.activity.Outcome;
import javax.activity.RecreateData;
import javax.activity.SignalSetUnknownException;
import javax.activity.SystemException;
import javax.activity.coordination.ServiceManager;
import javax.activity.coordination.SubordinateSignalSet;
import javax.activity.propertygroup.PropertyGroup;
import javax.activity.propertygroup.PropertyGroupManager;

/**
* This class extends LocalThreadContext to represent an Activity context. 
*/
final class LocalActivityContext extends LocalThreadContext
{

    /**
     * Identity of the activity and the key into persistentActivities; hibernate sets it to null.
     */
    private GlobalId globalId = null;
    /**
     * Starts at 1. setCompletionStatus accepts only 0, 1 or 2, and once the value is 2 it can only
     * be set to 2 again. markFailed forces it to 2, and begin refuses to start a child under a
     * parent whose status is 2.
     */
    private int completionStatus = 1;
    /**
     * Keyed by the same names as propertyGroupManagers and filled by begin or beginOffThread.
     * markFailed empties it and hibernate drops it.
     */
    private Hashtable propertyGroups = new Hashtable();
    /**
     * Holds a shallow clone of the table passed to the constructor, so later changes to the
     * caller's table do not change which groups get created.
     */
    private Hashtable propertyGroupManagers = null;
    protected ServiceManager serviceManager = null;
    protected ActivityCoordinatorImpl activityCoordinator = null;
    private boolean completed = false;
    /**
     * Shared by every instance. A missing key means setPersistent was never called or the activity
     * has completed. A key mapped to null means the activity is hibernated, and a key mapped to an
     * instance means that instance is live.
     */
    private static HashMap persistentActivities = new HashMap(); 
    
    public LocalActivityContext(Hashtable pgms,  ServiceManager svcmgr, ThreadContextManager tcm)
    {
        this(pgms, svcmgr, tcm, new GlobalIdImpl());
    }

    public LocalActivityContext(Hashtable pgms,  ServiceManager svcmgr, ThreadContextManager tcm, GlobalId gid)
    {
        // The service manager must be non-null; its service name becomes serviceName, which
        // getCurrentContext(String) matches against.
        super(svcmgr.getServiceInformation().getServiceName(), tcm);
        Trace.entry("LocalActivityContext.LocalActivityContext", svcmgr);
        propertyGroupManagers = (Hashtable)pgms.clone();
        serviceManager = svcmgr;

        // A null id is replaced, so every instance ends up with a usable identity.
        if (null == gid)
        {
           gid = new GlobalIdImpl();
        }

        globalId = gid;

        // Created after globalId and the managers are set, because the coordinator is handed this
        // while construction is still running.
        activityCoordinator = new ActivityCoordinatorImpl(this);
        Trace.exit("LocalActivityContext.LocalActivityContext");
    }
    
    // Some extra code for when begin is called with a persistent begin
    protected void beginOffThread(RecreateData recreateData, GlobalId parentActivityId, boolean recreate)
    throws ActivityCompletedException, SystemException
    {
        // Rebuilds a hibernated activity under its old GlobalId on this fresh instance. The checks
        // below run in order, and each one stops before any state changes.
        Trace.entry("LocalActivityContext.beginOffThread");
        // Check to see the acitivity is not already present
        LocalActivityContext currentExisting = ThreadContextManager.getLocalActivityContext(globalId);
        if (null != currentExisting)
        {
            // Another context with the same id is still registered with ThreadContextManager.
            throw new SystemException("Activity is already active");
        }

        // If we are re-creating and there has been no hibernation then we 
        // will throw an exception
        if (false == persistentActivities.containsKey(globalId))
        {
            // The key is absent because setPersistent was never called, or because completed
            // already removed it.
            throw new ActivityCompletedException("Activity is not persistent/hibernated");
        }
        
        // If we are trying to recreate an already recreated activity
        // then throw a system exception
        if (persistentActivities.get(globalId) != null)
        {
            // A non-null value means a live instance is already registered, either never
            // hibernated or already recreated.
            throw new SystemException("Activity is already recreated");
        }
        LocalActivityContext parentActivity = null;
        LocalActivityContext pg2create = null;
        if (null != parentActivityId)
        {
            parentActivity = ThreadContextManager.getLocalActivityContext(parentActivityId);
            if (null == parentActivity)
            {
                // A parent that is not on any thread can still be found if it is live in the
                // persistent map. A hibernated parent maps to null and is reported as unknown.
                parentActivity = (LocalActivityContext)persistentActivities.get(parentActivityId);
                if (null == parentActivity)
                {
                    throw new ActivityCompletedException("Unknown Parent Activity");
                }
            }
        
            // The nearest context with this service name, starting from the parent, supplies the
            // previous property groups.
            pg2create = (LocalActivityContext)parentActivity.getCurrentContext(serviceName);
            // Check if the parent activity was created in the same context tree
            if (parentActivity.threadContextManager != threadContextManager)
            {
                // A parent managed by a different ThreadContextManager belongs to another context
                // tree and is rejected.
                throw new SystemException("Invalid Parent context - wrong ContextGroup");
            }
        }

        Enumeration pgmEnum = propertyGroupManagers.keys();
        while (pgmEnum.hasMoreElements())
        {
            String key = (String)pgmEnum.nextElement();
            PropertyGroupManager pgm = (PropertyGroupManager)propertyGroupManagers.get(key);
            PropertyGroup prevPg = null;

            // We will try to create a property group based on the previous one
            if (null != pg2create)
            {
                prevPg = pg2create.getPropertyGroup(key);
            }
            // For example, with managers "a" and "b" and a parent context holding only group "a",
            // group "a" is created from the parent's group and group "b" is created from null.
            PropertyGroup pg = pgm.create(prevPg, globalId);

            // Check that the property group is not null
            if (null == pg)
            {
                 throw new SystemException("null property group returned");
            }

            propertyGroups.put(key, pg);
        }


        // Without recreate, the context is linked under the parent with no thread associated. With
        // recreate, addAssociation attaches the calling thread and takes its current context as
        // the parent.
        if (!recreate)
        {
           setParentContext(parentActivity);
           if (null != parentActivity)
           {
                // setParentContext has already added this as a child; addToChildren ignores the
                // repeat.
                parentActivity.addToChildren(this);
           }
        }
        else
        {
           addAssociation();
        }
        
        // Record that the activity is now recreated
        persistentActivities.put(globalId, this);

        Trace.exit("LocalActivityContext.beginOffThread");
    }


    protected void begin(int timeout)
    throws InvalidStateException, SystemException
    {
        Trace.entry("LocalActivityContext.begin");
        // The timeout is only stored here.
        super.timeout = timeout;
        LocalActivityContext parentActivity = (LocalActivityContext)threadContextManager.getCurrentContext();
        // The parent is the thread's current context, while group seeding uses the nearest
        // same-service context above it, which may be a more distant ancestor.
        LocalActivityContext pg2create = (LocalActivityContext)threadContextManager.getCurrentContext(serviceName);

		if (null != parentActivity) {
			// A parent with completion status 2 cannot start a child
			if (parentActivity.completionStatus == 2) {
				throw new InvalidStateException();
			}
		}

        Enumeration pgmEnum = propertyGroupManagers.keys();
        while (pgmEnum.hasMoreElements())
        {
            String key = (String)pgmEnum.nextElement();
            PropertyGroupManager pgm = (PropertyGroupManager)propertyGroupManagers.get(key);
            PropertyGroup prevPg = null;

            // We will try to create a property group based on the previous one
            if (null != pg2create)
            {
                prevPg = pg2create.getPropertyGroup(key);
            }
            // Groups are created before the thread is associated, so if a manager throws or
            // returns null, no association has been made yet.
            PropertyGroup pg = pgm.create(prevPg, globalId);

            // Check that the property group is not null
            if (null == pg)
            {
                 throw new SystemException("null property group returned");
            }

            propertyGroups.put(key, pg);
        }

        // Makes the current context the parent and pushes this context onto the thread;
        // parentContext is set only from this point on.
        addAssociation();
        // A parent that is not an activity is not sent childBegun.
        if ((parentContext != null) && (parentContext instanceof LocalActivityContext))
        {                                                                                  
              ((LocalActivityContext) parentContext).activityCoordinator.childBegun(this);
        }
        Trace.exit("LocalActivityContext.begin");
    }

    protected Outcome complete()    
    throws ContextPendingException, NotOriginatorException, ActivityPendingException, 
    ActivityNotProcessedException, SystemException
    {
       Trace.entry("LocalActivityContext.complete");
       Outcome res = null;
       try
       {
           // The coordinator decides the outcome from the current status. Its
           // InvalidStateException is swallowed, in which case null is returned.
           res = activityCoordinator.completeActivity(completionStatus);
       }
       catch (InvalidStateException e)
       {
          // This exception should never happen
       }
       Trace.exit("LocalActivityContext.complete", res);
       return res;
    }

    /**
     * Rejects completion while more than one thread is associated. Children block completion only
     * when status is 0; with any other status completion proceeds, and completed marks the
     * children failed.
     */
    public void completionChecks(int status)
    throws ContextPendingException, NotOriginatorException, ActivityPendingException
    {
       Trace.entry("LocalActivityContext.completionChecks", new Integer(status));
       if (countAssociations() > 1)
       {
         ActivityPendingException e = new ActivityPendingException();
         Trace.exit("LocalActivityContext.completionChecks");
         throw e;
       }
       else
       if ((children.size() > 0) && (status == 0))
       {
           ContextPendingException e = new ContextPendingException();
           Trace.exit("LocalActivityContext.completionChecks");
           throw e;
       }

       Trace.exit("LocalActivityContext.completionChecks");
    }

    public void completed()
    throws SystemException
    {
      Trace.entry("LocalActivityContext.completed");

      // Removed first so that a completed activity can no longer be recreated through
      // beginOffThread.
      persistentActivities.remove(globalId);

      // Detaches this thread and captures a token that holds the active child chain, which is
      // resumed at the end.
      ActivityTokenImpl atoken = suspendContext();
      // Descendants are failed deepest first; activity contexts among them get status 2 and have
      // their groups completed.
      markChildrenFailed();  
      // Children are re-parented to this context's parent.
      removeFromChain(); 
      Enumeration pgs = propertyGroups.elements();
      while (pgs.hasMoreElements())
      {
          PropertyGroup pg = (PropertyGroup)pgs.nextElement();
          pg.completed();
      }
      completed = true; 
      // A parent that is not an activity is not sent childComplete.
      if ((parentContext != null) && (parentContext instanceof LocalActivityContext))
      {
          ((LocalActivityContext) parentContext).activityCoordinator.childComplete(this);
      }
      // For example, with a thread chain A, B, C and B completing, B's token holds C's token.
      // After B is unlinked, C is resumed on this thread with A as its parent.
      ActivityTokenImpl token = atoken.getChildToken();
      if (null != token)
      {
         LocalThreadContext ltc = token.getContext();
         try
         {
             ltc.resumeContext(token);
         }
         catch (InvalidActivityException e2)
         {
             // A failed resume is only traced, so completion still stands.
             Trace.exception("LocalActivityContext.completed", e2);
         }
      }
      Trace.exit("LocalActivityContext.completed");
    }

    public void setCompletionStatus(int status)
    throws InvalidStateException
    {
       Trace.entry("LocalActivityContext.setCompletionStatus", new Integer(status));

       // For example, 1 to 2 and 2 to 2 are allowed, while 2 to 0 and any value such as 5 raise
       // InvalidStateException.
       if ( ((completionStatus == 2) && 
              (status != 2)) ||
             (( status != 0) &&
              ( status != 1) &&
              ( status != 2)) )   
       {
          throw new InvalidStateException();    
       }

       completionStatus = status;
       Trace.exit("LocalActivityContext.setCompletionStatus");
    }

    public int getCompletionStatus()
    {
       Trace.entry("LocalActivityContext.getCompletionStatus");
       Trace.exit("LocalActivityContext.getCompletionStatus", new Integer(completionStatus));
       return completionStatus;
    }

    public void resume(ActivityTokenImpl atoken)
    throws InvalidParentContextException, InvalidActivityException, SystemException
    {
        Trace.entry("LocalActivityContext.resume", atoken);
        // Resuming requires coordinator status 0 and requires the thread's current context to be
        // this context's parent.
        if (activityCoordinator.getStatus() != 0)
        {
             throw new InvalidActivityException();
        }
        else
        if (threadContextManager.getCurrentContext() != parentContext)
        {
             throw new InvalidParentContextException();
        }
        resumeContext(atoken);
        Trace.exit("LocalActivityContext.resume");
    }

    public void resumeContext(ActivityTokenImpl atoken)
    throws InvalidActivityException, SystemException
    {
        Trace.entry("LocalActivityContext.resumeContext", atoken);
        // The coordinator check is repeated here because completed and chain resumes call
        // resumeContext directly and bypass resume.
        if (activityCoordinator.getStatus() != 0)
        {
             throw new InvalidActivityException();
        }
        super.resumeContext(atoken);
    }

    protected void markFailed()
    {
        Trace.entry("LocalActivityContext.markFailed");
        // mark it as fail only
        super.markFailed();
        // After this, getPropertyGroup returns null for every name, because the groups are
        // completed and then cleared.
        completionStatus = 2; 
        // complete and remove all the property groups
        Enumeration propertyGroupsEnum = propertyGroups.elements();
        while (propertyGroupsEnum.hasMoreElements())
        {
           PropertyGroup pg = (PropertyGroup)propertyGroupsEnum.nextElement();
           pg.completed();
        }
        propertyGroups.clear();
        Trace.exit("LocalActivityContext.markFailed");
    }

    protected void suspended()
    {
        Trace.entry("LocalActivityContext.suspended");
        // Called by the superclass's suspendContext to forward the suspension to each group.
        Enumeration pgs = propertyGroups.elements();
        while (pgs.hasMoreElements())
        {
            PropertyGroup pg = (PropertyGroup)pgs.nextElement();
            pg.suspended();
        }
        Trace.exit("LocalActivityContext.suspended");
    }

    protected void resumed()
    {
        Trace.entry("LocalActivityContext.resumed");
        // Called by the superclass's resumeContext before it resumes the child tokens.
        Enumeration pgs = propertyGroups.elements();
        while (pgs.hasMoreElements())
        {
            PropertyGroup pg = (PropertyGroup)pgs.nextElement();
            pg.resumed();
        }
        Trace.exit("LocalActivityContext.resumed");
    }

    public Hashtable getPropertyGroupManagers()
    {
        Trace.entry("LocalActivityContext.getPropertyGroupManagers");
        Trace.exit("LocalActivityContext.getPropertyGroupManagers", propertyGroupManagers);
        // Returns the internal copy itself, not a further copy.
        return propertyGroupManagers;
    }

    public PropertyGroup getPropertyGroup(String pgName)
    {
        Trace.entry("LocalActivityContext.getPropertyGroup", pgName);
        PropertyGroup pg = (PropertyGroup)propertyGroups.get(pgName);
        Trace.exit("LocalActivityContext.getPropertyGroup", pg);
        return pg;
    }

    public GlobalId getGlobalId()
    {
        Trace.entry("LocalActivityContext.getGlobalId");
        Trace.exit("LocalActivityContext.getGlobalId", globalId);
        return globalId;
    }

    public String getName()
    {
        Trace.entry("LocalActivityContext.getName");
        // The name is derived from the GlobalId, so it is stable across hibernate and recreate.
        String name = globalId.print();
        Trace.exit("LocalActivityContext.getName", name);
        return name;
     }

    public SubordinateSignalSet getSignalSet(String signalSetName)
    throws SignalSetUnknownException, SystemException
    {
        Trace.entry("LocalActivityContext.getSignalSet");
        SubordinateSignalSet ss = null;
        try
        {
            // A NoImplementException from the service manager is turned into a SystemException
            // below.
            ss = (SubordinateSignalSet) serviceManager.getSignalSet(signalSetName);
        }
        catch (NoImplementException e)
        {
            // The ServiceManager does not implement the getSignalSet() method.
            throw new SystemException("serviceManager getSignalSet not implemented");
        }
        Trace.exit("LocalActivityContext.getSignalSet", ss);
        return ss;

    }

    public String getCompletionSignalSetName()
    throws SystemException
    {
        Trace.entry("LocalActivityContext.getCompletionSignalSetName");
        String name = serviceManager.getCompletionSignalSetName();
        Trace.exit("LocalActivityContext.getCompletionSignalSetName", name);
        return name;
     }

     public ActivityCoordinator getCoordinator()
     {
        Trace.entry("LocalActivityContext.getCoordinator");
        Trace.exit("LocalActivityContext.getCoordinator", activityCoordinator);
        return activityCoordinator;
     }

     public void hibernate()
     throws SystemException, ActivityPendingException, ContextPendingException
     {
        Trace.entry("LocalActivityContext.hibernate");
    
        // Hibernation requires exactly one association, and it must be the calling thread.
        if ((countAssociations() > 1) || (isAssociated() == false))
        {
            throw new ActivityPendingException(); 
        }
        
        if (children.size() > 0)
        {
            throw new ContextPendingException();
        }
        
        // The activity has been hibernated 

        if (persistentActivities.get(globalId) != null)
        {
            persistentActivities.put(globalId, null);
        }
        
        // Clear up the references
        activityCoordinator = null;
        serviceManager = null;
        propertyGroups = null;
        propertyGroupManagers = null;
        globalId = null;

        // Now remove the thread context and parent context etc
        threadContextManager.removeContextFromThread();
        if (null != parentContext)
        {
           parentContext.removeFromChildren(this);
           parentContext.removeActiveChild();
        }
        Trace.exit("LocalActivityContext.hibernate");
     }

     public void setPersistent()
     {
        Trace.entry("LocalActivityContext.setPersistent");
        // Registers this instance as live under its id; it must run before hibernate for the
        // activity to be recreatable.
        persistentActivities.put(globalId, this);
        Trace.exit("LocalActivityContext.setPersistent");
     }
}
