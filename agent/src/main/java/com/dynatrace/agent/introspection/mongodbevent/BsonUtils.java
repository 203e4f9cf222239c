package com.dynatrace.agent.introspection.mongodbevent;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonValue;

class BsonUtils {

	/**
	 * Determine the collection name of the command.
	 * <p>
	 * The value of field 'collection' is used as name if it is a string. Otherwise the value of the first key is used, if it is a string.
	 */
	@Nullable
	static String getCollectionName(@Nonnull BsonDocument command) {
		// Required: an empty document has no first value, and iterator().next() would throw
		// NoSuchElementException.
		if (command.isEmpty()) {
			return null;
		}
		BsonValue value = command.get("collection");
		if ((value != null) && value.isString()) {
			return value.asString().getValue();
		}
		// otherwise just use the first value ...
		value = command.values().iterator().next();
		if ((value != null) && value.isString()) {
			return value.asString().getValue();
		}
		return null;
	}

	/**
	 * Converts the given BSON value into a human-readable 'shortened' string.
	 * <p>
	 * Does not include the values of compound structures, i.e. replaces documents by '{?}' and arrays by '[?]'.
	 */
	private static String bsonToStringCompact(@Nonnull BsonValue value) {
		// In a Java switch the order of cases does not matter, so JavaScript values still render
		// as "{?}" here, never as code, even though default comes first.
		switch (value.getBsonType()) {
		case ARRAY:
			return value.asArray().isEmpty() ? "[ ]" : "[?]";
		case DOCUMENT:
			return value.asDocument().isEmpty() ? "{ }" : "{?}";
		default:
			return bsonToString(value);
		case JAVASCRIPT:
		case JAVASCRIPT_WITH_SCOPE:
			return "{?}";
		}
	}

	/**
	 * Converts the given BSON value into a human-readable string.
	 * <p>
	 * Provides special cases for Java Script code and binary data.
	 */
	@Nonnull
	private static String bsonToString(@Nonnull BsonValue value) {
		switch (value.getBsonType()) {
		// special cases:
		case JAVASCRIPT:
			return String.valueOf(value.asJavaScript().getCode());
		case JAVASCRIPT_WITH_SCOPE:
			return String.valueOf(value.asJavaScriptWithScope().getCode());
		case BINARY:
			// Binary data renders as the list of its bytes, e.g. "[1, 2, 3]".
			return Arrays.toString(value.asBinary().getData());
		// other types:
		case STRING:
			return String.valueOf(value.asString().getValue());
		case INT32:
			return String.valueOf(value.asInt32().getValue());
		case INT64:
			return String.valueOf(value.asInt64().getValue());
		case DOUBLE:
			return String.valueOf(value.asDouble().getValue());
		case BOOLEAN:
			return String.valueOf(value.asBoolean().getValue());
		case DB_POINTER:
			return String.valueOf(value.asDBPointer().getId());
		case OBJECT_ID:
			return String.valueOf(value.asObjectId().getValue());
		case SYMBOL:
			return String.valueOf(value.asSymbol().getSymbol());
		case REGULAR_EXPRESSION:
			return String.valueOf(value.asRegularExpression().getPattern());
		case DATE_TIME:
			return String.valueOf(value.asDateTime().getValue());
		case NULL:
			return "null";
		default:
			return value.toString();
		}
	}

	/**
	 * Provides a 'shortened', human-readable string representation of the given Mongo command.
	 * <p>
	 * Exception: the value of the 'getMore' key is always replaced by '?'.
	 * <p>
	 * It only outputs the first level of keys, and any keys contained within the value of a command's key are not shown.
	 */
	@Nonnull
	static String getCommandString(String commandName, @Nonnull BsonDocument command, @Nonnull MongoDbCaptureConfig captureConfig) {
		if (command.isEmpty()) {
			return "{ }";
		}
		// values for top-level keys are not entirely shown, just something like "{?}" or "{ }"
		// but for those in this set here, the full value is rendered (nested subkeys are still shown like "{?}" or "{ }")
		Set<String> captureKeys = orEmpty(captureConfig.captureKeysPerCommand.get(commandName));
		Set<String> globalCaptureKeys = orEmpty(captureConfig.globalCaptureKeys);

		StringBuilder buf = new StringBuilder();
		// The separator stays empty until a key is printed, so skipped blacklisted keys leave no
		// stray comma. For example, { insert : "users", documents : [...], ordered : true } gives
		// "{ insert : users, documents : [?], ordered : true }".
		String sep = "";
		buf.append("{ ");
		for (Map.Entry<String, BsonValue> entry : command.entrySet()) {
			String key = entry.getKey();
			// ignore black listed keys on the top-level
			if (captureConfig.blackList.contains(key)) {
				continue;
			}
			buf.append(sep).append(key).append(" : ");
			// This check runs before the capture-key checks, so the value stays hidden even if
			// 'getMore' is configured as a capture key.
			if ("getMore".equals(key)) {
				// the actual value of 'getMore' is never shown
				buf.append("?");
			} else if (!captureKeys.contains(key) && !globalCaptureKeys.contains(key)) {
				buf.append(bsonToStringCompact(entry.getValue()));
			} else {
				buf.append(bsonToString(entry.getValue()));
			}
			sep = ", ";
		}
		buf.append(" }");
		return buf.toString();
	}

	@Nonnull
	private static <T> Set<T> orEmpty(@Nullable Set<T> set) {
		return (set == null) ? Collections.emptySet() : set;
	}

	/**
	 * Returns the JSON form of the given document, or the exception text if the conversion fails.
	 */
	static String toJson(@Nonnull BsonDocument document) {
		// Any exception is caught, so callers always get a string.
		try {
			return document.toJson();
		} catch (Exception e) {
			return "EXCEPTION: " + e;
		}
	}

	private static int getRows0(@Nonnull BsonDocument response) {
		BsonValue n = response.get("n");
		// Only an int32 "n" counts. An int64 or double value gives -1.
		if ((n != null) && n.isInt32()) {
			return n.asInt32().intValue();
		}
		return -1;
	}

	private static int getRows1(@Nonnull BsonDocument response) {
		// prefer the row count inside 'lastErrorObject', if present
		BsonValue lastErrorObject = response.get("lastErrorObject");
		// If 'lastErrorObject' is a document, it alone decides the count. When it lacks "n" the
		// result is -1, and the top-level "n" is not consulted.
		if ((lastErrorObject != null) && lastErrorObject.isDocument()) {
			return getRows0(lastErrorObject.asDocument());
		}
		// otherwise read it from the response itself
		return getRows0(response);
	}

	static int getRows(@Nullable Map<?, ?> response) {
		// instanceof is false for null, so a null or non-BSON map gives -1.
		if (response instanceof BsonDocument) {
			return getRows1((BsonDocument) response);
		}
		return -1;
	}

}
