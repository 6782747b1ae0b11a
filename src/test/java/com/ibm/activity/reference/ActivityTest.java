/*
 * Drives the activity service end to end through ActivityManagerImpl, using the example Service,
 * Recorder and Group classes. Before each test a new Service with a context group name not used
 * before is registered. Recorders append "name signal" entries to the signals vector, the Service
 * appends property group events to its log, and the assertions compare these sequences to fix the
 * order in which signal sets are driven. The tests expect getStatus to give 0 while an activity is
 * current and 3 once none is.
 */
package com.ibm.activity.reference;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.Vector;
import java.util.concurrent.Executors;

import javax.activity.*;
import javax.activity.coordination.Action;
import javax.activity.coordination.RecoverableAction;
import javax.activity.coordination.SignalSet;
import javax.activity.propertygroup.PropertyGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import example.ActivityExample.Group;
import example.ActivityExample.Recorder;
import example.ActivityExample.Service;

public class ActivityTest
{
    private static final String SYNC = "org.omg.CosActivity.Synchronization";
    /**
     * Static and only ever increased, so each registration in a run gets a fresh group name and
     * never shares a ThreadContextManager with contexts an earlier test left on the thread.
     */
    private static int groups = 0;

    private Service service;
    private ActivityManager am;
    /**
     * JUnit builds a new test instance per method, so the vector starts empty in each test.
     */
    private Vector signals = new Vector();

    @Before
    public void register() throws Exception
    {
        service = new Service("svc", "group" + groups++);
        am = ActivityManagerImpl.getInstance();
        am.registerService(service);
    }

    @Test
    public void registerServiceRefusesASecondNullOrIncompleteManager() throws Exception
    {
        assertSame(service, am.getService());
        // A second registration on an already registered manager is refused, even with a different
        // group.
        assertThrows(ServiceAlreadyRegisteredException.class, () -> am.registerService(new Service("x", "x")));
        // After the three refused registrations (null service, null name, null group), the
        // instance is expected to still have no service.
        UserActivity ua = UserActivityImpl.instance();
        assertThrows(SystemException.class, () -> ua.registerService(null));
        assertThrows(SystemException.class, () -> ua.registerService(new Service(null, "x")));
        assertThrows(SystemException.class, () -> ua.registerService(new Service("x", null)));
        assertNull(ua.getService());
    }

    @Test
    public void everyCallBeforeRegistrationIsRefused()
    {
        ActivityManager m = ActivityManagerImpl.getInstance();
        // Each call gets arguments that don't matter here; assertThrows fails on any other
        // exception type, so only the missing registration may cause the failure.
        ThrowingRunnable[] calls = {
            () -> m.begin(0), m::complete, () -> m.completeWithStatus(0), () -> m.setCompletionStatus(0),
            m::getCompletionStatus, m::getStatus, m::getName, () -> m.setTimeout(0), m::getTimeout,
            m::getGlobalId, () -> m.broadcast("Other"), m::getCoordinator, m::getParentCoordinator,
            () -> m.getPropertyGroup("pg"), () -> m.recreate(null, null, false, null), m::recover,
            () -> m.forget(null), m::suspend, () -> m.resume(null), m::suspendGroup,
            () -> m.resumeGroup(null), m::suspendAll, () -> m.resumeAll(null)};
        for (int i = 0; i < calls.length; i++)
            assertThrows(ServiceNotRegisteredException.class, calls[i]);
    }

    @Test
    public void completionDrivesSynchronizationThenTheCompletionSet() throws Exception
    {
        am.begin(0);
        PropertyGroup outer = am.getPropertyGroup("pg");
        ActivityCoordinator c = am.getCoordinator();
        Recorder sync = new Recorder("sync", signals);
        c.addAction(sync, SYNC, 0);
        c.addAction(new Recorder("done", signals), "Completion", 0);
        am.begin(0);
        // The nested activity's property group is created with the outer one as parent, and
        // Group.create keeps that parent for the check.
        assertSame(outer, ((Group)am.getPropertyGroup("pg")).parent);
        am.getCoordinator().addAction(new Recorder("inner", signals), SYNC, 0);
        // Completing the nested activity with status 1 gives its sync action postCompletion only,
        // with no preCompletion, and the outer Completion action hears nothing.
        am.completeWithStatus(1);
        assertEquals(asList("inner postCompletion"), signals);
        assertEquals(asList("pg suspended", "pg completed"), service.log);

        signals.clear();
        Outcome outcome = am.completeWithStatus(0);
        assertEquals("Completion done", outcome.getName());
        // Expected order: preCompletion, then both Completion signals, then postCompletion, then
        // destroy of the Completion action.
        assertEquals(asList("sync preCompletion", "done signal1", "done signal2", "sync postCompletion",
                            "done destroyed"), signals);
        // The last signal the sync action saw is postCompletion, holding the very Outcome returned
        // and the status 0 that was passed in.
        ActivityInformation info = (ActivityInformation)sync.last.getApplicationSpecificData();
        assertSame(outcome, info.getOutcome());
        assertEquals(0, info.getCompletionStatus());
        assertEquals(3, am.getStatus());
    }

    @Test
    public void theCurrentActivityAnswersQueries() throws Exception
    {
        assertEquals(3, am.getStatus());
        am.begin(0);
        assertEquals(0, am.getStatus());
        // The name is the printed global id, and it begins with this host's address.
        assertEquals(am.getGlobalId().print(), am.getName());
        assertTrue(am.getName().startsWith(InetAddress.getLocalHost().getHostAddress()));
        assertEquals(am.getName(), am.getCoordinator().getName());
        am.setCompletionStatus(0);
        assertEquals(0, am.getCompletionStatus());
        am.setTimeout(30);
        assertEquals(30, am.getTimeout());
        assertNull(am.getParentCoordinator());
        ActivityCoordinator outer = am.getCoordinator();
        assertEquals(am.getGlobalId(), outer.getGlobalId());
        am.begin(0);
        // The nested activity's parent coordinator is the outer one.
        assertTrue(outer.isSameActivity(am.getParentCoordinator()));
        assertNotNull(am.getPropertyGroup("pg"));
        assertThrows(PropertyGroupUnknownException.class, () -> am.getPropertyGroup("none"));
        // Two completes unwind both activities.
        am.complete();
        am.complete();
    }

    @Test
    public void refusedTimeoutsAndCompletionStatusesLeaveTheActivityAsItWas() throws Exception
    {
        // A timeout of -2 is refused by both begin and setTimeout, while begin accepts -1.
        assertThrows(TimeoutRangeException.class, () -> am.begin(-2));
        assertThrows(TimeoutRangeException.class, () -> am.setTimeout(-2));
        am.begin(-1);
        // Status 3 is refused and 2 is accepted; after that, completing with 0 and beginning a
        // nested activity are both refused, and the status stays 2.
        assertThrows(InvalidStateException.class, () -> am.setCompletionStatus(3));
        am.setCompletionStatus(2);
        assertThrows(InvalidStateException.class, () -> am.completeWithStatus(0));
        assertEquals(2, am.getCompletionStatus());
        assertThrows(InvalidStateException.class, () -> am.begin(0));
        // A plain complete still ends the activity.
        am.complete();
        assertEquals(3, am.getStatus());
    }

    @Test
    public void broadcastDrivesActionsInDescendingPriorityWithTheGlobalOnes() throws Exception
    {
        am.begin(0);
        ActivityCoordinator c = am.getCoordinator();
        c.addAction(new Recorder("low", signals), "Other", 1);
        c.addAction(new Recorder("high", signals), "Other", 5);
        c.addGlobalAction(new Recorder("global", signals), 3);
        assertEquals("Other done", am.broadcast("Other").getName());
        // With priorities 5, 3 for the global action and 1, the order is high, global, low, and
        // each action gets signal1 before any action gets signal2.
        assertEquals(asList("high signal1", "global signal1", "low signal1", "high signal2", "global signal2",
                            "low signal2"), signals);
        // Broadcasting the Synchronization set is refused, as is a set name the service doesn't
        // know.
        assertThrows(InvalidActivityException.class, () -> am.broadcast(SYNC));
        assertThrows(SignalSetUnknownException.class, () -> am.broadcast("none"));
        am.complete();
        // Once the activity is completed, broadcast fails for lack of an activity.
        assertThrows(NoActivityException.class, () -> am.broadcast("Other"));
    }

    @Test
    public void theCoordinatorManagesActions() throws Exception
    {
        am.begin(0);
        ActivityCoordinator c = am.getCoordinator();
        Recorder a = new Recorder("a", signals);
        Recorder g = new Recorder("g", signals);
        c.addAction(a, "Other", 0);
        c.addAction(a, "Completion", 0);
        c.addGlobalAction(g, 0);
        // a is registered on two sets; getActions("Other") lists only a, and getActions(null)
        // lists only the global action g.
        assertArrayEquals(new Action[] {a}, c.getActions("Other"));
        assertArrayEquals(new Action[] {g}, c.getActions(null));
        // The count for "Other" is 2, covering a and the global g.
        assertEquals(2, c.getNumberRegisteredActions("Other"));
        assertThrows(SignalSetUnknownException.class, () -> c.addAction(a, "none", 0));
        // A negative priority is refused.
        assertThrows(SystemException.class, () -> c.addAction(a, "Other", -1));
        c.removeAction(a, "Other");
        // Each removal works once; the second attempt throws ActionNotFoundException.
        assertThrows(ActionNotFoundException.class, () -> c.removeAction(a, "Other"));
        c.removeAction(a);
        assertThrows(ActionNotFoundException.class, () -> c.removeAction(a));
        c.removeGlobalAction(g);
        // With a removed from every set and g removed, nothing is left on Completion.
        assertEquals(0, c.getNumberRegisteredActions("Completion"));

        // Making "Other" the completion set is why the final complete below returns "Other done".
        c.setCompletionSignalSetName("Other");
        assertThrows(SignalSetUnknownException.class, () -> c.setCompletionSignalSetName("none"));
        am.begin(0);
        ActivityCoordinator inner = am.getCoordinator();
        assertTrue(c.isSameActivity(inner.getParent()));
        assertFalse(c.isSameActivity(inner));
        // The nested coordinator sees its parent's status as 0.
        assertEquals(0, inner.getParentStatus());
        am.complete();
        assertEquals("Other done", am.complete().getName());
        assertEquals(2, c.getStatus());
        // After completion the coordinator status is 2, and adding an action then throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> c.addGlobalAction(g, 0));
    }

    @Test
    public void anActionErrorInPreCompletionFailsTheCompletion() throws Exception
    {
        am.begin(0);
        Recorder sync = new Recorder("sync", signals);
        // A failing Recorder throws ActionErrorException on the signal it gets.
        sync.fail = true;
        am.getCoordinator().addAction(sync, SYNC, 0);
        Outcome outcome = am.completeWithStatus(0);
        // The ActionError in preCompletion raises the status to 2, so the outcome carries 2 and
        // the last signal, postCompletion, reports 2 as well.
        assertEquals(Integer.valueOf(2), outcome.getApplicationSpecificData());
        assertEquals(2, ((ActivityInformation)sync.last.getApplicationSpecificData()).getCompletionStatus());
    }

    @Test
    public void aParentWithAPendingChildCompletesOnlyAsFailed() throws Exception
    {
        am.begin(0);
        am.begin(0);
        ActivityToken child = am.suspend();
        // While a suspended child is pending, the parent may complete only with status 1; the
        // resumed child then reports status 2.
        assertThrows(ContextPendingException.class, () -> am.completeWithStatus(0));
        am.completeWithStatus(1);
        am.resume(child);
        assertEquals(2, am.getCompletionStatus());
        am.complete();
        assertEquals(3, am.getStatus());
    }

    @Test
    public void childLifetimeActionsHearANestedActivityBeginAndComplete() throws Exception
    {
        am.begin(0);
        Recorder life = new Recorder("life", signals);
        am.getCoordinator().addAction(life, "org.omg.CosActivity.ChildLifetime", 0);
        am.begin(0);
        GlobalId child = am.getGlobalId();
        am.completeWithStatus(0);
        // The ChildLifetime action hears childBegin and childComplete, and the second carries the
        // child's global id and status 0.
        assertEquals(asList("life childBegin", "life childComplete"), signals);
        ActivityInformation info = (ActivityInformation)life.last.getApplicationSpecificData();
        assertEquals(child, info.getGlobalId());
        assertEquals(0, info.getCompletionStatus());
        am.complete();
    }

    @Test
    public void aParentStaysUsableAfterItsNestedActivityHibernates() throws Exception
    {
        am.begin(0);
        GlobalId parent = am.getGlobalId();
        am.begin(0);
        am.getCoordinator().hibernate();
        // Hibernating the nested activity leaves the parent current, and the parent can still
        // start and end nested work, be suspended, resumed and completed.
        assertEquals(parent, am.getGlobalId());
        am.begin(0);
        assertEquals(parent, am.getParentCoordinator().getGlobalId());
        am.complete();
        assertEquals(parent, am.getGlobalId());
        ActivityToken token = am.suspend();
        am.resume(token);
        am.completeWithStatus(0);
        assertEquals(3, am.getStatus());
    }

    @Test
    public void suspendAndResumeOnTheSameAndAnotherThread() throws Exception
    {
        am.begin(0);
        GlobalId id = am.getGlobalId();
        ActivityToken token = am.suspend();
        // After suspend, no activity is current on this thread until resume brings back the same
        // global id; the pg log shows both steps.
        assertEquals(3, am.getStatus());
        am.resume(token);
        assertEquals(id, am.getGlobalId());
        assertEquals(asList("pg suspended", "pg resumed"), service.log);

        ActivityToken moved = am.suspend();
        // get waits for the worker thread, which resumes the token and completes there; a failure
        // on that thread surfaces here as ExecutionException.
        Outcome outcome = Executors.newSingleThreadExecutor().submit(() -> {
            am.resume(moved);
            return am.complete();
        }).get();
        assertEquals("Completion done", outcome.getName());
        assertEquals(3, am.getStatus());
    }

    @Test
    public void resumeRefusesAForeignTokenAndTheWrongParent() throws Exception
    {
        // A token the library didn't make is refused.
        assertThrows(InvalidActivityException.class, () -> am.resume(new ActivityToken() {}));
        am.begin(0);
        am.begin(0);
        ActivityToken child = am.suspend();
        am.begin(0);
        // The child was suspended under the outer activity, so resuming it while another nested
        // activity is current is refused; once that one ends, the resume works.
        assertThrows(InvalidParentContextException.class, () -> am.resume(child));
        am.complete();
        am.resume(child);
        am.complete();
        am.complete();
        assertEquals(3, am.getStatus());
    }

    @Test
    public void suspendGroupAndResumeGroupMoveTheWholeChain() throws Exception
    {
        am.begin(0);
        GlobalId outer = am.getGlobalId();
        am.begin(0);
        GlobalId inner = am.getGlobalId();
        ActivityToken token = am.suspendGroup();
        assertEquals(3, am.getStatus());
        // A group token is refused by plain resume, and a single token is refused by resumeGroup.
        assertThrows(InvalidActivityException.class, () -> am.resume(token));
        am.resumeGroup(token);
        // resumeGroup brings back the whole chain with the inner activity current.
        assertEquals(inner, am.getGlobalId());
        ActivityToken single = am.suspend();
        assertThrows(InvalidActivityException.class, () -> am.resumeGroup(single));
        am.resume(single);
        am.complete();
        assertEquals(outer, am.getGlobalId());
        am.complete();
    }

    @Test
    public void suspendAllAndResumeAllSpanContextGroups() throws Exception
    {
        // A second manager on its own context group, so suspendAll has two groups to suspend.
        ActivityManager other = ActivityManagerImpl.getInstance();
        other.registerService(new Service("other", "group" + groups++));
        am.begin(0);
        other.begin(0);
        ActivityToken token = am.suspendAll();
        assertEquals(3, am.getStatus());
        assertEquals(3, other.getStatus());
        am.begin(0);
        // resumeAll is refused while a new activity is current in one of the groups, and works
        // once that activity is completed.
        assertThrows(InvalidParentContextException.class, () -> am.resumeAll(token));
        am.complete();
        am.resumeAll(token);
        assertEquals(0, am.getStatus());
        assertEquals(0, other.getStatus());
        am.complete();
        other.complete();
    }

    @Test
    public void heuristicCompleteCompletesThroughTheCoordinator() throws Exception
    {
        am.begin(0);
        ActivityCoordinator c = am.getCoordinator();
        c.addAction(new Recorder("done", signals), "Completion", 0);
        // heuristicComplete(1) drives the Completion set with status 1, and a second call on the
        // same coordinator is refused.
        Outcome outcome = c.heuristicComplete(1);
        assertEquals(Integer.valueOf(1), outcome.getApplicationSpecificData());
        assertEquals(asList("done signal1", "done signal2", "done destroyed"), signals);
        assertEquals(3, am.getStatus());
        assertThrows(SystemException.class, () -> c.heuristicComplete(1));
    }

    @Test
    public void aPersistentActivityIsHibernatedAndRecreatedWithItsRecoveredActions() throws Exception
    {
        Recorder recovered = new Recorder("recovered", signals);
        ActivityManager m = ActivityManagerImpl.getInstance();
        // On recovery this service returns only the Completion set, with one recovered action of
        // priority 0.
        m.registerService(new Service("svc", "group" + groups++) {
            public SignalSet[] recoverSignalSets(GlobalId globalId)
            {
                return new SignalSet[] {getSignalSet("Completion")};
            }

            public RecoverableAction[] recoverActions(GlobalId globalId, String signalSetName)
            {
                if (!"Completion".equals(signalSetName))
                    return null;
                return new RecoverableAction[] {new RecoverableAction() {
                    public Action getAction()
                    {
                        return recovered;
                    }

                    public int getPriority()
                    {
                        return 0;
                    }
                }};
            }
        });
        m.begin(0);
        GlobalId id = m.getGlobalId();
        m.begin(0);
        // Recreating an activity that is still active is refused.
        assertThrows(SystemException.class, () -> m.recreate(id, null, true, null));
        m.complete();
        ActivityCoordinator c = m.getCoordinator();
        c.setPersistent();
        c.hibernate();
        assertEquals(3, m.getStatus());
        // After hibernation no activity is current, and the hibernated coordinator no longer
        // answers getStatus.
        assertThrows(IllegalStateException.class, c::getStatus);

        // The id is rebuilt from its bytes, so recreate works from an equal id and not the same
        // object.
        m.recreate(new GlobalIdImpl(id.toBytes()), null, true, null);
        assertEquals(id, m.getGlobalId());
        assertThrows(SystemException.class, () -> m.recreate(id, null, true, null));
        m.complete();
        assertEquals(asList("recovered signal1", "recovered signal2", "recovered destroyed"), signals);
        // Completing drives the recovered action, and once the activity is completed, recreate
        // reports it as completed.
        assertThrows(ActivityCompletedException.class, () -> m.recreate(id, null, true, null));
    }
}
