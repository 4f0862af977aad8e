// Stand-in for the Oracle 9.2/10.2 driver API, for building and running the agent's Oracle wrappers; not Oracle's code.
package oracle.sql;

/** Large-object access; only a return type for the wrappers. */
public interface ClobDBAccess {
}
