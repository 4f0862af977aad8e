/*
 * Drives a set of small calls: a servlet request handled by HostMain itself through proxy request
 * and response objects, then plain methods on four helper classes, printing each result. main
 * waits args[0] ms before the first round, repeats the calls args[1] times with 500 ms between
 * rounds, and then exits.
 */
package host;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A small host for the instrumentation jobs: after args[0] ms it makes a servlet request, calls a
 * session bean, a daemon job and an application service, args[1] rounds (default 1) every 500 ms,
 * printing what each answers.
 */
public class HostMain extends HttpServlet {

	/**
	 * Reached through HttpServlet.service because the proxy request answers GET; the text goes
	 * into the caller's StringWriter.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
		res.getWriter().print("hello " + req.getRequestURI());
	}

	/** Calls service() with a minimal request for the URI and returns what the servlet wrote. */
	static String request(final String uri) throws Exception {
		final StringWriter out = new StringWriter();
		InvocationHandler h = new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] a) {
				String n = m.getName();
				Class<?> r = m.getReturnType();
				// Only the methods the request path needs return real values. Every other call
				// gets 0, 0L, false or null by return type, because a proxy returning null for a
				// primitive return type would throw.
				if (n.equals("getMethod")) return "GET";
				if (n.equals("getRequestURI")) return uri;
				if (n.equals("getRequestURL")) return new StringBuffer("http://localhost" + uri);
				if (n.equals("getProtocol")) return "HTTP/1.1";
				if (n.equals("getRemoteAddr") || n.equals("getServerName")) return "127.0.0.1";
				// getWriter on the response proxy hands back a writer over out, so the servlet's
				// output is captured and returned.
				if (n.equals("getWriter")) return new PrintWriter(out, true);
				return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : r == boolean.class ? (Object) false : null;
			}
		};
		ClassLoader cl = HostMain.class.getClassLoader();
		new HostMain().service((ServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] { HttpServletRequest.class }, h),
				(ServletResponse) Proxy.newProxyInstance(cl, new Class<?>[] { HttpServletResponse.class }, h));
		return out.toString();
	}

	public static void main(String[] args) throws Exception {
		// args[0] is required; with no arguments this line throws.
		Thread.sleep(Long.parseLong(args[0]));
		int rounds = args.length > 1 ? Integer.parseInt(args[1]) : 1;
		for (int i = 0; i < rounds; i++) {
			System.out.println("servlet " + request("/hello"));
			System.out.println("bean " + new OrderBean().placeOrder("book", 2));
			// With the values here, runBatch(3) adds 0+1+2 and prints daemon 3, the price line
			// prints 8 90, and ship prints 10.
			System.out.println("daemon " + new NightlyJob().runBatch(3));
			System.out.println("price " + new PriceService().price("book", 2) + " " + new PriceService().discount(10));
			System.out.println("ship " + new Shipper().ship("book", "home", 2));
			Thread.sleep(500);
		}
		System.exit(0);
	}
}

/** The business interface of a session bean (instrument.ejb.session.class.interface.name). */
interface OrderService {
	String placeOrder(String item, int count);
}

class OrderBean implements OrderService {
	public String placeOrder(String item, int count) {
		return count + " x " + item;
	}
}

class NightlyJob {
	/**
	 * Sums 0 to size-1: size 3 gives 3, and a zero or negative size gives 0.
	 */
	public int runBatch(int size) {
		int done = 0;
		for (int i = 0; i < size; i++) {
			done += i;
		}
		return done;
	}
}

class PriceService {
	public int price(String item, int count) {
		return item.length() * count;
	}

	public int discount(int percent) {
		return 100 - percent;
	}
}

class Shipper {
	public int ship(String item, String where, int count) {
		return item.length() + where.length() + count;
	}
}
