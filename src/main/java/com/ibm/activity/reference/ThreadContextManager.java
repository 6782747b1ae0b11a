/*
 * Tracks which LocalThreadContext is innermost on each thread, with one map per context group and
 * a static table of managers keyed by group name. addContextToThread makes a context current, and
 * removeContextFromThread steps back to its parent. The per-service and top lookups start from the
 * thread's current context and delegate along its chain. The static methods walk every manager to
 * suspend each group's top context into one linked token, to test whether any group has a context
 * on the calling thread, and to find an activity by global id across all threads.
 */
package com.ibm.activity.reference;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.activity.GlobalId;

/**
 * Keeps the context current on each thread for one context group. There is one instance per
 * group name.
 */
final class ThreadContextManager
{
    /**
     * Hashtable calls are synchronized one by one, so creation also takes the class lock in
     * getThreadContextManager, which makes the get-then-put one step and keeps two callers from
     * making two managers for one group.
     */
    private static Hashtable managers = new Hashtable(); // context group name -> manager

    /**
     * Keyed by the Thread object, so a thread's entry stays until removeContextFromThread finds no
     * parent to fall back to.
     */
    private Hashtable currentContexts = new Hashtable(); // thread -> current context

    /**
     * Private, so getThreadContextManager is the only source of instances.
     */
    private ThreadContextManager()
    {
        Trace.entry("ThreadContextManager.ThreadContextManager");
        Trace.exit("ThreadContextManager.ThreadContextManager");
    }

    public static synchronized ThreadContextManager getThreadContextManager(String contextGroup)
    {
        Trace.entry("ThreadContextManager.getThreadContextManager", contextGroup);
        // The first request for a group name creates and stores its manager, and later requests
        // get that same one; a null name makes Hashtable throw NullPointerException.
        ThreadContextManager tcm = (ThreadContextManager)managers.get(contextGroup);
        if (null == tcm)
        {
            tcm = new ThreadContextManager();
            managers.put(contextGroup, tcm);
        }
        Trace.exit("ThreadContextManager.getThreadContextManager", tcm);
        return tcm;
    }

    public LocalThreadContext getCurrentContext()
    {
        Trace.entry("ThreadContextManager.getCurrentContext");
        // Null when nothing has been added for the calling thread.
        LocalThreadContext ltc = (LocalThreadContext)currentContexts.get(Thread.currentThread());
        Trace.exit("ThreadContextManager.getCurrentContext", ltc);
        return ltc;
    }

    public LocalThreadContext getCurrentContext(String serviceName)
    {
        Trace.entry("ThreadContextManager.getCurrentContext", serviceName);
        LocalThreadContext ltc = getCurrentContext();
        if (null != ltc)
        {
            // The chain answers for the service's own context, and a null from it is passed back
            // as it is.
            ltc = ltc.getCurrentContext(serviceName);
        }
        Trace.exit("ThreadContextManager.getCurrentContext", ltc);
        return ltc;
    }

    public LocalThreadContext getTopContext()
    {
        Trace.entry("ThreadContextManager.getTopContext");
        LocalThreadContext ltc = getCurrentContext();
        if (null != ltc)
        {
            ltc = ltc.getTopContext();
        }
        Trace.exit("ThreadContextManager.getTopContext", ltc);
        return ltc;
    }

    public void addContextToThread(LocalThreadContext ltc)
    {
        Trace.entry("ThreadContextManager.addContextToThread", ltc);
        // Replaces whatever was current on this thread without looking at it.
        currentContexts.put(Thread.currentThread(), ltc);
        Trace.exit("ThreadContextManager.addContextToThread");
    }

    public void removeContextFromThread()
    {
        Trace.entry("ThreadContextManager.removeContextFromThread");
        LocalThreadContext ltc = getCurrentContext();
        // With no current context the call does nothing.
        if (null != ltc)
        {
            // The parent becomes current again; without one the thread has no context.
            LocalThreadContext parent = ltc.getParentContext();
            if (null != parent)
            {
                currentContexts.put(Thread.currentThread(), parent);
            }
            else
            {
                currentContexts.remove(Thread.currentThread());
            }
        }
        Trace.exit("ThreadContextManager.removeContextFromThread");
    }

    // Suspends the whole chain of every context group current on this thread. The tokens are
    // linked into one chain; null when nothing is current.
    public static ActivityTokenImpl suspendAllContexts()
    {
        Trace.entry("ThreadContextManager.suspendAllContexts");
        // Groups are taken in Hashtable enumeration order, not name order; for example, with two
        // groups active, the first one enumerated supplies the returned token and the second is
        // linked onto it.
        ActivityTokenImpl atoken = null;
        Enumeration tcms = managers.elements();
        while (tcms.hasMoreElements())
        {
            LocalThreadContext top = ((ThreadContextManager)tcms.nextElement()).getTopContext();
            // Groups with no context on this thread add nothing to the chain.
            if (null != top)
            {
                ActivityTokenImpl t = top.suspend();
                if (null == atoken)
                {
                    atoken = t;
                }
                else
                {
                    atoken.link(t);
                }
            }
        }
        Trace.exit("ThreadContextManager.suspendAllContexts", atoken);
        return atoken;
    }

    public static boolean anyCurrentContext()
    {
        Trace.entry("ThreadContextManager.anyCurrentContext");
        boolean res = false;
        Enumeration tcms = managers.elements();
        // Stops at the first group that has a context on the calling thread.
        while (tcms.hasMoreElements() && !res)
        {
            res = (null != ((ThreadContextManager)tcms.nextElement()).getCurrentContext());
        }
        Trace.exit("ThreadContextManager.anyCurrentContext", new Boolean(res));
        return res;
    }

    // Looks for the activity on every thread, from each current context up through its parents.
    public static LocalActivityContext getLocalActivityContext(GlobalId globalId)
    {
        Trace.entry("ThreadContextManager.getLocalActivityContext", globalId);
        LocalActivityContext lac = null;
        Enumeration tcms = managers.elements();
        while (tcms.hasMoreElements() && (null == lac))
        {
            Enumeration contexts = ((ThreadContextManager)tcms.nextElement()).currentContexts.elements();
            while (contexts.hasMoreElements() && (null == lac))
            {
                LocalThreadContext ltc = (LocalThreadContext)contexts.nextElement();
                // Walks from the innermost context out through its parents, so a match anywhere in
                // a chain is found.
                while ((null != ltc) && (null == lac))
                {
                    // Only LocalActivityContext entries carry a global id, so other context kinds
                    // are passed over; globalId must be non-null because equals is called on it.
                    if ((ltc instanceof LocalActivityContext) &&
                        globalId.equals(((LocalActivityContext)ltc).getGlobalId()))
                    {
                        lac = (LocalActivityContext)ltc;
                    }
                    ltc = ltc.getParentContext();
                }
            }
        }
        Trace.exit("ThreadContextManager.getLocalActivityContext", lac);
        return lac;
    }
}
