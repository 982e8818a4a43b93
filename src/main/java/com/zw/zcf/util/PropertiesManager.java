package com.zw.zcf.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Reads a properties file from the class path or the file system.
 */
public class PropertiesManager {

	private PropertiesConfiguration configuration;

	public PropertiesManager(String file) {
		try {
			configuration = new PropertiesConfiguration(file);
		} catch (ConfigurationException e) {
			// Rethrown unchecked, so callers need no catch.
			throw new IllegalArgumentException("Can not load properties: " + file, e);
		}
	}

	/**
	 * The keys that start with prefix, grouped on their last "_": "c_0_host=h" and "c_0_port=1"
	 * give {"c_0": {"host": "h", "port": "1"}}.
	 */
	public Map<String, Object> getPropsByPrefix(String prefix) {
		Map<String, Object> props = new HashMap<String, Object>();
		Iterator<String> keys = configuration.getKeys();
		while (keys.hasNext()) {
			String key = keys.next();
			// The split is on the last "_": "c_0_host" gives group "c_0" and field "host".
			int index = key.lastIndexOf('_');
			// A plain prefix match, so the prefix "c" also takes "cache_x". Keys without "_" are
			// skipped.
			if (!key.startsWith(prefix) || index < 0) {
				continue;
			}
			String name = key.substring(0, index);
			@SuppressWarnings("unchecked")
			Map<String, Object> group = (Map<String, Object>) props.get(name);
			if (group == null) {
				group = new HashMap<String, Object>();
				props.put(name, group);
			}
			// Values are kept as strings: "1", not 1.
			group.put(key.substring(index + 1), configuration.getString(key));
		}
		return props;
	}
}
