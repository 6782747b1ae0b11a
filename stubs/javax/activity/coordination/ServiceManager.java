// Stand-in for the javax.activity API, holding only the members that this library and its callers use.
package javax.activity.coordination;

import javax.activity.GlobalId;
import javax.activity.NoImplementException;
import javax.activity.ServiceInformation;
import javax.activity.SignalSetUnknownException;
import javax.activity.SystemException;
import javax.activity.propertygroup.PropertyGroupManager;

public interface ServiceManager
{
    ServiceInformation getServiceInformation();

    String[] getPropertyGroupNames();

    PropertyGroupManager getPropertyGroupManager(String propertyGroupName);

    SignalSet getSignalSet(String signalSetName) throws SignalSetUnknownException, NoImplementException, SystemException;

    String getCompletionSignalSetName() throws SystemException;

    SignalSet[] recoverSignalSets(GlobalId globalId) throws SystemException;

    RecoverableAction[] recoverActions(GlobalId globalId, String signalSetName) throws SystemException;
}
