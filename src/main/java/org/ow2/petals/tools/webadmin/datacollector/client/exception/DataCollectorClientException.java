/*
 * Checked exception from MonitoringService queries, wrapping the SQLException as cause together
 * with its message.
 */
package org.ow2.petals.tools.webadmin.datacollector.client.exception;

/**
 * Data collector failure.
 */
public class DataCollectorClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataCollectorClientException(String iMessage, Throwable iCause) {
        super(iMessage, iCause);
    }
}
