/*
 * Writes a TreeDraw as a JSON array with one object per drawn class, and reads that text back.
 * Each class object holds its id, its trunk and keystone string lists, and an object of rib
 * choices keyed by rib name. Reading is all or nothing: any structural mismatch throws inside the
 * parser or the getters, and that turns the whole result into TreeDraw.EMPTY.
 */
package dev.dravitix.celestialskilltree.generation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The JSON form of a `TreeDraw`.
 */
public final class DrawJson {

	/**
	 * These keys are shared by write and read, so renaming one makes earlier saved text
	 * unreadable.
	 */
	private static final String CLASS = "class";
	private static final String TRUNK = "trunk";
	private static final String RIBS = "ribs";
	private static final String KEYSTONES = "keystones";
	private static final String THEME = "theme";
	private static final String NOTABLE = "notable";
	private static final String MINORS = "minors";
	private static final String OPENING_THEME = "opening_theme";
	private static final String OPENING = "opening";
	private static final String MIDDLE_THEME = "middle_theme";
	private static final String MIDDLE = "middle";

	private DrawJson() {
	}

	public static String write(TreeDraw draw) {
		var classes = new JsonArray();
		draw.classes().forEach(drawn -> classes.add(write(drawn)));
		// A JSON array, never an object, because read expects one at the top level.
		return classes.toString();
	}

	/**
	 * The inverse of {@link #write}. Anything that does not read as a `TreeDraw` gives back
	 * the empty one.
	 */
	public static TreeDraw read(String text) {
		// An empty string would fail to parse as an array, so it is answered with the empty draw
		// directly.
		if (text.isEmpty()) {
			return TreeDraw.EMPTY;
		}
		// Gson throws unchecked exceptions for bad syntax and wrong element kinds, and missing
		// keys give null and then a NullPointerException, so catching RuntimeException covers
		// every malformed input.
		try {
			List<TreeDraw.ClassDraw> classes = new ArrayList<>();
			JsonParser.parseString(text).getAsJsonArray()
					.forEach(drawn -> classes.add(readClass(drawn.getAsJsonObject())));
			return new TreeDraw(List.copyOf(classes));
		} catch (RuntimeException unreadable) {
			return TreeDraw.EMPTY;
		}
	}

	// region [Write]

	private static JsonObject write(TreeDraw.ClassDraw drawn) {
		var ribs = new JsonObject();
		drawn.ribs().forEach((rib, choice) -> ribs.add(rib, write(choice)));
		var json = new JsonObject();
		json.addProperty(CLASS, drawn.classId());
		json.add(TRUNK, strings(drawn.trunk()));
		json.add(RIBS, ribs);
		json.add(KEYSTONES, strings(drawn.keystones()));
		return json;
	}

	private static JsonObject write(TreeDraw.RibDraw rib) {
		var json = new JsonObject();
		// An absent choice writes neither of its two keys, and read relies on the notable key's
		// absence to give an empty choice.
		rib.notable().ifPresent(notable -> {
			json.addProperty(THEME, notable.theme());
			json.addProperty(NOTABLE, notable.notable());
		});
		rib.opening().ifPresent(opening -> {
			json.addProperty(OPENING_THEME, opening.theme());
			json.addProperty(OPENING, opening.notable());
		});
		rib.middle().ifPresent(middle -> {
			json.addProperty(MIDDLE_THEME, middle.theme());
			json.addProperty(MIDDLE, middle.notable());
		});
		// Minors are always written, even as an empty array, because readRib reads them
		// unconditionally.
		json.add(MINORS, strings(rib.minors()));
		return json;
	}

	// endregion

	// region [Read]

	private static TreeDraw.ClassDraw readClass(JsonObject json) {
		// A LinkedHashMap keeps the ribs in the order they appear in the JSON object.
		Map<String, TreeDraw.RibDraw> ribs = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> rib : json.getAsJsonObject(RIBS).entrySet()) {
			ribs.put(rib.getKey(), readRib(rib.getValue().getAsJsonObject()));
		}
		return new TreeDraw.ClassDraw(json.get(CLASS).getAsString(),
				strings(json.getAsJsonArray(TRUNK)),
				ribs,
				strings(json.getAsJsonArray(KEYSTONES)));
	}

	private static TreeDraw.RibDraw readRib(JsonObject json) {
		// Key names, not their order in the object, pair each choice with its fields, so this
		// argument order may differ from the write order.
		return new TreeDraw.RibDraw(
				choice(json, OPENING_THEME, OPENING),
				choice(json, MIDDLE_THEME, MIDDLE),
				choice(json, THEME, NOTABLE),
				strings(json.getAsJsonArray(MINORS)));
	}

	/**
	 * A choice is present only when its notable key is.
	 */
	private static Optional<TreeDraw.NotableChoice> choice(JsonObject json, String theme, String notable) {
		// When the notable key is present but its theme key is missing, get returns null and the
		// NullPointerException fails the whole read.
		return json.has(notable)
				? Optional.of(new TreeDraw.NotableChoice(
				json.get(theme).getAsString(), json.get(notable).getAsString()))
				: Optional.empty();
	}

	// endregion

	private static JsonArray strings(List<String> values) {
		var array = new JsonArray();
		values.forEach(array::add);
		return array;
	}

	private static List<String> strings(JsonArray array) {
		List<String> values = new ArrayList<>();
		// A non-string element, such as JSON null or an object, throws here and so empties the
		// whole read.
		array.forEach(value -> values.add(value.getAsString()));
		return List.copyOf(values);
	}
}
