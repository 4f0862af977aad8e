/*
 * Adds nothing of its own and inherits all behaviour from JmxResourceJdk5.
 */
package com.dalrimex.j2ee.agent.jmx.jdk7;

import com.dalrimex.j2ee.agent.jmx.jdk5.JmxResourceJdk5;

public class JmxResourceJdk7 extends JmxResourceJdk5{

}
