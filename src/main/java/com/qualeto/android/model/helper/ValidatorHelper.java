/*
 * Each validate call runs one check and records its message if the value fails. The call returns
 * the same helper, so checks can be chained, and getFirstError then gives the first failure in
 * call order. Errors are never cleared, so each round of checks needs a new helper.
 */
package com.qualeto.android.model.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Checks form values in a chain and keeps the messages of those that fail, in order.
 */
public class ValidatorHelper {
	public interface Validator {
		/** The message for a bad value, or null when the value is good. */
		String check(String value);
	}

	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final int MIN_PASSWORD_LENGTH = 6;

	public static final Validator EMAIL_VALIDATOR = new Validator() {
		@Override
		public String check(String value) {
			if (value == null || value.trim().length() == 0) {
				return "Please enter your email";
			}
			return EMAIL.matcher(value.trim()).matches() ? null : "This email is not valid";
		}
	};

	public static final Validator PASSWORD_VALIDATOR = new Validator() {
		@Override
		public String check(String value) {
			// Spaces count toward the length here, unlike the email and screen-name checks, which
			// trim.
			return value != null && value.length() >= MIN_PASSWORD_LENGTH ? null
					: "The password needs at least " + MIN_PASSWORD_LENGTH + " characters";
		}
	};

	public static final Validator SCREEN_NAME_VALIDATOR = new Validator() {
		@Override
		public String check(String value) {
			return value != null && value.trim().length() > 0 ? null : "Please enter a screen name";
		}
	};

	private List<String> errors = new ArrayList<String>();

	public ValidatorHelper validate(Validator validator, String value) {
		String error = validator.check(value);
		if (error != null) {
			errors.add(error);
		}
		return this;
	}

	public boolean hasError() {
		return !errors.isEmpty();
	}

	public String getFirstError() {
		return hasError() ? errors.get(0) : null;
	}
}
