package com.ibm.activity.reference;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.activity.InvalidActivityException;
import javax.activity.InvalidParentContextException;
import javax.activity.SystemException;

/**
* This is the super class for all local contexts. It is the root which keeps
* track of the associations for each activity or context.
*/
abstract class LocalThreadContext
{
    
    protected ThreadContextManager threadContextManager = null;
    protected String serviceName = "";
    /**
     * Stays -1 until begin stores a timeout.
     */
    protected int timeout = -1;

    /**
     * addAssociation keeps this free of duplicates, so its size is the number of distinct threads.
     */
    protected Vector associations = new Vector(); // each association is a thread
    protected LocalThreadContext parentContext = null;
    /**
     * Maps a thread to the single child context active on it; there is at most one per thread.
     */
    protected Hashtable activeChildren = new Hashtable(); // each child is an active context
    /**
     * Every child, active or not, held without duplicates.
     */
    protected Vector children = new Vector();

    public LocalThreadContext(String s, ThreadContextManager tcm)
    { 
        Trace.entry("LocalThreadContext.LocalThreadContext", s);
        serviceName = s;
        threadContextManager = tcm;
        Trace.exit("LocalThreadContext.LocalThreadContext");
    }

    public void addAssociation()
    throws SystemException
    {
        Trace.entry("LocalThreadContext.addAssociation");

        // Checked before any state changes, so a repeated call leaves the context as it was.
        if (associations.contains(Thread.currentThread()))
        {
                // this executing thread is already associated with this context
            SystemException e = new SystemException("thread already associated");
            Trace.exit("LocalThreadContext.addAssociation");
            throw e;
        }
        // Read before addContextToThread below; otherwise this context would find itself as the
        // current context and become its own parent.
        LocalThreadContext ltc = threadContextManager.getCurrentContext();
        setParentContext(ltc);
        if (null != ltc)
        {
            // The parent context will take track what active child is associated with the thread.
            ltc.addActiveChild(this);
        }

        associations.addElement(Thread.currentThread());
        threadContextManager.addContextToThread(this);
        Trace.exit("LocalThreadContext.addAssociation");
    }

    public void removeAssociation()
    {
        Trace.entry("LocalThreadContext.removeAssociation");
        // A thread that was never associated leaves everything unchanged.
        if ( associations.removeElement(Thread.currentThread()))
        {
            // the thread is removed so we don't need to track it anymore
            threadContextManager.removeContextFromThread();
            if (null != parentContext)
                parentContext.removeActiveChild();
        }
        Trace.exit("LocalThreadContext.removeAssociation");
    }

    public long countAssociations()
    {
        Trace.entry("LocalThreadContext.countAssociations");
        long v = associations.size();
        Trace.exit("LocalThreadContext.countAssociations", new Long(v));
        return v;
    }

    public boolean isAssociated()
    {
        Trace.entry("LocalThreadContext.isAssociated");
        boolean res = associations.contains(Thread.currentThread());
        Trace.exit("LocalThreadContext.isAssociated", new Boolean(res));
        return res;
    }

    public LocalThreadContext getParentContext()
    {
        Trace.entry("LocalThreadContext.getParentContext");
        Trace.exit("LocalThreadContext.getParentContext", parentContext);
        return parentContext;
    }

    public LocalThreadContext getCurrentContext(String serviceName)
    {
        Trace.entry("LocalThreadContext.getCurrentContext", serviceName);
        // Walks from this context up through its parents and returns the first whose service name
        // equals the argument. Returns null if none matches, which is always the case for a null
        // name.
        LocalThreadContext ltc = this;
        while ((ltc != null) && !ltc.serviceName.equals(serviceName))
        {
            ltc = ltc.getParentContext();
        }
        Trace.exit("LocalThreadContext.getCurrentContext", ltc);
        return ltc;
    }

    public LocalThreadContext getTopContext()
    {
        Trace.entry("LocalThreadContext.getTopContext");
        LocalThreadContext ltc = this;
        // Returns this context when it has no parent.
        while (ltc.getParentContext() != null)
        {
            ltc = ltc.getParentContext();
        }
        Trace.exit("LocalThreadContext.getTopContext", ltc);
        return ltc;
    }

    public ActivityTokenImpl suspend()
    {
        Trace.entry("LocalThreadContext.suspend");
        ActivityTokenImpl res = suspendContext();
        Trace.exit("LocalThreadContext.suspend", res);
        return res;
    }

    public void resume(ActivityTokenImpl atoken)
    throws InvalidParentContextException, InvalidActivityException, SystemException
    {
        Trace.entry("LocalThreadContext.resume", atoken);
        // A context can be resumed only while its recorded parent is the thread's current context.
        // A context without a parent needs no current context.
        if (threadContextManager.getCurrentContext() != parentContext)
        {
             throw new InvalidParentContextException();
        }
        resumeContext(atoken);
        Trace.exit("LocalThreadContext.resume");
    }

    // This method is used to perform the suspend on all the hierarchy. It
    // returns a suspend token containing the information to be used to successfully
    // resume the whole chain of suspended contexts.
    public ActivityTokenImpl suspendContext()
    {
        Trace.entry("LocalThreadContext.suspendContext");

        ActivityTokenImpl atoken = null;
        // Recurses before touching this context, so the deepest active descendant is suspended
        // first. Each removeAssociation then clears its entry in its parent's activeChildren
        // before the parent detaches. Example: with A, B and C active in a chain on this thread,
        // A.suspendContext suspends C, then B, then A, and returns token(A, token(B, token(C,
        // null))).
        LocalThreadContext child = getActiveChild();
        if (null != child)
        {
            atoken = new ActivityTokenImpl(this, child.suspendContext());
        }
        else
        {
            atoken = new ActivityTokenImpl(this, null);
        }
        suspended();
        removeAssociation();
        Trace.exit("LocalThreadContext.suspendContext", atoken);
        return atoken;
    }

    // This method is used to perform the resume on all the hierarchy. The token passed
    // in holds all the information needed to resume the chain of suspended contexts. 
    public void resumeContext(ActivityTokenImpl atoken)
    throws InvalidActivityException, SystemException
    {
        Trace.entry("LocalThreadContext.resumeContext", atoken);
        try
        {   
            // This context is associated before its child, so the child's addAssociation finds
            // this one as the thread's current context and takes it as parent. For the chain above
            // the order is A, B, C.
            addAssociation();
            resumed();
            // The token contains the reference to all the suspended contexts in the chain 
            // including the contexts that were suspended by other threads. It tries to 
            // resume the whole chain by resuming each context using the reference to the 
            // suspended contexts.
            ActivityTokenImpl child = atoken.getChildToken();
            if (null != child)
            {
                LocalThreadContext ltc = child.getContext();
                ltc.resumeContext(child);
            }
        }
        catch (InvalidActivityException | SystemException e)
        {
            // The chain could not be resumed, so undo the association of this context
            suspended();
            removeAssociation();
            // Rethrown so each enclosing level also undoes its own association, leaving the whole
            // chain detached.
            throw e;
        }
        Trace.exit("LocalThreadContext.resumeContext");
    }

    protected abstract void resumed();

    protected abstract void suspended();

    // This method is used to collect all the information and then be able to 
    // resume the contexts. The information is contains in the token returned
    // by this method.
    public ActivityTokenImpl getContextInfo()
    {
        Trace.entry("LocalThreadContext.getContextInfo");
        ActivityTokenImpl atoken = null;
        // Builds the same token chain as suspendContext but detaches nothing.
        LocalThreadContext child = getActiveChild();
        if (null == child)
        {
            atoken = new ActivityTokenImpl(this, null);
        }
        else
        {
            atoken = new ActivityTokenImpl(this, child.getContextInfo());
        }
        Trace.exit("LocalThreadContext.getContextInfo", atoken);
        return atoken;
    }

    public String getServiceName()
    {
        Trace.entry("LocalThreadContext.getServiceName");
        Trace.exit("LocalThreadContext.getServiceName", serviceName);
        return serviceName;
    }

    // When an activity is rolledback then a reference to this context needs to be
    // kept alive, this is the way to give this context a chance to do something
    // before it is completely removed.
    protected void markFailed()
    {
        Trace.entry("LocalThreadContext.markFailed");
        Trace.exit("LocalThreadContext.markFailed");
    }

    // the activity has been completed, the method will remove all the reference to 
    // this parent activity coordinator to the children and all the references of the
    // children to this parent activity coordinator. Instead the parent is now the
    // parent of its parent.
    protected void removeFromChain()
    throws SystemException
    {
        Trace.entry("LocalThreadContext.removeFromChain");
        if (null != parentContext)
        {
            parentContext.removeFromChildren(this);   
            // The parent takes over this context's active child on this thread. A null child adds
            // nothing, but the call throws SystemException if the parent still has an active child
            // for this thread.
            parentContext.addActiveChild(getActiveChild());
        }
        Enumeration enumer = children.elements();
        while (enumer.hasMoreElements())
        {
            LocalThreadContext child = (LocalThreadContext)enumer.nextElement();
            // Children move to the grandparent, which also lists them among its children. With no
            // grandparent they become roots.
            child.setParentContext(parentContext);
        }
        Trace.exit("LocalThreadContext.removeFromChain");
    }

    // If it was marked active and one of its ancestors has fail, then it needs to be marked as fail
    // only - the parent completes with status=fail only
    protected void markChildrenFailed()
    {
        Trace.entry("LocalThreadContext.markChildrenFailed");
        Enumeration childrenEnum = children.elements();
        while (childrenEnum.hasMoreElements())
        {
            LocalThreadContext ltc = (LocalThreadContext)childrenEnum.nextElement();
            // Depth first: a child's own children are marked before the child itself.
            ltc.markChildrenFailed();
            ltc.markFailed();
        }
        Trace.exit("LocalThreadContext.markChildrenFailed");
    }

    public void setParentContext(LocalThreadContext ltc)
    {
        Trace.entry("LocalThreadContext.setParentContext", ltc);
        // The previous parent, if any, keeps this context in its children list.
        parentContext = ltc;
        if (null != ltc)
        {
            ltc.addToChildren(this);
        }
        Trace.exit("LocalThreadContext.setParentContext");
    }

    public LocalThreadContext getActiveChild()
    {
        Trace.entry("LocalThreadContext.getActiveChild");
        LocalThreadContext child = (LocalThreadContext)activeChildren.get(Thread.currentThread());
        Trace.exit("LocalThreadContext.getActiveChild", child);
        return child;
    }

    public void addActiveChild(LocalThreadContext ltc)
    throws SystemException
    {
        Trace.entry("LocalThreadContext.addActiveChild", ltc);
        // Only one active child is allowed per thread; the check runs even when ltc is null.
        if (activeChildren.containsKey(Thread.currentThread()))
        {
            SystemException e = new SystemException("INTERNAL error");
            Trace.exception("LocalThreadContext.addActiveChild", e);
            Trace.exit("LocalThreadContext.addActiveChild");
            throw e;
        }
        else
        if (ltc != null)
            activeChildren.put(Thread.currentThread(), ltc);
        Trace.exit("LocalThreadContext.addActiveChild");
    }

    public LocalThreadContext removeActiveChild()
    {
        Trace.entry("LocalThreadContext.removeActiveChild");
        LocalThreadContext ltc = (LocalThreadContext)activeChildren.remove(Thread.currentThread());
        Trace.exit("LocalThreadContext.removeActiveChild", ltc);
        return ltc;
    }

    public void addToChildren(LocalThreadContext tc)
    {
        Trace.entry("LocalThreadContext.addToChildren", tc);
        // Adding the same child twice leaves a single entry.
        if (children.contains(tc))
        {
           // already a child - do nothing
        }
        else
        {
            children.addElement(tc);
        }
        Trace.exit("LocalThreadContext.addToChildren");
    }

    public void removeFromChildren(LocalThreadContext tc)
    {
        Trace.entry("LocalThreadContext.removeFromChildren", tc);
        children.removeElement(tc);
        Trace.exit("LocalThreadContext.removeFromChildren");
    }

    public int getTimeout()
    {
        Trace.entry("LocalThreadContext.getTimeout");
        Trace.exit("LocalThreadContext.getTimeout", new Integer(timeout));
        return timeout;
    }
}
