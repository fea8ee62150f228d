package vc.bjn.doc.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A short user-facing description of an enum constant or field.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DocComment
{
	/**
	 * Kept at run time so the text can be read by reflection; enum constants are fields, so they
	 * qualify.
	 */
	String value();
}
