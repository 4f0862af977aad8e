/*
 * Entry point that starts tracing one servlet call from its ExecutionInfo.
 */
package com.quavilix.j2ee.agent.proxy;

import com.quavilix.j2ee.agent.entity.ExecutionInfo;

public interface QuavilixIHttpTrace {
	public int traceBeginServlet(ExecutionInfo excute);
}
