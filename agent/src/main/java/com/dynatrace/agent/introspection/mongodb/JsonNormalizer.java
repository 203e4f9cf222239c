/*
 * Rewrites JSON-like text in one pass over its characters, replacing each value that is not an
 * object with " ? ", and can report every key/value pair to a callback. The scan tracks which
 * quote is open, whether an array value is open, and the object nesting depth. A key's colon
 * starts cropping, and the next ',' or '}' outside quotes and arrays ends it. With a handler,
 * per-depth arrays store each level's current key and the start of its value, so the raw value
 * text can be passed on when the separator arrives. Single and double quotes both delimit strings,
 * and keys may be unquoted.
 */
package com.dynatrace.agent.introspection.mongodb;

import java.util.Set;

public final class JsonNormalizer
{
    /**
     * Only object levels 0 to 31 are recorded for the handler; deeper pairs are still cropped but
     * reach no handler.
     */
    private static final int MAX_DEPTH = 32;

    public static interface KeyValueHandler
    {
        /**
         * Called once per pair when its ',' or '}' is reached, with the dotted key path, the raw
         * uncropped value text and the depth (0 for the outermost object); primitive is false for
         * object values and true otherwise, arrays included.
         */
        void handle(CharSequence keyPath, CharSequence key, CharSequence value, int structureDepth,
                boolean primitiveValue);
    }

    /**
     * Common case without key collection.
     */
    public static String cropJsonPrimitiveValues(CharSequence json)
    {
        return cropJsonPrimitiveValues(json, null, null);
    }

    /**
     * Crop values for all keys in the cropKeys set.
     */
    public static String cropJsonPrimitiveValues(CharSequence json, Set<CharSequence> cropKeys)
    {
        return cropJsonPrimitiveValues(json, cropKeys, null);
    }

    /**
     * Example: {"a": 1, "b": {"c": "x"}} becomes {"a": ? , "b": {"c": ? }}, and with cropKeys
     * {"a"} only the first value is replaced; a null cropKeys means every key is cropped.
     */
    public static String cropJsonPrimitiveValues(CharSequence json, Set<CharSequence> cropKeys, KeyValueHandler handler)
    {
        StringBuilder buf = new StringBuilder();
        final int len = json.length();
        int prev = -1;
        int openQuote = -1;
        int openBracket = -1;
        int distance = 0;
        int keyStart = 0;
        // Starts at -1 so that the first '{' makes the outermost object depth 0.
        int depth = -1;
        // Allocated only when there is a handler; every later use checks for null.
        int[] valueStart = null;
        CharSequence[] keys = null;
        CharSequence key = null;
        boolean primitive = false;

        if (handler != null)
        {
            valueStart = new int[MAX_DEPTH];
            keys = new CharSequence[MAX_DEPTH];
        }

        for (int i = 0; i < len; ++i)
        {
            char ch = json.charAt(i);

            switch (ch)
            {
            case '\'':
            case '"':

                // A quote right after a backslash is part of the string and changes no state.
                if (i != 0 && prev == '\\')
                {
                    break;
                }

                // Remembers which quote opened the string, so the other kind inside it is literal.
                if (openQuote == -1)
                    openQuote = ch;
                else if (openQuote == ch)
                    openQuote = -1;

                break;

            case ',':
            case '}':

                // Separators inside strings or inside an array value don't end the current value.
                if (openQuote == -1 && openBracket == -1)
                {
                    // Resetting to 0 makes this separator and the following key get copied again.
                    distance = 0;
                    keyStart = i + 1;

                    if (handler != null && valueStart != null && depth >= 0 && depth < MAX_DEPTH && keys != null
                            && keys[depth] != null)
                    {
                        handler.handle(createPath(keys, depth), key, json.subSequence(valueStart[depth], i), depth,
                                primitive);
                    }

                    if (ch == '}')
                    {
                        depth--;
                        primitive = false;
                    }
                }
                break;

            case ':':

                if (openQuote == -1)
                {
                    if (cropKeys != null || handler != null)
                    {
                        // The key text runs from just after the last '{', ',' or '}' up to this
                        // colon.
                        key = unwrapIdentifier(json, keyStart, i);

                        if (keys != null && depth >= 0 && depth < MAX_DEPTH)
                        {
                            keys[depth] = key;
                        }

                        primitive = true;
                    }

                    if (valueStart != null && depth >= 0 && depth < MAX_DEPTH)
                    {
                        valueStart[depth] = i + 1;
                    }

                    //determine distance from ":" to next non-whitespace character
                    for (int j = i + 1; j < len; ++j)
                    {
                        char c = json.charAt(j);

                        // An object value is not cropped here; its own pairs are cropped as the
                        // scan enters it.
                        if (c == '{')
                        {
                            break;
                        }
                        else if (c == '[')
                        {
                            // Marks an array value so its inner commas don't end cropping; the
                            // next ']' clears the mark.
                            openBracket = c;

                            if (cropKeys == null || cropKeys.contains(key))
                            {
                                ++distance;
                            }

                            break;
                        }
                        else if (c != ' ')
                        {
                            if (cropKeys == null || cropKeys.contains(key))
                            {
                                ++distance;
                            }

                            break;
                        }
                    }
                }
                break;

            case ']':

                if (openQuote == -1)
                {
                    openBracket = -1;
                }

                break;

            case '{':

                if (openQuote == -1 && openBracket == -1)
                {
                    keyStart = i + 1;
                    depth++;
                    primitive = false;
                }

                break;
            }

            // At 0 the character is copied. At 1 the placeholder is written once in place of the
            // colon and distance moves to 2. At 2 or more, characters are dropped until a
            // separator resets distance to 0.
            if (distance == 0)
            {
                buf.append(ch);
            }
            else if (distance == 1)
            {
                buf.append(": ? ");
                ++distance;
            }

            prev = ch;
        }

        // Reports an unfinished pair only when input ends inside a nested object: {"a": {"b": 1
        // reports path a with the value  {"b": 1, while input left open only in the outer object
        // (depth 0) is not reported here.
        if (handler != null && valueStart != null && depth > 0)
        {
            depth = 0;
            primitive = false;

            if (keys != null && keys[depth] != null)
            {
                handler.handle(createPath(keys, depth), key, json.subSequence(valueStart[depth], len), depth,
                        primitive);
            }
        }

        return buf.toString();
    }

    /**
     * Joins the keys for levels 0 through depth with dots and skips levels without a key, so
     * [user, name] at depth 1 gives user.name.
     */
    private static String createPath(CharSequence[] elements, int depth)
    {
        StringBuilder buf = new StringBuilder();
        String sep = "";
        for (int i = 0; i <= depth; i++)
        {
            CharSequence element = elements[i];

            if (element != null)
            {
                buf.append(sep).append(element);
                sep = ".";
            }
        }

        return buf.toString();
    }

    /**
     * Trims spaces and one pair of matching quotes, and returns null for an empty range: ' "name"'
     * gives name, and "" gives null.
     */
    private static CharSequence unwrapIdentifier(CharSequence json, int begin, int end)
    {
        if (begin >= end)
            return null;

        while (json.charAt(begin) == ' ')
            ++begin;
        while (json.charAt(end - 1) == ' ')
            --end;

        if ((json.charAt(begin) == '"' && json.charAt(end - 1) == '"')
                || (json.charAt(begin) == '\'' && json.charAt(end - 1) == '\''))
        {
            ++begin;
            --end;
        }

        if (begin >= end)
            return null;

        return json.subSequence(begin, end);
    }

    private JsonNormalizer()
    {}
}
