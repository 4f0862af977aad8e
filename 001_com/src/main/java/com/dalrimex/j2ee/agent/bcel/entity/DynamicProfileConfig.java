/*
 * Parses one comma-separated profiling rule and tests classes and methods against it. ConfigSet
 * creates each instance with itself as owner, calls parseConfig once to fill the public fields,
 * then calls the matchers. Filter rules have four fields and profile rules nine. Matching exists
 * for a BCEL JavaClass, a reflective Class and a ClassDesc. When an interface rule matches a
 * method, the JavaClass and ClassDesc paths also add (profile rule) or remove (filter rule) a
 * per-method entry in the owner's dynamic map.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.util.DescriptorUtil;
import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.ClassWeaver;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.StringUtil;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;

public class DynamicProfileConfig {

	private String textId = null;
	private String config = null;
	public boolean filterConfig = false;
	
	
	/**
	 * Profile kind from the first field: 41 for APC, 42 for APC2, 3 for NJ2EE; it stays 0 for
	 * filter rules and for text rejected before this field.
	 */
	public int type;
	/**
	 * Match scope: 1 package prefix, 2 class or interface, 3 method, 4 substring pattern (filter
	 * rules only); 0 means unparsed, which every matcher rejects.
	 */
	public int scope;
	/**
	 * Dot-separated name compared with the class name or with its declared interface names,
	 * depending on scope and interfaceMatch.
	 */
	public String classPattern = null;
	/**
	 * Signature text such as run(int,long) with commas restored from '!', or null when the method
	 * field was '*'.
	 */
	public String methodName = null;
	public int modifier = 0;
	/**
	 * When true, class and method scopes compare the pattern with the directly declared interface
	 * names instead of the class name.
	 */
	public boolean interfaceMatch = true;
	/**
	 * Enables the T placeholder substitution in matchesMethod and matchesMethodDesc.
	 */
	public boolean includeT = false;
	public int capturePosition;
	/**
	 * 0 for N, 1 for P (isUriCaptureParam), 2 for R (isUriCaptureReturn); userIdGubun uses the
	 * same codes.
	 */
	public int attachUriGubun;
	public int userIdGubun;

	/**
	 * Codes stored in modifier; the parser and the is tests use the literal numbers, which equal
	 * these constants.
	 */
	public static final int MODIFIER_PUBLIC = 1;
	public static final int MODIFIER_PROTECTED = 2;
	public static final int MODIFIER_DEFAULT = 3;

	/**
	 * Same numbering as attachUriGubun and userIdGubun.
	 */
	public static final int CAPTURE_NONE = 0;
	public static final int CAPTURE_PARAM = 1;
	public static final int CAPTURE_RETURN = 2;

	/**
	 * Parsing sets its interface flag and method matching writes to its dynamic map, so it must be
	 * non-null before those calls.
	 */
	public ConfigSet owner = null;

	public DynamicProfileConfig(ConfigSet owner, boolean isFilterConf, String config) {
		super();
		this.owner = owner;
		this.filterConfig = isFilterConf;
		this.config = config;
		String textId;
		try {
			// The id comes from StringUtil.getTextId; if that throws, the whole config text is
			// used instead.
			textId = StringUtil.getTextId(this.config);
			this.textId = textId;
		} catch (Exception e) {
			this.textId = this.config;
		}
	}

	/**
	 * Log line of every parsed field; some labels differ from the field names, e.g. gubun for
	 * scope.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer("configRecord=").append(config).toString());
		sb.append(new StringBuffer(",type=").append(type).toString());
		sb.append(new StringBuffer(",gubun=").append(scope).toString());
		sb.append(new StringBuffer(",packageClassPattern=").append(classPattern).toString());
		sb.append(new StringBuffer(",methodName=").append(methodName).toString());
		sb.append(new StringBuffer(",methodModifire=").append(modifier).toString());
		sb.append(new StringBuffer(",isInterface=").append(interfaceMatch).toString());
		sb.append(new StringBuffer(",isIncludeT=").append(includeT).toString());
		sb.append(new StringBuffer(",parameterCapturePosition=").append(capturePosition).toString());
		sb.append(new StringBuffer(",parameterCaptureAttachUriGubun=").append(attachUriGubun).toString());
		sb.append(new StringBuffer(",parameterCaptureUserIdGubun=").append(userIdGubun).toString());

		return sb.toString();
	}

	/**
	 * The method part of the log text is the name followed by ClassWeaver.argumentTypeNames.
	 */
	public String describeInjection(boolean bRetransform, String className, Method m, String caller) {
		String classMethod = new StringBuffer().append(className).append(".").append(m.getName())
				.append(ClassWeaver.argumentTypeNames(m)).toString();

		StringBuffer enhance = new StringBuffer();

		// TYPE_DESC is indexed directly by type, so it needs an entry at every value type can
		// hold: 0, 3, 41 and 42.
		String configType = Constants.TYPE_DESC[this.type];

		enhance.append("injection - ");
		if (bRetransform)
			enhance.append("retransform: ");
		else {
			enhance.append("transform: ");
		}

		enhance.append("type=").append(configType);
		enhance.append(", classMethod=").append(classMethod);
		enhance.append(", config=[").append(config).append("]");
		enhance.append(", caller=").append(caller);
		return enhance.toString();
	}

	/**
	 * Same shape as describeInjection, but with the class name only and no transform label.
	 */
	public String describeTarget(String className, String caller) {
		StringBuffer target = new StringBuffer();

		String configType = Constants.TYPE_DESC[this.type];

		target.append("type=").append(configType);
		target.append(", className=").append(className);
		target.append(", config=[").append(config).append("]");
		target.append(", caller=").append(caller);

		return target.toString();
	}

	/**
	 * Maps the scope code to a display name; 0 or any other unknown value gives the fallback text.
	 */
	public String getScopeName() {
		if (scope == 1) {
			return "Package";
		}
		if (scope == 2) {
			return "Class";
		}
		if (scope == 3) {
			return "Method";
		}
		if(scope == 4){
			return "Pattern";
		}

		return "Unkown";
	}

	public String getTextId() {
		return textId;
	}

	public String getConfig() {
		return config;
	}

	/**
	 * A filter rule leaves attachUriGubun and userIdGubun at 0, so the capture tests all return
	 * false for it.
	 */
	public boolean isUriCaptureReturn() {
		if (attachUriGubun == 2) {
			return true;
		}
		return false;
	}

	public boolean isUriCaptureParam() {
		if (attachUriGubun == 1) {
			return true;
		}
		return false;
	}

	public boolean isUserIdCaptureReturn() {
		if (userIdGubun == 2) {
			return true;
		}
		return false;
	}

	public boolean isUserIdCaptureParam() {
		if (userIdGubun == 1)
			return true;
		return false;
	}

	/**
	 * After a profile parse modifier is 1, 2 or 3; filter rules leave it 0, so isPublic,
	 * isProtected and isPackagePrivate are all false.
	 */
	public boolean isPublic() {
		if (modifier == 1) {
			return true;
		}
		return false;
	}

	public boolean isProtected() {
		if (modifier == 2) {
			return true;
		}
		return false;
	}

	public boolean isPackagePrivate() {
		if (modifier == 3) {
			return true;
		}
		return false;
	}

	/**
	 * Gives the exact-lookup key ConfigSet uses: pattern a.B with method run(int) gives
	 * a.B.run(int); a '*' method leaves just a.B.
	 */
	public String getClassMethodName() {
		if (methodName != null) {
			return new StringBuffer(String.valueOf(classPattern)).append(".").append(methodName).toString();
		}
		return classPattern;
	}

	/**
	 * Picks the filter or profile grammar by the flag set at construction; false means the text
	 * was rejected.
	 */
	public boolean parseConfig() {
		if(filterConfig){
			return parseFilterConfig();
		}else{
			return parseProfileConfig();
		}
	}
	
	
	public boolean parseProfileConfig() {
		///examples///
		//APC2,CLASS,Y,weblogic.jdbc.pool.Driver,connect,PUBLIC,0,P,N
		
		String[] ary = null;
		// Fields in order: type, scope, interface flag, class pattern, method, modifier, capture
		// position, URI capture, user-id capture.
		int cnt = 9;
		int index = 0;
		if (this.config == null || this.config.trim().equals(""))
		{
			return false;
		}else {
				// split drops trailing empty strings, so a line ending in commas yields fewer than
				// nine parts and is rejected.
				ary = this.config.split(",");
				if (ary.length != cnt)
				{
					Logger.warn(new StringBuffer("DynamicProfileConfig parse error [").append(this.config).append("]")
							.toString());
					return false;
				}
				// An early false return leaves the fields read so far set, e.g. type 42 with scope
				// still 0.
				try {
					String profileType = ary[index++].toUpperCase();
					if (profileType.equals("APC")) {
						this.type = 41;
					} else if (profileType.equals("APC2")) {
						this.type = 42;
					} else if (profileType.equals("NJ2EE")) {
						this.type = 3;
					} else {
						Logger.warn(new StringBuffer("DynamicProfileConfig parse error : TYPE is invalid [")
								.append(this.config).append("]").toString());
						return false;
					}
	
					String gubun = ary[index++].toUpperCase();
					if (gubun.equals("PACKAGE"))
						this.scope = 1;
					else if (gubun.equals("CLASS"))
						this.scope = 2;
					else if (gubun.equals("METHOD")) {
						this.scope = 3;
					} else {
						Logger.warn(new StringBuffer("DynamicProfileConfig parse error : GUBUN is invalid [")
								.append(this.config).append("]").toString());
						return false;
					}
	
					String interfaceMatch = ary[index++].toUpperCase();
					if (interfaceMatch.equals("Y")) {
						this.interfaceMatch = true;
						// Any interface rule makes the owner also consult its dynamic map in
						// getConfigByKey.
						this.owner.hasInterfaceConfig = true;
					} else {
						this.interfaceMatch = false;
					}
	
					this.classPattern = ary[index++].trim();
	
					String methodName = ary[index++].trim();
					if (methodName.equals("*"))
						this.methodName = null;
					else {
						// Commas separate fields, so a rule writes parameter commas as '!':
						// m(int!long) becomes m(int,long).
						this.methodName = methodName.replace("!", ",");
					}
	
					if (this.methodName != null) {
						// x(T,int), x(int,T,int) and x(int,T) set includeT, but a single parameter
						// x(T) does not.
						if ((this.methodName.indexOf("(T,") > -1) || (this.methodName.indexOf(",T,") > -1) || (this.methodName.endsWith(",T)"))) {
							this.includeT = true;
						}
					}
	
					String modifier = ary[index++].toUpperCase();
					if (modifier.equals("PUBLIC")) {
						this.modifier = 1;
					} else if (modifier.equals("PROTECTED")) {
						this.modifier = 2;
					} else {
						// Any text other than PUBLIC or PROTECTED, not only DEFAULT, gives code 3.
						this.modifier = 3;
					}
	
					// A non-numeric position throws NumberFormatException, which the outer catch
					// turns into a rejected rule.
					this.capturePosition = Integer.parseInt(ary[index++]);
	
					String attachUri = ary[index++].toUpperCase();
					// A value other than N, P or R leaves attachUriGubun at its previous value, 0
					// for a new object.
					if (attachUri.equals("N"))
						this.attachUriGubun = 0;
					else if (attachUri.equals("P"))
						this.attachUriGubun = 1;
					else if (attachUri.equals("R")) {
						this.attachUriGubun = 2;
					}
	
					try {
						String userId = ary[index++].toUpperCase();
						if (userId.equals("N"))
							this.userIdGubun = 0;
						else if (userId.equals("P"))
							this.userIdGubun = 1;
						else if (userId.equals("R"))
							this.userIdGubun = 2;
					} catch (Exception e) {
						this.userIdGubun = 0;
					}
	
					return true;
	
				} catch (Exception e) {
					Logger.warn(new StringBuffer("DynamicProfileConfig parse error[").append(this.config).append("] ")
							.toString());
					return false;
				}
		}

	}

	/**
	 * Four fields: scope (PATTERN is also allowed), interface flag, class pattern and method;
	 * type, modifier and the captures stay 0, and the owner's interface flag is not set.
	 */
	public boolean parseFilterConfig(){
		String[] ary = null;
		int cnt = 4;
		int index = 0;
		if (this.config == null || this.config.trim().equals(""))
		{
			return false;
		}else {
				ary = this.config.split(",");
				if (ary.length != cnt)
				{
					Logger.warn(new StringBuffer("DynamicProfileFilterConfig parse error [").append(this.config).append("]")
							.toString());
					return false;
				}
				try {
					String gubun = ary[index++].toUpperCase();
					if (gubun.equals("PACKAGE"))
						this.scope = 1;
					else if (gubun.equals("CLASS"))
						this.scope = 2;
					else if (gubun.equals("METHOD")) {
						this.scope = 3;
					}
					else if (gubun.equals("PATTERN")) {
						this.scope = 4;
					}
					else {
						Logger.warn(new StringBuffer("DynamicProfileFilterConfig parse error : GUBUN is invalid [")
								.append(this.config).append("]").toString());
						return false;
					}
	
					String interfaceMatch = ary[index++].toUpperCase();
					if (interfaceMatch.equals("Y")) {
						this.interfaceMatch = true;
					} else {
						this.interfaceMatch = false;
					}
	
					this.classPattern = ary[index++].trim();
	
					String methodName = ary[index++].trim();
					if (methodName.equals("*"))
						this.methodName = null;
					else {
						this.methodName = methodName.replace("!", ",");
					}
	
					if (this.methodName != null) {
						if ((this.methodName.indexOf("(T,") > -1) || (this.methodName.indexOf(",T,") > -1) || (this.methodName.endsWith(",T)"))) {
							this.includeT = true;
						}
					}
	
					return true;
	
				} catch (Exception e) {
					Logger.warn(new StringBuffer("DynamicProfileFilterConfig parse error[").append(this.config).append("] ")
							.append(e.getMessage())
							.toString());
					return false;
				}
		}
	}
	
	public static void doNothing(String[] st) {
	}

	/**
	 * Reflective counterpart of matchesJavaClass; it never looks at methods or touches the owner.
	 */
	public boolean matchesClass(Class javaClass) {
		String shortPath = javaClass.getName();

		boolean retVal = false;
		try {
			switch (this.scope) {
			case 1:
				if ((shortPath.startsWith(this.classPattern))) {
					retVal = true;
				}
				break;

			case 2:
			// Method scope is handled like class scope here: only class or interface names are
			// checked, not methods.
			case 3:
				if (this.interfaceMatch) {
					// 인터페이스검사-> 내부에 구현된 인터페이스 파라메터로 체크함.
					Class[] interfaceNames = javaClass.getInterfaces();

					for (int i = 0; i < interfaceNames.length; i++)
						if (interfaceNames[i].getName().equals(this.classPattern)) {
							retVal = true;
							break;
						}
				} else {
					// 클래스검사
					if (shortPath.equals(this.classPattern))
						retVal = true;
				}
				break;
				
			// Pattern scope accepts any class whose name contains classPattern, and only for a
			// filter rule.
			case 4:	
				if(filterConfig){
					if((shortPath.indexOf(this.classPattern)>-1))						
						retVal = true;
				}
				break;
			default:
			}

		} catch (Exception e) {
			Logger.warn(new StringBuffer("DynamicProfileConfig match error[").append(this.config).append("] ")
					.append(e.getMessage()).toString());
		}

		return retVal;
	}

	
	/**
	 * Exceptions are logged and yield false, as does scope 0; here the isFilterMode argument, not
	 * filterConfig, gates pattern scope.
	 */
	public boolean matchesJavaClass(JavaClass javaClass, boolean isFilterMode) {
		String shortPath = javaClass.getClassName();

		String pattern = this.classPattern;

		boolean retVal = false;
		try {

			switch (this.scope) {
			
			case 1:
				// Plain prefix test: pattern com.a accepts com.a.B and also com.ab.C.
				if ((shortPath.startsWith(pattern))) {
					retVal = true;
				}else{
					retVal = false;
				}
				break;
			
			case 2:
				// Only interfaces the class declares directly are compared, not inherited ones or
				// the superclass.
				if (this.interfaceMatch) {
					// 인터페이스체크
					String[] interfaceNames = javaClass.getInterfaceNames();

					for (int i = 0; i < interfaceNames.length; i++) {
						if (interfaceNames[i].equals(pattern)) {
							
							retVal = true;
							break;
						}

					}
				} else {
					// 클래스체크
					if (shortPath.equals(this.classPattern))
						retVal = true;
				}
				break;
			case 3:

				boolean canNext = false;

				if (this.interfaceMatch) {
					// 인터페이스체크
					String[] interfaceNames = javaClass.getInterfaceNames();
					for (int i = 0; i < interfaceNames.length; i++)
						if (interfaceNames[i].equals(pattern))
							canNext = true;
				} else {
					// 클래스체크
					if (shortPath.equals(this.classPattern)) {
						canNext = true;
					}

				}
				if (canNext) {
					// 매소드 체크
					Method[] methods = javaClass.getMethods();
					Method m = null;
					// The loop stops at the first matching method; for an interface rule,
					// matchesMethod records that method's key in the owner first.
					for (int i = 0; i < methods.length; i++)
						if (matchesMethod(shortPath, methods[i])) {
							retVal = true;
							break;
						}
				}
				break;
			case 4:
				if(isFilterMode && (shortPath.indexOf(this.classPattern)>-1)){
					retVal = true;
				}
				break;
			default:
			}

		} catch (Exception e) {
			Logger.warn(new StringBuffer("DynamicProfileConfig match error[").append(this.config).append("] ")
					.append(e.getMessage()).toString());
		}

		return retVal;
	}

	/**
	 * True when the method name plus argumentTypeNames equals methodName after any substitution; a
	 * null methodName ('*') never equals, so such a rule matches no method.
	 */
	public boolean matchesMethod(String shortPath, Method method) {
		boolean retVal = true;
		try {
			String methodSignature = new StringBuffer(String.valueOf(method.getName())).append(
					ClassWeaver.argumentTypeNames(method)).toString();

			String pattern = this.methodName;

			// Pattern and signature must split into the same number of comma parts. A pattern
			// part that is "T" or "T)", or ends in "(T" with a name prefix the signature's part
			// shares, takes the signature's part at the same position.
			if ((this.interfaceMatch) && (this.includeT)) {
				String[] methodElements = methodSignature.split(",");
				String[] patternElements = pattern.split(",");
				StringBuffer sb = new StringBuffer();
				if (methodElements.length != patternElements.length)
					return false;

				for (int i = 0; i < methodElements.length; i++) {
					if ((patternElements[i].equals("T")) || (patternElements[i].endsWith("(T")
							&& methodElements[i].startsWith(patternElements[i].substring(0, patternElements[i].length() - 1)))
							|| (patternElements[i].equals("T)")))
						patternElements[i] = methodElements[i];
					if (i > 0) {
						sb.append(",");
					}
					sb.append(patternElements[i]);
				}

				pattern = sb.toString();
			}

			// On a match, an interface rule records the key class.signature in the owner: a
			// profile rule puts itself and a filter rule removes the entry, which is what
			// getConfigByKey later reads.
			if ((method != null) && (methodSignature.equals(pattern))) {
				String key;
				if (this.interfaceMatch) {
					key = new StringBuffer().append(shortPath).append(".").append(methodSignature).toString();
					if (this.filterConfig)
						this.owner.removeDynamicConfig(key);
					else
						this.owner.putDynamicConfig(key, this);
				} else {
					retVal = true;
				}
			} else {
				retVal = false;
			}
		} catch (Exception e) {
			Logger.warn(new StringBuffer("DynamicProfileConfig match error[").append(this.config).append("] ")
					.append(e.getMessage()).toString());
			return false;
		}

		return retVal;
	}

	/**
	 * Same checks as matchesJavaClass for a ClassDesc; interface names go through
	 * DescriptorUtil.toJavaName first, and a null interface list returns false at once.
	 */
	public boolean matchesClassDesc(ClassDesc classDesc, boolean isFilterMode) {
		String shortPath = classDesc.getClassName();

		String pattern = this.classPattern;

		boolean retVal = false;
		try {

			switch (this.scope) {
			
			case 1:
				if ((shortPath.startsWith(pattern))) {
					retVal = true;
				}else{
					retVal = false;
				}
				break;
			
			case 2:
				if (this.interfaceMatch) {
					// 인터페이스체크
					String[] interfaceNames = classDesc.getInterfaceNames();
					if(null==interfaceNames){
						return false;
					}
					for (int i = 0; i < interfaceNames.length; i++) {
						if (DescriptorUtil.toJavaName(interfaceNames[i]).equals(pattern)) {							
							retVal = true;
							break;
						}

					}
				} else {
					// 클래스체크
					if (shortPath.equals(this.classPattern))
						retVal = true;
				}
				break;
			case 3:

				boolean canNext = false;

				if (this.interfaceMatch) {
					// 인터페이스체크
					String[] interfaceNames = classDesc.getInterfaceNames();
					if(null==interfaceNames)
						return false;
					for (int i = 0; i < interfaceNames.length; i++)
						if (DescriptorUtil.toJavaName(interfaceNames[i]).equals(pattern))
							canNext = true;
				} else {
					// 클래스체크
					if (shortPath.equals(this.classPattern)) {
						canNext = true;
					}

				}
				if (canNext) {
					// 매소드 체크
					if(matchesMethodDesc(shortPath, classDesc)){
						retVal = true;						
					}				
				}
				break;
			case 4:
				if(isFilterMode && (shortPath.indexOf(this.classPattern)>-1)){
					retVal = true;
				}
				break;
			default:
			}

		} catch (Exception e) {
			Logger.warn(new StringBuffer("DynamicProfileConfig match error[").append(this.config).append("] ")
					.append(e.getMessage()).toString());
		}

		return retVal;
	}
	
	public boolean matchesMethodDesc(String shortPath, ClassDesc descriptor) {
		boolean retVal = true;
		try {
			String methodSignature = descriptor.getMethodDescV2();

			String pattern = this.methodName;

			// Example: pattern run(T,int) splits into run(T and int; a signature splitting into
			// run(X and int passes the count check, run(T becomes run(X because run(X starts with
			// run(, and the rebuilt pattern equals the signature.
			if ((this.interfaceMatch) && (this.includeT)) {
				String[] methodElements = methodSignature.split(",");
				String[] patternElements = pattern.split(",");
				StringBuffer sb = new StringBuffer();
				if (methodElements.length != patternElements.length)
					return false;

				for (int i = 0; i < methodElements.length; i++) {
					if ((patternElements[i].equals("T")) || (patternElements[i].endsWith("(T")
							&& methodElements[i].startsWith(patternElements[i].substring(0, patternElements[i].length() - 1)))
							|| (patternElements[i].equals("T)")))
						patternElements[i] = methodElements[i];
					if (i > 0) {
						sb.append(",");
					}
					sb.append(patternElements[i]);
				}

				pattern = sb.toString();
			}

			if (!methodSignature.equals(pattern)){
				return false;
			}

			String key;
			// As in matchesMethod, an interface rule adds or removes the class.signature key in
			// the owner's dynamic map instead of setting retVal, which is already true.
			if (this.interfaceMatch) {
				key = new StringBuffer().append(shortPath).append(".").append(methodSignature).toString();
				if (this.filterConfig)
					this.owner.removeDynamicConfig(key);
				else
					this.owner.putDynamicConfig(key, this);
			} else {
				retVal = true;
			}

		} catch (Exception e) {
			Logger.warn(new StringBuffer("DynamicProfileConfig match error[").append(this.config).append("] ")
					.append(e.getMessage()).toString());
			return false;
		}
		return retVal;
	}
}
