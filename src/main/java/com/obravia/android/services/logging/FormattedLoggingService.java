/*
 * Turns the object tag and message into strings before a subclass writes them out. Tags become
 * strings, and messages are rendered recursively, so nested lists and maps become indented
 * multi-line text. Subclasses implement only the string-typed log.
 */
package com.obravia.android.services.logging;

import android.util.Log;

import java.util.List;
import java.util.Map;

public abstract class FormattedLoggingService extends AbstractLoggingService {

	public void log(int level, Object tag, Object message) {
		// Formatting starts at indent zero. Nested entries each add one space.
		log(level, formatTag(tag), formatMessage(message, 0));
	}

	/**
	 * A null tag becomes an empty string, a String is used as is, and any other object is replaced
	 * by its class name.
	 */
	private String formatTag(Object tag) {
		if (tag == null) {
			return "";
		} else if (tag instanceof String) {
			return (String) tag;
		} else {
			return tag.getClass().getName();
		}
	}

	private String formatMessage(Object message, int indent) {
		String output = "";
		String indentStr = "";
		for (int i = 0; i < indent; i++) {
			indentStr += " ";
		}

		if (message == null) {
			output = indentStr + "null";
		} else if (message instanceof String) {
			output = indentStr + message;
		} else if (message instanceof Throwable) {
			output = indentStr + Log.getStackTraceString((Throwable) message);
		} else if (message instanceof List<?>) {
			List<?> messageList = (List<?>) message;
			StringBuilder listBulder = new StringBuilder();
			for (Object messageEntry : messageList) {
				listBulder.append(formatMessage(messageEntry, indent + 1));
				listBulder.append("\n");
			}
			output = indentStr + listBulder.toString();
		} else if (message instanceof Map<?, ?>) {
			Map<?, ?> messageMap = (Map<?, ?>) message;
			StringBuilder mapBuilder = new StringBuilder();
			for (Map.Entry<?, ?> messageEntry : messageMap.entrySet()) {
				// The key and the value are both formatted at the deeper indent. So {k=v} at
				// indent 0 gives " k:  v\n", with two spaces after the colon.
				mapBuilder.append(formatMessage(messageEntry.getKey(), indent + 1) + ": " + formatMessage(messageEntry.getValue(), indent + 1));
				mapBuilder.append("\n");
			}
			output = indentStr + mapBuilder.toString();
		} else {
			// Objects not matched by any case above fall back to toString.
			output = indentStr + message.toString();
		}

		return output;
	}

	protected abstract void log(int level, String tag, String message);

}
