package com.ibm.activity.reference;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.activity.ActionErrorException;
import javax.activity.ActionNotFoundException;
import javax.activity.ActivityCoordinator;
import javax.activity.ActivityInformation;
import javax.activity.ActivityNotProcessedException;
import javax.activity.ActivityPendingException;
import javax.activity.ContextPendingException;
import javax.activity.CoordinationInformation;
import javax.activity.GlobalId;
import javax.activity.InvalidActivityException;
import javax.activity.InvalidStateException;
import javax.activity.NotOriginatorException;
import javax.activity.Outcome;
import javax.activity.RecreateData;
import javax.activity.Signal;
import javax.activity.SignalSetActiveException;
import javax.activity.SignalSetInactiveException;
import javax.activity.SignalSetUnknownException;
import javax.activity.SystemException;
import javax.activity.coordination.Action;
import javax.activity.coordination.SignalSet;
import javax.activity.coordination.SubordinateSignalSet;

/**
 * This class implements the ActivityCoordinator interface allowing clients to deal
 * with actions.
 * <p>
 * It controls hibernation and provides access to SignalSets and Actions. Additionally,
 * it implements pre-defined SignalSet handling (i.e. synchronization and child lifetime.)
 * <p>
 * One instance of this class is associated with each Activity that is active.
 *
 */
final class ActivityCoordinatorImpl implements ActivityCoordinator {

    /**
     * Set to null by hibernate, after which every public entry point that checks the hibernated
     * flag refuses to run.
     */
    private LocalActivityContext context = null;
    /**
     * Keyed by SignalSet name; the Synchronization and ChildLifetime tables are always present
     * from construction, others are added lazily from the context.
     */
    private Hashtable sigsets = new Hashtable();
    /**
     * Global Actions are merged into every SignalSet's ordered list, so they receive signals from
     * all SignalSets.
     */
    private Vector glblActs = new Vector();

    /**
     * 0 means not yet completing; completion sets 1 (or 6 when heuristic) and then 2, and most
     * mutators reject any non-zero value.
     */
    private int     status = 0; // original status until indicated otherwise
    /**
     * When set, takes precedence over the context's completion SignalSet name during completion.
     */
    private String  complSSName = null;
    private boolean hibernated = false;

    /**
     * Constructor
     * 
     * @param context The Activity context for this coordinator
     */
    public ActivityCoordinatorImpl(LocalActivityContext context) {
        Trace.entry("ActivityCoordinatorImpl.ActivityCoordinatorImpl", context);

        this.context = context;

        // Add the Synchronization SignalSet
        SubordinateSignalSet sigset = new SynchronizationSignalSet(this.context.getGlobalId());
        // The Synchronization table must exist before completion, which fails with SystemException
        // if it is missing.
        sigsets.put(sigset.getSignalSetName(), new ActionTable(sigset)); 

        // Add the ChildLifetime SignalSet
        sigset = new ChildBeginSignalSet();
        // childBegun and childComplete both look this table up by
        // "org.omg.CosActivity.ChildLifetime"; childComplete drives its own ChildCompleteSignalSet.
        sigsets.put(sigset.getSignalSetName(), new ActionTable(sigset)); 

        Trace.exit("ActivityCoordinatorImpl.ActivityCoordinatorImpl");
    }

    /**
     * Process a signal for all registered Actions.
     * <p>
     * The enabled Actions are driven in the order of the given vector, which is
     * ordered by descending numerical priority.
     * <p>
     * If an Action throws a javax.activity.ActionErrorException or another type of exception
     * then the Outcome passed to the SignalSet is named
     * "org.omg.CosActivity.ActionError" or 
     * "org.omg.CosActivity.ActionSystemException" respectively.
     *
     * 
     * @param signal The signal being processed.
     * @param set The SignalSet used to drive the processing.
     * @param actions The ordered Actions to drive.
     */
    private void processSignal(Signal signal, SignalSet set, Vector actions)
                                                   throws SystemException
    {        
        Trace.entry("ActivityCoordinatorImpl.processSignal", signal);

        // Each enabled Action gets the signal once, in vector order; a disabled entry is skipped
        // without a response being sent to the SignalSet.
        for (int i = 0; i < actions.size(); i++) {
            ActionPriority actpri = (ActionPriority) actions.elementAt(i);
            if (actpri.enabled) {
                Outcome outcome = null;
                CoordinationInformation coordInfo = null;

                try {
                    // An exception from the Action is turned into an Outcome so the SignalSet
                    // still receives one response per Action driven.
                    outcome = actpri.action.processSignal(signal);
                } catch (ActionErrorException aee) {
                    outcome = new Outcome("org.omg.CosActivity.ActionError", (Serializable)null);
                } catch (Exception e) {
                    outcome = new Outcome("org.omg.CosActivity.ActionSystemException", e);
                }
                
                try {
                    // Every driven Action's outcome is reported before deciding whether to
                    // continue, so the SignalSet can change the next signal.
                    coordInfo = set.setResponse(outcome);
                } catch (SignalSetInactiveException e) {
                    Trace.exception("setResponse failed", e);
                    // The original exception is only traced; callers see a SystemException without
                    // the cause.
                    throw new SystemException("Received SignalSetInactiveException:");
                }

                // If the Action indicated that it doesn't want other Signals
                // then disable it
                if (coordInfo != null && !coordInfo.isActionInterested())
                    actpri.enabled = false;

                // If the coordinator has set the usenextsignal rule then
                // we should re-get Signals from the target SignalSet
                if (coordInfo != null && coordInfo.useNextSignal())
                    break;
            }
        }
        Trace.exit("ActivityCoordinatorImpl.processSignal");
    }

    /**
     * Process the Signals for a given SignalSet.
     * <p>
     * The event's Signals are driven until the SignalSet is empty.
     *
     * @param atable The ActionTable element to use to drive the event.
     * @param status The CompletionStatus of the target Activity.
     * @return The Outcome object from the SignalSet's asked for Outcome.
     */
    private Outcome processSignalActions(ActionTable atable, int status)
                                                throws SystemException
    {
        Trace.entry("ActivityCoordinatorImpl.processSignalActions", atable);
        
        Outcome outcome = null;

        // A fresh vector per call, so the ordering and the enabled flags are shared by all signals
        // of this one run.
        Vector actvec = new Vector();
        addOrderedActions(actvec, atable.actionList);
        addOrderedActions(actvec, glblActs);

        // Passes both the requested CompletionStatus and the coordinator's own status to the
        // SignalSet before any signal is fetched.
        atable.sigset.setCompletionStatus(status, this.status);

        Signal signal = atable.sigset.getSignal();
        // Loops until the SignalSet returns null; a SignalSet that never returns null keeps this
        // loop running.
        while (signal != null) {
            processSignal(signal, atable.sigset, actvec);
            signal = atable.sigset.getSignal();
        }

        try {
            // Only asked after the signals are exhausted; if the SignalSet still reports itself
            // active, that becomes a SystemException.
            outcome = atable.sigset.getOutcome();
        } catch (SignalSetActiveException e) {
            throw new SystemException("Received SignalSetActiveException");
        }
        
        Trace.exit("ActivityCoordinatorImpl.processSignalActions", outcome);
        return outcome;
    }

    /**
     * Add ordered Actions to the event processing table.
     * <p>
     * The Actions are added to the local event processing table using their priority.
     * LIFO processing is done where actions with equal priorities.
     *
     * @param dstVector The destination vector.
     * @param srcVector The source vector.
     */
    private void addOrderedActions(Vector dstVector, Vector srcVector)
    {
        Trace.entry("ActivityCoordinatorImpl.addOrderedActions");

        for (int i = 0; i < srcVector.size(); i++) {
            ActionPriority srcactpri = (ActionPriority) srcVector.elementAt(i);

            boolean inserted = false;

            // Inserts before the first entry with priority less than or equal to the new one,
            // giving descending order. Example: existing [5, 3], adding 3 gives [5, 3(new),
            // 3(old)], so equal priorities run last-in first-out.
            for (int j = 0; j < dstVector.size() && !inserted; j++) {
                ActionPriority dstactpri = (ActionPriority)dstVector.elementAt(j);

                if (srcactpri.priority >= dstactpri.priority) {
                    dstVector.insertElementAt(srcactpri, j);
                    inserted = true;
                }
            }

            // Lower than every existing entry, or the destination is empty, so it goes at the end.
            if (!inserted) dstVector.add(srcactpri);
        }

        Trace.exit("ActivityCoordinatorImpl.addOrderedActions");
    }

    /**
     * Process the ChildBegin SignalSet.
     * <p>
     * The Actions are added to the local event processing table using their priority.
     * LIFO processing is done where actions with equal priorities.
     *
     * @param cntx The Activity that has begun.
     */
    public void childBegun(LocalActivityContext cntx)
    {
        Trace.entry("ActivityCoordinatorImpl.childBegun", cntx);

        Vector actions = new Vector();

        ActionTable atable = (ActionTable) sigsets.get("org.omg.CosActivity.ChildLifetime");
        if (atable == null) {
            // Returns quietly; nothing is driven and the child's completion status is left
            // unchanged.
            Trace.exit("ActivityCoordinatorImpl.childBegun", " Failed to find 'org.omg.CosActivity.ChildLifetime'");
            return;
        }

        // Local ChildLifetime Actions are merged first, then globals; with equal priority the
        // globals, inserted later, come first.
        addOrderedActions(actions, atable.actionList);
        addOrderedActions(actions, glblActs);

        // The child's CompletionStatus, not this Activity's, is what the SignalSet starts from.
        atable.sigset.setCompletionStatus(cntx.getCompletionStatus(), status);
        ((ChildBeginSignalSet)atable.sigset).setContext(cntx);

        // Only the first signal is fetched and driven; a SignalSet offering more would have the
        // rest ignored.
        Signal sig = atable.sigset.getSignal(); // we know there is only one signal
        try {
            // Failures are traced and swallowed so a failing Action cannot stop the child from
            // beginning.
            processSignal(sig, atable.sigset, actions);
        } catch (SystemException e) {
            Trace.exception("ChildBegin processing", e);
        }

        try {
            // Actions may have changed the CompletionStatus; it is copied back to the child, and a
            // rejected value is only traced.
            cntx.setCompletionStatus(atable.sigset.getCompletionStatus());
        } catch (InvalidStateException e) {
            Trace.exception("ChildBegin updating completionStatus", e);
        } catch (SignalSetActiveException e) {
            Trace.exception("ChildBegin updating completionStatus", e);
        }
        Trace.exit("ActivityCoordinatorImpl.childBegun");
    }

    /**
     * Process the ChildComplete SignalSet.
     * <p>
     * The Actions are added to the local event processing table using their priority.
     * LIFO processing is done where actions with equal priorities.
     *
     * @param cntx The Activity completing.
     */
    public void childComplete(LocalActivityContext cntx)
    {
        Trace.entry("ActivityCoordinatorImpl.childComplete", cntx);

        Vector actions = new Vector();

        ActionTable atable = (ActionTable) sigsets.get("org.omg.CosActivity.ChildLifetime");
        if (atable == null) {
            Trace.exit("ActivityCoordinatorImpl.childComplete", " Failed to find 'org.omg.CosActivity.ChildLifetime'");
            return;
        }

        addOrderedActions(actions, atable.actionList);
        addOrderedActions(actions, glblActs);

        ChildCompleteSignalSet sigset = new ChildCompleteSignalSet();
        sigset.setContext(cntx);

        // Only one signal is driven here as well; the completion status is not copied back, unlike
        // childBegun.
        Signal sig = sigset.getSignal(); // we know there is only one signal
        try {
            processSignal(sig, sigset, actions);
        } catch (SystemException e) {
            Trace.exception("ChildComplete processing", e);
        }

        Trace.exit("ActivityCoordinatorImpl.childComplete");
    }

    /**
     * Clean up the Actions once the Activity has completed processing.
     * <p>
     * All SignalSets are destroyed, together with the Actions registered for them.
     * Actions that are contained in the given vector are not destroyed.
     *
     * @param actions The list of actions that must not be destroyed.
     */
    public void actionCleanup(Vector actions)
    {
        Trace.entry("ActivityCoordinatorImpl.actionCleanup");

        // A set, so an Action registered for several SignalSets is destroyed only once.
        HashSet destroyables = new HashSet();

        for (Enumeration e = sigsets.elements(); e.hasMoreElements();) {
            ActionTable atable = (ActionTable) e.nextElement();

            // Every SignalSet is destroyed, including those with no Actions registered.
            atable.sigset.destroy();

            // Only Actions held in SignalSet tables are gathered; global Actions are never
            // destroyed here.
            for (Enumeration actE = atable.actionList.elements(); actE.hasMoreElements();) {
                ActionPriority actpri = (ActionPriority) actE.nextElement();
                destroyables.add(actpri.action);
            }
        }

        // Remove from the set all Actions that should not
        // be destroyed

        for (Enumeration k = actions.elements(); k.hasMoreElements();) {
            ActionPriority actpri = (ActionPriority) k.nextElement();

            // Removal matches by Action equality in the HashSet, while the vector holds
            // ActionPriority wrappers.
            destroyables.remove(actpri.action);
        }

        // Destroy all applicable Actions

        for (Iterator dE = destroyables.iterator(); dE.hasNext();) {
            Action action = (Action) dE.next();
         
            action.destroy();
        }
        Trace.exit("ActivityCoordinatorImpl.actionCleanup");
    }

    /**
     * Complete the Activity.
     *
     * @param completionStatus The suggested CompletionStatus value to use.
     * @return The generated Outcome.
     */
    public Outcome completeActivity(int completionStatus)
                            throws ActivityPendingException,
                                   ContextPendingException,
                                   NotOriginatorException,
                                   InvalidStateException,
                                   ActivityNotProcessedException,
                                   SystemException
    {
        Trace.entry("ActivityCoordinatorImpl.completeActivity", new Integer(completionStatus));

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }

        // Only one completion may run; a second call sees status 1, 2 or 6 and is refused.
        if (status != 0) {
            throw new SystemException("Activity already completing/completed");
        }

        // Checks run and the CompletionStatus is stored before status changes, so a failing check
        // leaves the Activity still completable.
        context.completionChecks(completionStatus);
        context.setCompletionStatus(completionStatus);

        // Set before driving Actions so registrations made from within an Action are refused.
        status = 1;
        Outcome outcome = internalCompleteActivity(completionStatus);
        Trace.exit("ActivityCoordinatorImpl.completeActivity", outcome);
        return outcome;
    }

    /**
     * Force the completion of the specified SignalSet.
     * <p>
     * If a SignalSet with the given name is not known to the Activity then the
     * SignalSetUnknownException exception is raised.
     * <p>
     * If the SignalSet is one of the system SignalSets then SystemException is raised.
     *
     * @param signalSetName The name of the signalSet to use.
     * @param completionStatus The CompletionStatus to use.
     * @return The Outcome generated by the Actions processing the Signals.
     */
    public Outcome processSignalSet(String signalSetName, int completionStatus)
                            throws SignalSetUnknownException,
                                   ActivityNotProcessedException,
                                   InvalidActivityException,
                                   SystemException
    {
        Trace.entry("ActivityCoordinatorImpl.processSignalSet", signalSetName);

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }

        // Only CompletionStatus values 0, 1 and 2 are accepted; anything else is rejected before
        // state is inspected.
        if (
             completionStatus != 0 &&
             completionStatus != 1 &&
             completionStatus != 2
           )
             throw new SystemException("Invalid parameter " + completionStatus);

        if (status != 0) {
            throw new InvalidActivityException("Activity already completing/completed");
        }

        // The system SignalSets are driven only by completion and child lifetime handling, never
        // on request.
        if (signalSetName != null && 
            (signalSetName.equals("org.omg.CosActivity.ChildLifetime") ||
             signalSetName.equals("org.omg.CosActivity.Synchronization"))
           )
            throw new SystemException("System SignalSets are not allowed: " + signalSetName);

        Outcome outcome = null;

        // Find the ActionTableEntry or, if we cannot find it, try to get the SignalSet
        // from the context

        ActionTable atable = (ActionTable) sigsets.get(signalSetName);
        if (atable == null) {
            // An unknown name becomes a table on first use and stays in the map for later calls.
            SubordinateSignalSet sigset = context.getSignalSet(signalSetName);
            if (sigset != null) {
                atable = new ActionTable(sigset); 
                sigsets.put(signalSetName, atable); 
            } else
                throw new SignalSetUnknownException();
        }

        // Always true at this point, since a missing table has already thrown.
        if (atable != null) {
            // Synchronize on the atable to ensure that multiple threads don't
            // try to use the same SignalSet

            synchronized (atable) {
                // The check and set are under the table's lock so two threads cannot both start
                // driving the same SignalSet.
                if (atable.processing)
                    throw new InvalidActivityException("SignalSet already in use");
                atable.processing = true;
            }

            try {
                outcome = processSignalActions(atable, completionStatus);
            } finally {
                // Cleared even when processing throws, so the SignalSet can be driven again.
                atable.processing = false;
            }
        }
        
        Trace.exit("ActivityCoordinatorImpl.processSignalSet", outcome);
        return outcome;
    }

    /**
     * Register a local Action with the specified priority.
     * <p>
     * If a SignalSet with the given name is not known to the Activity then the
     * SignalSetUnknownException exception is raised.
     * 
     * @param action The Action to add.
     * @param signalSetName The SignalSet to use.
     * @param priority The priority to use.
     */
    public void addAction(Action action, String signalSetName, int priority)
                                        throws SignalSetUnknownException,
                                               SystemException,
                                               IllegalStateException
    {
        Trace.entry("ActivityCoordinatorImpl.addAction", signalSetName);

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }

        // Zero is the lowest allowed priority; negatives are refused before any lookup.
        if (priority < 0)
            throw new SystemException("negative priority not allowed");

        if (status != 0) {
            throw new IllegalStateException("Activity already completing/completed");
        }

        // Find the ActionTableEntry or, if we cannot find it, try to get the SignalSet
        // from the context

        ActionTable atable = (ActionTable) sigsets.get(signalSetName);
        // Registering for a SignalSet known only to the context creates its table here.
        if (atable == null) {
            SubordinateSignalSet sigset = context.getSignalSet(signalSetName);
            if (sigset != null) {
                atable = new ActionTable(sigset); 
                sigsets.put(signalSetName, atable); 
            } else
                throw new SignalSetUnknownException();
        }

        // The same Action may be registered many times; each registration is a separate entry.
        atable.actionList.add(new ActionPriority(action, priority));
        Trace.exit("ActivityCoordinatorImpl.addAction");
    }

    /**
     * Register a global Action with the specified priority.
     *
     * @param action The Action to add.
     * @param priority The priority to use.
     */
    public void addGlobalAction(Action action, int priority)
                        throws SystemException, IllegalStateException
    {
        Trace.entry("ActivityCoordinatorImpl.addGlobalAction", new Integer(priority));

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }

        if (priority < 0)
            throw new SystemException("negative priority not allowed");

        if (status != 0) {
            throw new IllegalStateException("Activity already completing/completed");
        }

        // Global Actions are kept in registration order; ordering happens only when a signal is
        // driven.
        glblActs.add(new ActionPriority(action, priority));

        Trace.exit("ActivityCoordinatorImpl.addGlobalAction");
    }

    /**
     * Removes all instances of the specified Action registered for any SignalSet.
     *
     * @param action The Action to remove from all SignalSet registrations.
     */
    public void removeAction(Action action)
                        throws ActionNotFoundException,
                               SystemException
    {
        Trace.entry("ActivityCoordinatorImpl.removeAction", action);

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }

        // Unlike the other mutators this overload throws SystemException rather than
        // IllegalStateException when the Activity is completing.
        if (status != 0) {
            throw new SystemException("Activity already completing/completed");
        }

        // Find all instances of the Action and remove them

        boolean found = false;

        for (Enumeration e = sigsets.elements(); e.hasMoreElements();) {
            ActionTable atable = (ActionTable) e.nextElement();

            Vector actvec = atable.actionList;

           // The index advances only when nothing is removed, so adjacent duplicates are all
           // removed.
           for (int i = 0; i < actvec.size(); ) {
               ActionPriority actpri = (ActionPriority) actvec.elementAt(i);

               // Matching is by reference identity, not equals.
               if (actpri.action == action) {
                   actvec.remove(i);
                   found = true;
               } else
                   i++;
            }
        }

        if (!found)
             throw new ActionNotFoundException();

        Trace.exit("ActivityCoordinatorImpl.removeAction");
    }
    
    /**
     * Removes the first instance of the specified Action registered for the specified SignalSet.
     * <p>
     * If signalSetName is null or empty then the first instance of the Action
     * in every SignalSet is removed.
     * <p>
     * If no instance is found, including when signalSetName is not known by the
     * Activity, ActionNotFoundException is raised. 
     *
     * @param action The Action to remove for the specified signalSetName registration.
     * @param signalSetName The SignalSet to use. 
     */
    public void removeAction(Action action, String signalSetName)
                        throws ActionNotFoundException,
                               SystemException,
                               IllegalStateException
    {
        Trace.entry("ActivityCoordinatorImpl.removeAction", action);

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }

        if (status != 0) {
            throw new IllegalStateException("Activity already completing/completed");
        }

        // The empty name is treated like null, meaning every SignalSet.
        Hashtable sigs = sigsets;

        if (signalSetName != null && !signalSetName.equals("")) {

            // Place the specified SignalSet in a temporary hashtable to keep 
            // the remaining code simple.

            sigs = new Hashtable();
            ActionTable t = (ActionTable) sigsets.get(signalSetName);
            // An unknown name leaves the map empty, so the method ends in ActionNotFoundException.
            if (t != null)
                sigs.put(signalSetName, t);
        }

        boolean found = false;

        for (Enumeration e = sigs.elements(); e.hasMoreElements();) {
            ActionTable atable = (ActionTable) e.nextElement();

            Vector actvec = atable.actionList;

            for (int i = 0; i < actvec.size(); i++) {
                ActionPriority actpri = (ActionPriority) actvec.elementAt(i);

                if (actpri.action == action) {
                    actvec.remove(i);
                    found = true;
                    // Only the first matching entry in each SignalSet is removed.
                    break;
                }
            }
        }

        if (!found)
             throw new ActionNotFoundException();

        Trace.exit("ActivityCoordinatorImpl.removeAction");
    }

    /**
     * Remove the specified Action from the global event registration only.
     * <p>
     * No SignalSet-specific Actions are removed.
     *
     * @param action The Action to remove.
     */
    public void removeGlobalAction(Action action)
                        throws ActionNotFoundException, SystemException, IllegalStateException
    {
        Trace.entry("ActivityCoordinatorImpl.removeGlobalAction", action);

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }

        if (status != 0) {
            throw new IllegalStateException("Activity already completing/completed");
        }

        boolean found = false;

        for (int i = 0; i < glblActs.size(); i++) {
            ActionPriority actpri = (ActionPriority) glblActs.elementAt(i);

            if (actpri.action == action) {
                // Only the first matching global registration is removed; duplicates remain.
                glblActs.remove(i);
                found = true;
                break;
            }
        }

        if (!found)
             throw new ActionNotFoundException();

        Trace.exit("ActivityCoordinatorImpl.removeGlobalAction");
    }

    /**
     * Get the number of local and global Actions registered for the specified 
     * SignalSet name.
     *
     * @param signalSetName The SignalSet to check being registered for.
     * @return The number of local/global Actions registered for the specified SignalSet.
     */
    public int getNumberRegisteredActions(String signalSetName)
        throws SignalSetUnknownException, SystemException {

        Trace.entry("ActivityCoordinatorImpl.getNumberRegisteredActions", signalSetName);

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }

        int acts = 0;
        ActionTable actbl = (ActionTable) sigsets.get(signalSetName);
        
        if (actbl == null) { // try the context
            SubordinateSignalSet sigset = context.getSignalSet(signalSetName);
            // A name known only to the context has no local Actions yet, so only globals count.
            if (sigset == null) {
                throw new SignalSetUnknownException();
            }
            
            acts = glblActs.size();
        } else {
            // Counts registrations, so an Action registered twice is counted twice.
            acts = actbl.actionList.size() + glblActs.size();
        }
        
        Trace.exit("ActivityCoordinatorImpl.getNumberRegisteredActions", new Integer(acts)); 
        return acts; 
    }

    /**
     * Get the parent ActivityCoordinator for this activity.
     * <p>
     * If this is a top-level activity then null is returned.
     *
     * @return The parent ActivityCoordinator for this activity.
     */
    public ActivityCoordinator getParent()
        throws SystemException {

        Trace.entry("ActivityCoordinatorImpl.getParent");

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }

        ActivityCoordinator parent = null;
        LocalThreadContext parentContext = context.getParentContext();

        // A non-Activity parent context yields null, the same as a top-level Activity.
        if ((parentContext != null) && (parentContext instanceof LocalActivityContext)) {
            parent = ((LocalActivityContext) parentContext).getCoordinator();
        }
        
        Trace.exit("ActivityCoordinatorImpl.getParent", parent);
        return parent;
    }

    /**
     * Get the GlobalId for this activity.
     *
     * @return The GlobalId for this activity.
     */
    public GlobalId getGlobalId()
        throws SystemException {

        Trace.entry("ActivityCoordinatorImpl.getGlobalId");

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }

        GlobalId globalId = context.getGlobalId();
        
        Trace.exit("ActivityCoordinatorImpl.getGlobalId", globalId);
        return globalId;
    }

    /**
     * Return the completion status of this activity.
     *
     * @return The Status value for this activity.
     */
    public int getStatus()
        throws SystemException {

        Trace.entry("ActivityCoordinatorImpl.getStatus");

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }
        
        Trace.exit("ActivityCoordinatorImpl.getStatus", new Integer(status));
        return status;
    }
    
    /**
     * Returns the status of the parent Activity, or if there is no parent, 
     * the status of the current Activity.
     *
     * @return The Status value for this Activity or its parent.
     */
    public int getParentStatus()
        throws SystemException {

        Trace.entry("ActivityCoordinatorImpl.getParentStatus");

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }

        // Always overwritten below; the initial value is never returned.
        int ostatus = 4;

        ActivityCoordinator parent = getParent();
        if (parent == null)
            ostatus = this.status;
        else
            ostatus = parent.getStatus();

        Trace.exit("ActivityCoordinatorImpl.getParentStatus", new Integer(ostatus));
        return ostatus;
    }

    /**
     * Get the name of this activity.
     * <p>
     * The Name of the Activity is used to help determine Activity names when 
     * debugging problems.
     * 
     * @return The printed form of this Activity's GlobalId.
     */
    public String getName()
        throws SystemException {

        Trace.entry("ActivityCoordinatorImpl.getName");

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }
        
        String name = context.getName();

        Trace.exit("ActivityCoordinatorImpl.getName", name);
        return name;
    }

    /**
     * Test if the given ActivityCoordinator is this coordinator.
     * 
     * @param coordinator The ActivityCoordinator of the Activity to check for the same Activity. 
     * @return True if the same Activity is being referenced by the specified ActivityCoordinator.
     */
    public boolean isSameActivity(ActivityCoordinator coordinator)
        throws SystemException {

        Trace.entry("ActivityCoordinatorImpl.isSameActivity");

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }
        
        // Reference identity, since each Activity has exactly one coordinator instance.
        boolean same = (this == coordinator);   
        
        Trace.exit("ActivityCoordinatorImpl.isSameActivity", new Boolean(same));
        return same;
    }

    /**
     * Request that the Activity be made persistent.
     * 
     * @return A null RecreateData element.
     */
    public RecreateData setPersistent()
        throws SystemException {

        Trace.entry("ActivityCoordinatorImpl.setPersistent");

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }
        
        context.setPersistent();
           
        Trace.exit("ActivityCoordinatorImpl.setPersistent");
        return null;
    }

    /**
     * Override the default completion SignalSet with the named one.
     * <p>
     * If the name is null or the SignalSet is not known to the Activity then
     * SignalSetUnknownException is raised.
     * <p>
     * Any prior SignalSet name set by setCompletionSignalSetName is overwritten by each 
     * successful call to this method.
     *
     * @param complSSName The name of the SignalSet to use.
     */
    public void setCompletionSignalSetName(String complSSName)
        throws SignalSetUnknownException, IllegalStateException, SystemException {

        Trace.entry("ActivityCoordinatorImpl.setCompletionSignalSetName");

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }

        if (status != 0) {
            throw new IllegalStateException("Activity already completing/completed");
        }

        // Validated against the context, not the local table map.
        if ((complSSName == null) || (this.context.getSignalSet(complSSName) == null)) {
            throw new SignalSetUnknownException();
        }
        
        this.complSSName = complSSName;
        
        Trace.exit("ActivityCoordinatorImpl.setCompletionSignalSetName");
    }

    /**
     * Get the completion SignalSet currently set for the Activity.
     *
     * @return The name of the SignalSet to use for completion processing.
     */
    public String getCompletionSignalSetName()
    {
        Trace.entry("ActivityCoordinatorImpl.getCompletionSignalSetName");

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }

        Trace.exit("ActivityCoordinatorImpl.getCompletionSignalSetName");
        return this.complSSName;
    }

    /**
     * Get a list of the Actions registered with this coordinator.
     * <p>
     * A null signalSetName returns the global Actions. Otherwise the Actions
     * registered for the named SignalSet are returned; this is empty if the
     * SignalSet is known to the context but has no Actions registered. An
     * unknown signalSetName raises SignalSetUnknownException.
     * 
     * @param signalSetName The name of the SignalSet to use, or null for the global Actions.
     * @return The list of Actions that match the SignalSet name in effect.
     */
    public Action[] getActions(String signalSetName)
        throws SignalSetUnknownException,
               SystemException
    {
        Trace.entry("ActivityCoordinatorImpl.getActions");

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }

        Vector actvec = null;

        if (signalSetName == null)
            actvec = glblActs;
        else {
            ActionTable atable = (ActionTable) this.sigsets.get(signalSetName);
            if (atable == null) {
                if (this.context.getSignalSet(signalSetName) == null)
                    throw new SignalSetUnknownException();
            } else
                actvec = atable.actionList;
        }

        // A name known to the context with no local table yields an empty array rather than null.
        Action actions[] = new Action[actvec == null ? 0 : actvec.size()];

        if (actvec != null)
            for (int i = 0; i < actvec.size(); i++) {
                ActionPriority actpri = (ActionPriority) actvec.elementAt(i);
                actions[i] = actpri.action;
            }

        Trace.exit("ActivityCoordinatorImpl.getActions");
        return actions;
    }

    /**
     * Drive the completion processing of the Activity.
     * <p>
     * The Synchronization SignalSet is driven first (only for a CompletionStatus of 0),
     * then the completion SignalSet, if any, and finally the Synchronization
     * SignalSet again with the resulting ActivityInformation.
     *
     * @param completionStatus The CompletionStatus to start with.
     * @return The Outcome of the completion SignalSet, or null if there was none.
     */
    private Outcome internalCompleteActivity(int completionStatus)
                                                throws SystemException
    {
        Trace.entry("ActivityCoordinatorImpl.internalCompleteActivity", new Integer(completionStatus));

        Outcome outcome = null;
        Vector actions = new Vector();

        ActionTable synctable = (ActionTable) sigsets.get("org.omg.CosActivity.Synchronization");
        if (synctable == null) {
            // Status is reset to 0 on every failure path so the Activity can be completed again.
            status = 0;
            SystemException se = new SystemException("could not find Synchronization sigset");
            Trace.exception("ActivityCoordinatorImpl.completeActivity", se);
            throw se;
        }

        // One ordered list serves both Synchronization passes, so an Action disabled in the first
        // is skipped in the second.
        addOrderedActions(actions, synctable.actionList);
        addOrderedActions(actions, glblActs);

        synctable.sigset.setCompletionStatus(completionStatus, status);

        // Pre-completion signalling runs only for status 0; the Actions may change the
        // CompletionStatus for the rest of completion.
        if (completionStatus == 0) {
            processSignal(synctable.sigset.getSignal(), synctable.sigset, actions);
            try {
                completionStatus = synctable.sigset.getCompletionStatus();
                context.setCompletionStatus(completionStatus);
            } catch (SignalSetActiveException e) {
                Trace.exception("ActivityCoordinatorImpl.completeActivity", e);
                status = 0;
                throw new SystemException("Failed to get preCompletion status");
            } catch (InvalidStateException e) {
                Trace.exception("ActivityCoordinatorImpl.completeActivity", e);
                status = 0;
                throw new SystemException("preCompletion returned invalid CompletionStatus");
            }
        }

        // An explicitly set completion SignalSet takes precedence over the context's
        String ssName = this.complSSName;
        if (ssName == null)
            ssName = context.getCompletionSignalSetName();

        if (ssName != null) {
            ActionTable compltable = (ActionTable) sigsets.get(ssName);
            // A lookup failure is only traced; completion continues without a completion SignalSet
            // and the outcome stays null.
            if (compltable == null) {
                try {
                    SubordinateSignalSet sigset = context.getSignalSet(ssName);
                    if (sigset != null) {
                        compltable = new ActionTable(sigset);
                        sigsets.put(ssName, compltable);
                    }
                } catch (SignalSetUnknownException e) {
                    Trace.exception("ActivityCoordinatorImpl.completeActivity", e);
                }
            }

            if (compltable != null) {
                outcome = processSignalActions(compltable, completionStatus);
                try {
                    // The completion SignalSet's final CompletionStatus is what the closing
                    // Synchronization signal reports.
                    completionStatus = compltable.sigset.getCompletionStatus();
                } catch (SignalSetActiveException e) {
                    Trace.exception("ActivityCoordinatorImpl.completeActivity", e);
                    status = 0;
                    throw new SystemException("Failed to get CompletionStatus from completion SignalSet");
                }
            }
        }

        context.completed();

        // The closing signal carries the final CompletionStatus and completion outcome, which may
        // be null.
        synctable.sigset.setSignal(new Signal("", "", new ActivityInformation(null, completionStatus, outcome)));
        processSignal(synctable.sigset.getSignal(), synctable.sigset, actions);

        // Set before cleanup, so Actions destroyed there see the Activity as completed.
        status = 2;
        // Actions in the Synchronization and global list are spared from destruction.
        actionCleanup(actions);

        Trace.exit("ActivityCoordinatorImpl.internalCompleteActivity", outcome);
        return outcome;
    }

    /**
     * Complete the Activity heuristically.
     * <p>
     * Unlike completeActivity, a caller that is not the originator is not rejected.
     *
     * @param completionStatus The suggested CompletionStatus value to use.
     * @return The generated Outcome.
     */
    public Outcome heuristicComplete(int completionStatus)
        throws ActivityPendingException,
               ContextPendingException,
               InvalidStateException,
               ActivityNotProcessedException,
               SystemException
    {
        Trace.entry("ActivityCoordinatorImpl.heuristicComplete", new Integer(completionStatus));

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }
    
        if (status != 0) {
            throw new SystemException("Activity already completing/completed");
        }

        // A caller that is not the originator is tolerated; other check failures still propagate.
        try {
            context.completionChecks(completionStatus);
        	context.setCompletionStatus(completionStatus);
        } catch (NotOriginatorException e) {
        }

        // Marks heuristic completion; internalCompleteActivity later sets it to 2 like normal
        // completion.
        status = 6;  // heuristically completing

        Outcome outcome = internalCompleteActivity(completionStatus);
        Trace.exit("ActivityCoordinatorImpl.heuristicComplete", outcome);
        return outcome;
    }

    /**
     * Hibernate the Activity.
     * <p>
     * The context is hibernated and this coordinator releases its references;
     * any further use raises IllegalStateException.
     * 
     * @return A null RecreateData element.
     */
    public RecreateData hibernate()
        throws SystemException,
               ActivityPendingException,
               ContextPendingException
    {
        Trace.entry("ActivityCoordinatorImpl.hibernate");

        if (hibernated) {
            throw new IllegalStateException("Activity has been hibernated");
        }

        if (status != 0) {
            throw new IllegalStateException("Activity already completing/completed");
        }

        // See if any issues with context, throw exception if any

        context.hibernate();

        // Remove our references

        this.context = null;
        // Released only after the context accepted hibernation; if it throws, this coordinator
        // stays usable.
        this.sigsets = null;
        this.glblActs = null;

        // Set last, so the flag is never true while references remain.
        this.hibernated = true;

        Trace.exit("ActivityCoordinatorImpl.hibernate");

        // No recreate data
        return null;
    }
}
