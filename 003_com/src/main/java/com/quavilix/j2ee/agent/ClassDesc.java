/*
 * Holds a class header (version, access flags, internal name, signature, super name, interfaces)
 * plus an optional current method name and descriptor, and renders them as readable strings
 * through DescriptorUtil and DescriptorUtilV2. set fills the class fields and clears the method
 * fields, so the method getters need mehtodName and desc assigned after set.
 */
package com.quavilix.j2ee.agent;

import com.quavilix.j2ee.agent.util.DescriptorUtil;
import com.quavilix.j2ee.agent.util.DescriptorUtilV2;

import java.util.Arrays;

public class ClassDesc {
	
    public int version;
    public int access;
    public String name;
    public String signature;
    public String superName;
    public String[] interfaces;
    public String anotation;
    public Class classBeingRedefined;
	
    public String mehtodName;
    public String desc;
	
    /**
     * Nulling mehtodName and desc keeps method values from a previously described class from
     * carrying over; anotation and classBeingRedefined keep their old values.
     */
    public void set(int version, int access, String name, String signature, 
    	String superName, String[] interfaces){
		this.version = version;
		this.access = access;
		this.name = name;
		this.signature = signature;
		this.superName = superName;
		this.interfaces = interfaces;
		this.mehtodName = null;
		this.desc = null;
    }
	
    public String getClassName(){
    	return DescriptorUtil.toJavaName(name);
    }
	
    public String getAccessName(){
    	return DescriptorUtil.access(access);
    }
	
    public String getReturnType(){
		return DescriptorUtil.getReturnType(desc);
    }
	
    /**
     * Uses the class-level access value, not flags of the method, together with the return type
     * read from desc.
     */
    public String getMethodDeclar(){
    	return DescriptorUtil.access(access) + " " +
			DescriptorUtil.getReturnType(desc);
    }
	
    public String getMethodDesc(){
    	return DescriptorUtil.toJavaName(name) + "." + mehtodName;
    }
	
    /**
     * Unlike getMethodDesc, this has no class name: the method name is followed by desc as
     * rendered by DescriptorUtilV2.
     */
    public String getMethodDescV2(){
		return mehtodName + DescriptorUtilV2.toString(desc); 
    }
	
    public String getParameterDesc(){
		return DescriptorUtil.toString(desc);
    }
	
    @Override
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

	/**
	 * Hands back the array stored by set, so changes made by the caller show up in this object.
	 */
	public String[] getInterfaceNames() {
		return interfaces;
	}

}
