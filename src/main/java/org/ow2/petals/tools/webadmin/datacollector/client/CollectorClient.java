/*
 * Reads back, through the DataSource it is given, the counts the collector server writes. A
 * CollectorClient builds one MonitoringService around that DataSource and hands out the same
 * instance on every call. Each query method opens a new connection, runs one aggregate SELECT and
 * returns its single value. Any SQLException reaches the caller as a DataCollectorClientException
 * that keeps the driver's message and cause.
 */
package org.ow2.petals.tools.webadmin.datacollector.client;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.ow2.petals.tools.webadmin.datacollector.client.exception.DataCollectorClientException;

/**
 * Client of the data collector's database.
 */
public class CollectorClient {

    private final MonitoringService monitoringService;

    public CollectorClient(DataSource iDataSource) {
        monitoringService = new MonitoringService(iDataSource);
    }

    public MonitoringService getMonitoringService() {
        return monitoringService;
    }

    /**
     * Reads what the data collector stored.
     */
    public static class MonitoringService {

        private final DataSource dataSource;

        /**
         * Package-private, so code outside this package gets a service only through
         * CollectorClient.getMonitoringService.
         */
        MonitoringService(DataSource iDataSource) {
            dataSource = iDataSource;
        }

        /**
         * @return the number of distinct message exchanges stored.
         */
        public long getMessagesExchangesCount() throws DataCollectorClientException {
            // The server inserts one row per exchange notification, so an id is stored once per
            // status. DISTINCT counts each id once: "a ACTIVE", "b ACTIVE", "b DONE" make 3 rows
            // and a result of 2.
            return count("SELECT COUNT(DISTINCT EXCHANGE_ID) FROM MESSAGE_EXCHANGE");
        }

        /**
         * @return the number of queue snapshot rows stored.
         */
        public long getMessagesExchangesSnapshotCount() throws DataCollectorClientException {
            // Every row counts here: each timer tick of the server adds one row per exchange id
            // queued at that moment.
            return count("SELECT COUNT(*) FROM EXCHANGE_SNAPSHOT");
        }

        private long count(String iSql) throws DataCollectorClientException {
            try (Connection connection = dataSource.getConnection();
                    ResultSet result = connection.createStatement().executeQuery(iSql)) {
                // A COUNT query always returns exactly one row, so the result of next() is not
                // checked before reading column 1.
                result.next();
                return result.getLong(1);
            } catch (final SQLException e) {
                throw new DataCollectorClientException(e.getMessage(), e);
            }
        }
    }
}
