package automation.library.common;

public class Property {

	/**
	 * Value of a setting: the Java system property of that name, else the
	 * environment variable of that name, else null.
	 */
	public static String getVariable(String name) {
		String value = System.getProperty(name);
		if (value == null) {
			value = System.getenv(name);
		}
		return value;
	}
}
