package com.ibm.activity.reference;

import java.util.Vector;

import javax.activity.ActionErrorException;
import javax.activity.CoordinationInformation;
import javax.activity.GlobalId;
import javax.activity.Outcome;
import javax.activity.ServiceInformation;
import javax.activity.Signal;
import javax.activity.coordination.Action;
import javax.activity.coordination.RecoverableAction;
import javax.activity.coordination.ServiceManager;
import javax.activity.coordination.SignalSet;
import javax.activity.coordination.SubordinateSignalSet;
import javax.activity.propertygroup.PropertyGroup;
import javax.activity.propertygroup.PropertyGroupManager;

/**
 * A small service for the tests: one property group "pg", the signal sets "Completion" (its
 * completion set) and "Other", and Actions that write what they get into one log.
 */
class TestService implements ServiceManager
{
    final Vector log = new Vector();
    private final String name;
    private final String group;

    TestService(String name, String group)
    {
        this.name = name;
        this.group = group;
    }

    public ServiceInformation getServiceInformation()
    {
        return new ServiceInformation(name, group);
    }

    public String[] getPropertyGroupNames()
    {
        return new String[] {"pg"};
    }

    public PropertyGroupManager getPropertyGroupManager(String propertyGroupName)
    {
        return new Group(null, log);
    }

    public SignalSet getSignalSet(String signalSetName)
    {
        if (signalSetName.equals("Completion") || signalSetName.equals("Other"))
            return new CompletionSet(signalSetName);
        return null;
    }

    public String getCompletionSignalSetName()
    {
        return "Completion";
    }

    public SignalSet[] recoverSignalSets(GlobalId globalId)
    {
        return null;
    }

    public RecoverableAction[] recoverActions(GlobalId globalId, String signalSetName)
    {
        return null;
    }

    /** A property group that logs what it is told; as its own manager it makes the next one. */
    static class Group implements PropertyGroup, PropertyGroupManager
    {
        final PropertyGroup parent;
        private final Vector log;

        Group(PropertyGroup parent, Vector log)
        {
            this.parent = parent;
            this.log = log;
        }

        public PropertyGroup create(PropertyGroup parent, GlobalId globalId)
        {
            return new Group(parent, log);
        }

        public void completed()
        {
            log.add("pg completed");
        }

        public void suspended()
        {
            log.add("pg suspended");
        }

        public void resumed()
        {
            log.add("pg resumed");
        }
    }

    /** Sends signal1 and signal2, each carrying the completion status, then reports an Outcome. */
    static class CompletionSet implements SubordinateSignalSet
    {
        private final String name;
        private int sent = 0;
        private int completionStatus = 0;

        CompletionSet(String name)
        {
            this.name = name;
        }

        public String getSignalSetName()
        {
            return name;
        }

        public Signal getSignal()
        {
            if (sent == 2)
                return null;
            sent++;
            return new Signal("signal" + sent, name, Integer.valueOf(completionStatus));
        }

        public void setSignal(Signal signal)
        {
        }

        public CoordinationInformation setResponse(Outcome outcome)
        {
            return null;
        }

        public Outcome getOutcome()
        {
            return new Outcome(name + " done", Integer.valueOf(completionStatus));
        }

        public void setCompletionStatus(int completionStatus, int status)
        {
            this.completionStatus = completionStatus;
        }

        public int getCompletionStatus()
        {
            return completionStatus;
        }

        public void destroy()
        {
        }
    }

    /** Logs "name signal" for each signal and "name destroyed"; fails with ActionError if asked. */
    static class Recorder implements Action
    {
        private final String name;
        private final Vector log;
        boolean fail = false;
        Signal last = null;

        Recorder(String name, Vector log)
        {
            this.name = name;
            this.log = log;
        }

        public Outcome processSignal(Signal signal) throws ActionErrorException
        {
            last = signal;
            log.add(name + " " + signal.getSignalName());
            if (fail)
                throw new ActionErrorException();
            return null;
        }

        public void destroy()
        {
            log.add(name + " destroyed");
        }
    }
}
