package com.ralnevan.android.json;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks classes that are JSON serializable.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonSerializable {
}
