// Stand-in for db4o's file object container (db4o is not served by any registry): keeps the
// objects in memory in stored order and writes them as JSON (Gson) to the file on commit.
package com.db4o;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class FileObjectContainer implements ObjectContainer {
	private final Gson gson = new Gson();
	private final File file;
	private final List<Object> objects = new ArrayList<Object>();

	FileObjectContainer(String path) {
		file = new File(path);
		if (!file.isFile())
			return;
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
				JsonObject entry = element.getAsJsonObject();
				Class<?> type = Class.forName(entry.get("class").getAsString());
				objects.add(gson.fromJson(entry.get("fields"), type));
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + file, e);
		}
	}

	public synchronized void store(Object object) {
		if (object instanceof Collection) {
			for (Object element : (Collection<?>) object)
				store(element);
		} else if (indexOf(object) == -1) {
			objects.add(object);
		}
	}

	public synchronized void commit() {
		JsonArray entries = new JsonArray();
		for (Object object : objects) {
			JsonObject entry = new JsonObject();
			entry.addProperty("class", object.getClass().getName());
			// Referenced objects are written inside their parent rather than stored on their own,
			// so query on their class does not find them, and an object shared by two stored
			// objects comes back as two copies after reopening; db4o stores each referenced object
			// as an object of its own.
			entry.add("fields", gson.toJsonTree(object));
			entries.add(entry);
		}
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			gson.toJson(entries, writer);
		} catch (Exception e) {
			throw new IllegalStateException("cannot write " + file, e);
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> queryByExample(Object template) {
		List<T> found = new ArrayList<T>();
		for (Object object : objects)
			if (template.getClass().isInstance(object) && matches(template, object))
				found.add((T) object);
		return found;
	}

	public synchronized <T> List<T> query(Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Object object : objects)
			if (type.isInstance(object))
				found.add(type.cast(object));
		return found;
	}

	public synchronized void delete(Object object) {
		int index = indexOf(object);
		if (index != -1)
			objects.remove(index);
	}

	private int indexOf(Object object) {
		for (int i = 0; i < objects.size(); i++)
			if (objects.get(i) == object)
				return i;
		return -1;
	}

	private static boolean matches(Object template, Object object) {
		try {
			for (Class<?> type = template.getClass(); type != Object.class; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()))
						continue;
					field.setAccessible(true);
					Object wanted = field.get(template);
					if (wanted == null || Boolean.FALSE.equals(wanted)
							|| (wanted instanceof Number && ((Number) wanted).doubleValue() == 0))
						continue;
					if (!wanted.equals(field.get(object)))
						return false;
				}
			}
			return true;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
