/*
 * Declares a subclass of JmxPacketBuilder that adds no members.
 */
package com.dalrimex.j2ee.agent.jvm2;

import com.dalrimex.j2ee.agent.hook.JmxPacketBuilder;

public class JvmMonitor extends JmxPacketBuilder{

}
