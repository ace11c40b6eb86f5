/*
 * Returns the names in fields that are not keys of the map, as a Guava set view rather than a
 * copy.
 */
package t3.utils.properties;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

public class FieldChecker {

	public static Set<String> getMissingFields(Set<String> fields, Map<String, Object> map) {
		return Sets.difference(fields, Sets.intersection(fields, map.keySet()));
	}
}
