// Stand-in for the javax.activity API, holding only the members that this library and its callers use.
package javax.activity.propertygroup;

import javax.activity.GlobalId;

public interface PropertyGroupManager
{
    PropertyGroup create(PropertyGroup parent, GlobalId globalId);
}
