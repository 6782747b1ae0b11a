package com.ibm.activity.reference;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the library's trace through one java.util.logging Logger for the package: entry and exit
 * at FINER, exceptions at FINE, so nothing is printed unless that logger is turned up.
 */
final class Trace
{
    /**
     * To see the trace, set this logger and a handler to FINER. Exceptions need only FINE.
     */
    private static final Logger logger = Logger.getLogger("com.ibm.activity.reference");

    static void entry(String name)
    {
        logger.log(Level.FINER, "entry {0}", name);
    }

    static void entry(String name, Object o)
    {
        // The array is built on every call, but o's toString runs only when FINER is enabled.
        logger.log(Level.FINER, "entry {0} {1}", new Object[] {name, o});
    }

    static void exit(String name)
    {
        logger.log(Level.FINER, "exit {0}", name);
    }

    static void exit(String name, Object o)
    {
        logger.log(Level.FINER, "exit {0} {1}", new Object[] {name, o});
    }

    static void exception(String name, Throwable t)
    {
        logger.log(Level.FINE, name, t);
    }
}
