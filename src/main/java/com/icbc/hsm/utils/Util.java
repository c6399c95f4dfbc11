/*
 * Static helpers that pad, trim and check fixed-length text fields, and convert between strings,
 * numbers, dates and escaped Unicode text. They also copy, list, read and write files, XOR byte
 * arrays and look up the local IP and MAC address. fieldTrim and zeroTrim turn text into bytes
 * with the charset from getEncoding. FileToFile hands each single file to copyFile. The local
 * address lookups store their first result in the public fields ipAddr and macStr and return that
 * stored value on later calls.
 */
package com.icbc.hsm.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 类描述：提供一些通用的方法，所有方法都是静态方法，可直接引用
 */
public class Util {

	/**
	 * Private constructor, so code outside this class cannot create an instance.
	 */
	private Util() {
	}

	/**
	 * 静态方法描述：将用户输入字段格式化为要求的编码和长度
	 * 
	 * @param str
	 *            要格式化的字段
	 * @param filedType
	 *            要格式化的字段类型：c表示字符型,n表示数字型,默认为字符型
	 * @param length
	 *            长度，对于字符型字段，如果位数不足，右补空格，对于数字类字
	 *            段如果位数不足，左补0
	 * @param srcEncodng
	 *            原字段的编码
	 * @return 字段
	 * @throws UnsupportedEncodingException
	 */
	public static String fieldFormatWithEnCoding(String str, String filedType,
			int length, String srcEncodng) throws UnsupportedEncodingException {
		String zero = "";
		String space = "";
		String preCoding = "";
		if (null == str) {
			str = "";
		}
		// 得到字符串的编码长度
		preCoding = str;
		// Padding is counted in encoded bytes, not characters. With UTF-8, type "c" and length 5,
		// "ab" becomes "ab   ". A null input pads out to length blanks. Input already at or over
		// length is returned unchanged, not cut.
		int codingLen = preCoding.getBytes(srcEncodng).length;
		if ("c".equals(filedType)) {
			// 字符型的话，如果位数不足，右补空格
			for (int i = 0; i < length - codingLen; i++) {
				space = space + " ";
			}
			str = str + space;
		} else if ("n".equals(filedType)) {
			// 数值型的话，如果位数不足，左补0
			for (int i = 0; i < length - codingLen; i++) {
				zero = zero + "0";
			}
			// Numeric padding goes on the left. For example, "42" with length 5 becomes "00042".
			// Any type other than "n" falls through to space padding on the right.
			str = zero + str;
		} else {
			// 默认为字符型
			// 字符型的话，如果位数不足，右补空格
			for (int i = 0; i < length - codingLen; i++) {
				space = space + " ";
			}
			str = str + space;
		}

		return str;
	}

	/**
	 * 静态方法描述：过滤\n\r符号，将其替换成空格
	 * 
	 * @param str
	 *            要过滤的字符串
	 * @return
	 */
	public static String filterNewLine(String str) {
		if (null == str) {
			str = "";
		}
		// Each \r and each \n is replaced on its own, so a "\r\n" pair becomes two spaces.
		return str.replaceAll("\\r|\\n", " ");
	}

	/**
	 * 静态方法描述：按照filedType处理字符串。如果是c，去除右侧的空格（字节值32）。
	 * 如果是n，则检查字符串必须全部为数字，否则抛出异常.
	 * 
	 * @param str
	 *            字符串
	 * @param filedType
	 *            要格式化的字段类型：c表示字符型,n表示数字型,其他类型原样返回
	 * @return
	 * @throws Exception
	 */
	public static String fieldTrim(String str, String filedType)
			throws Exception {
		// 字符型字段
		if ("c".equals(filedType)) {
			// 将字符串转换成byte数组
			String newStr = "";
			// Trimming works on UTF-8 bytes, and only byte 32 is removed. Tabs and other
			// whitespace stay. A null str throws here.
			byte[] srcbArray = str.getBytes(Util.getEncoding());
			byte[] destbArray = srcbArray;
			int len = srcbArray.length;
			// 从后向前逐位比较byte，如果等于32，则去除
			for(int j=len-1;j>=0;j--){
				// Scanning from the end, each trailing space shortens the copy by one byte, and
				// the first non-space byte stops the loop. For example, "ab  " becomes "ab", and "
				// " becomes "".
				if(srcbArray[j]==32){
					// 去除右侧空格，重新组成字符串
					destbArray = new byte[j];
					System.arraycopy(srcbArray, 0, destbArray, 0, j);
				}else{
					break;
				}
			}

			newStr = new String(destbArray, Util.getEncoding());
			return newStr;

		}
		// 数字型字段
		else if ("n".equals(filedType)) {
			// 将字符串转换成byte数组
			String newStr = "";
			byte[] srcbArray = str.getBytes(Util.getEncoding());
			byte[] destbArray = srcbArray;
			int len = srcbArray.length;
			// 从前向后逐位比较byte，如果有一位不在0到9之间，那么该字段类型有误
			int i = 0;
			while (i < len) {
				// Only bytes 48 to 57 ('0' to '9') pass. Multi-byte UTF-8 characters are negative
				// as Java bytes, so they fail too. An empty string passes.
				if (((srcbArray[i] < 48) || (srcbArray[i] > 57))) {
					throw new Exception(str + ":数字型字段必须全部为数字组成");
				}
				i++;
			}
			newStr = new String(destbArray, Util.getEncoding());
			return newStr;
		}

		// Any filedType other than "c" or "n", including null, returns str untouched.
		return str;
	}

	/**
	 * 静态方法描述：去除数字型字符串左侧多余的0，含非数字字符时抛出异常
	 * 
	 * @param str
	 *            字符串
	 * @return
	 * @throws Exception
	 */
	public static String zeroTrim(String str) throws Exception {
		String newStr = "";
		// The first loop rejects any non-digit byte before anything is trimmed. The second loop
		// then drops leading '0' bytes.
		byte[] srcbArray = str.getBytes(Util.getEncoding());
		byte[] destbArray = srcbArray;
		int len = srcbArray.length;
		// 从前向后逐位比较byte，如果有一位不在0到9之间，那么该字段类型有误
		int i = 0;
		while (i < len) {
			if (((srcbArray[i] < 48) || (srcbArray[i] > 57))) {
				throw new Exception(str + ":数字型字段必须全部为数字组成");
			}
			i++;
		}
		i = 0;
		while (i < len) {
			// Each leading zero cuts one more byte from the front. For example, "007" becomes "7".
			// An all-zero input like "000" becomes "".
			if (srcbArray[i] == 48) {
				// 去除左侧的0，重新组成字符串
				destbArray = new byte[len - i - 1];
				System.arraycopy(srcbArray, i + 1, destbArray, 0, len - i - 1);
			} else {
				break;
			}//清除到数字为止停止
			i++;
		}
		newStr = new String(destbArray, Util.getEncoding());
		return newStr;
	}

	public static boolean isNum(String str) {
		if (null == str) {
			return false;
		}
		// The whole string must be digits, so an empty string returns false.
		if (str.matches("[0-9]+")) {
			return true;
		}

		return false;
	}

	/**
	 * 静态方法描述：判断是否是日期型
	 * 
	 * @param str
	 *            要判断的字符串
	 * @return 要判断的字符串是否是日期型 ：只有yyyyMMdd才可以
	 * @throws Exception
	 */
	public static boolean isDate(String str) throws Exception {
		// SimpleDateFormat is lenient by default and parses only a leading match. This means
		// out-of-range parts roll over and trailing text is ignored. A parse failure throws and
		// gives false. isTime and isLongTime work the same way with their own patterns.
		SimpleDateFormat frm = new SimpleDateFormat("yyyyMMdd");
		try {
			if (frm.parse(str) != null) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * 静态方法描述：判断是否是时间型
	 * 
	 * @param str
	 *            要判断的字符串
	 * @return 要判断的字符串是否是时间型 ：只有HHmmss才可以
	 * @throws Exception
	 */
	public static boolean isTime(String str) throws Exception {
		SimpleDateFormat frm = new SimpleDateFormat("HHmmss");
		try {
			if (frm.parse(str) != null) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * 静态方法描述：判断是否是时间型
	 * 
	 * @param str
	 *            要判断的字符串
	 * @return 要判断的字符串是否是时间型 ：只有HH:mm:ss这种方式才可以
	 * @throws Exception
	 */
	public static boolean isLongTime(String str) throws Exception {
		SimpleDateFormat frm = new SimpleDateFormat("HH:mm:ss");
		try {
			if (frm.parse(str) != null) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * 静态方法描述：根据传入的键，在传入的map中查找值 。若为空，返回""。
	 * 
	 * @param map
	 *            传入的map
	 * @param key
	 *            传入的键
	 * @return
	 * @throws Exception
	 */
	public String getMapValue(Map<String, String> map, String key)
			throws Exception {
		String ret = "";
		if (map == null) {
			return ret;
		}

		// Both a null map and a missing key or null value come back as "".
		ret = map.get(key);
		if(ret==null) ret="";
		return ret;
	}

	/**
	 * 静态方法描述：按循环计数从传入的集合中取值。
	 * 
	 * @param myList
	 *            集合
	 * @param loopCount
	 *            循环计数
	 * @return
	 * @throws Exception
	 */
	public String getListCyscly(List<String> myList, int loopCount)
			throws Exception {
		String ret = "";
		try {
			if (myList == null) {
				return ret;
			}
			// An index at or past the end is rejected with a message naming the list and the
			// count. A null list returns "" instead.
			if (loopCount >= myList.size()) {
				throw new Exception("集合" + myList + " 大小跟循环数" + loopCount + "不符!");
			}

			ret = myList.get(loopCount);
		} catch (Exception e) {
			throw e;
		}

		return ret;
	}

	/**
	 * 静态方法描述：获取字符串的编码，固定返回UTF-8
	 * 
	 * @return
	 */
	public static String getEncoding() {
		// The charset name is fixed. fieldTrim and zeroTrim use it both to encode and to decode.
		return "UTF-8";
	}

	/**
	 * 静态方法描述：统计tax字符的数量
	 * 
	 * @param str
	 *            要统计的字符串
	 * @param taxStr
	 *            统计的字符
	 * @return int 整形
	 * @throws Exception
	 */
	public static int countTax(String str, String taxStr) throws Exception {
		int taxCnt = 0;

		try {
			// A backslash is put in front of taxStr, so a single regex metacharacter is counted
			// literally. For example, "|" in "a|b|c" gives 2. A letter after the backslash takes
			// its regex escape meaning instead. Any failure is rethrown as a generic Exception.
			Pattern p = Pattern.compile("\\" + taxStr, Pattern.DOTALL);

			Matcher m = p.matcher(str);

			// 每当匹配到一个，taxCnt加1
			while (m.find()) {
				taxCnt++;
			}

		} catch (Exception e) {
			throw new Exception("统计字符串的" + taxStr + "数目时发生错误!");
		}

		return taxCnt;
	}

	/**
	 * 静态方法描述：String 转int
	 * 
	 * @param str
	 * @return 转换异常返回0
	 */
	public static int StringToInt(String str) {
		try {
			if (null == str || "".equals(str)) {
				return 0;
			}
			// A null, empty, non-numeric or out-of-range input all yield 0. For example, "12a"
			// gives 0.
			return Integer.parseInt(str);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 静态方法描述：String 转int
	 * 
	 * @param str
	 * @param ret
	 *            转换异常时返回值
	 * @return
	 */
	public static int StringToInt(String str, int ret) {
		try {
			if (null == str) {
				return ret;
			}
			// Unlike the one-argument form, an empty string reaches parseInt and also falls back
			// to ret.
			return Integer.parseInt(str);
		} catch (Exception e) {
			return ret;
		}
	}

	/**
	 * 静态方法描述：判断指定的文件或者目录是否存在。
	 * 
	 * @param pFileOrDir
	 * @return
	 */
	public static boolean PathIsExist(String pFileOrDir) {
		File f = new File(pFileOrDir);
		if (f.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * 现在这个方法只适用与只有一个网卡的情况，如果需求要做通用，再调整
	 */
	public static String ipAddr = ""; // 现在只支持单网卡

	/**
	 * 静态方法描述：获取本机的IP地址
	 * 
	 * @return
	 */
	public static String getIp() {
		// The first lookup is cached in the public field ipAddr. A failed lookup stores "0", and
		// that value is also returned from then on.
		if (!"".equalsIgnoreCase(ipAddr)) {
			return ipAddr;
		}
		try {
			ipAddr = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException ue) {
			// 有异常直接返回0
			ipAddr = "0";
		}
		return ipAddr;
	}

	/***
	 * 静态方法描述：获取根据指定正则表达式str从strSource中截取指定的字符串
	 * 
	 * @param strSource
	 *            截取的源
	 * @param str
	 *            要截取的正则表达式
	 * @return strList
	 * @throws Exception
	 */
	public static List<String> getStrForRegex(String strSource, String str)
			throws Exception {
		Pattern regex = Pattern.compile(str);
		Matcher matcher = regex.matcher(strSource);

		List<String> strList = new ArrayList<String>();
		// 循环遍历
		while (matcher.find()) {
			// Each whole match is added in the order found. Capture groups are not split out.
			strList.add(matcher.group());
		}
		return strList;
	}

	/**
	 * 复制文件或文件夹（递归复制子目录）
	 * 
	 * @param fileSource
	 *            源文件或文件夹
	 * @param fileDst
	 *            目标文件或文件夹
	 * @throws Exception
	 */
	public static void FileToFile(String fileSource, String fileDst)
			throws Exception {
		// Copying starts only if fileSource exists. A directory copies its entries one by one, and
		// a file goes straight to copyFile.
		File fs = new File(fileSource);
		File fd = new File(fileDst);
		if (!fs.exists()) {
			/** 如果源文件或文件夹不存在，则返回 */
			return;
		}
		// mkdir creates only the last element of the path, so the parent of fileDst must already
		// exist. A single file is copied to fileDst itself.
		if (fs.isDirectory() && !fd.exists()) {
			/** 如果目标文件或文件夹不存在，生成一个 */
			fd.mkdir();
		}
		/** 判断是否为文件夹 */
		if (fs.isDirectory()) {
			File[] listFile = fs.listFiles();
			for (int i = 0; i < listFile.length; i++) {
				File f = listFile[i];
				String fsChilPath = f.getAbsolutePath();
				String fileName = f.getName();
				String fdChilPath = fileDst + File.separator + fileName;

				/** 递归 */
				if (f.isDirectory()) {
					File f1 = new File(fdChilPath);
					if (!f1.exists()) {
						f1.mkdir();
					}
					// Each child directory is created before the recursive call fills it.
					FileToFile(fsChilPath, fdChilPath);
				}
				else if (!copyFile(fsChilPath, fdChilPath)) {
					// The first failed copy stops the walk. Files copied before it stay in place.
					throw new Exception(fsChilPath + ":复制文件失败");
				}
			}
		}
		else if (!copyFile(fileSource, fileDst)) {
			throw new Exception(fileSource + ":复制文件失败");
		}
	}

	/**
	 * 复制文件
	 * 
	 * @param oldPath
	 *            String 原文件路径 如：c:/fqf.txt
	 * @param newPath
	 *            String 复制后路径 如：f:/fqf.txt
	 * @return boolean
	 */
	public static boolean copyFile(String oldPath, String newPath) {
		int byteread = 0; // 读取的字节数
		FileInputStream in = null;
		FileOutputStream out = null;
		boolean t = false;

		try {
			// The target is opened with FileOutputStream, which truncates an existing file. Data
			// then moves through a 2048-byte buffer until read returns -1.
			File oldfile = new File(oldPath);
			in = new FileInputStream(oldfile);
			out = new FileOutputStream(newPath);
			byte[] buffer = new byte[2048];
			while ((byteread = in.read(buffer)) != -1) {
				out.write(buffer, 0, byteread);
			}
			out.flush();
			t = true;
		}
		catch (Exception e) {
			// Returning here still runs the finally block, but its assignments to t cannot change
			// the false that has already been returned.
			return false;
		} finally {
			try {
				// A stream that was never opened is null here. Closing it throws, which is caught
				// and leaves t false.
				in.close();
			}
			catch (Exception e) {
				t = false;
			}
			try {
				out.close();
			}
			catch (Exception e) {
				t = false;
			}
		}
		return t;
	}

	/**
	 * 递归获取文件夹下所有文件，返回顶层文件的路径，并将所有文件名放入lsFileNames
	 * 
	 * @param inFj
	 * @param houzh
	 * @param lsFileNames
	 * @return List<String>
	 */
	public static List<String> selectFiles(String inFj, String houzh,
			List<String> lsFileNames) {
		/**
		 * 从文件夹中获取所有files、
		 */
		List<String> files = null;
		// The listing of inFj is passed to selectAllFile. houzh goes along but does not filter
		// anything.
		File fileRoot = new File(inFj);
		File[] files1 = fileRoot.listFiles();
		files = selectAllFile(files1, houzh, lsFileNames);
		return files;
	}

	/**
	 * 递归遍历所有文件路径
	 * 
	 * @param files
	 * @param houzh
	 * @param lsFileNames
	 * @return
	 */
	private static List<String> selectAllFile(File[] files, String houzh,
			List<String> lsFileNames) {
		List<String> lsFilePaths = new ArrayList<String>();
		for (int x = 0; x < files.length; x++) {
			if (files[x].isFile()) {
				lsFilePaths.add(files[x].getAbsolutePath());
				lsFileNames.add(files[x].getName());
			}
			else {
				/**
				 * 递归本方法
				 */
				selectAllFile(files[x].listFiles(), houzh, lsFileNames);
			}
		}
		// The list from each recursive call is discarded. So the returned paths are only those of
		// files directly in the given array, while lsFileNames collects names from every depth.
		return lsFilePaths;
	}

	/**
	 * 获取MAC地址
	 */
	public static String macStr = ""; // mac地址的存放位置

	public static String getMacAddress() {
		NetworkInterface netInterface = null;
		StringBuffer sb = new StringBuffer();
		byte[] mac = null;
		InetAddress ia = null;
		try {
			// A cached macStr is returned at once. A lookup that fails returns all zeros without
			// caching them, so a later call tries again.
			if (!"".equalsIgnoreCase(macStr)) {
				return macStr;
			}

			ia = InetAddress.getLocalHost();
			netInterface = NetworkInterface.getByInetAddress(ia);
			mac = netInterface.getHardwareAddress();
		} catch (Throwable e) {
			return "00-00-00-00-00-00";
		}

		if (mac != null) {
			for (int i = 0; i < mac.length; i++) {
				if (i > 0) {
					sb.append("-");
				}
				// mac[i] & 0xFF 是为了把byte转化为正整数
				String s = Integer.toHexString(mac[i] & 0xFF);
				// Adding 0 to s gives string concatenation, not arithmetic, so single hex digits
				// get a leading zero. For example, byte 0x0A becomes "a", then "0a", then "0A"
				// after upper-casing.
				sb.append(s.length() == 1 ? 0 + s : s);
			}
			macStr = sb.toString().toUpperCase();
		}
		else {
			macStr = "00-00-00-00-00-00";
		}
		return macStr;
	}

	/**
	 * 中文转Unicode
	 * 
	 * @param inStr
	 * @return String
	 */
	public static String utf8ToUnicode(String inStr) {
		char[] myBuffer = inStr.toCharArray();

		StringBuffer sb = new StringBuffer();
		Character.UnicodeBlock ub;
		for (int i = 0; i < inStr.length(); i++) {
			ub = Character.UnicodeBlock.of(myBuffer[i]);
			if (ub == Character.UnicodeBlock.BASIC_LATIN) {
				// 英文及数字等
				sb.append(myBuffer[i]);
			}
			else if (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
				// 全角半角字符
				int j = (int) myBuffer[i] - 65248;
				// Subtracting 65248 (0xFEE0) maps a full-width form to its ASCII form. For
				// example, full-width 'Ａ' (U+FF21) becomes 'A' (U+0041).
				sb.append((char) j);
			}
			else {
				// 汉字
				short s = (short) myBuffer[i];
				String hexS = String.format("%04x", s & 0xFFFF);
				String unicode = "\\u" + hexS;
				sb.append(unicode.toLowerCase());
			}
		}
		return sb.toString();
	}

	/**
	 * 函数功能说明：将Unicode编码的汉字变成"GB18030"汉字 返回值是一个字符串，即已经转换成汉字的字符串
	 * 
	 * @param srcStr
	 * @return String
	 */
	public static String unicodeToGbk(String srcStr) {

		StringBuffer sb = new StringBuffer();
		int i, pos = 0;
		int i2 = 0; // 起始位置，包含
		int i3 = 0; // 结束位置，不包含
		char c;
		int len = srcStr.length();
		while (pos < len) {
			if ((pos < len - 1) && "\\u".equals(srcStr.substring(pos, pos + 2))) {
				String charStr = "";
				i2 = pos + 2;
				i3 = i2 + 4;
				charStr = srcStr.substring(i2, i3);
				// The four hex digits become one UTF-16 char. Surrogate pairs come out as two
				// escapes in a row.
				i = Integer.parseInt(charStr, 16);
				c = (char) i;
				sb.append(c);
				pos = i2 + 4;// 位置变化
			}
			else {
				c = srcStr.charAt(pos);
				sb.append(c);
				pos++;// 位置变化，递增
			}

		}
		return sb.toString();
	}

	/**
	 * 静态方法描述：将当前的日期作为字符串返回，格式为：yyyy-MM-dd HH:mm:ss
	 * 
	 * @return String 字符串
	 */
	public static String getDateTime() {
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// callers. Times are in the default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date currentDate = new Date();

		return dateFormat.format(currentDate);
	}

	/**
	 * 静态方法描述：将日期作为字符串返回，格式为：yyyy-MM-dd
	 * 
	 * @return String 字符串
	 */
	public static String getDate(Date tmpDate) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		return dateFormat.format(tmpDate);
	}

	/**
	 * 静态方法描述：格式化毫秒
	 * 
	 * @param time
	 *            毫秒
	 * @return String 字符串
	 */
	public static String formatTime(long time) {
		Calendar cal = Calendar.getInstance();
		// time is in epoch milliseconds and is rendered in the default time zone.
		cal.setTimeInMillis(time);
		Date date = cal.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}

	/**
	 * 静态方法描述：进行异或运算
	 * 
	 * @param sourceStr1
	 *            要异或的字节数组1
	 * @param sourceStr2
	 *            要异或的字节数组2
	 * @return byte[] 异或后的字节数组
	 */
	public static byte[] Xor(byte[] sourceStr1, byte[] sourceStr2) {
		if ((sourceStr1 == null) || (sourceStr2 == null)
				|| (sourceStr1.length != sourceStr2.length)) {
			return null;
		}
		byte[] xorStr = new byte[sourceStr1.length];

		for (int i = 0; i < sourceStr1.length; i++) {
			// Bytes are combined pairwise. For example, 0x0F ^ 0xFF gives 0xF0. A null array or
			// unequal lengths return null.
			xorStr[i] = (byte) ((0x00ff & (sourceStr1[i] ^ sourceStr2[i])));
		}

		return xorStr;
	}

	/**
	 * 静态方法描述：写入文件
	 * 
	 * @param filebuf
	 *            要写入的内容二进制数组
	 * @param outPath
	 *            写入的文件路径
	 */
	public static boolean writeFile(byte[] filebuf, String outPath) {
		File file = new File(outPath);
		BufferedOutputStream out = null;
		boolean t = false;
		try {
			// Writing uses a 512 KB buffer and truncates any existing file. The result is true
			// only if the write, flush and close all succeed. The stream is still closed after a
			// failed write.
			out = new BufferedOutputStream(new FileOutputStream(file), 512 * 1024);
		}
		catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		}
		try {
			out.write(filebuf);
			out.flush();
			t = true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		try {
			out.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			t = false;
		}
		return t;
	}

	/**
	 * 静态方法描述：读取文件
	 * 
	 * @param path路径
	 *            下的文件
	 */
	public static byte[] readFile(String path) {
		File file = new File(path);
		// The array is sized from file.length() cast to int. A missing file gives length 0, and
		// opening it then fails and returns null.
		int filelength = (int) file.length();
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file), 1024 * 4);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		byte[] filearray = new byte[filelength];
		try {
			int bytercount = in.read(filearray, 0, filearray.length);
			// A single read call fills the buffer. A short read only prints a message, and the
			// full-size array is still returned with its tail left as zero bytes.
			if ((in.available() > 0) || (bytercount < filearray.length)) {
				System.out.println("文件没有读完");
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		try {
			in.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return filearray;
	}

	/**
	 * Each ASCII letter is replaced by its decimal code, and digits are kept as they are. For
	 * example, "aB3" gives "97663". A null, empty or any other character gives null.
	 */
	public static String strToNum(String str) {
		/** 26个英文字母 */
		String letter = "[a-zA-Z]";
		/** 0-9数字 */
		String num = "[0-9]";
		StringBuffer sb = new StringBuffer();
		String retStr = null;
		if (null == str || "".equals(str)) {
			return retStr;
		}
		char[] cs = str.toCharArray();
		for (char c : cs) {
			/** 如果是字母 */
			if ((String.valueOf(c)).matches(letter)) {
				/** 对应ASCII A-Z 65-90 a-z 97-122 */
				sb.append((int) c);
			}
			else if ((String.valueOf(c)).matches(num)) {
				sb.append(c);
			}
			else {
				/** 既不是字母也不是数字返回null */
				return retStr;
			}
		}
		return sb.toString();
	}

	/**
	 * 获取拼接字符串的长度
	 * 
	 * @param str
	 * @return
	 */
	public static int getStrLenth(String[] str) {
		int length = 0;
		// Lengths are counted in chars, and a null element counts as 0.
		for (String st : str) {
			if (st == null)
				st = "";
			length += st.length();
		}
		return length;
	}

}
