// Stand-in for the Oracle 9.2/10.2 driver API, for building and running the agent's Oracle wrappers; not Oracle's code.
package oracle.sql;

/** Value type; the wrappers only pass it around. */
public class BLOB {
}
