/*
 * Marker type extending the JDBC DataSource, implemented by the agent's wrapping data source.
 */
package com.dalrimex.j2ee.agent.wrap;

public interface DataSource extends javax.sql.DataSource {

}
