package org.csveed.bean.conversion;

/**
	Interface for doing data conversions.
*/
public interface Converter<K>
{
	/**
	Parses string and returns object.

	@param valueStr must not be null or empty
	@return object (of type K)
	@throws Exception if the string cannot be converted
	*/

	public K fromString(String valueStr) throws Exception;

	/**
	Returns object (of type K) as String.

	@param value the object to convert
	@return must not return null or empty
	@throws Exception if the object cannot be converted
	*/

	public String toString(K value) throws Exception;

	/**
	Returns info about this conversion's type, e.g. date pattern, etc.

	@return additional information on format
	*/

	public String infoOnType();

	/**
	Returns generic type (so that converter can be associated with field).
	*/

	public Class<K> getType();
}
