package com.icbc.hsm.utils;

/**
 * 类描述：提供一些能够通用的方法，所有方法都是静态方法，可直接引用
 */
public class VStringUtils {
	/**字段分隔符*/
	public static final String SPEPARSIGN = "#@";
	/**数组分隔符*/
	public static final String DELIMITER = "\n";
	/**
	 * 静态方法描述：将字符串数组变换成字符串
	 * @param str 要格式化的字段数组
	 * @return String
	 */
	public static String stringsToString(String[] str){
		String ret = null;
		if(str != null){
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i<str.length; i ++){
				if(i == str.length-1){
					sb.append(str[i]);
				}else{
					// A null element is written as "null", and an element containing "#@" cannot
					// be split back apart.
					sb.append(str[i] + SPEPARSIGN);
				}
			}
			ret = sb.toString();
		}
		return ret;
	}
	/**
	 * 静态方法描述：将字符串变换成字符串数组
	 * @param str 要格式化的字符串
	 * @return String[]
	 */
	public static String[] stringToStringS(String str){
		String[] ret = null;
		if(str != null){
			// split keeps trailing empty fields: {"a", ""} joins to "a#@" and splits back to
			// {"a", ""}. "#@" has no regex metacharacters, so it is matched literally.
			ret = str.split(SPEPARSIGN, -1);
		}
		return ret;
	}
	/**
	 * 静态方法描述：判断两个字符串数组是否相同（忽略大小写）
	 * @param strA 数组A
	 * @param strB 数组B
	 * @return boolean
	 */
	public static boolean StringsIsSample(String[] strA,String[] strB){
		if(strA == null && strB == null){
			return true;
		}
		if(strA == null || strB == null){
			return false;
		}
		if(strA.length != strB.length){
			return false;
		}
		for ( int i = 0; i < strA.length; i++ )
		{
			// equalsIgnoreCase(null) is false, so a null element matches only another null.
			if ( strA[i] == null )
			{
				if ( strB[i] != null )
				{
					return false;
				}
			}
			else
			{
				if ( !strA[i].equalsIgnoreCase( strB[i] ) )
				{
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * 静态方法描述：检索字符串数组，将字符串数组中的数据连接起来
	 * @param ret 数组
	 * @return String
	 */
	public static String getRetString ( String[] ret )
	{
		String temp = "";
		int i;
		int j;

		if ( ret != null )
		{
			j = ret.length;
			for ( i = 0; i < j; i++ )
			{
				// {"x","y"} gives " ret[0] = x | ret[1] = y |". An empty array gives "" and a null
				// array gives null.
				temp += ( " ret[" + i + "] = " + ret[i] + " |" );
			}
		}
		else
		{
			temp = null;
		}

		return temp;
	}
}
