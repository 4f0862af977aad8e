/*
 * Subclasses JmxPacketBuilder, adding and overriding no members at all.
 */
package com.dalrimex.j2ee.agent.management;

import com.dalrimex.j2ee.agent.hook.JmxPacketBuilder;

public class ManagementInfoExtension extends JmxPacketBuilder {
	
}
