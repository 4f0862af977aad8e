// Stand-in for the Oracle 9.2/10.2 driver API, for building and running the agent's Oracle wrappers; not Oracle's code.
package oracle.jdbc;

/** Public connection type; the wrappers only pass it around. */
public interface OracleConnection extends java.sql.Connection {
}
