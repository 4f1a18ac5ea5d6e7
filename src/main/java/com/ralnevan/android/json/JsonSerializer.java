package com.ralnevan.android.json;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes objects to JSON.
 * 
 * A class that has class JsonSerializable annotation, fields or methods with
 * JsonField annotation will be serialized. The key specified in JsonField
 * annotation along with the returned value will be used directly in the JSON
 * map object.
 */
public final class JsonSerializer
{
	/**
	 * Indicates an error during serialization.
	 */
	@SuppressWarnings("serial")
	public final class JsonSerializationException extends Exception
	{
		/**
		 * Creates an exception with a message.
		 * 
		 * @param message
		 *            Exception message.
		 */
		public JsonSerializationException(String message)
		{
			super(message);
		}

		/**
		 * Creates an exception with a message and an error cause.
		 * 
		 * @param message
		 *            Exception message.
		 * @param cause
		 *            Originating error cause.
		 */
		public JsonSerializationException(String message, Exception cause)
		{
			super(message, cause);
		}
	}

	/**
	 * Indicates an error when serializing an unannotated class.
	 */
	@SuppressWarnings("serial")
	public final class UnannotatedClassException extends Exception
	{
		private Class<?> annotatedClass;
		private Object value;

		/**
		 * Creates an exception with the annotation class and the associated
		 * object.
		 * 
		 * @param annotatedClass
		 *            Annotation that should have been found.
		 * @param value
		 *            Object that should have had the annotation.
		 */
		public UnannotatedClassException(Class<?> annotatedClass, Object value)
		{
			super("Expected object (" + value.toString() + ") to have "
					+ annotatedClass.toString() + " annotation.");
			this.annotatedClass = annotatedClass;
			this.value = value;
		}
	}

	private Object toJsonCompatible(Object value)
			throws JsonSerializationException
	{
		Object returnObject;

		// Null field and method results are dropped before this; a null element of a collection or
		// array becomes JSON null.
		if (value == null)
		{
			return JSONObject.NULL;
		}
		Class<?> type = value.getClass();
		// Because JsonSerializable is @Inherited, subclasses of an annotated class also pass this
		// check. Anonymous classes are accepted without the annotation, but only the annotated
		// supertypes they inherit from contribute fields.
		if (type.isAnnotationPresent(JsonSerializable.class)
				|| type.isAnonymousClass())
		{
			returnObject = toJsonObject(value);
		}
		else if (value instanceof Iterable<?>)
		{
			Iterable<?> collection = (Iterable<?>) value;
			JSONArray jsonArray = new JSONArray();
			for (Object object : collection)
			{
				jsonArray.put(toJsonCompatible(object));
			}
			returnObject = jsonArray;
		}
		else if (type.isArray())
		{
			// Primitive arrays cannot be cast to Object[]: int, boolean and long have their own
			// overload, the other primitive types are read element by element.
			if (type.getComponentType() == int.class)
			{
				returnObject = toJsonArray((int[]) value);
			}
			else if (type.getComponentType() == boolean.class)
			{
				returnObject = toJsonArray((boolean[]) value);
			}
			else if (type.getComponentType() == long.class)
			{
				returnObject = toJsonArray((long[]) value);
			}
			else if (type.getComponentType().isPrimitive())
			{
				JSONArray jsonArray = new JSONArray();
				for (int i = 0; i < Array.getLength(value); i++)
				{
					jsonArray.put(Array.get(value, i));
				}
				returnObject = jsonArray;
			}
			else
			{
				// Cannot handle auto-boxing to primitive types
				returnObject = toJsonArray((Object[]) value);
			}
		}
		else if (value instanceof Number || value instanceof Boolean
				|| value instanceof String)
		{
			returnObject = value;
		}
		else
		{
			throw new JsonSerializationException(
					"Type cannot be converted to JSON object");
		}

		return returnObject;
	}

	/**
	 * Attempts to add the supplied key and value to the jSONObject. This
	 * supports nesting when the key names include a period "."
	 * 
	 * @param jSONObject
	 *            The JSONObject to add fields to.
	 * @param key
	 *            String to define the root name of what to add into the
	 *            jSONObject.
	 * @param value
	 *            Object instance to put into the jSONObject, using the key
	 *            value.
	 */
	private void putValue(JSONObject jSONObject, String key, Object value)
			throws JsonSerializationException
	{
		try
		{
			// Pull the key into the definition levels (eg. image.width)
			StringTokenizer elements = new StringTokenizer(key, ".");
			// The key must hold at least one non-dot character. An empty key makes nextToken throw
			// NoSuchElementException, which the JSONException handler below does not catch.
			String currentSection = elements.nextToken();

			// Define the host JSONObject
			JSONObject jsonObject = jSONObject;

			// Build out the nested JSONObject until we reach last element to
			// put
			while (elements.hasMoreTokens())
			{
				// Get the next key and fetch the JSONObject, then iterate
				// deeper
				JSONObject elementValue = jsonObject
						.optJSONObject(currentSection);

				// If one isn't found, create a new one and add it
				if (elementValue == null)
				{
					elementValue = new JSONObject();
					jsonObject.put(currentSection, elementValue);
				}

				currentSection = elements.nextToken();
				jsonObject = elementValue;
			}

			// put overwrites any earlier value under the same key. Because superclasses are walked
			// first, a subclass field with the same key wins.
			jsonObject.put(currentSection, toJsonCompatible(value));
		}
		catch (JSONException e)
		{
			throw new JsonSerializationException("error during addJsonValue", e);
		}
	}

	/**
	 * Adds JsonField values of the supplied object.
	 * 
	 * @param jSONObject
	 *            The object to add values into.
	 * @param clazz
	 *            The class that contains the JsonField objects to add.
	 * @param in
	 *            The object with potential JsonField objects that will get
	 *            added to the jSONObject.
	 */
	private void addAnnotatedValues(JSONObject jSONObject, Class<?> clazz,
			Object in) throws JsonSerializationException,
			IllegalArgumentException, InvocationTargetException
	{
		// Unannotated types contribute nothing, which also ends the walk at Object, whose
		// superclass is null.
		if (clazz.isAnnotationPresent(JsonSerializable.class))
		{
			// Run recursively up inheritance tree (do superclass first,
			// extended)
			// In order to extend the object created working back up tree
			Class<?> superClazz = clazz.getSuperclass();
			if (superClazz != null)
			{
				addAnnotatedValues(jSONObject, superClazz, in);
			}
			for (Class<?> superInterface : clazz.getInterfaces())
			{
				addAnnotatedValues(jSONObject, superInterface, in);
			}

			// Add fields w/ annotation
			for (final Field field : clazz.getDeclaredFields())
			{
				final JsonField annotation = field
						.getAnnotation(JsonField.class);
				Object result = null;
				try
				{
					// The value is read before the annotation is checked, so unannotated fields
					// are read too. Private fields are made accessible first. Null values are never
					// written.
					field.setAccessible(true);
					result = field.get(in);
				}
				catch (IllegalAccessException ill)
				{
					// Inaccessible fields are skipped
				}
				if (annotation != null && result != null)
				{
					putValue(jSONObject, annotation.key(), result);
				}
			}
			// Add methods w/ annotation
			for (final Method method : clazz.getDeclaredMethods())
			{
				final JsonField annotation = method
						.getAnnotation(JsonField.class);
				Object result = null;
				if (annotation != null)
				{
					try
					{
						// The method is called with no arguments. If it declares parameters,
						// IllegalArgumentException propagates up to toJsonObject, where it is
						// wrapped.
						method.setAccessible(true);
						result = method.invoke(in);
					}
					catch (IllegalAccessException ill)
					{
						// Inaccessible methods are skipped
					}
				}
				if (annotation != null && result != null)
				{
					putValue(jSONObject, annotation.key(), result);
				}
			}
		}
	}

	/**
	 * Converts an Object to a JSONObject.
	 * 
	 * @param source
	 *            Object to be converted.
	 * @return Newly created JSONObject representing the input object.
	 * @throws JsonSerializationException
	 *             Error during serialization
	 */
	public final JSONObject toJsonObject(final Object source)
			throws JsonSerializationException
	{
		try
		{
			Class<?> sourceClass = source.getClass();

			// Verify class
			if (!sourceClass.isAnnotationPresent(JsonSerializable.class)
					&& !sourceClass.isAnonymousClass())
			{
				// This is thrown inside the try, so callers only ever see it as the cause of a
				// JsonSerializationException.
				throw new UnannotatedClassException(JsonSerializable.class,
						source);
			}

			// Create and add values to object
			JSONObject jSONObject = new JSONObject();
			addAnnotatedValues(jSONObject, sourceClass, source);

			return jSONObject;
		}
		catch (Exception e)
		{
			// Every failure, including a nested JsonSerializationException, is wrapped again here.
			// A deep object graph therefore yields a chain of causes.
			throw new JsonSerializationException("Error while toJsonObject", e);
		}
	}

	private static JSONArray toJsonArray(int[] array)
			throws JsonSerializationException
	{
		JSONArray jSONArray = new JSONArray();
		for (int value : array)
		{
			jSONArray.put(value);
		}
		return jSONArray;
	}

	private static JSONArray toJsonArray(boolean[] array)
			throws JsonSerializationException
	{
		JSONArray jSONArray = new JSONArray();
		for (boolean value : array)
		{
			jSONArray.put(value);
		}
		return jSONArray;
	}

	private static JSONArray toJsonArray(long[] array)
			throws JsonSerializationException
	{
		JSONArray jSONArray = new JSONArray();
		for (long value : array)
		{
			jSONArray.put(value);
		}
		return jSONArray;
	}

	private <T> JSONArray toJsonArray(T[] array)
			throws JsonSerializationException
	{
		JSONArray jSONArray = new JSONArray();
		for (T value : array)
		{
			// Each element goes back through toJsonCompatible, so nested arrays, collections and
			// annotated objects are converted recursively.
			jSONArray.put(toJsonCompatible(value));
		}
		return jSONArray;
	}
}
