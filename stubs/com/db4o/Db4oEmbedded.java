// Stand-in for db4o's Db4oEmbedded (db4o is not served by any registry): opens a FileObjectContainer.
package com.db4o;

import com.db4o.config.EmbeddedConfiguration;

public class Db4oEmbedded {

	public static EmbeddedConfiguration newConfiguration() {
		return new EmbeddedConfiguration() {
		};
	}

	public static ObjectContainer openFile(EmbeddedConfiguration config, String path) {
		return new FileObjectContainer(path);
	}
}
