// Stand-in for db4o's ObjectContainer (db4o is not served by any registry): the members the app calls.
package com.db4o;

import java.util.List;

public interface ObjectContainer {

	// Stores the object, or updates it when it is already stored; a List stores its elements
	void store(Object object);

	// Writes what was stored to the file
	void commit();

	// Stored objects of the template's class whose fields equal the template's non-null, non-0,
	// non-false fields
	<T> List<T> queryByExample(Object template);

	// Stored objects of the class, in the order they were stored
	<T> List<T> query(Class<T> type);

	void delete(Object object);
}
