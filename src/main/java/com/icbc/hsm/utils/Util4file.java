/*
 * Static checks on file paths. A path must be non-null and non-blank before any File is made from
 * it. Read and write checks also require the path to exist, and return false on any exception
 * rather than throwing.
 */
package com.icbc.hsm.utils;

import java.io.File;

/**
 *
 * 类描述：对于文件操作的一些静态工具类
 */
public class Util4file {
	/**
	 * 
	 * 静态方法描述：检查文件路径是否可读
	 * 
	 * @param filePath
	 *            要检查的路径
	 * @return
	 */
	public static boolean checkFileReadAccess(String filePath) {
		// 路径为空，返回false
		if (!isStringNotNullAndNotEmpty(filePath)) {
			// A blank path such as "  " fails here, because isStringNotNullAndNotEmpty trims
			// before measuring.
			return false;
		}
		// 检查文件是否存在，如果不存在，返回false
		if(!checkFileExists(filePath)){
			return false;
		}
		try {
			// 检查文件是否可读
			boolean retFlag;
			// This is reached only for a path that exists. canRead reports what the running
			// process may do with it.
			retFlag = new File(filePath).canRead();
			
			return retFlag;
		} catch (Exception e) {
			return false;
		}
	

	}

	/**
	 * 
	 * 静态方法描述：检查文件路径是否可写
	 * 
	 * @param filePath
	 *            要检查的路径
	 * @return
	 */
	public static boolean checkFileWriteAccess(String filePath) {
		// 路径为空，返回false
		if (!isStringNotNullAndNotEmpty(filePath)) {
			return false;
		}
		// 检查文件是否存在，如果不存在，返回false
		if(!checkFileExists(filePath)){
			return false;
		}
		try {
			// 检查文件是否可写
			boolean retFlag;
			retFlag = new File(filePath).canWrite();
			
			return retFlag;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * 
	 * 静态方法描述：检查文件路径是否存在
	 * 
	 * @param filePath
	 *            要检查的路径
	 * @return
	 */
	public static boolean checkFileExists(String filePath) {
		// 路径为空，返回false
		if (!isStringNotNullAndNotEmpty(filePath)) {
			return false;
		}
		// The String overload adds the blank check on top of the File overload's null check.
		return checkFileExists(new File(filePath));
	}

	/**
	 * 
	 * 静态方法描述：检查文件路径是否存在
	 * 
	 * @param file
	 *            要检查的文件对象
	 * @return
	 */
	public static boolean checkFileExists(File file) {
		boolean isExists = false;
		// 文件对象为空，返回false
		if (null == file) {
			return isExists;
		} else {
			// 检查文件是否存在
			isExists = file.exists();
		}

		return isExists;
	}

	/**
	 * 
	 * 静态方法描述：检查字符串是否为不为空和不为""
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isStringNotNullAndNotEmpty(String str) {
		boolean flag = false;
		// Whitespace-only strings count as empty, since the trimmed length must be above 0.
		if (null != str && str.trim().length() > 0) {
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 
	 * 静态方法描述：获取相对路径在文件系统中的绝对路径
	 * 
	 * @param relativePath
	 *            相对路径
	 * @return
	 */
	public static String getAbsoluteFilePath(String relativePath){
		String absolutePath = null;
		
		// 路径为空，返回null
		if (!isStringNotNullAndNotEmpty(relativePath)) {
			return absolutePath;
		}
		
		File file = new File(relativePath);
		// A relative path is resolved against the process's working directory. A blank path
		// returns null.
		absolutePath = file.getAbsolutePath();
		
		return absolutePath;
	}
	
	
}
