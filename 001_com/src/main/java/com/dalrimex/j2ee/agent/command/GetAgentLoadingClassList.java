/*
 * Reports the classes recorded at load time. The list comes from BCELInst3 when dynamic profile
 * mode is on and from BCELInst otherwise. Each entry is
 * time|injected|count|size|instSize|className|fileName|callerClassName, and entries are joined
 * with "^". The reply is prefixed with one code byte. getClassFilePath is a separate helper that
 * resolves a class name to the file of its class resource.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.bcel.BCELInst3;
import com.dalrimex.j2ee.agent.bcel.BCELInst;
import com.dalrimex.j2ee.agent.bcel.attach.HttpServletAttach;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.config.Config;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GetAgentLoadingClassList extends AgentCommand {

	public static final String NAME = "GetAgentLoadingClassList";

	public GetAgentLoadingClassList() {
		super(NAME);
	}

	public void handle(BufferedInputStream dis, BufferedOutputStream dos, int payloadSize) throws IOException {
		byte[] respBuff = null;
		SimpleDateFormat ft = null;
		// Sent as the first byte of every reply, including the error reply.
		int responseCode = 76;

		try {

			super.readPayload(dis, dos, payloadSize);

			StringBuffer reqBuf = new StringBuffer();

			ArrayList classes = null;
			if (Config._dynamicProfileModeEnable) {
				classes = BCELInst3.loadingClassList;
			} else {
				classes = BCELInst.loadingClassList;
			}

			int size = 0;
			LoadClass loadClass = null;
			String fileName = null;
			// The time format contains a comma, not "|", so the date and clock stay one field.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
			size = classes.size();

			for (int i = 0; i < size; ++i) {
				loadClass = (LoadClass) classes.get(i);
				fileName = loadClass.getFileName();
				if (i != 0)
					reqBuf.append("^");

				reqBuf.append(sdf.format(new Date(loadClass.getLoadingTime())));
				reqBuf.append("|");
				reqBuf.append(loadClass.isInjection());
				reqBuf.append("|");
				reqBuf.append(loadClass.loadingCount);
				reqBuf.append("|");
				reqBuf.append(loadClass.getSize());
				reqBuf.append("|");
				reqBuf.append(loadClass.getInstSize());
				reqBuf.append("|");
				reqBuf.append(loadClass.getClassName());
				reqBuf.append("|");
				// A null file name becomes a single space so each entry keeps all eight fields.
				reqBuf.append(fileName == null ? " " : fileName);
				reqBuf.append("|");
				reqBuf.append(loadClass.getCallerClassName());
			}
			
			// An empty class list yields one placeholder entry with the same eight fields, so the
			// reader never gets an empty body.
			if(reqBuf.length() <= 0) {
				reqBuf.append("ERROR");
				reqBuf.append("|");
				reqBuf.append(false);
				reqBuf.append("|");
				reqBuf.append("0");
				reqBuf.append("|");
				reqBuf.append("0");
				reqBuf.append("|");
				reqBuf.append("0");
				reqBuf.append("|");
				reqBuf.append("Load Class read error");
				reqBuf.append("|");
				reqBuf.append(" ");
				reqBuf.append("|");
				reqBuf.append(" ");
			}

			respBuff = reqBuf.toString().getBytes();

		} catch (Throwable e) {
			e.printStackTrace();
			respBuff = (e.getMessage() != null ? e.getMessage() : e.toString()).getBytes();
		}

		byte [] sendData = new byte[respBuff.length+1];
		sendData[0] = (byte)responseCode;
		System.arraycopy(respBuff, 0, sendData, 1, respBuff.length);

		super.writeResponse(dos, sendData);
	}

	/**
	 * Resolves the name against the servlet object's class when one is attached, otherwise against
	 * this class. "a.b.C" is looked up as "/a/b/C.class". Returns "not found" when there is no
	 * such resource, and null if an exception is thrown.
	 */
	public String getClassFilePath(String className) {
		try {
			Object target = null;
			if (HttpServletAttach.servletObject != null)
				target = HttpServletAttach.servletObject;
			else
				target = this;

			String classFilePath = "/" + className.replace('.', '/') + ".class";

			URL url = null;
			url = target.getClass().getResource(classFilePath);
			if (url == null)
				return "not found";

			return url.getFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
