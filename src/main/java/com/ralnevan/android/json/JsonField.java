package com.ralnevan.android.json;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A field of a <code>JsonSerializable</code> object.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonField {

	/**
	 * JSON key, dots indicate internal objects.
	 * "image.height" returns {image:{height:####}}
	 * @return Key used for JSON representation.
	 */
	String key();
}
