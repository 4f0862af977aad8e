/*
 * Times a JDBC session against a thin-driver URL built from the command-line arguments, first the
 * connect and then three tests on one connection. Test #1 runs a row-limited select with the given
 * fetch size and reports each pause seen while iterating rows. Test #2 re-executes that prepared
 * statement ten times, and test #3 does the same with a minimal query. Each step prints a
 * bracketed timestamp and elapsed milliseconds, and any exception ends the run with its message
 * and stack trace before the finally block closes resources.
 */
package com.dalrimex.diagnostics;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

public class JdbcFetchBenchmark {
	public static SimpleDateFormat timestampFormat = new SimpleDateFormat("[yyyy-MM-dd,HH:mm:ss]");

	public static void runJdbcFetchTest(String[] args) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		int rows = 0;
		
		long tickStart = 0;
		String url = "jdbc:oracle:thin:@";
		
		String user = null, pw = null;
		String testSql;
		int fetchSize = 10;	//default 10
		int maxFetchRows = 1000;	//default 1000

		// Exactly five arguments are required, otherwise usage is printed and the JVM exits with
		// -1; args[0] is appended to the URL prefix, so host:port:sid gives
		// jdbc:oracle:thin:@host:port:sid.
		if (args.length != 5) {
			System.out.println("Usage : java -classpath jdbctest.jar;ojdbc14.jar com.dalrimex.test.PhysicalConnectionTest <IP:PORT:SID> <ID> <Password> <fetchSize> <maxFetchRows>");
			System.exit(-1);
		}
		url = url + args[0];
		user = args[1];
		pw = args[2];
		// These parse calls sit outside the try, so a non-numeric value throws
		// NumberFormatException straight out of the method.
		fetchSize = Integer.parseInt(args[3]);
		maxFetchRows = Integer.parseInt(args[4]);

		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
			Properties props = new Properties();
			props.put("user", user);
			props.put("password", pw);
			tickStart = System.currentTimeMillis();
			conn = DriverManager.getConnection(url, props);
			// maxFetchRows is concatenated into the SQL, so 1000 gives select * from test where
			// rownum <=1000.
			testSql = "select * from test where rownum <=" + maxFetchRows;
			System.out.println(timestamp() + 
				" Database Connect End : " + elapsedSince(tickStart) + "ms");
			System.out.println(timestamp() + " ----------------------------------------------------------------");
			System.out.println(timestamp() + " TEST #1 : Execute TEST SQL : " + testSql);
			rows = 0;
			tickStart = System.currentTimeMillis();
			System.out.println(timestamp() + " SQL PreparedStatement start");
			pstmt = conn.prepareStatement(testSql);
			System.out.println(timestamp() + " Default FetchSize=" + pstmt.getFetchSize());
			System.out.println(timestamp() + " setFetchSize=" + fetchSize);
			pstmt.setFetchSize(fetchSize);
			System.out.println(timestamp() + " SQL PreparedStatement End : " + elapsedSince(tickStart) + "ms");
			
			tickStart = System.currentTimeMillis();
			System.out.println(timestamp() + " SQL Execute Start");
			rset = pstmt.executeQuery();
			System.out.println(timestamp() + " SQL Execute End : " + elapsedSince(tickStart) + "ms");

			tickStart = System.currentTimeMillis();
			System.out.println(timestamp() + " Fetch Start");
			// fetchTimeTick is reset after every row, so fetchTime covers only the latest next()
			// call, at millisecond resolution; rowsBak keeps the row count at the previous slow
			// call, so delays at rows 1 and 11 print rowsGap values of 1 and 10.
			long fetchTimeTick = System.currentTimeMillis();
			int physicalFetch = 0;
			int fetchTime = 0;
			int rowsBak = 0;
			while(rset.next()) {
				rows++;
				fetchTime = (int) (System.currentTimeMillis() -  fetchTimeTick);
				// a measurable delay means the driver went back to the database for more rows
				if (fetchTime > 0) {
					physicalFetch++;
					System.out.println(timestamp() + " Physical Fetch Cnt=" + physicalFetch + ", Fetch Time : " + fetchTime + "ms, rowsGap=" + (rows - rowsBak) + ", rows=" + rows);
					rowsBak = rows;
				}
				fetchTimeTick = System.currentTimeMillis();
			}
			System.out.println(timestamp() + " Fetch End. Fetch Rows=" + rows + ". " + elapsedSince(tickStart) + "ms");
			System.out.println(timestamp() + " ----------------------------------------------------------------");
			// Test #2 prepares once and executes ten times without reading any rows, so each
			// timing covers execution only.
			pstmt.close();
			System.out.println(timestamp() + " TEST #2 : SQL TEST(10 Times) : " + testSql);
			System.out.println(timestamp() + " SQL PreparedStatement start");
			tickStart = System.currentTimeMillis();
			pstmt = conn.prepareStatement(testSql);
			System.out.println(timestamp() + " SQL PreparedStatement End : " + elapsedSince(tickStart) + "ms");
			int cnt = 0;

			for (int i = 0; i < 10; i++) {
				tickStart = System.currentTimeMillis();
				rset = pstmt.executeQuery();
				cnt++;
				System.out.println(timestamp() + " SQL Execute #" + cnt + " " + elapsedSince(tickStart) + "ms");
			}
			pstmt.close();
			testSql = "select * from dual";
			System.out.println(timestamp() + " ----------------------------------------------------------------");
			System.out.println(timestamp() + " TEST #3 : Dummy SQL TEST(10 Times) : " + testSql);
			System.out.println(timestamp() + " SQL PreparedStatement start");
			tickStart = System.currentTimeMillis();
			pstmt = conn.prepareStatement(testSql);
			System.out.println(timestamp() + " SQL PreparedStatement End : " + elapsedSince(tickStart) + "ms");
			cnt = 0;
			for (int i = 0; i < 10; i++) {
				tickStart = System.currentTimeMillis();
				rset = pstmt.executeQuery();
				cnt++;
				System.out.println(timestamp() + " SQL Execute #" + cnt + " " + elapsedSince(tickStart) + "ms");
			}
			// Each close has its own empty catch so one failure does not skip the next; the
			// finally block closes these again and swallows any error.
			try {
				pstmt.close();
			} catch (Exception e) {}
			try {
				rset.close();
			} catch (Exception e) {}
		}
		catch(Exception e) {
			System.out.println(timestamp() + " " + e.getMessage());
			e.printStackTrace();
		}
		finally {
			// conn is null when getConnection failed and rset is null if no query ran; the
			// resulting NullPointerException is swallowed by each empty catch.
			try {
				conn.close();
			} catch (Exception e) {}
			try {
				rset.close();
			} catch (Exception e) {}
			try {
				pstmt.close();
			} catch (Exception e) {}
		}
	}

	private static  long elapsedSince(long timeTick) {
		return System.currentTimeMillis() - timeTick;
	}
	
	private static String timestamp() {
		return timestampFormat.format(Calendar.getInstance().getTime());
	}
}
