/*
 * Represents an activity's global identity as a byte array, built either from the local host
 * address, a random int and the current time, or from bytes supplied by the caller. Equality and
 * hashing both go by the array's contents, so equal ids hash alike.
 */
package com.ibm.activity.reference;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Random;

import javax.activity.GlobalId;

final class GlobalIdImpl implements GlobalId
{
    private byte [] _gid = null;

    public GlobalIdImpl()
    {
	Trace.entry("GlobalIdImpl.GlobalIdImpl");
	String hostAddress = null;

	try
        {
            // If the lookup throws, hostAddress stays null and StringBuffer.append writes the text
            // "null", so an id is still produced from the random number and time.
            hostAddress = InetAddress.getLocalHost().getHostAddress();
        }
        catch (Exception ex)
        {
	    Trace.exception("GlobalIdImpl: Failed to get IP address",ex);
        }

	int sessionNumber = new Random().nextInt();
        long time = System.currentTimeMillis();

 	StringBuffer tempGid = new StringBuffer();
        tempGid.append(hostAddress).append(sessionNumber).append(time);
        // Uses the platform default charset; toString and print decode with the same default, so
        // the text round-trips on one JVM.
        _gid = tempGid.toString().getBytes();

	Trace.exit("GlobalIdImpl.GlobalIdImpl");
    }

    public GlobalIdImpl(byte [] bytes)
    {
	Trace.entry("GlobalIdImpl.GlobalIdImpl",bytes);
	// The caller's array is stored without copying, so later changes to it alter this id and its
	// hash.
	_gid = bytes;
	Trace.exit("GlobalIdImpl.GlobalIdImpl");
    }

    public String toString()
    {
	Trace.entry("GlobalIdImpl.toString");
	String s = new String(_gid);
	Trace.exit("GlobalIdImpl.toString",s);
	return s;
    }

    public boolean equals(Object object)
    {
	boolean equal = false;

	Trace.entry("GlobalIdImpl.equals");

	// Any GlobalId type passes this check, but isEqual returns true only for another GlobalIdImpl.
	if (object != null && object instanceof GlobalId)
	    equal = isEqual((GlobalId)object);

	Trace.exit("GlobalIdImpl.equals");
	
	return equal;
    }

    public int hashCode()
    {
	Trace.entry("GlobalIdImpl.hashCode");
	// Content-based, like isEqual, so two ids with identical bytes give the same hash.
	int hash = Arrays.hashCode(_gid);
	Trace.exit("GlobalIdImpl.hashCode", new Integer(hash));
	return hash;
    }

    public byte [] toBytes()
    {
	Trace.entry("GlobalIdImpl.toBytes");
	Trace.exit("GlobalIdImpl.toBytes",_gid);
	return _gid;
    }

    public String print()
    {
	Trace.entry("GlobalIdImpl.print");
	Trace.exit("GlobalIdImpl.print",_gid);
	return new String(_gid);
    }

    public boolean isEqual(GlobalId other)
    {
	boolean equal = false;

	Trace.entry("GlobalIdImpl.isEqual");

	if (other != null && other instanceof GlobalIdImpl)
        {
	    GlobalIdImpl o = (GlobalIdImpl)other;

	    if (this == o)
	    {
		equal = true;
	    }
            else if (_gid.length == o._gid.length)
            {
                equal = true;

                for (int i = 0; i < _gid.length; i++) {
                    if (_gid[i] != o._gid[i]) {
                        equal = false;
                        break;
                    }
                }
            }
	}

	Trace.exit("GlobalIdImpl.isEqual", new Boolean(equal));

	return equal;
    }
}
