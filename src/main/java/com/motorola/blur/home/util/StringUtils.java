/*
 * Static text helpers for the home code. They cover blank checks that treat whitespace-only text
 * as empty, equality that treats all blank values as equal, splitting and joining, and cleanup of
 * status text. Apart from the constants the methods share no state and can be called in any order.
 * filterStatusText is the one multi-stage pipeline: it URL-decodes, removes one embedded URL,
 * unescapes five named XML entities, then decodes numeric character references. The last helpers
 * insert text into an EditText at its cursor and detect CJK text by Unicode block.
 */
package com.motorola.blur.home.util;

import android.database.DatabaseUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.widget.EditText;

import java.net.URLDecoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class StringUtils {
    /**
     * Log tag for the warnings that filterStatusText writes when decoding fails.
     */
    private static final String TAG = StringUtils.class.getSimpleName();
    public static final String EMPTY_STRING = "";
    public static final char SPACE_CHAR = " ".charAt(0);
    public static final String SPACE = " ";
    public static final char COLON = ':';
    public static final char SEMI_COLON = ';';
    public static final char COMMA = ',';
    public static final String NEW_LINE_STRING = "\n";
    public static final char NEW_LINE = '\n';

    /**
     * True for null, zero length, or text made only of characters that trim removes (codes up to
     * U+0020), so "  " counts as empty.
     */
    public static boolean isEmpty(final String str) {
        return str == null || str.length() == 0 || str.trim().length() == 0;
    }

    /**
     * Converts to String before trimming, so Editable and spanned text follow the same whitespace
     * rule as the String overload.
     */
    public static boolean isEmpty(final CharSequence str) {
        return str == null || str.length() == 0 || str.toString().trim().length() == 0;
    }

    public static boolean isNotEmpty(final String str) {
        return str != null && str.length() > 0 && str.trim().length() > 0;
    }

    public static boolean isNotEmpty(final CharSequence str) {
        return str != null && str.length() > 0 && str.toString().trim().length() > 0;
    }

    /**
     * A whitespace-only Editable is reported as empty, because the check delegates to isEmpty
     * after the null test.
     */
    public static boolean textIsNotEmpty(final Editable editable) {
        return editable != null && !isEmpty(editable.toString());
    }

    /**
     * Blank input gives the empty string rather than a quoted literal; otherwise sqlEscapeString
     * wraps the text in single quotes and doubles embedded quotes, so it's becomes 'it''s'.
     */
    public static String escapeSQLString(final String str) {
        return isEmpty(str) ? EMPTY_STRING : DatabaseUtils.sqlEscapeString(str);
    }

    /**
     * A null tokenizer yields a single space, while an exhausted one yields "" after the trailing
     * separator is trimmed; tokens from "a  b" come back as "a b".
     */
    public static String concatTokens(final StringTokenizer tokens) {
        String result = SPACE;
        if (tokens != null) {
            final StringBuilder tokenBuf = new StringBuilder();
            while (tokens.hasMoreTokens()) {
                tokenBuf.append(tokens.nextToken()).append(StringUtils.SPACE);
            }
            result = tokenBuf.toString().trim();
        }

        return result;
    }

    /**
     * Null, "" and "  " all compare equal to each other, and blank against non-blank is false;
     * otherwise the comparison is exact, so " a" and "a" differ.
     */
    public static boolean areEqual(final String one, final String two) {
        boolean result = false;

        if (isEmpty(one) && isEmpty(two)) {
            result = true;
        } else if (!isEmpty(one) && !isEmpty(two)) {
            result = one.equals(two);
        }

        return result;
    }

    /**
     * Same blank rules as areEqual, with a case-insensitive comparison for the non-blank case.
     */
    public static boolean areEqualIgnoreCase(final String one, final String two) {
        boolean result = false;

        if (isEmpty(one) && isEmpty(two)) {
            result = true;
        } else if (!isEmpty(one) && !isEmpty(two)) {
            result = one.equalsIgnoreCase(two);
        }

        return result;
    }

    /**
     * Removes one entry from a delimited list: a trailing delimiter+remove is cut first, otherwise
     * the first remove+delimiter; "a,b,c" with "," and "c" gives "a,b", and with "a" gives "b,c".
     */
    public static String removeString(final String values, final String delimiter, final String remove) {
        final StringBuilder result = new StringBuilder(values);
        final String valueEnd = delimiter + remove;
        int index = -1;

        if (values.endsWith(valueEnd)) {
            index = values.length() - valueEnd.length();
        } else {
            final String valueStart = remove + delimiter;
            index = values.indexOf(valueStart);
        }

        if (index != -1) {
            // Both search patterns have the same length, so valueEnd's length is correct for
            // either branch; when values equals remove alone, neither matches and values is
            // returned unchanged.
            result.replace(index, valueEnd.length() + index, "");
        }

        return result.toString();
    }

    /**
     * A null collection or separator gives ""; null elements add nothing but still get separators,
     * so [a, null, b] with "," becomes "a,,b".
     */
    public static String appendStringBetweenValues(final Collection<?> values, final String separator) {
        String result = "";

        if (values != null && separator != null) {
            final StringBuilder builder = new StringBuilder();
            boolean first = true;

            for (final Object val : values) {
                if (first) {
                    first = false;
                } else {
                    builder.append(separator);
                }

                if (val != null) {
                    builder.append(val);
                }
            }

            result = builder.toString();
        }

        return result;
    }

    /**
     * Null input returns null; other input goes through decoding, URL removal, entity unescaping
     * and numeric-reference decoding in that order.
     */
    public static String filterStatusText(final String status) {
        String innerStatus = null;

        if (status != null) {
            innerStatus = status.trim();

            // URL-decode the status, then strip out any URL it contains
            try {
                // URLDecoder also turns '+' into a space; on failure the warning is logged and the
                // trimmed text continues unchanged.
                innerStatus = URLDecoder.decode(innerStatus, "utf8");
            } catch (final Exception ex) {
                Logger.w(TAG, ex, "Unable to URL decode status, " + innerStatus);
            }

            int uriStart = innerStatus.indexOf("://");
            // Requires at least one character before "://", and only the first URL found is
            // removed.
            if (uriStart > 0) {
                final int innerStatusLength = innerStatus.length();
                int endOfUrl = uriStart + 3;
                int startOfUrl = uriStart;

                final StringBuilder newStatus = new StringBuilder(innerStatusLength);

                while (endOfUrl < innerStatusLength && !Character.isWhitespace(innerStatus.charAt(endOfUrl))) {
                    endOfUrl++;
                }
                while (startOfUrl > 0 && !Character.isWhitespace(innerStatus.charAt(startOfUrl - 1))) {
                    startOfUrl--;
                }

                if (startOfUrl > 0) {
                    newStatus.append(innerStatus.substring(0, startOfUrl));
                }

                if (innerStatusLength > endOfUrl) {
                    newStatus.append(innerStatus.substring(endOfUrl));
                }

                innerStatus = newStatus.toString();
            }

            // unescape the common XML entities
            innerStatus = innerStatus.replaceAll("&amp;", "&");
            innerStatus = innerStatus.replaceAll("&lt;", "<");
            innerStatus = innerStatus.replaceAll("&gt;", ">");
            innerStatus = innerStatus.replaceAll("&apos;", "'");
            innerStatus = innerStatus.replaceAll("&quot;", "\"");

            // decode numeric character references (&#NNN; and &#xHHH;)
            int start = innerStatus.indexOf("&#");
            if (start > 0) {
                final StringBuffer buffer = new StringBuffer(innerStatus.length());
                int offset = 0;
                final int max = innerStatus.length();

                do {
                    // Copies the plain text between the previous reference and this one before
                    // decoding it.
                    buffer.append(innerStatus.substring(offset, start));
                    final int end = innerStatus.indexOf(';', start + 2);
                    if (end < 0) {
                        // unterminated reference: keep the rest as is
                        buffer.append(innerStatus.substring(start));
                        break;
                    }
                    if (end > 0) {
                        int code = 0;
                        // The character after "&#" picks hex or decimal; any other character
                        // leaves code at 0, so the whole reference up to ';' is dropped.
                        final char c = innerStatus.charAt(start + 2);
                        try {
                            if (c == 'x' || c == 'X') {
                                final String codeString = innerStatus.substring(start + 3, end);
                                // For "&#x41;" the digits "41" parse in base 16 to 65.
                                code = Integer.parseInt(codeString, 16);
                            } else if (Character.isDigit(c)) {
                                // TODO maybe this should be
                                // Character.isLetterOrDigit()?
                                final String codeString = innerStatus.substring(start + 2, end);
                                code = Integer.parseInt(codeString);

                            }
                        } catch (final NumberFormatException nfe) {
                            Logger.w(TAG, nfe.getMessage());
                            // On a parse failure the reference text, including its ';', is copied
                            // through literally.
                            buffer.append(innerStatus.substring(start, end + 1));
                            code = 0;
                        }
                        // A value of zero is never emitted, so "&#0;" disappears. "&#65;" and
                        // "&#x41;" both become "A".
                        if (code > 0) {
                            // Emits a single UTF-16 char for the parsed code.
                            buffer.append((char)code);
                        }
                    }
                    // Continues after the ';'; when no further reference follows, the remaining
                    // tail is appended, so "a&#65;b" becomes "aAb".
                    offset = end + 1;
                    if (offset < max) {
                        start = innerStatus.indexOf("&#", offset);
                        if (start <= 0) {
                            buffer.append(innerStatus.substring(offset, max));
                        }
                    }

                } while (offset < max && start > 0);
                innerStatus = buffer.toString();
            }
        }

        return innerStatus;
    }

    /**
     * StringTokenizer treats regex as a set of single delimiter characters, not a pattern, and
     * drops empty tokens, so "a,,b" with "," adds a and b.
     */
    public static void split(final String s, final String regex, final Collection<String> outCollection) {
        final StringTokenizer st = new StringTokenizer(s, regex);
        while (st.hasMoreTokens()) {
            outCollection.add(st.nextToken());
        }
    }

    /**
     * Treats sep as a literal string and keeps empty pieces: "a,,b" with "," adds a, "", b, and an
     * empty source adds one "".
     */
    public static void fastSplit(final String source, final String sep, final Collection<String> result) {
        int start = 0;
        final int sepLen = sep.length();
        while (true) {
            final int index = source.indexOf(sep, start);
            if (index < 0) {
                result.add(source.substring(start));
                return;
            }
            result.add(source.substring(start, index));
            start = index + sepLen;
        }
    }

    /**
     * Prepends the delimiter to every element, then drops the first copy; ["a","b"] with ","
     * builds ",a,b" and returns "a,b".
     */
    public static String join(final Collection<String> strCollection, final String d) {
        String result;
        if (strCollection.isEmpty()) {
            result = "";
        } else {
            final StringBuilder sb = new StringBuilder();
            for(final CharSequence e : strCollection) {
                sb.append(d).append(e);
            }
            result = sb.substring(d.length());
        }

        return result;
    }

    /**
     * Null and empty input come back as given.
     */
    public static String stripCrs(final String input) {
        String result;

        if (input == null || input.length() == 0) {
            result = input;
        } else {
            final char[] chars = input.toCharArray();
            final int len = chars.length;
            int j = 0;

            // Compacts the array in place, with j trailing i and counting the characters kept, so
            // "a\r\nb" becomes "a\nb".
            for (int i = 0; i < len; i++) {
                final char c = chars[i];
                if (c != '\r') {
                    if (i != j) {
                        chars[j] = c;
                    }
                    j++;
                }
            }

            // When no '\r' was found, the original instance is returned without copying.
            result = (j == len) ? input : new String(chars, 0, j);
        }

        return result;
    }

    public static String toTitleCase(final String s) {
        // Only the first character is uppercased; the rest keep their case, so "hELLO" becomes
        // "HELLO".
        return (s == null || s.length() == 0) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static String truncate(final String value, final int limit) {
        String truncated = value;

        if (value == null) {
            truncated = null;
        } else {
            final int len = value.length();
            if (len > limit) {
                // The result, including the "...", is limit characters long when limit is at least
                // 3; "abcdefgh" with limit 5 gives "ab...", and a limit below 3 gives just "...".
                final int index = Math.max(limit - 3, 0);
                truncated = value.substring(0, index) + "...";
            }
        }

        return truncated;
    }

    public static boolean equals(final String s1, final String s2) {
        // Gives the same results as areEqual: a blank s1 matches only a blank s2, and a non-blank
        // s1 never equals a blank s2.
        return isEmpty(s1) ? isEmpty(s2) : s1.equals(s2);
    }

    public static boolean equalsIgnoreCase(final String s1, final String s2) {
        return isEmpty(s1) ? isEmpty(s2) : s1.equalsIgnoreCase(s2);
    }

    /**
     * Blank parts are skipped, and the separator goes only between kept parts; (", ", "a", "",
     * "b") gives "a, b", and the builder itself is returned.
     */
    public static CharSequence concat(final CharSequence separator, final CharSequence... charSequences) {
        final StringBuilder sb = new StringBuilder();
        for (final CharSequence cs : charSequences) {
            if (isNotEmpty(cs)) {
                if (separator != null && sb.length() > 0) {
                    sb.append(separator);
                }

                sb.append(cs);
            }
        }

        return sb;
    }

    public static String replace(final String str, final Map<String, String> regexMap) {
        String resultStr = str;
        if (resultStr != null && regexMap != null) {
            // Entries apply in the map's iteration order, so later patterns see the output of
            // earlier ones.
            for (final Iterator<Map.Entry<String, String>> iter = regexMap.entrySet().iterator(); iter.hasNext();) {
                final Map.Entry<String, String> entry = iter.next();

                // check the regex
                final String keyRegex = entry.getKey();
                // An empty pattern or a null replacement skips that entry rather than failing.
                if (TextUtils.isEmpty(keyRegex)) {
                    continue;
                }

                // check the replacement string
                final String value = entry.getValue();
                if (value == null) {
                    continue;
                }

                resultStr = resultStr.replaceAll(keyRegex, value);
            }
        }

        return resultStr;
    }

    /**
     * Replace the first occurrence of a literal substring in this string.
     *
     * @param str
     *            The this string
     * @param from
     *            The literal substring to replace
     * @param to
     *            The replacement string
     * @return The string resulting from replacing the first occurrence of the
     *         from substring in str with to if from can be found, otherwise
     *         return str unchanged.
     */
    public static String replaceLiteral(final String str, final String from, final String to) {
        String resultStr = str;

        // A blank str or from returns str unchanged, and a blank to deletes the match.
        if (isNotEmpty(str) && isNotEmpty(from)) {
            // find the first occurrence from
            final int idx = str.indexOf(from);
            if (idx >= 0) {
                final StringBuilder sb = new StringBuilder(str);
                sb.replace(idx, idx + from.length(), isEmpty(to) ? EMPTY_STRING : to);
                resultStr = sb.toString();
            }
        }

        return resultStr;
    }

    /**
     * Truncate str to maxLength
     *
     * @param str
     *            The this string
     * @param maxLength
     *            The maximum number of characters to keep
     * @return new string str truncated to maxLength
     */
    public static String truncateToLength(final String str, final int maxLength) {
        String resultStr = str;

        // Unlike truncate, no ellipsis is added; the first maxLength characters are kept as they
        // are.
        if (resultStr != null && resultStr.length() > maxLength) {
            resultStr = resultStr.substring(0, maxLength);
        }

        return resultStr;
    }

    /**
     * Insert the provided string into edittext field at the place of cursor in
     * the edit field.
     *
     * @param edittextField
     *            EditText object on which the string should be inserted.
     * @param str
     *            The string which is intended to be inserted.
     */
    public static void insertText(EditText edittextField, String str) {
        if ((edittextField != null) && !isEmpty(str)) {
            CharSequence strCurrentText = edittextField.getText();
            int selectionIndex = edittextField.getSelectionStart();
            // A negative selection start, as when there is no cursor, clamps to 0, so the text
            // goes at the beginning.
            if (selectionIndex < 0) {
                selectionIndex = 0;
            }
            ((Editable)strCurrentText).insert(selectionIndex, str);
        }

    }

    /**
     * Check if the provided string is a Cjk type of string. Currently we are
     * considering only Simplified Chinese, Traditional Chinese, Japnese, Korean
     * as Cjk type. Depending upon the need this implementation may be changed.
     *
     * @param str
     *            string to be checked.
     * @return true if str is of Cjk type, false otherwise.
     */
    public static boolean isCjk(final CharSequence str) {
        boolean isCjk = false;
        int index = str.length();

        // Scans from the last character and stops at the first match; empty input gives false.
        while (--index >= 0) {
            if (isCjk(str.charAt(index))) {
                isCjk = true;
                break;
            }
        }
        return isCjk;
    }

    public static boolean isCjk(char ch) {
        // If the character is from KATAKANA or HIRAGANA characters then we
        // would treat it as a Cjk type.
        Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
        // Each UTF-16 char is classified by Unicode block alone, and GENERAL_PUNCTUATION is
        // included, so an em dash also counts as CJK.
        return (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
                || (block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
                || (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A)
                || (block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION)
                || (block == Character.UnicodeBlock.GENERAL_PUNCTUATION)
                || (block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS)
                || (block == Character.UnicodeBlock.HANGUL_SYLLABLES) || (block == Character.UnicodeBlock.HANGUL_JAMO)
                || (block == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO)
                || (block == Character.UnicodeBlock.HIRAGANA) || (block == Character.UnicodeBlock.KATAKANA)
                || (block == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS);
    }

}
