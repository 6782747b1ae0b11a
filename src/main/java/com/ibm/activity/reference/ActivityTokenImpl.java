/*
 * Holds a suspended LocalThreadContext together with an optional child token, so several tokens
 * can form a singly linked chain that link extends at its tail.
 */
package com.ibm.activity.reference;

import javax.activity.ActivityToken;

final class ActivityTokenImpl implements ActivityToken
{
    private LocalThreadContext context = null;
    /**
     * The next token in the chain, or null at the tail.
     */
    private ActivityTokenImpl childToken = null;

    public ActivityTokenImpl(LocalThreadContext context, ActivityTokenImpl childToken)
    {
	Trace.entry("ActivityTokenImpl.ActivityTokenImpl", context);
	this.context = context;
	this.childToken = childToken;
	Trace.exit("ActivityTokenImpl.ActivityTokenImpl");
    }

    public LocalThreadContext getContext()
    {
	Trace.entry("ActivityTokenImpl.getContext");
	Trace.exit("ActivityTokenImpl.getContext", context);
	return context;
    }

    public ActivityTokenImpl getChildToken()
    {
	Trace.entry("ActivityTokenImpl.getChildToken");
	Trace.exit("ActivityTokenImpl.getChildToken", childToken);
	return childToken;
    }

    public void setChildToken(ActivityTokenImpl childToken)
    {
	Trace.entry("ActivityTokenImpl.setChildToken", childToken);
	this.childToken = childToken;
	Trace.exit("ActivityTokenImpl.setChildToken");
    }

    /**
     * Walks to the last token, the one whose child is null, and attaches newChildToken there.
     * Example: for A->B, A.link(C) gives A->B->C, and any chain already hanging off C stays
     * attached behind it.
     */
    public void link(ActivityTokenImpl newChildToken)
    {
	Trace.entry("ActivityTokenImpl.link", newChildToken);

	ActivityTokenImpl lastToken = this;
	ActivityTokenImpl nextToken = this.childToken;

	for (; nextToken != null; nextToken = lastToken.getChildToken())
	{
	    lastToken = nextToken;
	}

	lastToken.setChildToken(newChildToken);

	Trace.exit("ActivityTokenImpl.link");
    }
}
