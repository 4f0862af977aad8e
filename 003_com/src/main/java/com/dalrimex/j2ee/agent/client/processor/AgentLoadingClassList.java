/*
 * Reports every class the instrumentation layer has recorded as loaded. The list comes from
 * BCELInst3.loadingClassList in dynamic profile mode and from BCELInst.loadingClassList otherwise.
 * Each class becomes one '|'-separated record, records are joined by '^', and the text is sent
 * after a single leading opcode byte. An empty list yields one placeholder record, and a failure
 * sends the exception text behind the same opcode.
 */
package com.dalrimex.j2ee.agent.client.processor;

import com.dalrimex.j2ee.agent.bcel.BCELInst;
import com.dalrimex.j2ee.agent.bcel.BCELInst3;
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

/** Loading Class Information */
public class AgentLoadingClassList extends PacketProcessor {
    public static final String PROTOCOL_NAME = "GetAgentLoadingClassList";

    public AgentLoadingClassList() {
        super(PROTOCOL_NAME);
    }

    public void process(BufferedInputStream bis, BufferedOutputStream bos, int requestDataSize)
            throws IOException {
        byte[] bsContents = null;
        byte[] bsProtocol = null;
        // Always the first byte of the reply, on the error path too.
        byte opCode = 0x4C;

        try {
            // The body is read and discarded. No field of it is used.
            super.readRequest(bis, bos, requestDataSize);

            StringBuffer sb = new StringBuffer();

            ArrayList alLoadClassList = null;

            if (Config._dynamicProfileModeEnable) {
                alLoadClassList = BCELInst3.loadingClassList;
            } else {
                alLoadClassList = BCELInst.loadingClassList;
            }

            LoadClass loadClass = null;
            String classFileName = null;
            // A new formatter for each request, because SimpleDateFormat is not safe to share
            // between threads. The comma inside the pattern does not clash with the '|' and '^'
            // separators.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");

            int size = 0;
            // The size is read once before the loop. Records are separated by '^' only from the
            // second one on.
            size = alLoadClassList.size();
            for (int i = 0; i < size; i++) {
                loadClass = (LoadClass) alLoadClassList.get(i);
                classFileName = loadClass.getFileName();

                if (i != 0) {
                    sb.append("^");
                }

                // The record's eight fields: load time, injected flag, loading count, size,
                // instrumented size, class name, file name and caller class name.
                sb.append(dateFormat.format(new Date(loadClass.getLoadingTime())));
                sb.append("|").append(loadClass.isInjection());
                sb.append("|").append(loadClass.loadingCount);
                sb.append("|").append(loadClass.getSize());
                sb.append("|").append(loadClass.getInstSize());
                sb.append("|").append(loadClass.getClassName());
                // A null file name becomes a single space rather than "null", and the record still
                // has eight fields.
                sb.append("|").append(classFileName == null ? " " : classFileName);
                sb.append("|").append(loadClass.getCallerClassName());
            }

            // An empty list produces one record shaped like a real one, so the receiver can parse
            // it the same way.
            if (sb.length() <= 0) {
                sb.append("ERROR");
                sb.append("|").append(false);
                sb.append("|").append("0");
                sb.append("|").append("0");
                sb.append("|").append("0");
                sb.append("|").append("Load Class read error");
                sb.append("|").append(" ");
                sb.append("|").append(" ");
            }

            bsContents = sb.toString().getBytes();
        } catch (Throwable th) {
            th.printStackTrace();
            // The message is used when present, otherwise toString().
            bsContents = (th.getMessage() == null ? th.toString() : th.getMessage()).getBytes();
        }

        // One extra byte for the opcode. For example, 10 content bytes give an 11-byte reply with
        // the opcode at index 0.
        bsProtocol = new byte[bsContents.length + 1];
        bsProtocol[0] = opCode;
        System.arraycopy(bsContents, 0, bsProtocol, 1, bsContents.length);

        super.sendResponse(bos, bsProtocol);
    }

    /**
     * Builds "/a/b/C.class" from "a.b.C" and resolves it through the captured servlet object's
     * class, or through this class when none is set. It returns the URL file part, "not found", or
     * null after an exception.
     */
    public String getLoadClassPath(String className) {
        try {
            Object obj = null;

            if (HttpServletAttach.servletObject != null) {
                obj = HttpServletAttach.servletObject;
            } else {
                obj = this;
            }

            String newClassName = new StringBuffer("/")
                    .append(className.replace('.', '/')).append(".class").toString();
            URL classUrl = null;
            classUrl = obj.getClass().getResource(newClassName);

            if (classUrl == null) {
                return "not found";
            }

            return classUrl.getFile();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
