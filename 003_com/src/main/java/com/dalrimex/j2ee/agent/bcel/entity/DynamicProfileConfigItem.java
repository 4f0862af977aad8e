/*
 * Holds one dynamic-profiling rule parsed from a comma-separated config record and tests classes
 * and methods against it. An item is built with its owning DynamicProfileConfig, a filter flag and
 * the raw record. parseConfig must run before any match method, because until then gubun,
 * packageClassPattern and methodName keep their defaults. Include records have nine fields and
 * filter records have four. Classes can be given as a loaded Class, a BCEL JavaClass or a
 * ClassDesc, and are matched by package prefix, class or interface name, method signature or, with
 * a filter flag only, a name pattern. Method matches on interface items write into the shared
 * DynamicProfileConfig: include items add the class-method signature and filter items remove it.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.util.DescriptorUtil;
import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.InstUtil;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.StringUtil;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;

public class DynamicProfileConfigItem {
  /**
   * Set in the constructor from StringUtil.getTextId, or to the raw record when that call throws;
   * getRecordKey returns it.
   */
  private String recordKey = null;
  private String configRecord = null;
  /**
   * Chooses the parser in parseConfig, and on a method match decides whether the signature is
   * removed from or added to the owning config.
   */
  public boolean isFilter = false;
  /**
   * One of Constants.TYPE_APC, TYPE_APC2 or TYPE_NONE_J2EE, assigned only by parseIncludeConfig;
   * it indexes Constants.TYPE_DESC in the message builders, so filter items keep the default 0
   * there.
   */
  public int type;
  /**
   * Match mode taken from Constants.PROFILE_GUBUN_*; include records accept PACKAGE, CLASS and
   * METHOD, and filter records also accept PATTERN.
   */
  public int gubun;
  public String packageClassPattern = null; 
  /**
   * Method name plus parameter list as written in the record, with "!" turned back into ","; null
   * when the record gives "*".
   */
  public String methodName  = null; 
  public int methodModifire = 0; 
  /**
   * Starts true, but both parsers overwrite it, so after parsing it is true only for a "Y" field;
   * when true, class and method rules compare the class's interface names instead of its own name.
   */
  public boolean isInterface = true;
  public boolean isIncludeT = false; // interface가 아닌 경우 T(T)값을 사용할 수 없다.
  /**
   * Read from the seventh include field with Integer.parseInt; no range is checked here.
   */
  public int parameterCapturePosition;
  /**
   * Each holds CAPTURE_NO, CAPTURE_PARAMETER or CAPTURE_RETURN_VALUE, read from an N, P or R
   * field; the is...ReturnValue and is...ParameterValue methods test these values.
   */
  public int parameterCaptureAttachUriGubun;
  public int parameterCaptureUserIdGubun;
  /**
   * Values stored in methodModifire; a record field other than PUBLIC or PROTECTED maps to
   * METHOD_MODIFIRE_ALL.
   */
  public final static int METHOD_MODIFIRE_PUBLIC = 1;
  public final static int METHOD_MODIFIRE_PROTECTED = 2;
  public final static int METHOD_MODIFIRE_ALL = 3;
  public final static int CAPTURE_NO = 0;
  public final static int CAPTURE_PARAMETER = 1;
  public final static int CAPTURE_RETURN_VALUE = 2;
  /**
   * Owning config, shared by its items; parsing can set its isIncludeInterface flag, and method
   * matching adds entries to it or removes them.
   */
  public DynamicProfileConfig dynamicProfileConfig = null;
  public DynamicProfileConfigItem(DynamicProfileConfig dynamicProfileConfig, boolean isFilter, String configRecord) {
    this.dynamicProfileConfig = dynamicProfileConfig;
    this.isFilter = isFilter;
    this.configRecord = configRecord;
    // If getTextId throws, the raw record becomes the key, so the item still has one.
    try {
      this.recordKey = StringUtil.getTextId(configRecord);
    } catch (Exception e) {
      this.recordKey = configRecord;
    }
  }
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("configRecord="+this.configRecord);
    sb.append(",type=" + this.type);
    sb.append(",gubun=" + this.gubun);
    sb.append(",packageClassPattern=" + this.packageClassPattern);
    sb.append(",methodName=" + this.methodName);
    sb.append(",methodModifire=" + this.methodModifire);
    sb.append(",isInterface=" + this.isInterface);
    sb.append(",isIncludeT=" + this.isIncludeT);
    sb.append(",parameterCapturePosition=" + this.parameterCapturePosition);
    sb.append(",parameterCaptureAttachUriGubun=" + this.parameterCaptureAttachUriGubun);
    sb.append(",parameterCaptureUserIdGubun=" + this.parameterCaptureUserIdGubun);
    return sb.toString();
  }
  /**
   * Builds a log line for a method injection; retransform only picks the "retransform: " or
   * "transform: " label, and the method part is the class name, the method name and the signature
   * from InstUtil.makeParamSignatureString.
   */
  public String toInjectionMethodMsg(boolean retransform, String className, Method method, String classLoaderClassName) {
    String methodParamString = className + "." + method.getName() + InstUtil.makeParamSignatureString(method);
    StringBuffer sb = new StringBuffer();
    String typeGubun = Constants.TYPE_DESC[this.type];
    sb.append("injection - ");
    if(retransform) {
      sb.append("retransform: ");
    } else {
      sb.append("transform: ");
    }
    sb.append("type=");
    sb.append(typeGubun);
    sb.append(", classMethod=");
    sb.append(methodParamString);
    sb.append(", config=[");
    sb.append(this.configRecord);
    sb.append("], caller=");
    sb.append(classLoaderClassName);
    return sb.toString();
  }
  /**
   * Same layout as toInjectionMethodMsg, without the "injection - " prefix and the method part.
   */
  public String toInjectionClassMsg(String className, String classLoaderClassName) {
    StringBuffer sb = new StringBuffer();
    String typeGubun = Constants.TYPE_DESC[this.type];
    sb.append("type=");
    sb.append(typeGubun);
    sb.append(", className=");
    sb.append(className);
    sb.append(", config=[");
    sb.append(this.configRecord);
    sb.append("], caller=");
    sb.append(classLoaderClassName);
    return sb.toString();
  }
  /**
   * Maps gubun back to a display name, and returns "Unkown" for any value the parsers did not set.
   */
  public String getGubunName() {
    if(this.gubun == Constants.PROFILE_GUBUN_PACKAGE) {
      return "Package";
    } else if(this.gubun == Constants.PROFILE_GUBUN_CLASS) {
      return "Class";
    } else if(this.gubun == Constants.PROFILE_GUBUN_METHOD) {
      return "Method";
    } else if(this.gubun == Constants.PROFILE_GUBUN_CLASS_FILTER_PATTERN) {
      return "Pattern";
    } else {
      return "Unkown";
    }
    
  }
  public String getRecordKey() {
    return this.recordKey;
  }
  public String getConfigRecord() {
    return this.configRecord;
  }
  public boolean isAttachUriReturnValue() {
    if(this.parameterCaptureAttachUriGubun == CAPTURE_RETURN_VALUE) {
      return true;
    } else {
      return false;
    }
  }
  public boolean isAttachUriParameterValue() {
    if(this.parameterCaptureAttachUriGubun == CAPTURE_PARAMETER) {
      return true;
    } else {
      return false;
    }
  }
  public boolean isUserIdReturnValue() {
    if(this.parameterCaptureUserIdGubun == CAPTURE_RETURN_VALUE) {
      return true;
    } else {
      return false;
    }
  }
  public boolean isUserIdParameterValue() {
    if(this.parameterCaptureUserIdGubun == CAPTURE_PARAMETER) {
      return true;
    } else {
      return false;
    }
  }
  public boolean isPublicMethod() {
    if(this.methodModifire == METHOD_MODIFIRE_PUBLIC) {
      return true;
    } else {
      return false;
    }
  } 
  public boolean isProtectedMethod() {
    if(this.methodModifire == METHOD_MODIFIRE_PROTECTED) {
      return true;
    } else {
      return false;
    }
  }
  public boolean isAllMethod() {
    if(this.methodModifire == METHOD_MODIFIRE_ALL) {
      return true;
    } else {
      return false;
    }
  }
  /**
   * Example: pattern "a.B" with methodName "run()" gives "a.B.run()"; with no method name only the
   * pattern is returned.
   */
  public String getClassMethodName() {
    if(this.methodName != null) {
      return this.packageClassPattern + "." + this.methodName; 
    } else {
      return this.packageClassPattern;
    }
  }
  /**
   * Must run before matching; returns false when the record is empty, has the wrong field count or
   * holds an invalid value.
   */
  public boolean parseConfig() {
    if(this.isFilter) {
      return parseExcludeConfig();
    } else {
      return parseIncludeConfig();
    }
  }
  /**
   * Expects nine fields in this order: type, gubun, interface flag, pattern, method name,
   * modifier, capture position, attach-URI capture and user-id capture. Fields are assigned as
   * they are read, so a record that fails partway leaves the earlier fields set on this item even
   * though false is returned.
   */
  public boolean parseIncludeConfig() {
    int pos = 0;
    int itemCnt = 9;
    String tmpStr = null;
    if(this.configRecord == null || this.configRecord.trim().equals("")) {
      return false;
    } else {
      // String.split drops trailing empty pieces, so a record that ends in empty fields yields
      // fewer than nine pieces and fails the count check below.
      String[] strArr = this.configRecord.split(",");
      if(strArr.length != itemCnt) {
        Logger.warn("DynamicProfileConfig parse error ["+this.configRecord+"]");
        return false;
      }
      try {
        // 1.Type
        tmpStr = strArr[pos++].toUpperCase();
        if(tmpStr.equals("APC")) {
          this.type = Constants.TYPE_APC;
        } else if(tmpStr.equals("APC2")) {
          this.type = Constants.TYPE_APC2;
        } else if(tmpStr.equals("NJ2EE")) {
          this.type = Constants.TYPE_NONE_J2EE;
        } else {
          Logger.warn("DynamicProfileConfig parse error : TYPE is invalid ["+this.configRecord+"]");
          return false;
        }
        // 2.Gubun
        tmpStr = strArr[pos++].toUpperCase();
        if(tmpStr.equals("PACKAGE")) {
          this.gubun = Constants.PROFILE_GUBUN_PACKAGE;
        } else if(tmpStr.equals("CLASS")) {
          this.gubun = Constants.PROFILE_GUBUN_CLASS;
        } else if(tmpStr.equals("METHOD")) {
          this.gubun = Constants.PROFILE_GUBUN_METHOD;
        } else {
          Logger.warn("DynamicProfileConfig parse error : GUBUN is invalid ["+this.configRecord+"]");
          return false;
        }
        // 3.isInterface
        tmpStr = strArr[pos++].toUpperCase();
        if(tmpStr.equals("Y")) {
          this.isInterface = true;
          // An include item on an interface marks the owning config, which all of its items share.
          this.dynamicProfileConfig.isIncludeInterface = true;
        } else {
          this.isInterface = false;
        }
        // 4.packageClassPattern
        this.packageClassPattern = strArr[pos++].trim();
        
        // 5.methodName
        tmpStr = strArr[pos++].trim();
        if(tmpStr.equals("*")) { // Method 이름 없음
          this.methodName = null;
        } else {
          // Commas separate the fields, so a parameter list is written with "!" instead; for
          // example "find(String!T)" becomes "find(String,T)".
          this.methodName = tmpStr.replace("!", ",");
        }
        // Sets isIncludeT when T stands as a whole parameter: first "(T,", middle ",T,", or last
        // ",T)". With "find(String,T)" the third test holds; a single-parameter "find(T)" matches
        // none of the three, so isIncludeT stays false.
        if(this.methodName != null && (this.methodName.indexOf("(T,") > -1 || this.methodName.indexOf(",T,") > -1 || this.methodName.endsWith(",T)"))) {
          this.isIncludeT = true;
        }
        // 6.methodModifire
        tmpStr = strArr[pos++].toUpperCase();
        if(tmpStr.equals("PUBLIC")) {
          this.methodModifire = DynamicProfileConfigItem.METHOD_MODIFIRE_PUBLIC;
        } else if(tmpStr.equals("PROTECTED")) {
          this.methodModifire = DynamicProfileConfigItem.METHOD_MODIFIRE_PROTECTED;
        } else {
          // Any other text, including ALL, selects every modifier.
          this.methodModifire = DynamicProfileConfigItem.METHOD_MODIFIRE_ALL;
        }
        // 7.parameterCapturePosition
        tmpStr = strArr[pos++];
        // A non-numeric value throws NumberFormatException, which the outer catch turns into a
        // rejected record.
        this.parameterCapturePosition = Integer.parseInt(tmpStr);
        
        // 8.parameterCaptureAttachUriGubun (N/P/R)
        tmpStr = strArr[pos++].toUpperCase();
        // A value other than N, P or R leaves the field unchanged, which is CAPTURE_NO on a new
        // item.
        if(tmpStr.equals("N")) {
          this.parameterCaptureAttachUriGubun = DynamicProfileConfigItem.CAPTURE_NO;
        } else if(tmpStr.equals("P")) {
          this.parameterCaptureAttachUriGubun = DynamicProfileConfigItem.CAPTURE_PARAMETER;
        } else if(tmpStr.equals("R")) {
          this.parameterCaptureAttachUriGubun = DynamicProfileConfigItem.CAPTURE_RETURN_VALUE;
        }
        
        // An exception while reading the ninth field falls back to CAPTURE_NO instead of rejecting
        // the record.
        try {
          // 9.parameterCaptureUserIdGubun (N/P/R)
          tmpStr = strArr[pos++].toUpperCase();
          if(tmpStr.equals("N")) {
            this.parameterCaptureUserIdGubun = DynamicProfileConfigItem.CAPTURE_NO;
          } else if(tmpStr.equals("P")) {
            this.parameterCaptureUserIdGubun = DynamicProfileConfigItem.CAPTURE_PARAMETER;
          } else if(tmpStr.equals("R")) {
            this.parameterCaptureUserIdGubun = DynamicProfileConfigItem.CAPTURE_RETURN_VALUE;
          }
        } catch(Exception e) {
          this.parameterCaptureUserIdGubun = DynamicProfileConfigItem.CAPTURE_NO;    
        }
      } catch(Exception e) {
        Logger.warn("DynamicProfileConfig parse error["+this.configRecord+"] ");
        return false;
      }
    }
    return true;
  }
  /**
   * Filter records have four fields: gubun, interface flag, pattern and method name. They have no
   * type, modifier or capture fields, and PATTERN is accepted as a gubun only here.
   */
  public boolean parseExcludeConfig() {
    int pos = 0;
    String tmpStr = null;
    int itemCnt = 4;
    if(this.configRecord == null || this.configRecord.trim().equals("")) {
      return false;
    } else {
      String[] strArr = this.configRecord.split(",");
      if(strArr.length != itemCnt) {
        Logger.warn("DynamicProfileFilterConfig parse error ["+this.configRecord+"]");
        return false;
      }
      try {
        // 1.Gubun
        tmpStr = strArr[pos++].toUpperCase();
        if(tmpStr.equals("PACKAGE")) {
          this.gubun = Constants.PROFILE_GUBUN_PACKAGE;
        } else if(tmpStr.equals("CLASS")) {
          this.gubun = Constants.PROFILE_GUBUN_CLASS;
        } else if(tmpStr.equals("METHOD")) {
          this.gubun = Constants.PROFILE_GUBUN_METHOD;
        } else if(tmpStr.equals("PATTERN")) {
          this.gubun = Constants.PROFILE_GUBUN_CLASS_FILTER_PATTERN;
        } else {
          Logger.warn("DynamicProfileFilterConfig parse error : GUBUN is invalid ["+this.configRecord+"]");
          return false;
        }
        // 2.isInterface
        tmpStr = strArr[pos++].toUpperCase();
        // Unlike the include parser, a Y here does not set isIncludeInterface on the owning
        // config.
        if(tmpStr.equals("Y")) {
          this.isInterface = true;
        } else {
          this.isInterface = false;
        }
        // 3.packageClassPattern
        this.packageClassPattern = strArr[pos++].trim();
        
        // 4.methodName
        tmpStr = strArr[pos++].trim();
        if(tmpStr.equals("*")) { // Method 이름 없음
          this.methodName = null;
        } else {
          this.methodName = tmpStr.replace("!", ",");
        }
        if(this.methodName != null && (this.methodName.indexOf("(T,") > -1 || this.methodName.indexOf(",T,") > -1 || this.methodName.endsWith(",T)"))) {
          this.isIncludeT = true;
        }
      } catch(Exception e) {
        Logger.warn("DynamicProfileFilterConfig parse error["+this.configRecord+"] "+e.getMessage());
        return false;
      }
    }
    return true;
  }
  
  public static void main(String[] arg) {
    
    
  }
  /**
   * Tests a loaded Class. Class and method items are decided here by class alone. Interface items
   * compare against Class.getInterfaces(), which lists only the interfaces the class declares
   * directly, not those of superclasses.
   */
  public boolean matchClass(Class clazz) { 
    String className = clazz.getName();
    try {
      switch(this.gubun) {
        case Constants.PROFILE_GUBUN_PACKAGE: 
          // Plain prefix test: pattern "com.a" also matches "com.abc.X".
          if(className.startsWith(this.packageClassPattern)) return true; else return false;
        case Constants.PROFILE_GUBUN_CLASS:
        case Constants.PROFILE_GUBUN_METHOD:
          if(this.isInterface) {
            Class[] interfaceClasses = clazz.getInterfaces();
            for(int i=0; i < interfaceClasses.length; i++) {
              if(interfaceClasses[i].getName().equals(this.packageClassPattern)) {
                return true;
              }
            }
            return false;
          } else {
            if(className.equals(this.packageClassPattern)) return true; else return false;
          }
        case Constants.PROFILE_GUBUN_CLASS_FILTER_PATTERN: 
          // Uses this item's own isFilter; for include items control falls through to default and
          // returns false. A filter matches when the pattern appears anywhere in the class name.
          if(this.isFilter) {
            if(className.indexOf(this.packageClassPattern) > -1) return true; else return false;
          }
          // pattern matching is only supported for filters
        default: return false;
      }
    } catch(Exception e) {
      Logger.warn("DynamicProfileConfig match error["+this.configRecord+"] "+e.getMessage());
      return false;
    }
  }
  /**
   * Tests a BCEL JavaClass. For PATTERN the isFilter argument decides, not the field. METHOD items
   * first pass the same class check as CLASS items, then each method from getMethods() goes to
   * matchMethod. The loop stops at the first match, so only that method's signature is added to or
   * removed from the owning config.
   */
  public boolean match(JavaClass javaClass, boolean isFilter) {
    String className = javaClass.getClassName();
    try {
      switch(this.gubun) {
        case Constants.PROFILE_GUBUN_PACKAGE: 
          if(className.startsWith(this.packageClassPattern)) return true; else return false;
        case Constants.PROFILE_GUBUN_CLASS:
          if(this.isInterface) {
            String[] interfaceName = javaClass.getInterfaceNames();
            for(int i=0; i < interfaceName.length; i++) {
              if(interfaceName[i].equals(this.packageClassPattern)) {
                return true;
              }
            }
            return false;
          } else {
            if(className.equals(this.packageClassPattern)) return true; else return false;
          }
        case Constants.PROFILE_GUBUN_METHOD: 
          boolean isClassMatch = false;
          if(this.isInterface) {
            String[] interfaceName = javaClass.getInterfaceNames();
            for(int i=0; i < interfaceName.length; i++) {
              if(interfaceName[i].equals(this.packageClassPattern)) {
                isClassMatch = true;
                break;
              }
            }
          } else {
            if(className.equals(this.packageClassPattern)) {
              isClassMatch = true;
            } else {
              // A non-interface item whose class name differs stops here; an interface item with
              // no matching interface reaches the isClassMatch check with false.
              return false;
            }
          }
          if(isClassMatch) {
            Method[] methods = javaClass.getMethods();
            Method methodTmp = null;
            for(int j=0; j < methods.length; j++) {
              methodTmp = methods[j];
              if(matchMethod(className, methodTmp)) {
                return true;
              }
            }
            return false;
          } else {
            return false;
          }
        case Constants.PROFILE_GUBUN_CLASS_FILTER_PATTERN: 
          if(isFilter) {
            if(className.indexOf(this.packageClassPattern) > -1) return true; else return false;
          }
          // pattern matching is only supported for filters
        default: return false;
      }
    } catch(Exception e) {
      Logger.warn("DynamicProfileConfig match error["+this.configRecord+"] "+e.getMessage());
      return false;
    }
  }
  /**
   * Matches one method's name plus parameter signature against methodName. For interface items
   * that use T, both strings are split on ","; the piece counts must be equal, and a config piece
   * that ends with "(T" after the actual piece's name, or is exactly "T" or "T)", takes the actual piece at that position. For example,
   * "get(String,T)" against "get(String,Long)" gives "get(String" and "T)" against "get(String"
   * and "Long)", so "T)" becomes "Long)" and the strings then match. On a match for an interface
   * item, the class and method signature is added to dynamicProfileConfig for include items or
   * removed for filter items, so every call can change shared state.
   */
  public boolean matchMethod(String className, Method method) {
    try {
      String methodParamString = method.getName() + InstUtil.makeParamSignatureString(method);
      String methodNameString = this.methodName;
      // Only interface items whose method name has a T parameter take this path; all other items
      // need the exact signature.
      if(this.isInterface && this.isIncludeT) {
        String[] methodParamArr = methodParamString.split(",");
        String[] methodNameArr = methodNameString.split(",");
        StringBuffer sbMethodParam = new StringBuffer();
        // Different piece counts mean different parameter counts, so there can be no match.
        if(methodParamArr.length != methodNameArr.length) {
          return false;
        }
        for(int i=0; i < methodParamArr.length; i++) {
          // Dropping the last character turns "get(T" into "get(", so the actual piece must start
          // with the same method name and opening parenthesis.
          if((methodNameArr[i].endsWith("(T") && methodParamArr[i].startsWith(methodNameArr[i].substring(0, methodNameArr[i].length() - 1))) || methodNameArr[i].equals("T") || methodNameArr[i].equals("T)")) {
            methodNameArr[i] = methodParamArr[i];
          }
          if(i > 0) sbMethodParam.append(",");
          sbMethodParam.append(methodNameArr[i]);
        }
        methodNameString = sbMethodParam.toString();
      }
      
      // A null methodName, from a "*" record, never equals the signature, so such an item matches
      // no method here.
      if(method == null || !methodParamString.equals(methodNameString)) {
        return false;
      }
      if(this.isInterface) {
        String classMethodParamString = className + "." + methodParamString;
        if(this.isFilter) {
          this.dynamicProfileConfig.removeInterfaceClassMethodName(classMethodParamString);
        } else {
          this.dynamicProfileConfig.addInterfaceClassMethodName(classMethodParamString, this);
        }
      }
      return true;
    } catch(Exception e) {
      Logger.warn("DynamicProfileConfig match error["+this.configRecord+"] "+e.getMessage());
      return false;
    }
  }
  
  
  /**
   * Class-level check for a ClassDesc. Unlike match(ClassDesc, boolean), CLASS and METHOD use a
   * prefix test on the class name and on each interface name after DescriptorUtil.toJavaName.
   * PATTERN needs the item's own isFilter and uses a prefix rather than a substring. A null
   * interface list counts as no interfaces.
   */
  public boolean classNameMatch(ClassDesc javaClass) { 
    String className = javaClass.getClassName();
    try {
      switch(this.gubun) {
        case Constants.PROFILE_GUBUN_PACKAGE: 
          if(className.startsWith(this.packageClassPattern)) return true; else return false;
        case Constants.PROFILE_GUBUN_CLASS:
          if(this.isInterface) {
            String[] interfaceName = javaClass.getInterfaceNames();
            if(interfaceName != null) {
              for(int i=0; i < interfaceName.length; i++) {
                if(DescriptorUtil.toJavaName(interfaceName[i]).startsWith(this.packageClassPattern)) { 
                  return true;
                }
              }
            }
            return false;
          } else {
            if(className.startsWith(this.packageClassPattern)) return true; else return false;
          }
        case Constants.PROFILE_GUBUN_METHOD: 
          boolean isClassMatch = false;
          if(this.isInterface) {
            String[] interfaceName = javaClass.getInterfaceNames();
            if(interfaceName != null) {
              for(int i=0; i < interfaceName.length; i++) {
                if(DescriptorUtil.toJavaName(interfaceName[i]).startsWith(this.packageClassPattern)) { 
                  isClassMatch = true;
                  break;
                }
              }
            }
          } else {
            if(className.startsWith(this.packageClassPattern)) {
              isClassMatch = true;
            } else {
              return false;
            }
          }
          // Called per class, before any method is visited: the method part is matched per method
          // by match(ClassDesc, boolean).
          if(isClassMatch) {
            return true;
          } else {
            return false;
          }
        case Constants.PROFILE_GUBUN_CLASS_FILTER_PATTERN: 
          if(isFilter && className.startsWith(this.packageClassPattern)) return true; else return false;
        default: return false;
      }
    } catch(Exception e) {
      Logger.warn("DynamicProfileConfig match error["+this.configRecord+"] "+e.getMessage());
      return false;
    }
  }
  
  /**
   * Per-method check for a ClassDesc using exact names; for METHOD items the method comes from
   * javaClass itself rather than from a list of methods. The isFilter argument, not the field,
   * enables PATTERN.
   */
  public boolean match(ClassDesc javaClass, boolean isFilter) {
    String className = javaClass.getClassName();
    try {
      switch(this.gubun) {
        case Constants.PROFILE_GUBUN_PACKAGE: 
          if(className.startsWith(this.packageClassPattern)) return true; else return false;
        case Constants.PROFILE_GUBUN_CLASS:
          if(this.isInterface) {
            String[] interfaceName = javaClass.getInterfaceNames();
            if(interfaceName != null) {
              for(int i=0; i < interfaceName.length; i++) {
                if(DescriptorUtil.toJavaName(interfaceName[i]).equals(this.packageClassPattern)) { 
                  return true;
                }
              }
            }
            return false;
          } else {
            if(className.equals(this.packageClassPattern)) return true; else return false;
          }
        case Constants.PROFILE_GUBUN_METHOD: 
          boolean isClassMatch = false;
          if(this.isInterface) {
            String[] interfaceName = javaClass.getInterfaceNames();
            if(interfaceName != null) {
              for(int i=0; i < interfaceName.length; i++) {
                if(DescriptorUtil.toJavaName(interfaceName[i]).equals(this.packageClassPattern)) { 
                  isClassMatch = true;
                  break;
                }
              }
            }
          } else {
            if(className.equals(this.packageClassPattern)) {
              isClassMatch = true;
            } else {
              return false;
            }
          }
          // The && keeps matchMethod, and its change to the owning config, from running when the
          // class does not match.
          if(isClassMatch && matchMethod(className, javaClass)) {
            return true;
          } else {
            return false;
          }
        case Constants.PROFILE_GUBUN_CLASS_FILTER_PATTERN: 
          if(isFilter) {
            if(className.indexOf(this.packageClassPattern) > -1) return true; else return false;
          }
          // pattern matching is only supported for filters
        default: return false;
      }
    } catch(Exception e) {
      Logger.warn("DynamicProfileConfig match error["+this.configRecord+"] "+e.getMessage());
      return false;
    }
  }
  /**
   * Uses the same T substitution and config update as matchMethod(String, Method), but the
   * signature is the string from javaClass.getMethodDescV2(), so it must follow the same
   * name-and-parameter form as methodName for an exact match to hold.
   */
  public boolean matchMethod(String className, ClassDesc javaClass) {
    try {
      String methodParamString = javaClass.getMethodDescV2();
      String methodNameString = this.methodName;
      if(this.isInterface && this.isIncludeT) {
        String[] methodParamArr = methodParamString.split(",");
        String[] methodNameArr = methodNameString.split(",");
        StringBuffer sbMethodParam = new StringBuffer();
        if(methodParamArr.length != methodNameArr.length) {
          return false;
        }
        for(int i=0; i < methodParamArr.length; i++) {
          if((methodNameArr[i].endsWith("(T") && methodParamArr[i].startsWith(methodNameArr[i].substring(0, methodNameArr[i].length() - 1))) || methodNameArr[i].equals("T") || methodNameArr[i].equals("T)")) {
            methodNameArr[i] = methodParamArr[i];
          }
          if(i > 0) sbMethodParam.append(",");
          sbMethodParam.append(methodNameArr[i]);
        }
        methodNameString = sbMethodParam.toString();
      }
      
      if(!methodParamString.equals(methodNameString)) {
        return false;
      }
      if(this.isInterface) {
        // Example: className "a.B" and signature "get(String,Long)" give the key
        // "a.B.get(String,Long)".
        String classMethodParamString = className + "." + methodParamString;
        if(this.isFilter) {
          this.dynamicProfileConfig.removeInterfaceClassMethodName(classMethodParamString);
        } else {
          this.dynamicProfileConfig.addInterfaceClassMethodName(classMethodParamString, this);
        }
      }
      return true;
    } catch(Exception e) {
      Logger.warn("DynamicProfileConfig match error["+this.configRecord+"] "+e.getMessage());
      return false;
    }
  }
  
}
