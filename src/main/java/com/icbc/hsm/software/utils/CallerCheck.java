/*
 * Walks the current thread's stack to find a named class and reports whether the class that called
 * it is TempKeyBuilder in the icbc parms package.
 */
package com.icbc.hsm.software.utils;

/**
 * 检测调用者
 */
public class CallerCheck {
	/**
	 * 检测对应的className调用类
	 * @param className 在调用栈中查找的类名，检查其下一帧的类
	 * @return boolean 如果调用类为TempKeyBuilder则返回true，否则返回false
	 */
	public static boolean check(String className) {
		String companyPackage="com.icbc.hsm.software.parms.icbc.TempKeyBuilder";
		String caller=null;
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// Only the first case-insensitive match counts, and the frame at i+1 is the method that
		// called the matched frame.
		for(int i=0;i<stack.length;i++){
			if(className.equalsIgnoreCase(stack[i].getClassName())){
				caller=stack[i+1].getClassName();
				break;
			}
		}
		if(caller!=null&&caller.equalsIgnoreCase(companyPackage))
			return true;
		return false;
	}
	
}
