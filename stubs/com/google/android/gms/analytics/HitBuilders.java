/*
 * Stand-in for Google Analytics' hit builders: each builds the hit's fields.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class ScreenViewBuilder {

		/**
		 * The real builders key hits with Measurement Protocol names such as "&t"; this stub uses
		 * plain words.
		 */
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("type", "screenview");
			return hit;
		}
	}

	public static class EventBuilder {

		private final Map<String, String> hit = new HashMap<String, String>();

		public EventBuilder(String category, String action) {
			hit.put("type", "event");
			hit.put("category", category);
			hit.put("action", action);
		}

		public Map<String, String> build() {
			return hit;
		}
	}
}
