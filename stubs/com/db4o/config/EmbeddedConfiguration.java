// Stand-in for db4o's EmbeddedConfiguration (db4o is not served by any registry): no settings.
package com.db4o.config;

public interface EmbeddedConfiguration {
}
