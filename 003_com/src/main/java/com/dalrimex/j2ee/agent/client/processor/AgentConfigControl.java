/*
 * Reads and changes agent settings on request. The body holds a command, a length and a text list
 * in which items are split by '^' and key from value by '='. GET and LIST GET read
 * Config.configProperty. SAVE writes the live properties, persists the changed keys and reloads
 * the configuration. GROUP SAVE hands numbered entries to Config.saveConfigGroupProperties. Each
 * reply is the resulting key/value set joined with '^' by Util.propertiesToString, or the
 * exception text on failure.
 */
package com.dalrimex.j2ee.agent.client.processor;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/** Agent Configuration 관련 Class */
public class AgentConfigControl extends PacketProcessor {
	public static final String PROTOCOL_NAME = "AgentConfigControl";

	public AgentConfigControl() {
		super(PROTOCOL_NAME);
	}

	public void process(BufferedInputStream bis, BufferedOutputStream bos, int requestDataSize) throws IOException {
		byte[] bsContents = null;
		byte[] bsProtocol = null;
		int cmd = -1;
		int length = -1;
		String reqConfigItemList = null;
		Properties retProperty = new Properties();
		Properties editProperty = new Properties();
		boolean licenseChanged = false;

		try {
			// After this, inBytes holds the body: command in bytes 0-3, length in bytes 4-7, and
			// the item list from byte 8.
			super.readRequest(bis, bos, requestDataSize);

			int pos = 0;
			cmd = ConvUtil.bytesToInt(inBytes);
			pos += 4;
			length = ConvUtil.bytesToInt(inBytes, pos);
			pos += 4;
			reqConfigItemList = ConvUtil.bytesToString(inBytes, pos);

			// License 키 로 부터 Auto Profiling 이 처리되었는지 여부를 본다.
			if (reqConfigItemList.startsWith("agent.license")
					|| reqConfigItemList.startsWith(" agent.lite.license")) {
				// Only the start of the whole list is checked, so this is set only when a licence
				// key is the first item.
				licenseChanged = true;
			}

			Properties configProperty = Config.configProperty;

			switch (cmd) {
			// Keys that are missing from the live configuration are left out. For example, "a^b"
			// with only a set returns just a.
			case 1: // GET
				StringTokenizer st = new StringTokenizer(reqConfigItemList, "^");
				String key = null;
				String value = null;

				while (st.hasMoreElements()) {
					key = (String) st.nextElement();

					if (key != null) {
						value = (String) configProperty.get(key);
						if (value != null) {
							retProperty.put(key, value);
						}
					}
				}

				bsContents = Util.propertiesToString(retProperty, "^").getBytes();

				break;
			case 2: // SAVE
				st = new StringTokenizer(reqConfigItemList, "^");
				String item = null;
				key = null;
				value = null;
				String oldValue = null;

				while (st.hasMoreElements()) {
					item = (String) st.nextElement();
					StringTokenizer stItem = new StringTokenizer(item, "=");
					// An item with no value is saved as "". StringTokenizer splits on every '=',
					// so "k=x=y" stores only "x", and empty items between two '^' are skipped.
					key = (String) stItem.nextElement();

					if (stItem.hasMoreElements()) {
						value = (String) stItem.nextElement();
					} else {
						value = "";
					}
					oldValue = (String) configProperty.get(key);
					// The live configuration changes at once, whether or not the value differs.
					configProperty.put(key, value);
					// Only real changes go to the file. Re-sending "x=1" when x is already "1"
					// writes nothing but still returns x=1.
					if (!value.equals(oldValue)) {
						editProperty.put(key, value);
					}

					if (key != null) {
						value = (String) configProperty.get(key);
						if (value != null) {
							retProperty.put(key, value);
						}
					}
				}

				// The configuration is reloaded after the save even when nothing changed, and the
				// monitor is notified only after that reload.
				if (editProperty.size() > 0) {
					Config.saveConfigProperties(editProperty);
				}

				/** reload config file */
				Config.reloadConfig();

				/** license key change checking for auto profiling */
				if (licenseChanged) {
					MainServer.commonMonitorThread.sendCommonProtocol();
				}

				bsContents = Util.propertiesToString(retProperty, "^").getBytes();

				break;
			case 3: // LIST GET
				// Here the whole list is one key prefix, not a '^' list.
				key = reqConfigItemList;

				// Returns prefix1, prefix2 and so on up to prefix100, stopping at the first empty
				// one. With p1 and p2 set and p3 missing, p4 is never returned.
				for (int i = 1; i <= 100; i++) {
					String key2 = key + String.valueOf(i);
					value = configProperty.getProperty(key2);
					if (StringUtil.isEmpty(value)) {
						break;
					}

					retProperty.put(key2, value);
				}

				bsContents = Util.propertiesToString(retProperty, "^").getBytes();
				break;
			case 4: // GROUP SAVE
				// reqConfigItemList
				// ex1) trace.injection.jsp.ignore.packages1=/GrantLib^trace
				// ex2) trace.injection.jsp.ignore.packages1=^trace

				ArrayList alEditProperties = new ArrayList();
				String groupKey = null;

				// 값이 하나라도 들어 있어야 함으로 key 하나는 반드시 있어야 한다.
				if (reqConfigItemList.indexOf("=") != -1) {
					// The live Config.configProperty is not touched in this branch. Only
					// saveConfigGroupProperties receives the entries, and no reload follows.
					st = new StringTokenizer(reqConfigItemList, "^");
					int cnt = 0;

					while (st.hasMoreElements()) {
						item = (String) st.nextElement();
						StringTokenizer stItem = new StringTokenizer(item, "=");
						key = (String) stItem.nextElement();

						// The group key is the first key with its last character dropped.
						// "packages1" gives "packages", but "packages10" gives "packages1".
						if (cnt == 0) {
							/** ex) trace.injection.jsp.ignore.packages1= => trace.injection.jsp.ignore.packages */
							groupKey = key.substring(0, key.length() - 1);
						}
						cnt++;

						if (stItem.hasMoreElements()) {
							value = (String) stItem.nextElement();
						} else {
							value = "";
						}

						/** 전항목에 중첩되는 Properties 객체를 생성하면 정상 동작하지 않기 때문엔 따로 생성해야 함 */
						editProperty = new Properties();
						editProperty.put(key, value);
						alEditProperties.add(editProperty);

						retProperty.put(key, value);
					}

					Config.saveConfigGroupProperties(groupKey, alEditProperties);
				} else {
					/** 값 없이 Group key 만 전달된 경우 빈 목록으로 저장한다. */
					groupKey = reqConfigItemList;

					// The reply shows the group as empty and an empty list is saved.
					retProperty.put(groupKey, "");

					Config.saveConfigGroupProperties(groupKey, alEditProperties);
				}

				bsContents = Util.propertiesToString(retProperty, "^").getBytes();

				break;
			default: // ERR
				// An unknown command gets an empty reply body.
				bsContents = new byte[0];
				break;
			}
		} catch (Throwable th) {
			Logger.warn(th.getMessage());
			// The exception text replaces the reply, so the client cannot tell it apart by format
			// alone.
			bsContents = (th.getMessage() != null ? th.getMessage() : th.toString()).getBytes();
		}

		bsProtocol = new byte[bsContents.length];

		System.arraycopy(bsContents, 0, bsProtocol, 0, bsContents.length);

		super.sendResponse(bos, bsProtocol);
	}

	/**
	 * A second handler for the same body layout with two branches. Command 1 is GET, with
	 * "trace.frontend.monitoring.uri.pattern" expanded into its numbered keys 1 to 100. Every
	 * other command value is handled as SAVE, with the same change, persist, reload and notify
	 * steps as command 2 above.
	 */
	public void process_20150717_backup(BufferedInputStream bis, BufferedOutputStream bos, int requestDataSize)
			throws IOException {
		byte[] bsContents = null;
		byte[] bsProtocol = null;
		int cmd = -1;
		int length = -1;
		String reqConfigItemList = null;
		Properties retProperty = new Properties();
		Properties editProperty = new Properties();
		boolean licenseChanged = false;

		try {
			super.readRequest(bis, bos, requestDataSize);

			int pos = 0;
			cmd = ConvUtil.bytesToInt(inBytes);
			pos += 4;
			length = ConvUtil.bytesToInt(inBytes, pos);
			pos += 4;
			reqConfigItemList = ConvUtil.bytesToString(inBytes, pos);

			// License 키 로 부터 Auto Profiling 이 처리되었는지 여부를 본다.
			if (reqConfigItemList.startsWith("agent.license")
					|| reqConfigItemList.startsWith(" agent.lite.license")) {
				licenseChanged = true;
			}

			Properties configProperty = Config.configProperty;

			if (cmd == 1) // GET
			{
				StringTokenizer st = new StringTokenizer(reqConfigItemList, "^");
				String key = null;
				String value = null;

				while (st.hasMoreElements()) {
					key = (String) st.nextElement();

					// This one key is expanded like LIST GET and stops at the first empty number.
					if (key.equals("trace.frontend.monitoring.uri.pattern")) {
						// URI Monitoring Pattern 은 번호가 있는 항목은
						// 모두 보여줘야 한다.
						for (int i = 1; i <= 100; i++) {
							String key2 = key + String.valueOf(i);
							value = configProperty.getProperty(key2);
							if (StringUtil.isEmpty(value)) {
								break;
							}

							retProperty.put(key2, value);
						}
					} else {
						if (key != null) {
							value = (String) configProperty.get(key);
							if (value != null) {
								retProperty.put(key, value);
							}
						}
					}
				}

				bsContents = Util.propertiesToString(retProperty, "^").getBytes();
			} else // SAVE
			{
				/** 설정 변경 처리 */

				System.out.println("reqConfigItemList222=" + reqConfigItemList);
				// Same item parsing and change tracking as command 2 in process.
				StringTokenizer st = new StringTokenizer(reqConfigItemList, "^");
				String item = null;
				String key = null;
				String value = null;
				String oldValue = null;

				while (st.hasMoreElements()) {
					item = (String) st.nextElement();
					StringTokenizer stItem = new StringTokenizer(item, "=");
					key = (String) stItem.nextElement();

					if (stItem.hasMoreElements()) {
						value = (String) stItem.nextElement();
					} else {
						value = "";
					}
					oldValue = (String) configProperty.get(key);
					configProperty.put(key, value);
					if (!value.equals(oldValue)) {
						editProperty.put(key, value);
					}

					if (key != null) {
						value = (String) configProperty.get(key);
						if (value != null) {
							retProperty.put(key, value);
						}
					}
				}

				// Persists only the changed keys, then reloads even when there were none.
				if (editProperty.size() > 0) {
					Config.saveConfigProperties(editProperty);
				}

				/** reload config file */
				Config.reloadConfig();

				/** license key change checking for auto profiling */
				if (licenseChanged) {
					MainServer.commonMonitorThread.sendCommonProtocol();
				}

				bsContents = Util.propertiesToString(retProperty, "^").getBytes();
			}
		} catch (Throwable th) {
			th.printStackTrace();
			bsContents = (th.getMessage() != null ? th.getMessage() : th.toString()).getBytes();
		}

		bsProtocol = new byte[bsContents.length];

		System.arraycopy(bsContents, 0, bsProtocol, 0, bsContents.length);

		super.sendResponse(bos, bsProtocol);
	}
}
