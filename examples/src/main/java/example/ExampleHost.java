package example;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

/**
 * The example host: a web app on embedded Tomcat 9 with the servlet /sql (SQL over JDBC on an H2
 * database, its connection from the JNDI DataSource java:comp/env/jdbc/example, from the DBCP
 * pool java:comp/env/jdbc/pool or from DriverManager) and the JSP /hello.jsp (sleep=ms holds its
 * request that long).
 *
 * Arguments: the port (default 8080). System properties: example.maxThreads (the connector's
 * request threads); example.pool.oracle=true (the pool's connections come from the Oracle
 * stand-in's driver, the stubs jar on the class path, over this database); example.mate.home and
 * example.mate.config (set: the web app gets the agent's web.xml filter QuavilixMateFilter with
 * these as its init-params quavilix_home and quavilix_config; the agent jar must then be on the
 * class path).
 */
public class ExampleHost {

	static final String DB_URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		try (Connection c = DriverManager.getConnection(DB_URL); Statement st = c.createStatement()) {
			st.execute("create table item(id int auto_increment primary key, name varchar(40))");
		}

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("example-host").toString());
		tomcat.setPort(port);
		if (System.getProperty("example.maxThreads") != null) {
			tomcat.getConnector().setProperty("maxThreads", System.getProperty("example.maxThreads"));
		}
		tomcat.getConnector();
		tomcat.enableNaming();

		String docBase = new File(ExampleHost.class.getResource("/webapp").toURI()).getPath();
		Context ctx = tomcat.addWebapp("", docBase);

		ContextResource ds = new ContextResource();
		ds.setName("jdbc/example");
		ds.setType("org.h2.jdbcx.JdbcDataSource");
		ds.setProperty("factory", "org.h2.jdbcx.JdbcDataSourceFactory");
		ds.setProperty("url", DB_URL);
		ds.setProperty("user", "");
		ds.setProperty("password", "");
		ds.setProperty("description", "example");
		ds.setProperty("loginTimeout", "0");
		ctx.getNamingResources().addResource(ds);

		ContextResource pool = new ContextResource();
		pool.setName("jdbc/pool");
		pool.setType("javax.sql.DataSource");
		pool.setProperty("factory", "org.apache.commons.dbcp.BasicDataSourceFactory");
		if (Boolean.getBoolean("example.pool.oracle")) {
			System.setProperty("oracle.standin.url", System.getProperty("oracle.standin.url", DB_URL));
			pool.setProperty("driverClassName", "oracle.jdbc.driver.OracleDriver");
			pool.setProperty("url", "jdbc:oracle:thin:@localhost:1521:example");
		} else {
			pool.setProperty("driverClassName", "org.h2.Driver");
			pool.setProperty("url", DB_URL);
		}
		ctx.getNamingResources().addResource(pool);

		Tomcat.addServlet(ctx, "sql", new SqlServlet());
		ctx.addServletMappingDecoded("/sql", "sql");

		String mateHome = System.getProperty("example.mate.home");
		if (mateHome != null) {
			FilterDef def = new FilterDef();
			def.setFilterName("quavilix");
			def.setFilterClass("com.dalrimex.j2ee.agent.mate.QuavilixMateFilter");
			def.addInitParameter("quavilix_home", mateHome);
			def.addInitParameter("quavilix_config", System.getProperty("example.mate.config", "agent01.conf"));
			ctx.addFilterDef(def);
			FilterMap map = new FilterMap();
			map.setFilterName("quavilix");
			map.addURLPattern("/*");
			ctx.addFilterMap(map);
		}

		tomcat.start();
		System.out.println("example host listening on " + port);
		tomcat.getServer().await();
	}
}
