/*
 * Parses one comma-separated profile or filter line into typed fields, then tests loaded classes,
 * BCEL classes and class descriptors against those fields. ProfileConfigSet.addConfig builds each
 * instance and calls parse() right away; parse() reads the 9-field profile form or the 4-field
 * filter form, depending on isFilter. Each matcher switches on gubun: 1 is a package prefix, 2 a
 * class or interface name, 3 a class plus a method signature, and 4 a filter-only name pattern. A
 * method match on an interface config writes to, or removes from, the owning set's dynamicConfigs
 * map, so matching changes shared state.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.util.DescriptorUtil;
import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.MethodSignatures;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.StringUtil;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;

/**
 * Dynamic Profile Config entity.
 * 
 * <pre>
 * TYPE : APC, APC2, NJ2EE
 * GUBUN : PACKAGE, CLASS, METHOD (filter config also PATTERN)
 * INTERFACE_FLAG : Y/N
 * METHOD_NAME_KEYWORD : * or method pattern ("!" stands for ",")
 * METHOD MODIFIER : public/protected/default
 * CAPTURE URL : none=N, Parameter=P, Request=R
 * CAPTURE USERID : none=N, Parameter=P, Request=R
 * 
 * 0=TYPE,1=GUBUN,2=INTERFACE_FLAG,3=CLASS_NAME_KEYWORD,4=METHOD_NAME_KEYWORD,5=METHOD MODIFIER,6=PARAMETER ATTACH POSITION,7=CAPTURE URL,8=CAPTURE USERID
 * </pre>
 */
public class DynamicProfileConfig {
	/**
	 * If StringUtil.getTextId throws, the constructor falls back to the raw line, so this field is
	 * non-null whenever the line is non-null.
	 */
	private String textId = null; // text id of the raw config
	private String rawConfig = null; // original profile line
	public boolean isFilter = false; // filter config
	/**
	 * Set only by parseProfileConfig. Filter lines and lines that fail before the first field keep
	 * the default 0, and the describe methods use this value as an index into Constants.TYPE_DESC.
	 */
	public int type; // 41=APC, 42=APC2, 3=NJ2EE
	public int gubun; // 1=package, 2=class, 3=method, 4=pattern
	public String classPattern = null; // package/class/pattern match text
	/**
	 * When non-null, this holds a method name plus its parameter list, as in "save(int,T)". The
	 * matchers compare it whole against the name followed by the parameter signature.
	 */
	public String methodName = null; // null means all methods
	public int methodModifier = 0; // 1=public, 2=protected, 3=default
	public boolean isInterface = true; // interface/subtype match
	/**
	 * Takes effect only when isInterface is also true; the matchers then replace T parts of
	 * methodName with the real parameter types before comparing.
	 */
	public boolean includeT = false; // generic type parameter exists
	public int parameterCapturePosition; // parameter capture position
	public int uriCaptureMode; // 0=none, 1=parameter, 2=request
	public int userIdCaptureMode; // 0=none, 1=parameter, 2=request
	public final static int MODIFIER_PUBLIC = 1;
	public final static int MODIFIER_PROTECTED = 2;
	public final static int MODIFIER_DEFAULT = 3;

	public final static int ATTACH_NONE = 0;
	public final static int ATTACH_PARAMETER = 1;
	public final static int ATTACH_REQUEST = 2;
	/**
	 * Dereferenced when a profile line has interface flag Y and when an interface method matches,
	 * so it must be non-null for those paths.
	 */
	public ProfileConfigSet configSet = null; // owner config set
	/**
	 * Create profile config entity.
	 * 
	 * @param configSet owner config set
	 * @param isFilter filter config flag
	 * @param config raw profile line
	 */
	public DynamicProfileConfig(ProfileConfigSet configSet, boolean isFilter, String config) {
		this.configSet = configSet;
		this.isFilter = isFilter;
		this.rawConfig = config;
		try {
			// Any exception from getTextId is swallowed, and the raw line itself becomes the id.
			this.textId = StringUtil.getTextId(config);
		} catch (Exception ex) {
			this.textId = config;
		}
	}
	/**
	 * Return parsed config text.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("configRecord=" + rawConfig);
		sb.append(",type=" + type);
		sb.append(",gubun=" + gubun);
		sb.append(",packageClassPattern=" + classPattern);
		sb.append(",methodName=" + methodName);
		sb.append(",methodModifire=" + methodModifier);
		sb.append(",isInterface=" + isInterface);
		sb.append(",isIncludeT=" + includeT);
		sb.append(",parameterCapturePosition=" + parameterCapturePosition);
		sb.append(",parameterCaptureAttachUriGubun=" + uriCaptureMode);
		sb.append(",parameterCaptureUserIdGubun=" + userIdCaptureMode);
		return sb.toString();
	}

     /**
      * Describe an injection for logging.
      */
     public String describeInjection(boolean reTransform,String cname, Method m, String desc) {
         // Builds text such as "injection - transform: type=..., classMethod=a.B.run(int),
         // config=[raw], caller=desc"; reTransform only switches the leading word.
         String method = cname + "." + m.getName() + MethodSignatures.getParameterSignature(m);
         StringBuffer result = new StringBuffer();
         // type must be a valid index into TYPE_DESC; for example, an unparsed config with type 0
         // reads element 0.
         String typeStr = Constants.TYPE_DESC[this.type];
         result.append("injection - ");
         if (reTransform) result.append("retransform: ");
         else result.append("transform: ");
         result.append("type=");
         result.append(typeStr);
         result.append(", classMethod=");
         result.append(method);
         result.append(", config=[");
         result.append(this.rawConfig);
         result.append("], caller=");
         result.append(desc);
         return result.toString();
     }

     /**
      * Same layout as describeInjection but without the transform prefix; the parameter named
      * method is written out as the className value.
      */
     public String describeClassConfig(String method, String desc) {
         StringBuffer result = new StringBuffer();
         String typeStr = Constants.TYPE_DESC[this.type];
         result.append("type=");
         result.append(typeStr);
         result.append(", className=");
         result.append(method);
         result.append(", config=[");
         result.append(this.rawConfig);
         result.append("], caller=");
         result.append(desc);
         return result.toString();
     }
 	/**
 	 * Return gubun text.
 	 */
 	public String getGubunName() {
 		// Gubun 4 (Pattern) comes only from filter lines; parseProfileConfig never produces it.
 		if (this.gubun == 1)
 			return "Package";
 		else if (this.gubun == 2)
 			return "Class";
 		else if (this.gubun == 3)
 			return "Method";
 		else if (this.gubun == 4)
 			return "Pattern";
 		else
 			return "Unkown";
 	}
	/**
	 * Return stable text id.
	 */
	public String getTextId() {
		return textId;
	}
	/**
	 * Return raw config line.
	 */
	public String getRawConfig() {
		return rawConfig;
	}
 	/**
 	 * Return whether URI should be captured from request.
 	 */
 	public boolean isUriCaptureRequest() {
 		// ATTACH_REQUEST is reached only by parsing "R" in the eighth field; the default 0 means
 		// ATTACH_NONE.
 		if (this.uriCaptureMode == ATTACH_REQUEST)
 			return true;
 		else
 			return false;
 	}
 
 	/**
 	 * Return whether URI should be captured from parameter.
 	 */
 	public boolean isUriCaptureParam() {
 		if (this.uriCaptureMode == ATTACH_PARAMETER)
 			return true;
 		else
 			return false;
 	}
 
 	/**
 	 * Return whether user id should be captured from request.
 	 */
 	public boolean isUserIdCaptureRequest() {
 		if (this.userIdCaptureMode == ATTACH_REQUEST)
 			return true;
 		else
 			return false;
 	}
 
 	/**
 	 * Return whether user id should be captured from parameter.
 	 */
 	public boolean isUserIdCaptureParam() {
 		if (this.userIdCaptureMode == ATTACH_PARAMETER)
 			return true;
 		else
 			return false;
 	}
 
 	/**
 	 * Return whether target method is public.
 	 */
 	public boolean isPublic() {
 		// MODIFIER_PUBLIC is set only by the text "PUBLIC"; parseProfileConfig turns every other
 		// value into MODIFIER_DEFAULT, and filter lines leave this field at 0.
 		if (this.methodModifier == MODIFIER_PUBLIC)
 			return true;
 		else
 			return false;
 	}
 
 	/**
 	 * Return whether target method is protected.
 	 */
 	public boolean isProtected() {
 		if (this.methodModifier == MODIFIER_PROTECTED)
 			return true;
 		else
 			return false;
 	}
 
 	/**
 	 * Return whether target method modifier is default.
 	 */
 	public boolean isDefaultModifier() {
 		if (this.methodModifier == MODIFIER_DEFAULT)
 			return true;
 		else
 			return false;
 	}
 
 	/**
 	 * Return class.method style pattern.
 	 */
 	public String getQualifiedMethodPattern() {
 		// For example, classPattern "a.B" with methodName "run(int)" gives "a.B.run(int)".
 		// ProfileConfigSet uses this value as the configsByName key for type 42 and type 3
 		// configs, and getConfigForName looks it up there.
 		if (this.methodName != null)
 			return this.classPattern + "." + this.methodName;
 
 		return this.classPattern;
 	}
	/**
	 * Parse config by gubun.
	 */
	public boolean parse() {
		// The flag given to the constructor decides which layout applies; the caller must run this
		// before reading any parsed field.
		if (isFilter)
			return parseFilterConfig();
		else
			return parseProfileConfig();
	}
	/**
	 * Parse normal profile config.
	 */
	public boolean parseProfileConfig() {
		String[] token;
		int idx = 0;
		String temp = null;
		final int FIELDSIZE = 9;
		String configRecord = this.rawConfig;
		// A null or blank line is rejected without a log entry.
		if (configRecord == null || configRecord.trim().equals(""))
			return false;

		// 0=TYPE,1=GUBUN_TYPE,2=INTERFACE,3=PACKAGENAME.CLASSNAME,4=METHODNAME,5=METHODMODIFIER,6=PARAMETERCAPTUREPOSITION,7=UriCaptureMode,8=UserIdCaptureMode
		token = configRecord.split(",");
		// Exactly nine fields are required; extra or missing commas reject the whole line.
		if (token.length != FIELDSIZE) {
			Logger.warn("DynamicProfileConfig parse error [" + configRecord + "]");
			return false;
		}
		try {
			// 0=TYPE
			temp = token[idx++].toUpperCase();
			// The type text is upper-cased before comparing, so "apc2" is accepted and maps to 42.
			if (temp.equals("APC"))
				this.type = 41;
			else if (temp.equals("APC2"))
				this.type = 42;
			else if (temp.equals("NJ2EE"))
				this.type = 3;
			else {
				Logger.warn("DynamicProfileConfig parse error : TYPE is invalid [" + configRecord + "]");
				return false;
			}
			// PATTERN is not accepted in profile lines; only parseFilterConfig maps it to 4.
			temp = token[idx++].toUpperCase();
			if (temp.equals("PACKAGE"))
				this.gubun = 1;
			else if (temp.equals("CLASS"))
				this.gubun = 2;
			else if (temp.equals("METHOD"))
				this.gubun = 3;
			else {
				Logger.warn("DynamicProfileConfig parse error : GUBUN is invalid [" + configRecord + "]");
				return false;
			}
			// 2=INTERFACE_FLAG(YN)
			temp = token[idx++].toUpperCase();
			// Y marks the owning set as dynamic, which is what lets getConfigForName fall back to
			// dynamicConfigs. Any other text, including an empty field, means an exact class
			// match.
			if (temp.equals("Y")) {
				this.isInterface = true;
				this.configSet.hasDynamic = true;
			} else
				this.isInterface = false;
			// 3=PACKAGE_CLASS_PATTERN
			this.classPattern = token[idx++].trim();
			// 4=METHOD_NAME_PATTERN
			temp = token[idx++].trim();
			// "*" stores null, and the method matchers treat null as matching every method.
			if (temp.equals("*"))
				this.methodName = null;
			else {
				// "!" stands for ","
				this.methodName = temp.replace("!", ",");
			}
			if (this.methodName != null) {
				// The T rule: "save(int,T)" ends with ",T)", so it is true, and "find(T,int)"
				// contains "(T,", so it is true. "get(T)" matches none of the three tests, so it
				// stays false.
				if (this.methodName.indexOf("(T,") > -1 || this.methodName.indexOf(",T,") > -1 || this.methodName.endsWith(",T)")) {
					this.includeT = true;
				}
			}
			// 5=METHOD_MODIFIER
			temp = token[idx++].toUpperCase();
			// Unknown modifier text never fails the parse; it becomes MODIFIER_DEFAULT.
			if (temp.equals("PUBLIC"))
				this.methodModifier = DynamicProfileConfig.MODIFIER_PUBLIC;
			else if (temp.equals("PROTECTED"))
				this.methodModifier = DynamicProfileConfig.MODIFIER_PROTECTED;
			else
				this.methodModifier = DynamicProfileConfig.MODIFIER_DEFAULT;
			// 6=PARAMETER_CAPTURE_POSITION
			this.parameterCapturePosition = Integer.parseInt(token[idx++]);
			// 7=URI Capture Mode
			temp = token[idx++].toUpperCase();
			// An unknown letter leaves uriCaptureMode unchanged (0, meaning none, on a new object)
			// and logs nothing. A non-numeric capture position in field 6 has already thrown by
			// this point and been sent to the outer catch.
			if (temp.equals("N"))
				this.uriCaptureMode = DynamicProfileConfig.ATTACH_NONE;
			else if (temp.equals("P"))
				this.uriCaptureMode = DynamicProfileConfig.ATTACH_PARAMETER;
			else if (temp.equals("R"))
				this.uriCaptureMode = DynamicProfileConfig.ATTACH_REQUEST;
			// 8=UserIdCaptureMode
			try {
				// Any exception while reading the ninth field sets the user id mode to none
				// instead of rejecting the line.
				temp = token[idx++].toUpperCase();				
				if (temp.equals("N"))
					this.userIdCaptureMode = DynamicProfileConfig.ATTACH_NONE;
				else if (temp.equals("P"))
					this.userIdCaptureMode = DynamicProfileConfig.ATTACH_PARAMETER;
				else if (temp.equals("R"))
					this.userIdCaptureMode = DynamicProfileConfig.ATTACH_REQUEST;
			} catch (Exception e) {
				this.userIdCaptureMode = DynamicProfileConfig.ATTACH_NONE;
			}
		} catch (Exception e) {
			// This catch collects parseInt failures and a null configSet when the interface flag
			// is Y; in both cases the line counts as unparsed.
			Logger.warn("DynamicProfileConfig parse error[" + configRecord + "] ");
			return false;
		}
		return true;
	}
	/**
	 * Parse filter config.
	 */
	public boolean parseFilterConfig() {
		String[] token;
		int idx = 0;
		String temp = null;
		final int FIELDSIZE = 4;
		String configRecord = this.rawConfig;
		if (configRecord == null || configRecord.trim().equals(""))
			return false;

		// 0=GUBUN_TYPE,1=INTERFACE,2=PACKAGENAME.CLASSNAME,3=METHODNAME
		// GUBUN,Y,Test.TEST,*
		token = configRecord.split(",");
		// For example, "PATTERN,N,Proxy,*" gives four fields: gubun, interface flag, name pattern
		// and method pattern.
		if (token.length != FIELDSIZE) {
			Logger.warn("DynamicProfileFilterConfig parse error [" + configRecord + "]");
			return false;
		}
		try {
			// 0=GUBUN_TYPE,1=INTERFACE,2=PACKAGENAME.CLASSNAME,3=METHODNAME
			// GUBUN,Y,Test.TEST,* 
			temp = token[idx++].toUpperCase();
			// Filter lines set no type, so type stays 0 for every filter config.
			if (temp.equals("PACKAGE"))
				this.gubun = 1;
			else if (temp.equals("CLASS"))
				this.gubun = 2;
			else if (temp.equals("METHOD"))
				this.gubun = 3;
			else if (temp.equals("PATTERN"))
				this.gubun = 4;
			else {
				Logger.warn("DynamicProfileFilterConfig parse error : GUBUN is invalid [" + configRecord + "]");
				return false;
			}
			// 1=INTERFACE_FLAG(YN)
			temp = token[idx++].toUpperCase();
			// Unlike profile lines, Y here does not set configSet.hasDynamic.
			if (temp.equals("Y"))
				this.isInterface = true;
			else
				this.isInterface = false;
			// 2=PACKAGE_CLASS_PATTERN
			this.classPattern = token[idx++].trim();
			// 3=METHOD_NAME_PATTERN
			temp = token[idx++].trim();
			if (temp.equals("*"))
				this.methodName = null;
			else {
				this.methodName = temp.replace("!", ",");
			}
			// This uses the same T detection as parseProfileConfig, after "!" has been turned back
			// into ",".
			if (this.methodName != null
					&& (this.methodName.indexOf("(T,") > -1 || this.methodName.indexOf(",T,") > -1 || this.methodName.endsWith(",T)"))) {
				this.includeT = true;
			}
		} catch (Exception e) {
			Logger.warn("DynamicProfileFilterConfig parse error[" + configRecord + "] " + e.getMessage());
			return false;
		}
		return true;
	}
	public static void emptyHook(String[] s) {
		// dummy...
	}
	/**
	 * Return true when the loaded class matches this config.
	 */
	public boolean matchesClass(Class currClass) {
		// Gubun 3 is checked here only at class level; no method is looked at. Interface matching
		// uses only the interfaces that currClass itself declares.
		String className = currClass.getName();
		try {
			switch (this.gubun) {
				case 1 :
					if (className.startsWith(this.classPattern))
						return true;
					return false;
				case 2 :
				case 3 :
					if (this.isInterface) {
						Class[] ifs = currClass.getInterfaces();
						for (int i = 0; i < ifs.length; i++) {
							if (ifs[i].getName().equals(this.classPattern))
								return true;
						}

						return false;
					} else {
						if (className.equals(this.classPattern))
							return true;
						return false;
					}
				case 4 :
					// This is a substring test, so classPattern "Proxy" matches "com.x.MyProxy1",
					// but only for filter configs.
					if (this.isFilter && className.indexOf(this.classPattern) > -1)
						return true;
					return false;
				default :
					return false;
			}
		} catch (Exception e) {
			Logger.warn("DynamicProfileConfig match error[" + this.rawConfig + "] " + e.getMessage());
		}
		return false;
	}
	/**
	 * Return true when the BCEL class matches this config.
	 */
	public boolean matchesJavaClass(JavaClass jc, boolean includePatternMatch) {
		// includePatternMatch alone gates gubun 4; ProfileConfigSet passes its own isFilter flag
		// here.
		String className = jc.getClassName();
		try {
			switch (this.gubun) {
				case 1 :
					if (className.startsWith(this.classPattern))
						return true;
					return false;
				case 2 :
					// Only the interface names the class file declares directly are compared, and
					// the names must be equal.
					if (this.isInterface) {
						String[] inames = jc.getInterfaceNames();
						for (int i = 0; i < inames.length; i++) {
							if (inames[i].equals(this.classPattern))
								return true;
						}
						return false;
					} else {
						if (className.equals(this.classPattern))
							return true;
						return false;
					}
				// Gubun 3 needs the class gate to pass first, then at least one declared method
				// that matchesMethod accepts.
				case 3 :
					boolean isMatchClass = false;
					if (this.isInterface) {
						String[] inames = jc.getInterfaceNames();
						for (int i = 0; i < inames.length; i++) {
							if (inames[i].equals(this.classPattern)) {
								isMatchClass = true;
								break;
							}
						}
					} else {
						if (!className.equals(this.classPattern))
							return false;
						else
							isMatchClass = true;
					}
					if (isMatchClass) {
						Method methods[] = jc.getMethods();
						@SuppressWarnings("unused")
						Method targetMethod = null;
						// The loop stops at the first matching method. Because matchesMethod
						// records matches as a side effect, later methods of the class are not
						// recorded during this call.
						for (int i = 0; i < methods.length; i++) {
							if (matchesMethod(className, methods[i]))
								return true;
						}
					} else {
						return false;
					}
					return false;
				case 4 :
					if (includePatternMatch && className.indexOf(this.classPattern) > -1) {
						return true;
					}
					return false;
				default :
					return false;
			}
		} catch (Exception e) {
			Logger.warn("DynamicProfileConfig match error[" + this.rawConfig + "] " + e.getMessage());
		}
		return false;
	}
	/**
	 * Return true when methods match.
	 */
	public boolean matchesMethod(String className, Method m) {
		try {
        	// The signature text is the method name followed by the parameter signature, in the
        	// same form used in methodName.
        	String methodSignature = m.getName() + MethodSignatures.getParameterSignature(m);
			String pn = this.methodName;
			// Worked example: pattern "save(int,T)" splits into ["save(int","T)"], and the
			// signature "save(int,java.lang.String)" splits into ["save(int","java.lang.String)"].
			// "T)" takes the real part, the pieces are rejoined, and the result equals the
			// signature. A first piece "find(T" takes the real part when that part starts with
			// "find(".
			if (this.isInterface && this.includeT) {
				// replace generic T parameters of the pattern with the actual signature parts
				String[] sigs = methodSignature.split(",");
				String[] pattern = pn.split(",");
				StringBuffer sb = new StringBuffer();
				// Different comma counts mean a different number of parameters, so the method is
				// rejected before any substitution.
				if (sigs.length != pattern.length)
					return false;
				for (int i = 0; i < sigs.length; i++) {
					if ((pattern[i].endsWith("(T") && sigs[i].startsWith(pattern[i].substring(0, pattern[i].length() - 1))) || pattern[i].equals("T") || pattern[i].equals("T)"))
						pattern[i] = sigs[i];
					if (i > 0)
						sb.append(",");
					sb.append(pattern[i]);
				}
				pn = sb.toString();
			}
			// A null pattern ("*") accepts every method the caller passes in.
			if (m != null && (pn == null || methodSignature.equals(pn))) {
				// The key is className plus "." plus the signature, for example
				// "a.Impl.save(int,java.lang.String)". A filter config removes that key from its
				// own set's map, and a profile config stores itself under it, where
				// getConfigForName can find it.
				if (this.isInterface) {// record or drop the matched method in ProfileConfigSet.dynamicConfigs Map.
					String matchedMethod = className + "." + methodSignature;
					if (this.isFilter) {
						this.configSet.removeDynamicConfig(matchedMethod);
					} else {
						this.configSet.putDynamicConfig(matchedMethod, this);
					}
				}
				return true;
			}
		} catch (Exception e) {
			Logger.warn("DynamicProfileConfig match error[" + this.rawConfig + "] " + e.getMessage());
		}
		return false;
	}

	/**
	 * ClassDesc variant of matchesJavaClass using prefix matching.
	 */
	public boolean matchesClassDesc(ClassDesc classDesc) {
		// Unlike matchesClassDescWithFlag, gubun 2 and 3 compare by prefix here; for example,
		// classPattern "com.a.Svc" also matches "com.a.SvcImpl". Interface names go through
		// DescriptorUtil.toJavaName before comparing.
		String className = classDesc.getClassName();
		try {
			switch (this.gubun) {
				case 1 :
					if (className.startsWith(this.classPattern))
						return true;
					return false;
				case 2 :
					if (this.isInterface) {
						String[] inames = classDesc.getInterfaceNames();
						// A null interface list counts as no match rather than an error.
						if (inames != null) {
							for (int i = 0; i < inames.length; i++) {
								if (DescriptorUtil.toJavaName(inames[i]).startsWith(this.classPattern))
									return true;
							}
						} else {
							return false;
						}
						return false;
					} else {
						if (className.startsWith(this.classPattern))
							return true;
						return false;
					}
				case 3 :
					boolean isMatchClass = false;
					if (this.isInterface) {
						String[] inames = classDesc.getInterfaceNames();
						if (inames != null) {
							for (int i = 0; i < inames.length; i++) {
								if (DescriptorUtil.toJavaName(inames[i]).startsWith(this.classPattern)) {
									isMatchClass = true;
									break;
								}
							}
						}
					} else {
						if (!className.startsWith(this.classPattern))
							return false;
						else
							isMatchClass = true;
					}
					// The method test compares against the single signature string that
					// matchesMethodDesc gets from this descriptor.
					if (isMatchClass && matchesMethodDesc(className, classDesc)) {
						return true;
					}
					return false;
				case 4 :
					// Gubun 4 here uses a prefix test gated by isFilter, where
					// matchesClassDescWithFlag uses a substring test gated by its argument.
					if (this.isFilter && className.startsWith(this.classPattern)) {
						return true;
					}
					return false;
				default :
					return false;
			}
		} catch (Exception e) {
			Logger.warn("DynamicProfileConfig match error[" + this.rawConfig + "] " + e.getMessage());
		}
		return false;
	}
	/**
	 * ClassDesc variant of matchesJavaClass using exact name matching.
	 */
	public boolean matchesClassDescWithFlag(ClassDesc classDesc, boolean includePatternMatch) {
		// This variant compares interface and class names by exact equality, and gubun 4 uses a
		// substring test gated by includePatternMatch.
		String className = classDesc.getClassName();
		try {
			switch (this.gubun) {
				case 1 :
					if (className.startsWith(this.classPattern))
						return true;
					return false;
				case 2 :
					if (this.isInterface) {
						String[] inames = classDesc.getInterfaceNames();
						if (inames != null) {
							for (int i = 0; i < inames.length; i++) {
								if (DescriptorUtil.toJavaName(inames[i]).equals(this.classPattern))
									return true;
							}
						} else {
							return false;
						}
						return false;
					} else {
						if (className.equals(this.classPattern))
							return true;
						return false;
					}
				case 3 :
					boolean isMatchClass = false;
					if (this.isInterface) {
						String[] inames = classDesc.getInterfaceNames();
						if (inames != null) {
							for (int i = 0; i < inames.length; i++) {
								if (DescriptorUtil.toJavaName(inames[i]).equals(this.classPattern)) {
									isMatchClass = true;
									break;
								}
							}
						}
					} else {
						if (!className.equals(this.classPattern))
							return false;
						else
							isMatchClass = true;
					}
					if (isMatchClass && matchesMethodDesc(className, classDesc)) {
						return true;
					}
					return false;
				case 4 :
					if (includePatternMatch && className.indexOf(this.classPattern) > -1) {
						return true;
					}
					return false;
				default :
					return false;
			}
		} catch (Exception e) {
			Logger.warn("DynamicProfileConfig match error[" + this.rawConfig + "] " + e.getMessage());
		}
		return false;
	}
	/**
	 * Return true when classDesc methods match.
	 */
	public boolean matchesMethodDesc(String className, ClassDesc mcd) {
		try {
			// The signature comes from the descriptor, not from a BCEL Method, and is compared to
			// methodName in the same "name(params)" form.
			String methodSignature = mcd.getMethodDescV2();
			String pn = this.methodName;
			if (this.isInterface && this.includeT) {
				// replace generic T parameters of the pattern with the actual signature parts
				String[] sigs = methodSignature.split(",");
				String[] pattern = pn.split(",");
				StringBuffer sb = new StringBuffer();
				if (sigs.length != pattern.length)
					return false;
				for (int i = 0; i < sigs.length; i++) {
					if ((pattern[i].endsWith("(T") && sigs[i].startsWith(pattern[i].substring(0, pattern[i].length() - 1))) || pattern[i].equals("T") || pattern[i].equals("T)"))
						pattern[i] = sigs[i];
					if (i > 0)
						sb.append(",");
					sb.append(pattern[i]);
				}
				pn = sb.toString();
			}
			// As in matchesMethod, a match on an interface config records or removes the key
			// className plus "." plus the signature in the owning set's dynamicConfigs.
			if (pn == null || methodSignature.equals(pn)) {
				if (this.isInterface) {// record or drop the matched method in ProfileConfigSet.dynamicConfigs Map.
					String matchedMethod = className + "." + methodSignature;
					if (this.isFilter) {
						this.configSet.removeDynamicConfig(matchedMethod);
					} else {
						this.configSet.putDynamicConfig(matchedMethod, this);
					}
				}
				return true;
			}
		} catch (Exception e) {
			Logger.warn("DynamicProfileConfig match error[" + this.rawConfig + "] " + e.getMessage());
		}
		return false;
	}
}
