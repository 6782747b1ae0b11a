// Stand-in for the javax.activity API, holding only the members that this library and its callers use.
package javax.activity;

public class ServiceInformation
{
    private final String serviceName;
    private final String contextGroup;

    public ServiceInformation(String serviceName, String contextGroup)
    {
        this.serviceName = serviceName;
        this.contextGroup = contextGroup;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public String getContextGroup()
    {
        return contextGroup;
    }
}
