/*
 * Turns a string that starts with a non-ASCII character into the uppercase first letters of each
 * character's Hanyu Pinyin reading, using pinyin4j without tones.
 */
package com.wc.wisecreatehomeautomation.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class Pinyin4jUtils {

	// 以中文开头的字符串转化为各字拼音的大写首字母,其他字符不变
	public static String converToFirstSpell(String content) {
		// Returned unchanged, so any input whose first char is 128 or less (such as "A1"), or an
		// empty string, yields "".
		String pinYinName = "";
		char[] nameChar = content.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

		if (nameChar.length > 0 && nameChar[0] > 128) {
			try {
				for (int i = 0; i < nameChar.length; i++) {
					String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(
							nameChar[i], defaultFormat);
					if (pinyins != null && pinyins.length > 0) {
						// For a character with several readings only the first reading's initial
						// letter is kept; characters with no reading, such as digits, are copied
						// as they are.
						pinYinName += pinyins[0].charAt(0);
					} else {
						pinYinName += nameChar[i];
					}
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// On a format exception the letters built so far are returned.
				e.printStackTrace();
			}
		}
		return pinYinName;
	}

}
