/*
 * Replies with a record for every class load the agent has tracked. The source is LoadingClassSet
 * when JavaVersion.isAtLeast18 is true, otherwise BCELInst3's or BCELInst's list depending on
 * dynamic profile mode. Each LoadClass becomes a "|"-separated record of eight fields: load time,
 * injection flag, load count, size, instrumented size, class name, file name and caller class.
 * Records are joined by "^", and the reply starts with the single byte 76.
 */
package com.dalrimex.j2ee.agent.command2;

import com.quavilix.j2ee.agent.util.LoadingClassSet;
import com.dalrimex.j2ee.agent.bcel.BCELInst3;
import com.dalrimex.j2ee.agent.bcel.BCELInst;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.JavaVersion;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LoadingClassListCommand extends Command
{
    public static final String LOADING_CLASS_LIST_COMMAND_NAME = "GetAgentLoadingClassList";

    public LoadingClassListCommand()
    {
        super(LOADING_CLASS_LIST_COMMAND_NAME);
    }

    public void execute() throws IOException
    {
        byte[] b = null;

        StringBuffer buf = null;

        // Sent as the first reply byte so the receiver can tell which reply this is.
        int command = 76;

        try
        {
            buf = new StringBuffer();

            List<?> v = null;

            if (JavaVersion.isAtLeast18())
            {
                v = LoadingClassSet.getInstance().toList();
            }
            else if (Config._dynamicProfileModeEnable)
            {
                v = BCELInst3.loadingClassList;
            }
            else
            {
                v = BCELInst.loadingClassList;
            }

            LoadClass vData = null;

            String sFileName = null;

            // The time format contains a comma, so the time field itself is "date,time" and must
            // be split on "|" and "^", not on commas.
            SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");

            int size = v.size();

            for (int i = 0; i < size; i++)
            {
                // An element that is not a LoadClass throws ClassCastException, and the reply
                // becomes that exception's text.
                vData = (LoadClass) v.get(i);

                sFileName = vData.getFileName();

                // A separator goes before every record but the first, so three classes give two
                // "^".
                if (i != 0)
                {
                    buf.append("^");
                }

                buf.append(fm.format(new Date(vData.getLoadingTime())));
                buf.append("|");
                buf.append(vData.isInjection());
                buf.append("|");
                buf.append(vData.loadingCount);
                buf.append("|");
                buf.append(vData.getSize());
                buf.append("|");
                buf.append(vData.getInstSize());
                buf.append("|");
                buf.append(vData.getClassName());
                buf.append("|");
                // A null file name becomes a single space so each record keeps all eight fields.
                buf.append((sFileName == null ? " " : sFileName));
                buf.append("|");
                buf.append(vData.getCallerClassName());
            }

            // An empty list yields one placeholder record with the same eight fields, using
            // "ERROR" in the time field.
            if (buf.length() <= 0)
            {
                buf.append("ERROR");
                buf.append("|");
                buf.append(false);
                buf.append("|");
                buf.append("0");
                buf.append("|");
                buf.append("0");
                buf.append("|");
                buf.append("0");
                buf.append("|");
                buf.append("Load Class read error");
                buf.append("|");
                buf.append(" ");
                buf.append("|");
                buf.append(" ");
            }

            b = buf.toString().getBytes();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            // On failure the body is the exception text, still prefixed with the 76 byte.
            b = (e.getMessage() == null ? e.toString() : e.getMessage()).getBytes();
        }

        byte[] senddata = new byte[b.length + 1];

        senddata[0] = (byte) command;

        System.arraycopy(b, 0, senddata, 1, b.length);

        super.sendResponse(senddata);
    }

}
