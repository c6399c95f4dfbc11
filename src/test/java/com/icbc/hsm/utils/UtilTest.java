package com.icbc.hsm.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void fieldFormattingAndTrimming() throws Exception {
		assertEquals("中a ", Util.fieldFormatWithEnCoding("中a", "c", 5, "UTF-8"));
		assertEquals("00042", Util.fieldFormatWithEnCoding("42", "n", 5, "UTF-8"));
		assertEquals("toolong", Util.fieldFormatWithEnCoding("toolong", "n", 3, "UTF-8"));
		assertEquals(" a b", Util.fieldTrim(" a b  ", "c"));
		assertEquals("007", Util.fieldTrim("007", "n"));
		assertEquals("12", Util.zeroTrim("0012"));
		for (String notDigits : new String[] { "1a", "-1" }) {
			try {
				Util.fieldTrim(notDigits, "n");
				fail(notDigits);
			} catch (Exception e) {
				assertTrue(e.getMessage().startsWith(notDigits + ":"));
			}
		}
		assertEquals("a b", Util.filterNewLine("a\nb"));
	}

	@Test
	public void xorNumbersAndStrings() throws Exception {
		assertArrayEquals(new byte[] { (byte) 0xF0, 0x00 }, Util.Xor(new byte[] { 0x0F, 0x55 }, new byte[] { (byte) 0xFF, 0x55 }));
		assertNull(Util.Xor(new byte[1], new byte[2]));
		assertTrue(Util.isNum("0123"));
		assertFalse(Util.isNum("1.5"));
		assertTrue(Util.isDate("20261212"));
		assertFalse(Util.isTime("noon"));
		assertEquals(12, Util.StringToInt("12"));
		assertEquals(0, Util.StringToInt("twelve"));
		assertEquals(-1, Util.StringToInt("", -1));
		assertEquals(3, Util.countTax("a|b|c|", "|"));
		assertEquals("65198", Util.strToNum("A1b"));
		assertNull(Util.strToNum("a-b"));
		assertEquals(Arrays.asList("12", "345"), Util.getStrForRegex("a12b345", "[0-9]+"));
		assertEquals(4, Util.getStrLenth(new String[] { "ab", null, "cd" }));
		String escaped = Util.utf8ToUnicode("高A中Ａé");
		assertEquals("\\u9ad8A\\u4e2dA\\u00e9", escaped);
		assertEquals("高A中Aé", Util.unicodeToGbk(escaped));
	}

	@Test
	public void joinAndSplit() {
		String[] fields = { "a", "b", "c" };
		assertEquals("a#@b#@c", StringUtil.stringsToString(fields));
		assertArrayEquals(fields, StringUtil.stringToStringS("a#@b#@c"));
		assertEquals("a#@b#@c", VStringUtils.stringsToString(fields));
		assertArrayEquals(fields, VStringUtils.stringToStringS("a#@b#@c"));
		assertNull(StringUtil.stringsToString(null));
		assertNull(VStringUtils.stringToStringS(null));
		assertTrue(VStringUtils.StringsIsSample(fields, new String[] { "A", "b", "C" }));
		assertFalse(VStringUtils.StringsIsSample(fields, new String[] { "a", "b" }));
		assertEquals(" ret[0] = x | ret[1] = y |", VStringUtils.getRetString(new String[] { "x", "y" }));
	}

	@Test
	public void fileHelpers() throws Exception {
		File dir = folder.newFolder("src");
		String file = new File(dir, "a.bin").getPath();
		assertTrue(Util.writeFile(new byte[] { 1, 2, 3 }, file));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Util.readFile(file));
		assertTrue(Util4file.checkFileReadAccess(file));
		assertTrue(Util4file.checkFileWriteAccess(file));
		assertFalse(Util4file.checkFileExists(file + ".missing"));
		assertFalse(Util4file.checkFileReadAccess(" "));
		assertEquals(new File("rel").getAbsolutePath(), Util4file.getAbsoluteFilePath("rel"));

		String copy = new File(folder.getRoot(), "copy").getPath();
		Util.FileToFile(dir.getPath(), copy);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Util.readFile(new File(copy, "a.bin").getPath()));
		assertTrue(Util.PathIsExist(copy));
		assertFalse(Util.copyFile(file + ".missing", copy + "/b.bin"));
		String single = new File(folder.getRoot(), "single.bin").getPath();
		Util.FileToFile(file, single);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Util.readFile(single));
		// a file that cannot be copied fails the whole copy
		new File(folder.newFolder("blocked"), "a.bin").mkdir();
		try {
			Util.FileToFile(dir.getPath(), new File(folder.getRoot(), "blocked").getPath());
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(file));
		}
		// and so do writes and reads
		assertFalse(Util.writeFile(new byte[] { 1 }, new File(folder.getRoot(), "missing/a.bin").getPath()));
		assertFalse(Util.writeFile(new byte[] { 1 }, "/dev/full"));
		assertNull(Util.readFile(file + ".missing"));
		List<String> names = new ArrayList<String>();
		assertEquals(1, Util.selectFiles(copy, null, names).size());
		assertEquals(Arrays.asList("a.bin"), names);
	}
}
