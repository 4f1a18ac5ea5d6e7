/*
 * Checks JsonSerializer.toJsonObject on annotated classes. Field and method values are written
 * under their JsonField keys, and dotted keys nest. Classes without JsonSerializable, or fields
 * holding a value that cannot be converted, throw JsonSerializationException with a cause.
 */
package com.ralnevan.android.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonSerializerTest {
	@JsonSerializable
	public static class Base {
		@JsonField(key = "id")
		public String id = "base";
	}

	@JsonSerializable
	public static class Item extends Base {
		/**
		 * Uses the same key, id, as Base's field; the subclass value item-7 is the one expected in
		 * the output.
		 */
		@JsonField(key = "id")
		public String itemId = "item-7";
		/**
		 * The dotted keys share one image object that holds both height and width.
		 */
		@JsonField(key = "image.height")
		public int height = 64;
		@JsonField(key = "image.width")
		public Integer width = 32;
		@JsonField(key = "tags")
		public Object tags = Arrays.asList("a", "b");
		@JsonField(key = "flags")
		public boolean[] flags = { true, false };
		/**
		 * A null field is expected to be left out, so the output has no missing key.
		 */
		@JsonField(key = "missing")
		public String missing = null;
		@JsonField(key = "owner")
		public Base owner = new Base();
		/**
		 * Although private, this field is expected in the output as code c-1.
		 */
		@JsonField(key = "code")
		private String code = "c-1";
		/**
		 * A null element inside a list is kept as JSON null.
		 */
		@JsonField(key = "slots")
		public Object slots = Arrays.asList("seed", null);

		/**
		 * Annotated methods are called and their result written, giving price 120.
		 */
		@JsonField(key = "price")
		public long price() {
			return 120L;
		}
	}

	@Test
	public void annotatedObjectToJsonAndBack() throws Exception {
		JSONObject json = new JsonSerializer().toJsonObject(new Item());
		// Parsing the text again checks what the serialized string holds, not only the object
		// built.
		JSONObject back = new JSONObject(json.toString());
		assertEquals("item-7", back.getString("id"));
		assertEquals(64, back.getJSONObject("image").getInt("height"));
		assertEquals(32, back.getJSONObject("image").getInt("width"));
		assertEquals("b", back.getJSONArray("tags").getString(1));
		assertFalse(back.getJSONArray("flags").getBoolean(1));
		assertEquals("base", back.getJSONObject("owner").getString("id"));
		assertEquals(120L, back.getLong("price"));
		assertFalse(back.has("missing"));
		assertEquals("c-1", back.getString("code"));
		assertTrue(back.getJSONArray("slots").isNull(1));
	}

	public static class Plain {
	}

	@JsonSerializable
	public static class WithUnconvertible {
		@JsonField(key = "plain")
		public Object plain = new Plain();
	}

	@Test
	public void unannotatedOrUnconvertibleValuesFail() {
		// Plain lacks JsonSerializable, and WithUnconvertible is annotated but holds a Plain; both
		// must throw with a cause set.
		for (Object source : new Object[] { new Plain(), new WithUnconvertible() }) {
			try {
				new JsonSerializer().toJsonObject(source);
				fail("serialized " + source);
			} catch (JsonSerializer.JsonSerializationException e) {
				assertTrue(e.getCause() != null);
			}
		}
	}
}
