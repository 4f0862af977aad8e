/*
 * Carries what transformers need about one class and optionally one of its methods: the header
 * values from visit, the concatenated class annotation descriptors, the class being redefined, and
 * a method name with its descriptor. The getters turn the slash-separated internal name and the
 * descriptor into readable text through DescriptorUtil and DescriptorUtilV2.
 */
package com.quavilix.j2ee.agent;

import com.quavilix.j2ee.agent.util.DescriptorUtil;
import com.quavilix.j2ee.agent.util.DescriptorUtilV2;

import java.util.Arrays;

public class ClassDesc {
    public int version;
    public int access;
    public String name;//类名，斜杠
    public String signature;//泛型
    public String superName;
    public String[] interfaces;
    public String anotation;//注解
    /**
     * Null on a first load; transform copies it from its argument when the JVM redefines an
     * already loaded class.
     */
    public  Class classBeingRedefined;

    public String mehtodName;//方法名
    public String desc;

    /**
     * Also resets the method fields to null, so after this the instance describes only the class
     * until a method name and descriptor are stored again.
     */
    public void set(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.version=version;
        this.access=access;
        this.name=name;
        this.signature=signature;
        this.superName=superName;
        this.interfaces=interfaces;
        this.mehtodName=null;
        this.desc=null;
    }
    /**
     *
     * @return  class name
     */
    public String getClassName(){
        return DescriptorUtil.toJavaName(name);
    }
    public String getAccessName(){
        return DescriptorUtil.access(access);
    }

    /**
     * method retunrtype
     * @return
     */
    public String getReturnType(){
        // Reads desc, which set clears, so call this only after a method descriptor has been
        // stored.
        return DescriptorUtil.getReturnType(desc);
    }


    /**
     * Joins the access flags as text and the method's return type with a single space.
     */
    public String getMethodDeclar(){
        StringBuffer sb=new StringBuffer();
        sb.append(DescriptorUtil.access(access)).append(" ");
        sb.append(DescriptorUtil.getReturnType(desc));
        return sb.toString();
    }

    public String getMethodDesc(){
        // Prefixes the method name with the readable class name and a dot; unlike getMethodDescV2
        // it leaves out the parameters.
        return new StringBuffer().append(DescriptorUtil.toJavaName(name)).append(".").append(mehtodName).toString();
    }
    public String getMethodDescV2(){
        return new StringBuffer().append(mehtodName).append(DescriptorUtilV2.toString(desc)).toString();
    }

    public String getParameterDesc(){
        return DescriptorUtil.toString(desc);
    }


    public String toString() {
        return "ClassDesc{" +
                "version=" + version +
                ", access=" + access +
                ", name='" + name + '\'' +
                ", signature='" + signature + '\'' +
                ", superName='" + superName + '\'' +
                ", interfaces=" + Arrays.toString(interfaces) +
                ", anotation='" + anotation + '\'' +
                ", classBeingRedefined=" + classBeingRedefined +
                ", mehtodName='" + mehtodName + '\'' +
                ", desc='" + desc + '\'' +
                '}';
    }

    public String[] getInterfaceNames(){
        // Returns the stored array itself, so a caller's changes are seen through this object.
        return this.interfaces;
    }


}
