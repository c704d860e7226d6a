/*
 * Static validators for three identifier formats of 9, 8 and 13 digits. Each method first checks
 * the length with a regex, then compares the last digit with a check digit computed from the
 * others. isPIBValid uses the recursive checkSum, and the other two use the weighted mod11.
 * isJMBGValid also requires the leading digits to form a real date.
 */
package rs.evvinor.efaktura.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DataValidator {

	public static boolean isPIBValid(String string) {
		if ( string != null && string.matches("\\d{9,9}")) {
			String value = string.substring(0, 8);
			// The check digit comes from the first eight digits, with the running value starting
			// at 10.
			int last = parseInt(string.charAt(8));
			if (last == checkSum(value, 10))
				return true;
		}
		return false;
	}

	public static boolean isMBValid(String string) {
		if ( string != null && string.matches("\\d{8,8}")) {
			int last = parseInt(string.charAt(7));
			String value = string.substring(0, 7);
			int cs = mod11(value);
			// mod11 returns 1 to 11, and both 10 and 11 map to check digit 0.
			cs = cs > 9 ? 0 : cs;
			if (last == cs)
				return true;
		}
		return false;
	}
	
	public static boolean isJMBGValid(String string) {
		if ( string != null && string.matches("\\d{13,13}")) {
			int last = parseInt(string.charAt(12));
			// The year's three digits stand for 1900 to 1999 when they start with 9, else 2000 on.
			if ( isDateValid(string.substring(0,4) + (string.charAt(4) == '9' ? "1" : "2") + string.substring(4,7), "ddMMyyyy")) {
				int cs = mod11(string.substring(0, 12));
				// 11 maps to 0 and 10 maps to 99, which no single digit equals, so such numbers
				// fail unless the region rule below applies.
				cs = cs == 11 ? 0 : cs==10 ? 99 : cs;
				// region codes 60 and 66 are accepted without checking the control digit
				if ( string.substring(7,9).matches("60|66") || last == cs) {
					return true;
				}
			}
		}
		return false;
	}
	
	// recursive check digit calculation, the running remainder is passed on with each digit
	private static int checkSum(String string, int i) {
	    int first = parseInt(string.charAt(0));
	    int cs = (first + i) % 10;
	    // Example: with first digit 1 and i=10, (1+10)%10 gives 1, then 1*2%11 gives 2, which is
	    // passed on. A zero result becomes 10 before doubling.
	    cs = (cs != 0 ? cs : 10) * 2 % 11;

	    if (string.length() == 1)
	        return (11 - cs) % 10;
	    else
	        return checkSum(string.substring(1), cs);
	}

	private static boolean isDateValid(String value, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// Non-lenient parsing rejects impossible dates, such as day 31 in a 30-day month, instead
		// of rolling them over.
		sdf.setLenient(false);
		try {			
			sdf.parse(value);
		} catch (ParseException e) {
			return false;
		}
		return true;
	}
	
	private static int mod11(String value) {
		int cs = 0;
		// Weights run 2, 3, ... 7 and then repeat, starting from the rightmost digit. For example,
		// "12" gives 2*2+1*3=7 and returns 11-7=4.
		for ( int i=value.length()-1, multiplier=2 ; i >= 0 ; i--, multiplier = multiplier==7 ? 2 : ++multiplier ) {
			cs += parseInt(value.charAt(i)) * multiplier;
		}
		return 11 - (cs % 11);
	}
	
	private static int parseInt(char value) {
		// Subtracts 48, the character code of '0'. Callers only pass characters the regex has
		// already checked as digits.
		return value - 48;
	}
	
	public static void main(String[] args) {
		System.out.println(isPIBValid("107170517"));
		System.out.println(isMBValid("61930507"));
		System.out.println(isJMBGValid("0802982720086"));
	}
}
