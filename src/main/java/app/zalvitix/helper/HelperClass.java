/*
 * Spells an int in English words, recursing over thousands, hundreds and tens.
 */
package app.zalvitix.helper;

public class HelperClass {
	private static final String[] ONES = { "Zero", "One", "Two", "Three",
			"Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten", "Eleven",
			"Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen",
			"Seventeen", "Eighteen", "Nineteen" };
	/**
	 * Indexes 0 and 1 are empty because numbers below twenty come from ONES.
	 */
	private static final String[] TENS = { "", "", "Twenty", "Thirty",
			"Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety" };

	// English words of the number, e.g. 21 gives "Twenty One"
	public String convertIntIntoString(int number) {
		if (number < 20)
			return ONES[number];
		if (number < 100)
			return TENS[number / 10]
					+ (number % 10 != 0 ? " " + ONES[number % 10] : "");
		if (number < 1000)
			return ONES[number / 100] + " Hundred"
					+ (number % 100 != 0 ? " " + convertIntIntoString(number % 100) : "");
		// Example: 1234 gives convertIntIntoString(1) + " Thousand " + convertIntIntoString(234),
		// that is "One Thousand Two Hundred Thirty Four"; 5000 stops at "Five Thousand" with no
		// trailing space.
		return convertIntIntoString(number / 1000) + " Thousand"
				+ (number % 1000 != 0 ? " " + convertIntIntoString(number % 1000) : "");
	}
}
