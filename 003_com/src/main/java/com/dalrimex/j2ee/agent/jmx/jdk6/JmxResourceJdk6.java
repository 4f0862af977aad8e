/*
 * Inherits all behaviour from JmxResourceJdk5 unchanged and declares no members.
 */
package com.dalrimex.j2ee.agent.jmx.jdk6;

import com.dalrimex.j2ee.agent.jmx.jdk5.JmxResourceJdk5;

public class JmxResourceJdk6 extends JmxResourceJdk5{
	
	
	
}
