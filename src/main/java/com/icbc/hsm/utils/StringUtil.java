package com.icbc.hsm.utils;

/**
 * 字符串操作类
 *
 */
public class StringUtil {
    //字符串连接之间的分隔符
    public static final String SPEPARSIGN = "#@";
    /**
     * 将字符数组转为字符串类型
     * @param strings 字符数组
     * @return String 以分隔符连接的字符串，参数为null时返回null
     */
    public static String stringsToString(String[] strings){
        String str = null;
        
        if(strings != null){
            StringBuffer strBuff = new StringBuffer();
            for (int i=0;i<strings.length;i++){
                if(i != strings.length -1){
                    //不是最后一个参数，加分隔符
                    strBuff.append(strings[i]+SPEPARSIGN);
                }else{
                    strBuff.append(strings[i]);
                }
            }
            str = strBuff.toString();
          
        }
        return str;
    }
    
    /**
     * 将字符串类型转为字符数组
     * @param string 以分隔符连接的字符串
     * @return String[] 拆分后的字符数组，参数为null时返回null
     */
    public static String[] stringToStringS(String string){
    	String[] strings = null;
        if(string != null){

           // split takes a regex, and "#@" holds no metacharacters, so it matches literally.
           // Trailing empty elements are kept: {"a",""} joins to "a#@" and splits back to
           // {"a",""}.
           strings = string.split(SPEPARSIGN, -1);          
        }
        return strings;
    }
}
