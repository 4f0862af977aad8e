/*
 * Reads and changes the agent's configuration properties on request. The payload holds a 4-byte
 * mode at offset 0, a 4-byte group size at offset 4, and from offset 8 a string listing the items.
 * The mode picks the action: 1 reads keys, 2 sets key=value pairs, 3 reads numbered keys, and 4
 * saves a group. The reply is the resulting properties joined with "^", or the error text when
 * anything is thrown. executeDebug is a variant where mode 1 also expands one pattern key and
 * every other mode sets values.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

public class AgentConfigControl extends AgentCommand {
	public static final String NAME = "AgentConfigControl";

	public AgentConfigControl() {
		super(NAME);
	}

	public void handle(BufferedInputStream dis, BufferedOutputStream dos, int payloadSize) throws IOException {
		byte[] respBuff = null;

		int nMode = -1;
		String groupName = null;
		String keyName = null;
		Properties targetProperty = new Properties();
		Properties changedProperties = new Properties();
		boolean existLicense = false;

		try {
			// Fills the inherited payload field that the offsets below index into.
			super.readPayload(dis, dos, payloadSize);

			int currentOffSet = 0;

			nMode = ByteUtil.readInt(payload);
			currentOffSet = currentOffSet + 4;

			int nGroupSize = ByteUtil.readIntAt(payload, currentOffSet);
			currentOffSet = currentOffSet + 4;

			String reqConfigItemList = ByteUtil.readString(payload, currentOffSet);
			// Requests whose list begins with a license key set this flag, and after a mode 2 save
			// it makes the agent send its common protocol message.
			if (reqConfigItemList.startsWith("agent.license") || reqConfigItemList.startsWith(" agent.lite.license"))
				existLicense = true;

			// This is the shared Config.configProperty object itself, so mode 2 puts change the
			// running configuration before anything is saved.
			Properties agentProperty = Config.configProperty;
			
			StringTokenizer st = null;
            String key = null;
            String val = null;
            String oldVal = null;
			
			switch (nMode) {
			case 1: /* read the requested keys */
				// Keys are separated by "^", and keys with no value are left out of the reply. For
				// "a^b" with only a set, the reply holds just a.
				st = new StringTokenizer(reqConfigItemList, "^");
				while (st.hasMoreElements()) {
					key = (String) st.nextElement();
					if (key != null) {
						val = (String) agentProperty.get(key);
						if (val != null) {
							targetProperty.put(key, val);
						}
					}
				}
				respBuff = Util.propertiesToString(targetProperty, "^").getBytes();
				break;
			case 2: /* set key=value pairs and save the changed ones */
				st = new StringTokenizer(reqConfigItemList, "^");
				while (st.hasMoreElements()) {
					String element = (String) st.nextElement();
					// Splits the pair on "=". "k=" gives an empty value, and for "k=x=y" only x is
					// taken as the value.
					StringTokenizer subSt = new StringTokenizer(element, "=");
					key = (String) subSt.nextElement();
					if (subSt.hasMoreElements()) {
						val = (String) subSt.nextElement();
					} else {
						val = "";
					}
					
					oldVal = (String) agentProperty.get(key);

					agentProperty.put(key, val);
					
					// A key that was absent (oldVal null) or whose value differs is recorded, so
					// only real changes are written to the saved file.
					if (!val.equals(oldVal)) {
						changedProperties.put(key, val);
					}
					
					if (key != null) {
						// Reads back the stored value so the reply echoes every key that was set.
						val = (String) agentProperty.get(key);
						if (val != null) {
							targetProperty.put(key, val);
						}
					}
				}

				// Saving happens only when something changed, but the reload always runs so the
				// agent picks up the in-memory puts.
				if (changedProperties.size() > 0) {
					Config.saveConfigProperties(changedProperties);
				}

				Config.reloadConfig();

				if (existLicense)
					MainServer.commonMonitorThread.sendCommonProtocol();

				respBuff = Util.propertiesToString(targetProperty, "^").getBytes();
				break;
			case 3: // numbered keys: prefix1, prefix2, ... up to the first empty one
				String pattern = reqConfigItemList;
				// Collects prefix1, prefix2, … and stops at the first missing or empty value, with
				// at most 100 keys. For pattern "p" with p1 and p2 set and p3 empty, the reply
				// holds p1 and p2.
				for (int idx = 1; idx <= 100; ++idx) {
					key = pattern + idx;
					val = agentProperty.getProperty(key);
					if (StringUtil.isEmpty(val))break;
					targetProperty.put(key, val);
				}
				respBuff = Util.propertiesToString(targetProperty, "^").getBytes();
				break;
			case 4:
				ArrayList<Properties> saveDatas = new ArrayList<Properties>();
				// With pairs present, the group name is the first key minus its last character.
				// For example, "host1=a^host2=b" gives group "host", and each pair is saved as its
				// own Properties in list order.
				if (reqConfigItemList.indexOf("=") != -1) {
					// group name from the first key, with the key list
					st = new StringTokenizer(reqConfigItemList, "^");
					int size = 0;
					while (st.hasMoreElements()) {
						String element = (String) st.nextElement();
						StringTokenizer subSt = new StringTokenizer(element, "=");
						key = (String) subSt.nextElement();
						if (size == 0) {
							/* groupName */
							groupName = key.substring(0, key.length() - 1);
						}
						++size;

						if (subSt.hasMoreElements()) {
							val = (String) subSt.nextElement();
						} else {
							val = "";
						}
						Properties saveData = new Properties();
						saveData.put(key, val);
						saveDatas.add(saveData);

						targetProperty.put(key,val);
					}
					Config.saveConfigGroupProperties(groupName,saveDatas);
				} else {
					// group name only, empty list
					groupName = reqConfigItemList;
					targetProperty.put(groupName, "");
					Config.saveConfigGroupProperties(groupName, saveDatas);
				}
				respBuff = Util.propertiesToString(targetProperty, "^").getBytes();
				break;
			default:
				// Unknown modes still get a reply, just an empty one.
				respBuff = new byte[0];
				break;
			}
		} catch (Throwable e) {
			String msg = e.getMessage() != null ? e.getMessage() : e.toString();
			Logger.warn(msg);
			respBuff = msg.getBytes();
		}

		byte[] sendData = new byte[respBuff.length];
		System.arraycopy(respBuff, 0, sendData, 0, respBuff.length);

		super.writeResponse(dos, sendData);
	}

	/**
	 * Parses the same payload as handle. In mode 1 the key "trace.frontend.monitoring.uri.pattern"
	 * expands into its numbered keys up to the first empty one, as in mode 3. Any mode other than
	 * 1 performs the set-and-save path.
	 */
	public void executeDebug(BufferedInputStream dis, BufferedOutputStream dos, int payloadSize) throws IOException {
		byte[] respBuff = null;

		int nMode = -1;
		String groupName = null;
		String keyName = null;
		Properties targetProperty = new Properties();
		Properties changedProperties = new Properties();
		boolean existLicense = false;

		try {
			super.readPayload(dis, dos, payloadSize);

			int currentOffSet = 0;

			nMode = ByteUtil.readInt(payload);
			currentOffSet = currentOffSet + 4;

			int nGroupSize = ByteUtil.readIntAt(payload, currentOffSet);
			currentOffSet = currentOffSet + 4;

			String reqConfigItemList = ByteUtil.readString(payload, currentOffSet);
			if (reqConfigItemList.startsWith("agent.license") || reqConfigItemList.startsWith(" agent.lite.license"))
				existLicense = true;

			Properties agentProperty = Config.configProperty;

			switch (nMode) {
			case 1: /* read the requested keys */
				StringTokenizer st = new StringTokenizer(reqConfigItemList, "^");
				String key = null;
				String val = null;
				while (st.hasMoreElements()) {
					key = (String) st.nextElement();
					if ("trace.frontend.monitoring.uri.pattern".equals(key)) {
						String pattern = key;
						for (int idx = 1; idx <= 100; ++idx) {
							key = pattern + idx;
							val = agentProperty.getProperty(key);
							if (StringUtil.isEmpty(val))
								break;
							
							targetProperty.put(key, val);
						}
					}else {
						if (key != null) {
							val = (String) agentProperty.get(key);
							if (val != null) {
								targetProperty.put(key, val);
							}
						}
					}
				}
				respBuff = Util.propertiesToString(targetProperty, "^").getBytes();
				break;
			default: /* set key=value pairs and save the changed ones */
				System.out.println("reqConfigItemList222=" + reqConfigItemList);
				st = new StringTokenizer(reqConfigItemList, "^");
				while (st.hasMoreElements()) {
					String element = (String) st.nextElement();
					StringTokenizer subSt = new StringTokenizer(element, "=");
					key = (String) subSt.nextElement();
					if (subSt.hasMoreElements()) {
						val = (String) subSt.nextElement();
					} else {
						val = "";
					}

					String oldVal = (String) agentProperty.get(key);

					agentProperty.put(key, val);

					if (!val.equals(oldVal)) {
						changedProperties.put(key, val);
					}

					if (key != null) {
						val = (String) agentProperty.get(key);
						if (val != null) {
							targetProperty.put(key, val);
						}
					}
				}

				if (changedProperties.size() > 0) {
					Config.saveConfigProperties(changedProperties);
				}

				Config.reloadConfig();
				if (existLicense)
					MainServer.commonMonitorThread.sendCommonProtocol();

				respBuff = Util.propertiesToString(targetProperty, "^").getBytes();
				break;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			respBuff = (e.getMessage() != null ? e.getMessage() : e.toString()).getBytes();
		}

		byte[] sendData = new byte[respBuff.length];
		System.arraycopy(respBuff, 0, sendData, 0, respBuff.length);

		super.writeResponse(dos, sendData);
	}
}
