// Stand-in for the javax.activity API, holding only the members that this library and its callers use.
package javax.activity;

public class ActionErrorException extends Exception
{
}
