/*
 * Thrown when getDefaultCollectorClient finds no HSQLDB server online. It does not extend
 * DataCollectorServerException, so each needs its own catch.
 */
package org.ow2.petals.tools.webadmin.datacollector.server.exception;

/**
 * Data collector failure.
 */
public class DataCollectorServerNotInitializedException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataCollectorServerNotInitializedException(String iMessage, Throwable iCause) {
        super(iMessage, iCause);
    }
}
