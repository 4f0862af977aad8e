/*
 * Renders the item table as an HTML list, optionally inserting one row first, and answers POST
 * exactly as GET. A request passes the sleep and fail checks, writes the opening markup, gets a
 * connection from connect, inserts, then selects, and writes one escaped entry per row.
 */
package example;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds an item (parameter name) and lists the items, as an HTML page. Parameters: ds=jndi takes
 * the connection from the JNDI DataSource, ds=pool from the DBCP pool, anything else from
 * DriverManager; open leaves the connection open (not closed); sleep=ms holds the
 * request that long first; fail makes it throw.
 */
public class SqlServlet extends HttpServlet {

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		if (req.getParameter("sleep") != null) {
			try {
				// A non-numeric sleep value makes parseLong throw NumberFormatException, and a
				// negative one makes Thread.sleep throw IllegalArgumentException; neither is
				// caught here.
				Thread.sleep(Long.parseLong(req.getParameter("sleep")));
			} catch (InterruptedException e) {
				throw new ServletException(e);
			}
		}
		if (req.getParameter("fail") != null) {
			throw new ServletException("asked to fail");
		}
		res.setContentType("text/html");
		PrintWriter out = res.getWriter();
		out.println("<html><head><title>items</title></head><body><ul>");
		try {
			Connection c = connect(req.getParameter("ds"));
			try {
				String name = req.getParameter("name");
				if (name != null) {
					// The insert runs before the select, so the page already lists the new row;
					// the name is bound as a parameter rather than spliced into the SQL.
					try (PreparedStatement ps = c.prepareStatement("insert into item(name) values (?)")) {
						ps.setString(1, name);
						ps.executeUpdate();
					}
				}
				try (PreparedStatement ps = c.prepareStatement("select id, name from item order by id");
						ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						// Names come from request parameters, so they are escaped; a null name
						// gives null, which the concatenation prints as "null".
						out.println("<li>" + rs.getInt(1) + " " + escape(rs.getString(2)) + "</li>");
					}
				}
			} finally {
				// Only the presence of the parameter counts, so an empty "open=" also leaves the
				// connection open.
				if (req.getParameter("open") == null) {
					c.close();
				}
			}
		} catch (SQLException | NamingException e) {
			// After this the closing markup is not written, although the opening markup already
			// went to the writer.
			throw new ServletException(e);
		}
		out.println("</ul></body></html>");
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}

	private static String escape(String s) {
		if (s == null) {
			return null;
		}
		// The ampersand must be replaced first; otherwise "<" would become "&lt;" and then
		// "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	private Connection connect(String ds) throws SQLException, NamingException {
		if ("jndi".equals(ds) || "pool".equals(ds)) {
			// With ds=jndi the lookup is java:comp/env/jdbc/example, and with ds=pool it is
			// java:comp/env/jdbc/pool; a missing or other value goes to DriverManager.
			String name = "jndi".equals(ds) ? "example" : "pool";
			return ((javax.sql.DataSource) new InitialContext().lookup("java:comp/env/jdbc/" + name)).getConnection();
		}
		return DriverManager.getConnection(ExampleHost.DB_URL);
	}
}
