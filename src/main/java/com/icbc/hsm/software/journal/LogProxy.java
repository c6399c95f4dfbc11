/*
 * Routes leveled log messages to whichever logging backend is present, found lazily by reflection
 * or supplied through setLogObject. Each level method prefixes the message with the caller's
 * class, method and line from the current stack trace, then calls writeLog. writeLog creates the
 * logger on first use and invokes the matching level method reflectively. Two static flags record
 * which call signature the held logger expects, and writeLog swallows any exception raised while
 * creating or invoking it.
 */
package com.icbc.hsm.software.journal;

public class LogProxy {
	/**
	 * Used as the logger name, as the class matched in stack frames, and as the lock for lazy
	 * creation.
	 */
	private final static String className = LogProxy.class.getName();

	/**
	 * Volatile so the unsynchronized null check in writeLog sees a logger published by another
	 * thread.
	 */
	private static volatile Object logObject = null;
	private static boolean slf4jLoggerFlag = false;//存在slf4j的接口
	private static boolean log4jLoggerFlag = false;//存在log4j的接口

	/**
	 * logger must be non-null, since its class name is read; a class that matches neither test
	 * leaves both flags as they were.
	 */
	public static synchronized void setLogObject(Object logger) {
		LogProxy.logObject = logger;
		if("org.apache.log4j.Logger".equalsIgnoreCase(logger.getClass().getName())){
			log4jLoggerFlag = true;
			slf4jLoggerFlag = false;
						
		}
		if(logger.getClass().getName().startsWith("org.apache.logging.slf4j")){
			log4jLoggerFlag = false;
			slf4jLoggerFlag = true;
		}
	}

	/**
	 * get the log occurred position
	 */
	public static String getOccurPosition(StackTraceElement[] traceElements){
		String occurPosition = null;
		// Example: from debug, frame 0 is Thread.getStackTrace and frame 1 is LogProxy.debug, so
		// frame 1 matches and frame 2, the code that called debug, is reported. With no matching
		// frame the result stays null, and callers print it as "null".
		for (int i = 0; i < traceElements.length; i++) {
			if(LogProxy.className.equalsIgnoreCase(traceElements[i].getClassName())){
				occurPosition = "at "+ traceElements[i + 1].getClassName() +" "+traceElements[i + 1].getMethodName() + "() line no. "+traceElements[i + 1].getLineNumber();
				break;
			}
		}
		return occurPosition;
	}

	public static void debug(String message) {
		
		String occurPosition = getOccurPosition(Thread.currentThread().getStackTrace());
		
		writeLog("debug", occurPosition + ": " + message,null);
	}

	public static void debug(String message, Throwable e) {

		String occurPosition = getOccurPosition(Thread.currentThread().getStackTrace());
		writeLog("debug",occurPosition + ": " + message, e);
	}

	public static void warn(String message) {
		String occurPosition = getOccurPosition(Thread.currentThread().getStackTrace());
		writeLog("warn",occurPosition + ": " + message, null);
	}

	public static void warn(String message, Throwable e) {
		String occurPosition = getOccurPosition(Thread.currentThread().getStackTrace());
		writeLog("warn",occurPosition + ": " + message, e);
	}

	public static void info(String message) {
		String occurPosition = getOccurPosition(Thread.currentThread().getStackTrace());
		writeLog("info",occurPosition + ": " + message, null);
	}

	public static void info(String message, Throwable e) {
		String occurPosition = getOccurPosition(Thread.currentThread().getStackTrace());
		writeLog("info",occurPosition + ": " + message, e);
	}

	public static void error(String message) {
		String occurPosition = getOccurPosition(Thread.currentThread().getStackTrace());
		writeLog("error",occurPosition + ": " + message, null);
	}

	public static void error(String message, Throwable e) {

		String occurPosition = getOccurPosition(Thread.currentThread().getStackTrace());
		writeLog("error",occurPosition + ": " + message, e);
	}

	public static void writeLog(String method, String message, Throwable e){
		// slf4j is preferred when both its Logger and LoggerFactory classes load, otherwise log4j
		// is tried; if neither loads, logObject stays null, the invocation below fails inside its
		// try, and the message is dropped.
		if(logObject == null){
			//利用反射创建Log对象
			synchronized (LogProxy.className){
				if(logObject == null){
					Class slf4jLoggerClass = null, slf4jLoggerFactoryClass = null, log4jLoggerClass = null;

					try {
						slf4jLoggerClass = Class.forName("org.slf4j.Logger");
						slf4jLoggerFactoryClass = Class.forName("org.slf4j.LoggerFactory");
					} catch (Exception exception) {}

					if (slf4jLoggerClass != null && slf4jLoggerFactoryClass != null) {
						try{
							slf4jLoggerFlag = true;
							logObject = slf4jLoggerFactoryClass.getMethod("getLogger",String.class).invoke(null, LogProxy.className);
						}catch (Exception exception) {}
					} else {
						try {
							log4jLoggerClass = Class.forName("org.apache.log4j.Logger");
							if(log4jLoggerClass != null){
								log4jLoggerFlag = true;
								logObject = log4jLoggerClass.getMethod("getLogger",String.class).invoke(null, LogProxy.className);
							}
						}catch (Exception exception) {}
					}
				}
			}
		}

		// Any other name is ignored; the name is also the reflective method name, so it must match
		// the backend's method exactly.
		if ("debug".equalsIgnoreCase(method) || "warn".equalsIgnoreCase(method) || "info".equalsIgnoreCase(method) || "error".equalsIgnoreCase(method)) {
			try {
				if (e == null) {//slf4j.Logger.error(String msg)
					if(slf4jLoggerFlag){
						// slf4j level methods take a String message while the log4j ones take
						// Object, so the lookup signature follows the flag.
						logObject.getClass().getMethod(method,String.class).invoke(logObject, message);
					}

					if(log4jLoggerFlag){
						logObject.getClass().getMethod(method,Object.class).invoke(logObject, message);
					}

				} else {//slf4j.Logger.error(String msg,Throwable t)
					if(slf4jLoggerFlag){
						logObject.getClass().getMethod(method,String.class,Throwable.class).invoke(logObject, message, e);
					}
					if(log4jLoggerFlag){
						logObject.getClass().getMethod(method,Object.class, Throwable.class).invoke(logObject, message, e);
					}
				}
			} catch (Exception exception) {}


		}
	}

}
