/*
 * Handles a configuration request. It reads an action int, a mode int and one string from the
 * request body, then acts on the action. Action 1 reads the named keys. Action 2 sets name=value
 * pairs in the live Config properties, saves the changed ones and reloads. Action 3 lists numbered
 * keys. Action 4 saves a config group. The reply is the touched pairs joined by "^" through
 * Util.propertiesToString, or an error text.
 */
package com.dalrimex.j2ee.agent.command2;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

public class ConfigControlCommand extends Command {

	public static final String NAME = "AgentConfigControl";

	public ConfigControlCommand() {
		super(NAME);
	}
	public void execute() throws IOException {
		// Default reply. Any action other than 1 to 4 falls through the switch and answers with
		// Fail.
		String configMessage = "Fail";
		byte[] message = configMessage.getBytes();
		byte[] sendMessage = null;
		int action = -1;
		int mode = -1;
		String key = null;
		// cp collects the pairs echoed back to the caller. updateProperties holds only the entries
		// whose value actually changed.
		Properties cp = new Properties();
		Properties updateProperties = new Properties();
		boolean isLicense = false;

		try {

			// The body is laid out as an int action, then an int mode, then a string that holds
			// the keys or pairs.
			action = ByteUtil.readIntAt(request.packet, request.offset);
			request.addOffset(4);

			mode = ByteUtil.readIntAt(request.packet, request.offset);
			request.addOffset(4);

  			key = ByteUtil.readString(request.packet, request.offset);

  			// For license keys, action 2 also sends the common protocol after reloading.
  			if ( key.startsWith("agent.license") || key.startsWith(" agent.lite.license")){
  				isLicense = true;
  			}

  			// Java assigns the reference here, so action 2 changes the running configuration
  			// directly, before anything is saved.
  			Properties properties = Config.configProperty;
  			String config = null;
			String pattern = null;
			String cat = null;
			String value = null;


			switch (action) {
				case 1:
				  // The key holds a list of names separated by ^, such as a^b. Names that have no
				  // value are left out of the reply.
				  for ( StringTokenizer st = new StringTokenizer(key, "^"); st.hasMoreElements();){
					  String k = (String) st.nextElement();
					  if (k != null){
						  String v = ((String)properties.get(k));
						  if ( v != null){
							  cp.put(k,v);
						  }
					  }
				  }
				  configMessage = Util.propertiesToString(cp, "^");
				  message = configMessage.getBytes();
				  break;
				case 2:
					// Each token has the form name=value, and a token with no = sets an empty
					// value. For example, a=1^b sets a to 1 and b to "".
					for ( StringTokenizer st = new StringTokenizer(key, "^"); st.hasMoreElements();){
						String token = (String) st.nextElement();
						StringTokenizer tokenizer = new StringTokenizer(token, "=");


						key = (String) tokenizer.nextElement();
						String value1 = null;

						if( tokenizer.hasMoreElements() ){
							value1 = (String)tokenizer.nextElement();
						} else {
							value1 = "";
						}

						String oldValue = (String)properties.get(key);
						properties.put(key, value1);

						// For a new key, oldValue is null, so equals returns false and the key
						// counts as changed.
						if ( ! value1.equals(oldValue)){
							updateProperties.put(key, value1);
						}

						if ( key != null){
							String v = ((String)properties.get(key));
							if ( v != null){
								cp.put(key,v);
							}
						}
					}

					// Properties are saved only when something changed, but reloadConfig runs in
					// either case.
					if ( updateProperties.size() > 0 ){
						if ( action == 2){
							Config.saveConfigProperties(updateProperties);
						}
					}

					Config.reloadConfig();

					if ( isLicense){
						com.dalrimex.j2ee.agent.main.MainServer.commonMonitorThread.sendCommonProtocol();
					}

				  configMessage = Util.propertiesToString(cp, "^");
				  message = configMessage.getBytes();
		  		 	break;
				case 3:
					// Reads key1, key2 and so on, up to key100, and stops at the first one that is
					// missing or empty. For a key of x., with x.1 and x.2 set, the reply holds
					// those two.
					pattern = key;
		  		    for ( int i = 1; i <= 100; i++){
		  		    	String k = pattern+i;
		  		    	String v = properties.getProperty(k);
		  		    	if ( StringUtil.isEmpty(v)){
		  		    		break;
		  		    	}
		  		  	  	cp.put(k,v);
		  		    }

		  		    configMessage = Util.propertiesToString(cp, "^");
		    		message = configMessage.getBytes();
		    		break;
				case 4:
		  		 	ArrayList list = new ArrayList();
		  		 	String configGroup = null;

	  		 		// With an = present, the key holds the group's entries. The group name is the
	  		 		// first entry's name without its last character, so grp1=v gives grp.
	  		 		if ( key.indexOf("=") != -1 ){
			  		 	StringTokenizer st = new StringTokenizer(key, "^");
			  		 	int i = 0;
			  		 	while ( st.hasMoreElements() ){
							String token = (String) st.nextElement();
							StringTokenizer tokenizer = new StringTokenizer(token, "=");

							key = (String) tokenizer.nextElement();
							if ( i == 0){
								configGroup = key.substring(0,key.length() - 1);
							}
							i++;

							if ( tokenizer.hasMoreElements() ){
								value = (String)tokenizer.nextElement();
							} else {
								value = "";
							}

							Properties p = new Properties();
							p.put(key, value);
							list.add(p);
							cp.put(key, value);
				    	}

				    	Config.saveConfigGroupProperties(configGroup, list);
	  		 		} else {
	  		 			// With no =, the whole key is the group name, and an empty list is saved
	  		 			// for it.
	  		 			configGroup = key;

	  		 			cp.put(configGroup, "");
				    	Config.saveConfigGroupProperties(configGroup, list);

	  		 		}

		  		 	configMessage = Util.propertiesToString(cp, "^");
		    		message = configMessage.getBytes();
	  		 	break;
	  		 default:
			}

		}catch(Throwable e){
			Logger.warn(e.getMessage());
			configMessage = (e.getMessage() != null) ? e.getMessage() : "Fail";
			message = configMessage.getBytes();
		}



		// An empty message sends no response at all.
		if ((message != null) && (message.length > 0)) {
			sendMessage = new byte[message.length];
			System.arraycopy(message, 0, sendMessage, 0, message.length);
			super.sendResponse(sendMessage);
		}
	}
}
