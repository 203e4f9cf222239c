/*
 * Holds one immutable, typed service call attribute value under an attribute id. Each factory
 * turns a null input into a NULL_TYPE instance; otherwise it stores a boolean as the number 1 or
 * 0, a char as a one-character string, and a number as the Number it was given. Each typed getter
 * first checks the stored type code and throws on a mismatch, so callers must switch on
 * getTypeOfValue before reading.
 */
package com.dynatrace.agent.introspection.servicecallattributes;

public final class Scav {
	
	public static final byte BOOLEAN_TYPE = 1;
	public static final byte CHAR_TYPE = 2;
	public static final int INTEGER_TYPE = 3;
	public static final int DOUBLE_TYPE = 4;
	public static final int STRING_TYPE = 5;
	public static final int FLOAT_TYPE = 7;
	
	/**
	 * Type code for values built from a null input. No getter accepts it, so only getTypeOfValue
	 * and toString work on such an instance.
	 */
	public final static int NULL_TYPE = 1000;

	
	private final String attributedId;
	private final int typeOfValue;
	private final Number numberValue;
	private final String stringValue;
	
	/**
	 * Only the factories below call this; which of numberValue and stringValue holds data depends
	 * on the type code.
	 */
	private Scav(String aAttributeId, int aTypeOfValue, Number aNumberValue, String aStringValue) {
		attributedId = aAttributeId;
		typeOfValue = aTypeOfValue;
		numberValue = aNumberValue;
		stringValue = aStringValue;
	}
	
	public static Scav newBoolean(String attributeId, Boolean value) {
		if (value == null) {
			return newNull(attributeId);
		}
		// Autoboxed to Integer 1 or 0; getBooleanValue and toString test intValue() == 1, so true
		// is stored as 1 and reads back as "true".
		return new Scav(attributeId, BOOLEAN_TYPE, value ? 1 : 0, null);
	}
	public static Scav newChar(String attributeId, Character value) {
		if (value == null) {
			return newNull(attributeId);
		}
		// The char is kept as a one-character string that getCharValue reads with charAt(0); the 0
		// only fills the number slot.
		return new Scav(attributeId, CHAR_TYPE, 0, value.toString());
	}
	/**
	 * The Number is kept as given and widened by longValue on read, so a Double 2.7 passed here
	 * reads back as 2.
	 */
	public static Scav newIntegerNumber(String attributeId, Number num) {
		if (num == null) {
			return newNull(attributeId);
		}
		return new Scav(attributeId, INTEGER_TYPE, num, null);
	}
	public static Scav newFloatNumber(String attributeId, Number num) {
		if (num == null) {
			return newNull(attributeId);
		}
		return new Scav(attributeId, FLOAT_TYPE, num, null);
	}
	public static Scav newDoubleNumber(String attributeId, Number num) {
		if (num == null) {
			return newNull(attributeId);
		}
		return new Scav(attributeId, DOUBLE_TYPE, num, null);
	}
	public static Scav newString(String attributeId, String value) {
		if (value == null) {
			return newNull(attributeId);
		}
		return new Scav(attributeId, STRING_TYPE, null, value);
	}
	public static Scav newNull(String attributeId) {
		return new Scav(attributeId, NULL_TYPE, null, null);
	}
	
	
	public String getAttributedId() {
		return attributedId;
	}
	
	public int getTypeOfValue() {
		return typeOfValue;
	}

	public boolean getBooleanValue() {
		// Each getter throws if the type code differs, e.g. getIntegerValue on a DOUBLE_TYPE
		// instance throws even though numberValue is set.
		checkTypeOfValue(BOOLEAN_TYPE);
		return numberValue.intValue() == 1;
	}
	public char getCharValue() {
		checkTypeOfValue(CHAR_TYPE);
		return stringValue.charAt(0);
	}
	public long getIntegerValue() {
		checkTypeOfValue(INTEGER_TYPE);
		return numberValue.longValue();
	}
	public float getFloatValue() {
		checkTypeOfValue(FLOAT_TYPE);
		return numberValue.floatValue();
	}
	public double getDoubleValue() {
		checkTypeOfValue(DOUBLE_TYPE);
		return numberValue.doubleValue();
	}
	public String getStringValue() {
		checkTypeOfValue(STRING_TYPE);
		return stringValue;
	}
	
	private void checkTypeOfValue(int expectedTypeOfValue) {
		if (expectedTypeOfValue != typeOfValue) {
			throw new RuntimeException("<scav: expected typeOfValue: " + expectedTypeOfValue + " but actual " + typeOfValue);
		}
	}

	
	
	@Override
	public String toString() {
		// Stays in place only if typeOfValue matches no case; every factory sets a code that has a
		// case.
		String valueAsString = "<scav internal error>";
		switch (typeOfValue) {
		case BOOLEAN_TYPE:
			valueAsString = numberValue.intValue() == 1 ? "true" : "false";
			break;
		case CHAR_TYPE:
			valueAsString = stringValue;
			break;
		case INTEGER_TYPE:
		case DOUBLE_TYPE:
		case FLOAT_TYPE:
			valueAsString = numberValue.toString();
			break;
		case STRING_TYPE:
			if (stringValue != null) {
				valueAsString = stringValue;
			} else {
				valueAsString = "null";
			}
			break;
		case NULL_TYPE:
			valueAsString = "null";
			break;
		}
		// Example: newBoolean("a", true) prints "[id=a, type=1, value=true]".
		return "[id=" + attributedId + ", type=" + typeOfValue + ", value=" + valueAsString + "]";
	}

	

}
