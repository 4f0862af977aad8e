// Stand-in for the Oracle 9.2/10.2 driver API, for building and running the agent's Oracle wrappers; not Oracle's code.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.transaction.xa.XAResource;

import oracle.jdbc.oracore.OracleTypeADT;
import oracle.jdbc.oracore.OracleTypeCLOB;
import oracle.jdbc.pool.OracleConnectionCacheCallback;
import oracle.jdbc.pool.OraclePooledConnection;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.BfileDBAccess;
import oracle.sql.BlobDBAccess;
import oracle.sql.CLOB;
import oracle.sql.ClobDBAccess;
import oracle.sql.CustomDatum;
import oracle.sql.Datum;
import oracle.sql.StructDescriptor;

/**
 * Connection of the stand-in driver. JDBC calls go to the served driver's connection; statements
 * come back as OracleStatement, OraclePreparedStatement or OracleCallableStatement over the served
 * driver's statements; metadata reports product "Oracle" and the version set by OracleDriver.
 * The driver-internal members keep small local state, map onto JDBC where they can, and
 * otherwise throw SQLFeatureNotSupportedException (or return a neutral value where the signature
 * allows no SQLException). The no-argument constructor (used by the agent's wrappers, which
 * delegate themselves) leaves no target: JDBC calls on such an instance throw SQLException.
 */
public class OracleConnection implements oracle.jdbc.internal.OracleConnection {
	private Connection target;
	private String url;
	private final Map<Object, Object> clientData = new HashMap<Object, Object>();
	private final Map<Object, Object> descriptors = new HashMap<Object, Object>();
	private final Map<String, String> appContext = new HashMap<String, String>();
	private String clientIdentifier;
	private Map javaObjectTypeMap = new HashMap();
	private boolean defaultFixedString;
	private boolean abandonedTimeoutEnabled;
	private byte[] fdo;
	private long startTime = System.currentTimeMillis();
	private int txnMode;

	public OracleConnection() {
	}

	OracleConnection(Connection target, String url) {
		this.target = target;
		this.url = url;
	}

	private Connection t() throws SQLException {
		if (target == null) throw new SQLException("stand-in connection has no underlying connection");
		return target;
	}

	private Connection ci() throws java.sql.SQLClientInfoException {
		if (target == null) throw new java.sql.SQLClientInfoException("stand-in connection has no underlying connection", null);
		return target;
	}

	private static SQLException unsupported(String what) {
		return new SQLFeatureNotSupportedException(what + " has no counterpart in the served driver");
	}

	// ---- java.sql.Connection: statements wrapped, metadata adjusted, the rest passed on ----

	public Statement createStatement() throws SQLException { return new OracleStatement(t().createStatement(), this); }
	public Statement createStatement(int a0, int a1) throws SQLException { return new OracleStatement(t().createStatement(a0, a1), this); }
	public Statement createStatement(int a0, int a1, int a2) throws SQLException { return new OracleStatement(t().createStatement(a0, a1, a2), this); }
	public PreparedStatement prepareStatement(String a0) throws SQLException { return new OraclePreparedStatement(t().prepareStatement(a0), this); }
	public PreparedStatement prepareStatement(String a0, int a1) throws SQLException { return new OraclePreparedStatement(t().prepareStatement(a0, a1), this); }
	public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException { return new OraclePreparedStatement(t().prepareStatement(a0, a1), this); }
	public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException { return new OraclePreparedStatement(t().prepareStatement(a0, a1), this); }
	public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException { return new OraclePreparedStatement(t().prepareStatement(a0, a1, a2), this); }
	public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException { return new OraclePreparedStatement(t().prepareStatement(a0, a1, a2, a3), this); }
	public CallableStatement prepareCall(String a0) throws SQLException { return new OracleCallableStatement(t().prepareCall(a0), this); }
	public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException { return new OracleCallableStatement(t().prepareCall(a0, a1, a2), this); }
	public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException { return new OracleCallableStatement(t().prepareCall(a0, a1, a2, a3), this); }

	public void close() throws SQLException { if (target != null) target.close(); }
	public boolean isClosed() throws SQLException { return target == null || target.isClosed(); }
	public <T> T unwrap(Class<T> iface) throws SQLException { return iface.isInstance(this) ? iface.cast(this) : t().unwrap(iface); }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this) || t().isWrapperFor(iface); }

	/**
	 * Only the product name, the driver version, getURL and getConnection are overridden here.
	 * Every other metadata call, such as getDatabaseProductVersion or getDatabaseMajorVersion, is
	 * answered by the served driver (an in-memory H2 database by default), whereas Oracle's driver
	 * reports the Oracle server. getDriverVersion gives just "major.minor", for example "10.2",
	 * where Oracle's driver gives a longer dotted version string.
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		final DatabaseMetaData md = t().getMetaData();
		final int[] v = OracleDriver.version();
		return (DatabaseMetaData) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(), new Class[] { DatabaseMetaData.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				String n = m.getName();
				if (n.equals("getDatabaseProductName")) return "Oracle";
				if (n.equals("getDriverMajorVersion")) return v[0];
				if (n.equals("getDriverMinorVersion")) return v[1];
				if (n.equals("getDriverVersion")) return v[0] + "." + v[1];
				if (n.equals("getURL")) return url;
				if (n.equals("getConnection")) return OracleConnection.this;
				try {
					return m.invoke(md, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}

	public boolean getAutoCommit() throws java.sql.SQLException { return t().getAutoCommit(); }
	public boolean isReadOnly() throws java.sql.SQLException { return t().isReadOnly(); }
	public boolean isValid(int a0) throws java.sql.SQLException { return t().isValid(a0); }
	public int getHoldability() throws java.sql.SQLException { return t().getHoldability(); }
	public int getNetworkTimeout() throws java.sql.SQLException { return t().getNetworkTimeout(); }
	public int getTransactionIsolation() throws java.sql.SQLException { return t().getTransactionIsolation(); }
	public String getCatalog() throws java.sql.SQLException { return t().getCatalog(); }
	public String getClientInfo(String a0) throws java.sql.SQLException { return t().getClientInfo(a0); }
	public String getSchema() throws java.sql.SQLException { return t().getSchema(); }
	public String nativeSQL(String a0) throws java.sql.SQLException { return t().nativeSQL(a0); }
	public java.sql.Array createArrayOf(String a0, Object[] a1) throws java.sql.SQLException { return t().createArrayOf(a0, a1); }
	public java.sql.Blob createBlob() throws java.sql.SQLException { return t().createBlob(); }
	public java.sql.Clob createClob() throws java.sql.SQLException { return t().createClob(); }
	public java.sql.NClob createNClob() throws java.sql.SQLException { return t().createNClob(); }
	public java.sql.SQLWarning getWarnings() throws java.sql.SQLException { return t().getWarnings(); }
	public java.sql.SQLXML createSQLXML() throws java.sql.SQLException { return t().createSQLXML(); }
	public java.sql.Savepoint setSavepoint() throws java.sql.SQLException { return t().setSavepoint(); }
	public java.sql.Savepoint setSavepoint(String a0) throws java.sql.SQLException { return t().setSavepoint(a0); }
	public java.sql.Struct createStruct(String a0, Object[] a1) throws java.sql.SQLException { return t().createStruct(a0, a1); }
	public java.util.Map<String, Class<?>> getTypeMap() throws java.sql.SQLException { return t().getTypeMap(); }
	public java.util.Properties getClientInfo() throws java.sql.SQLException { return t().getClientInfo(); }
	public void abort(java.util.concurrent.Executor a0) throws java.sql.SQLException { t().abort(a0); }
	public void clearWarnings() throws java.sql.SQLException { t().clearWarnings(); }
	public void commit() throws java.sql.SQLException { t().commit(); }
	public void releaseSavepoint(java.sql.Savepoint a0) throws java.sql.SQLException { t().releaseSavepoint(a0); }
	public void rollback() throws java.sql.SQLException { t().rollback(); }
	public void rollback(java.sql.Savepoint a0) throws java.sql.SQLException { t().rollback(a0); }
	public void setAutoCommit(boolean a0) throws java.sql.SQLException { t().setAutoCommit(a0); }
	public void setCatalog(String a0) throws java.sql.SQLException { t().setCatalog(a0); }
	public void setClientInfo(String a0, String a1) throws java.sql.SQLClientInfoException { ci().setClientInfo(a0, a1); }
	public void setClientInfo(java.util.Properties a0) throws java.sql.SQLClientInfoException { ci().setClientInfo(a0); }
	public void setHoldability(int a0) throws java.sql.SQLException { t().setHoldability(a0); }
	public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws java.sql.SQLException { t().setNetworkTimeout(a0, a1); }
	public void setReadOnly(boolean a0) throws java.sql.SQLException { t().setReadOnly(a0); }
	public void setSchema(String a0) throws java.sql.SQLException { t().setSchema(a0); }
	public void setTransactionIsolation(int a0) throws java.sql.SQLException { t().setTransactionIsolation(a0); }
	public void setTypeMap(java.util.Map<String, Class<?>> a0) throws java.sql.SQLException { t().setTypeMap(a0); }

	// ---- driver-internal members the agent's wrappers forward ----

	public void abort() throws SQLException { close(); }
	public void closeInternal(boolean flag) throws SQLException { close(); }
	public void cancel() throws SQLException { throw unsupported("cancel"); }
	public String getURL() throws SQLException { return url; }
	/**
	 * The user name and the product version below are read from the served driver's metadata, so
	 * they describe that database, not an Oracle server.
	 */
	public String getUserName() throws SQLException { return t().getMetaData().getUserName(); }
	public String getDatabaseProductVersion() throws SQLException { return t().getMetaData().getDatabaseProductVersion(); }
	/** Built from the stand-in version, e.g. "10.2" gives 10200. */
	public short getVersionNumber() throws SQLException { int[] v = OracleDriver.version(); return (short) (v[0] * 1000 + v[1] * 100); }
	/**
	 * This is always "thin", whereas Oracle's driver reports the protocol actually in use, such as
	 * "oci" for an OCI connection.
	 */
	public String getProtocolType() { return "thin"; }
	public oracle.jdbc.OracleConnection getWrapper() { return this; }
	public oracle.jdbc.internal.OracleConnection getPhysicalConnection() { return this; }
	public oracle.jdbc.internal.OracleConnection physicalConnectionWithin() { return this; }
	public Connection getLogicalConnection(OraclePooledConnection pc, boolean flag) throws SQLException { throw unsupported("getLogicalConnection"); }
	public void getPropertyForPooledConnection(OraclePooledConnection pc) throws SQLException { throw unsupported("getPropertyForPooledConnection"); }
	public Class classForNameAndSchema(String className, String schema) throws ClassNotFoundException { return Class.forName(className); }
	public XAResource getXAResource() throws SQLException { throw unsupported("getXAResource"); }
	public oracle.jdbc.internal.OracleStatement refCursorCursorToStatement(int cursor) throws SQLException { throw unsupported("refCursorCursorToStatement"); }
	public boolean isStatementCacheInitialized() { return false; }
	/**
	 * This is always false, whereas Oracle's driver follows the V8Compatible connection property.
	 */
	public boolean isV8Compatible() throws SQLException { return false; }

	// client data, identifier and application context: kept on this connection
	public Object getClientData(Object key) { return clientData.get(key); }
	public Object setClientData(Object key, Object value) { return clientData.put(key, value); }
	public Object removeClientData(Object key) { return clientData.remove(key); }
	public void setClientIdentifier(String id) throws SQLException { clientIdentifier = id; }
	public void clearClientIdentifier(String id) throws SQLException { if (id != null && id.equals(clientIdentifier)) clientIdentifier = null; }
	public void setApplicationContext(String ns, String attr, String value) throws SQLException { appContext.put(ns + "." + attr, value); }
	public void clearAllApplicationContext(String ns) throws SQLException { for (Iterator<String> k = appContext.keySet().iterator(); k.hasNext();) if (k.next().startsWith(ns + ".")) k.remove(); }

	// settings kept on this connection
	public boolean getDefaultFixedString() { return defaultFixedString; }
	public void setDefaultFixedString(boolean flag) { defaultFixedString = flag; }
	public Map getJavaObjectTypeMap() { return javaObjectTypeMap; }
	public void setJavaObjectTypeMap(Map map) { javaObjectTypeMap = map; }
	public byte[] getFDO(boolean create) throws SQLException { return fdo; }
	public void setFDO(byte[] bytes) throws SQLException { fdo = bytes; }
	public long getStartTime() throws SQLException { return startTime; }
	public void setStartTime(long time) throws SQLException { startTime = time; }
	public int getTxnMode() { return txnMode; }
	public void setTxnMode(int mode) { txnMode = mode; }
	public void setAbandonedTimeoutEnabled(boolean flag) throws SQLException { abandonedTimeoutEnabled = flag; }
	public int getConnectionCacheCallbackFlag() throws SQLException { return 0; }
	public OracleConnectionCacheCallback getConnectionCacheCallbackObj() throws SQLException { return null; }
	public Object getConnectionCacheCallbackPrivObj() throws SQLException { return null; }

	// type descriptor cache: a map keyed by name or by the bytes' content
	public Object getDescriptor(String name) { return descriptors.get(name); }
	public Object getDescriptor(byte[] oid) { return descriptors.get(ByteBuffer.wrap(oid)); }
	public void putDescriptor(String name, Object desc) throws SQLException { descriptors.put(name, desc); }
	public void putDescriptor(byte[] oid, Object desc) throws SQLException { descriptors.put(ByteBuffer.wrap(oid.clone()), desc); }
	public void removeDescriptor(String name) { descriptors.remove(name); }
	public void removeAllDescriptor() { descriptors.clear(); }
	public int numberOfDescriptorCacheEntries() { return descriptors.size(); }
	public Enumeration descriptorCacheKeys() { return Collections.enumeration(descriptors.keySet()); }
	public boolean isDescriptorSharable(oracle.jdbc.internal.OracleConnection other) throws SQLException { return other == this; }

	// character data: the stand-in treats CHAR and NCHAR data as UTF-8; it has no character set ids
	public int CHARBytesToJavaChars(byte[] b, int n, char[] c) throws SQLException { return decode(b, n, c); }
	public int NCHARBytesToJavaChars(byte[] b, int n, char[] c) throws SQLException { return decode(b, n, c); }
	public int javaCharsToCHARBytes(char[] c, int n, byte[] b) throws SQLException { return encode(c, n, b); }
	public int javaCharsToNCHARBytes(char[] c, int n, byte[] b) throws SQLException { return encode(c, n, b); }
	public boolean IsNCharFixedWith() { return false; }
	/**
	 * The id is ignored and the answer is always true, whereas Oracle's driver answers according
	 * to the character set the id names.
	 */
	public boolean isCharSetMultibyte(short id) { return true; }
	public boolean getBigEndian() throws SQLException { return true; }
	public int getC2SNlsRatio() { return 1; }
	public int getMaxCharSize() throws SQLException { return 4; }
	public int getMaxCharbyteSize() { return 4; }
	public int getMaxNCharbyteSize() { return 4; }
	public short getDriverCharSet() { return 0; }
	public short getNCharSet() { return 0; }
	public short getDbCsId() throws SQLException { throw unsupported("getDbCsId"); }
	public short getJdbcCsId() throws SQLException { throw unsupported("getJdbcCsId"); }
	public short getStructAttrNCsId() throws SQLException { throw unsupported("getStructAttrNCsId"); }

	private static int decode(byte[] b, int n, char[] c) {
		String s = new String(b, 0, n, StandardCharsets.UTF_8);
		s.getChars(0, s.length(), c, 0);
		return s.length();
	}

	private static int encode(char[] c, int n, byte[] b) {
		byte[] e = new String(c, 0, n).getBytes(StandardCharsets.UTF_8);
		System.arraycopy(e, 0, b, 0, e.length);
		return e.length;
	}

	// no counterpart in the served driver
	public int getHeapAllocSize() throws SQLException { throw unsupported("getHeapAllocSize"); }
	public int getOCIEnvHeapAllocSize() throws SQLException { throw unsupported("getOCIEnvHeapAllocSize"); }
	public Properties getOCIHandles() throws SQLException { throw unsupported("getOCIHandles"); }
	public int getHeartbeatNoChangeCount() throws SQLException { throw unsupported("getHeartbeatNoChangeCount"); }
	public Properties getServerSessionInfo() throws SQLException { throw unsupported("getServerSessionInfo"); }
	public Properties getDBAccessProperties() throws SQLException { throw unsupported("getDBAccessProperties"); }
	public long getTdoCState(String schema, String type) throws SQLException { throw unsupported("getTdoCState"); }
	public void getForm(OracleTypeADT adt, OracleTypeCLOB clob, int index) throws SQLException { throw unsupported("getForm"); }
	public BFILE createBfile(byte[] locator) throws SQLException { throw unsupported("createBfile"); }
	public BLOB createBlob(byte[] locator) throws SQLException { throw unsupported("createBlob(byte[])"); }
	public CLOB createClob(byte[] locator) throws SQLException { throw unsupported("createClob(byte[])"); }
	public CLOB createClob(byte[] locator, short form) throws SQLException { throw unsupported("createClob(byte[],short)"); }
	public BfileDBAccess createBfileDBAccess() throws SQLException { throw unsupported("createBfileDBAccess"); }
	public BlobDBAccess createBlobDBAccess() throws SQLException { throw unsupported("createBlobDBAccess"); }
	public ClobDBAccess createClobDBAccess() throws SQLException { throw unsupported("createClobDBAccess"); }
	public Datum toDatum(CustomDatum value) throws SQLException { throw unsupported("toDatum"); }
	public ResultSet newArrayDataResultSet(Datum[] data, long index, int count, Map map) throws SQLException { throw unsupported("newArrayDataResultSet"); }
	public ResultSet newArrayDataResultSet(ARRAY array, long index, int count, Map map) throws SQLException { throw unsupported("newArrayDataResultSet"); }
	public ResultSet newArrayLocatorResultSet(ArrayDescriptor desc, byte[] locator, long index, int count, Map map) throws SQLException { throw unsupported("newArrayLocatorResultSet"); }
	public ResultSetMetaData newStructMetaData(StructDescriptor desc) throws SQLException { throw unsupported("newStructMetaData"); }
}
