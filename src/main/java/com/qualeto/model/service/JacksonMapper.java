/*
 * Wraps one lazily built Jackson ObjectMapper that ignores getters and setters and reads and
 * writes fields of any visibility, so a bean's field names are its JSON keys. Every call goes
 * through mapper() and turns any failure into an unchecked JacksonException holding the cause. The
 * constructor flag decides whether unknown JSON keys fail, and createModule lets a subclass add to
 * the mapper.
 */
package com.qualeto.model.service;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.type.TypeReference;

/**
 * Maps beans to and from JSON through their fields, private ones too.
 */
public class JacksonMapper {
	private ObjectMapper mapper;
	private final boolean failOnUnknownProperties;

	public JacksonMapper(boolean failOnUnknownProperties) {
		this.failOnUnknownProperties = failOnUnknownProperties;
	}

	protected SimpleModule createModule() {
		return new SimpleModule("qualeto", new Version(1, 0, 0, null));
	}

	/**
	 * Synchronized so that threads calling it first build a single mapper; the module and the
	 * unknown-key setting are fixed from then on.
	 */
	private synchronized ObjectMapper mapper() {
		if (mapper == null) {
			ObjectMapper m = new ObjectMapper();
			// Turning all auto-detection off, then fields back on, means getters and setters are
			// not detected.
			m.setVisibility(JsonMethod.ALL, JsonAutoDetect.Visibility.NONE);
			m.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
			m.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, failOnUnknownProperties);
			m.registerModule(createModule());
			mapper = m;
		}
		return mapper;
	}

	public String toJson(Object value) {
		try {
			return mapper().writeValueAsString(value);
		} catch (Exception e) {
			throw new JacksonException(e);
		}
	}

	public <T> T fromJson(String json, Class<T> type) {
		try {
			return mapper().readValue(json, type);
		} catch (Exception e) {
			throw new JacksonException(e);
		}
	}

	public <T> T fromJson(String json, TypeReference<T> type) {
		try {
			return mapper().<T>readValue(json, type);
		} catch (Exception e) {
			throw new JacksonException(e);
		}
	}

	/**
	 * Reads one field of a response; null when the field is absent or null.
	 */
	public <T> T fromJson(JsonNode node, Class<T> type, String field) {
		JsonNode value = node.get(field);
		try {
			// A missing key and a JSON null both give null without touching the mapper.
			return value == null || value.isNull() ? null : mapper().readValue(value, type);
		} catch (Exception e) {
			throw new JacksonException(e);
		}
	}

	public <T> T fromJson(JsonNode node, TypeReference<T> type, String field) {
		JsonNode value = node.get(field);
		try {
			return value == null || value.isNull() ? null : mapper().<T>readValue(value, type);
		} catch (Exception e) {
			throw new JacksonException(e);
		}
	}

	public JsonNode readTree(String json) {
		try {
			return mapper().readTree(json);
		} catch (Exception e) {
			throw new JacksonException(e);
		}
	}

	public static class JacksonException extends RuntimeException {
		public JacksonException(Throwable cause) {
			super(cause);
		}
	}
}
