// Stand-in for the application server's CFML value conversions.
package coldfusion.runtime;

public class Cast {
	public static int _int(Object value, boolean strict) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return (int) Double.parseDouble(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new NumberConversionException(value);
		}
	}

	public static class NumberConversionException extends ApplicationException {
		public NumberConversionException(Object value) {
			super("Cannot convert " + value + " to a number");
		}
	}
}
