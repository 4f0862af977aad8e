package com.quavilix.j2ee.agent.it;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet program: a container's call of HttpServlet.service for one request to /slow, which
 * uses 300 ms of CPU and then waits the given ms; the program ends 5 s later, its trace sent. A
 * second argument names another servlet class to call instead.
 */
public class ServletMain extends HttpServlet {

	protected void service(HttpServletRequest request, HttpServletResponse response) {
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		long start = threads.getCurrentThreadCpuTime();
		while (threads.getCurrentThreadCpuTime() - start < 300000000L) {
			Math.sqrt(start);
		}
		try {
			Thread.sleep(Long.parseLong(request.getParameter("wait")));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws Exception {
		InvocationHandler request = (proxy, method, a) -> {
			switch (method.getName()) {
			case "getParameter":
				return args[0];
			case "getRequestURI":
				return "/slow";
			case "getRequestURL":
				return new StringBuffer("http://localhost/slow");
			case "getHeaderNames":
			case "getParameterNames":
				return Collections.enumeration(Collections.emptyList());
			default:
				Class<?> type = method.getReturnType();
				return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : type == boolean.class ? (Object) false : null;
			}
		};
		ClassLoader loader = ServletMain.class.getClassLoader();
		HttpServlet servlet = args.length > 1 ? (HttpServlet) Class.forName(args[1]).newInstance() : new ServletMain();
		servlet.service((ServletRequest) Proxy.newProxyInstance(loader, new Class<?>[] { HttpServletRequest.class }, request),
				(ServletResponse) Proxy.newProxyInstance(loader, new Class<?>[] { HttpServletResponse.class }, request));
		System.out.println("served");
		Thread.sleep(5000);
		System.exit(0);
	}
}
