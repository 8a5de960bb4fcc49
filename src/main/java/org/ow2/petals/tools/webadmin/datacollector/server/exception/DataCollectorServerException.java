/*
 * Checked failure of CollectorServer: ESB logon or connection, HSQLDB start, table creation, or a
 * database query. The cause may be null.
 */
package org.ow2.petals.tools.webadmin.datacollector.server.exception;

/**
 * Data collector failure.
 */
public class DataCollectorServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataCollectorServerException(String iMessage, Throwable iCause) {
        super(iMessage, iCause);
    }
}
