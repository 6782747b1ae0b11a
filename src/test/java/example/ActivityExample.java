/*
 * Supplies test implementations of the library's service interfaces, along with a runnable demo.
 * Service hands out a new Group for each property group request, a new CompletionSet for
 * "Completion" or "Other" and null for other set names, and recovers nothing. Group and Recorder
 * append to a Vector the caller owns, so one log collects property group events and signals in
 * order. CompletionSet counts the signals it sends and stamps each with its completion status,
 * which it also returns as the Outcome's data.
 */
package example;

import java.util.Vector;

import javax.activity.ActionErrorException;
import javax.activity.ActivityCoordinator;
import javax.activity.ActivityManager;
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

import com.ibm.activity.reference.ActivityManagerImpl;

/**
 * Plays a small high-level service on the library, as its caller would: one property group "pg",
 * the signal sets "Completion" (its completion set) and "Other", and an Action. It begins an
 * activity and a nested one, suspends and resumes the nested one, completes both with status 0 and
 * prints what the Action and the property groups were told. The tests use the same classes.
 */
public class ActivityExample
{
    public static void main(String[] args) throws Exception
    {
        Service service = new Service("example", "example");
        ActivityManager am = ActivityManagerImpl.getInstance();
        am.registerService(service);
        am.begin(0);
        System.out.println("activity " + am.getName());
        // The Recorder writes into the service's own log, so signals and property group events
        // interleave in one printed list.
        Recorder action = new Recorder("action", service.log);
        ActivityCoordinator coordinator = am.getCoordinator();
        coordinator.addAction(action, "Completion", 0);
        // One Recorder is registered on three sets, so its log lines mix Completion,
        // Synchronization and ChildLifetime signals.
        coordinator.addAction(action, "org.omg.CosActivity.Synchronization", 0);
        coordinator.addAction(action, "org.omg.CosActivity.ChildLifetime", 0);
        am.begin(0);
        // Suspends and at once resumes the nested activity, which the Group logs as suspended and
        // then resumed.
        am.resume(am.suspend());
        am.completeWithStatus(0);
        Outcome outcome = am.completeWithStatus(0);
        for (int i = 0; i < service.log.size(); i++)
            System.out.println(service.log.elementAt(i));
        System.out.println("outcome " + outcome.getName());
    }

    public static class Service implements ServiceManager
    {
        /**
         * Public and appended to by every Group this service creates, so tests can read property
         * group events straight from it.
         */
        public final Vector log = new Vector();
        private final String name;
        private final String group;

        public Service(String name, String group)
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
            // The name is not checked, since "pg" is the only group offered; each call gives a new
            // parentless Group on the shared log.
            return new Group(null, log);
        }

        public SignalSet getSignalSet(String signalSetName)
        {
            // Each call builds a new set whose signal counter starts at 0; a null name throws
            // NullPointerException here.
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
            // Null for both recovery methods means nothing is recovered.
            return null;
        }

        public RecoverableAction[] recoverActions(GlobalId globalId, String signalSetName)
        {
            return null;
        }
    }

    /** A property group that logs what it is told; as its own manager it makes the next one. */
    public static class Group implements PropertyGroup, PropertyGroupManager
    {
        public final PropertyGroup parent;
        private final Vector log;

        /**
         * Package-private, so code outside this package gets a Group only through Service or
         * create.
         */
        Group(PropertyGroup parent, Vector log)
        {
            this.parent = parent;
            this.log = log;
        }

        public PropertyGroup create(PropertyGroup parent, GlobalId globalId)
        {
            // The parent is kept in a public field so tests can check nesting.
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
    public static class CompletionSet implements SubordinateSignalSet
    {
        private final String name;
        /**
         * Counts the signals handed out, from 0 to 2.
         */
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
            // Calls yield signal1 and signal2 in turn, then null on every later call.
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
            // For the set "Completion" with status 0 this is "Completion done" with data 0.
            return new Outcome(name + " done", Integer.valueOf(completionStatus));
        }

        /**
         * The second argument is ignored; only the completion status is kept.
         */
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
    public static class Recorder implements Action
    {
        private final String name;
        private final Vector log;
        public boolean fail = false;
        /**
         * The last signal received, kept for tests to inspect its data.
         */
        public Signal last = null;

        public Recorder(String name, Vector log)
        {
            this.name = name;
            this.log = log;
        }

        public Outcome processSignal(Signal signal) throws ActionErrorException
        {
            // The signal is recorded before the failure check, so an action that fails still shows
            // what it was sent.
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
