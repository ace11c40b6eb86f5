package t3.utils;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class JavaScript
{
    /**
     * Splits at every character of splitOn found outside strings and comments, and drops the
     * delimiter. For example, split(";", "a;'b;c';d") gives "a", "'b;c'", "d".
     */
    public static List<String> split(String splitOn, String code)
    {
        // Delimiters of strings and comments can't be split on.
        if (splitOn.contains("'") || splitOn.contains("\""))
        {
            // Quote, slash and star characters drive the scanning state below, so they cannot also
            // act as split points.
            throw new RuntimeException("Can't split on string delimiters ' or \".");
        }

        if (splitOn.contains("/") || splitOn.contains("*"))
        {
            throw new RuntimeException("Can't split on comment delimiters / or *.");
        }

        boolean inSingleQuotedString = false;
        boolean inDoubleQuotedString = false;
        boolean inSingleLineComment = false;
        boolean inMultiLineComment = false;
        int multiLineCommentEndIdx = -1;
        List<Integer> splitIdxs = new ArrayList<>();
        int n = code.length();

        for (int i=0; i<n; i++)
        {
            // 0 stands for "no previous character", so it never matches '/', '*' or a backslash. The
            // closing '/' of a multi line comment counts as none, so it starts no new comment.
            char pc = i > 0 && i-1 != multiLineCommentEndIdx ? code.charAt(i-1) : 0;  // previous character
            char c = code.charAt(i);  // current character

            // check for start of single line comment

            if (c == '/'
                && !inSingleLineComment
                && !inMultiLineComment
                && !inSingleQuotedString
                && !inDoubleQuotedString
                && i > 0
                && pc == '/')
            {
                inSingleLineComment = true;
                continue;
            }

            // check for end of single line comment

            if (c == '\n'
                && inSingleLineComment)
            {
                inSingleLineComment = false;
            }

            // check for start of multi line comment

            if (c == '*'
                && !inSingleLineComment
                && !inMultiLineComment
                && !inSingleQuotedString
                && !inDoubleQuotedString
                && i > 0
                && pc == '/')
            {
                inMultiLineComment = true;
                i++;
                continue;
            }

            // check for end of multi line comment

            if (c == '/'
                && inMultiLineComment
                && i > 0
                && pc == '*')
            {
                inMultiLineComment = false;
                multiLineCommentEndIdx = i;
            }

            // check for start of single quoted string

            if (c == '\''
                && !inSingleLineComment
                && !inMultiLineComment
                && !inSingleQuotedString
                && !inDoubleQuotedString)
            {
                // Start tests come first and require being outside any string, so a quote inside a
                // string falls through to the end tests.
                inSingleQuotedString = true;
            }

            // check for end of single quoted string

            else if (c == '\''
                && inSingleQuotedString
                && i > 0
                && !isEscaped(code, i))  // not an escaped quote
            {
                inSingleQuotedString = false;
            }

            // check for start of double quoted string

            else if (c == '\"'
                && !inSingleLineComment
                && !inMultiLineComment
                && !inSingleQuotedString
                && !inDoubleQuotedString)
            {
                inDoubleQuotedString = true;
            }

            // check for end of double quoted string

            else if (c == '\"'
                && inDoubleQuotedString
                && i > 0
                && !isEscaped(code, i))  // not an escaped quote
            {
                inDoubleQuotedString = false;
            }

            // Runs after the state updates. A newline that ends a single-line comment has already
            // cleared that state, so splitting on "\n" still splits there.
            if (splitOn.contains("" + c)
                && !inSingleLineComment
                && !inMultiLineComment
                && !inSingleQuotedString
                && !inDoubleQuotedString)
            {
                splitIdxs.add(i);
            }
        }

        int codeLength = code.length();

        // The code length is the final boundary, so the last piece runs to the end of the code.
        splitIdxs.add(codeLength);

        List<String> result = new ArrayList<>(splitIdxs.size());

        n = splitIdxs.size();

        for (int i=0; i<n; i++)
        {
            int startIdx = i > 0 ? splitIdxs.get(i-1) + 1 : 0;
            int endIdx = splitIdxs.get(i);

            // Only an empty first or last piece is dropped. "a;;b" still gives "a", "", "b", and
            // empty code gives an empty list.
            if ((startIdx == 0 && endIdx == 0)
                || (startIdx == codeLength && endIdx == codeLength))
            {
                continue;  // skip empty pieces at the start and end
            }

            String s = code.substring(startIdx, endIdx);

            result.add(s);
        }

        return(result);
    }

    public static String stripComments(String code)
    {
        boolean inSingleQuotedString = false;
        boolean inDoubleQuotedString = false;
        boolean inSingleLineComment = false;
        boolean inMultiLineComment = false;
        int multiLineCommentEndIdx = -1;
        StringBuilder sb = new StringBuilder();
        int n = code.length();

        for (int i=0; i<n; i++)
        {
            char pc = i > 0 && i-1 != multiLineCommentEndIdx ? code.charAt(i-1) : 0;  // previous character
            char c = code.charAt(i);  // current character
            boolean isMultiLineCommentEndDelimiter = false;

            // check for start of single line comment

            if (c == '/'
                && !inSingleLineComment
                && !inMultiLineComment
                && !inSingleQuotedString
                && !inDoubleQuotedString
                && i > 0
                && pc == '/')
            {
                inSingleLineComment = true;
                // Drops the '/' that was appended on the previous step before the comment was
                // recognised.
                sb.deleteCharAt(sb.length()-1);
                continue;
            }

            // check for end of single line comment

            if (c == '\n'
                && inSingleLineComment)
            {
                inSingleLineComment = false;
            }

            // check for start of multi line comment

            else if (c == '*'
                && !inSingleLineComment
                && !inMultiLineComment
                && !inSingleQuotedString
                && !inDoubleQuotedString
                && i > 0
                && pc == '/')
            {
                inMultiLineComment = true;
                i++;
                sb.deleteCharAt(sb.length()-1);
                continue;
            }

            // check for end of multi line comment

            else if (c == '/'
                && inMultiLineComment
                && i > 0
                && pc == '*')
            {
                inMultiLineComment = false;
                multiLineCommentEndIdx = i;
                // Flagged so the closing '/' is dropped as well, even though the comment state is
                // already cleared.
                isMultiLineCommentEndDelimiter = true;
            }

            // check for start of single quoted string

            else if (c == '\''
                && !inSingleLineComment
                && !inMultiLineComment
                && !inSingleQuotedString
                && !inDoubleQuotedString)
            {
                inSingleQuotedString = true;
            }

            // check for end of single quoted string

            else if (c == '\''
                && inSingleQuotedString
                && i > 0
                && !isEscaped(code, i))  // not an escaped quote
            {
                inSingleQuotedString = false;
            }

            // check for start of double quoted string

            else if (c == '\"'
                && !inSingleLineComment
                && !inMultiLineComment
                && !inSingleQuotedString
                && !inDoubleQuotedString)
            {
                inDoubleQuotedString = true;
            }

            // check for end of double quoted string

            else if (c == '\"'
                && inDoubleQuotedString
                && i > 0
                && !isEscaped(code, i))  // not an escaped quote
            {
                inDoubleQuotedString = false;
            }

            if (inSingleLineComment || inMultiLineComment || isMultiLineCommentEndDelimiter)
            {
                continue;
            }

            sb.append(c);
        }

        return(sb.toString());
    }

    /**
     * True when the character at i follows an odd number of backslashes.
     */
    private static boolean isEscaped(String code, int i)
    {
        int backslashes = 0;

        while (i - backslashes > 0 && code.charAt(i - backslashes - 1) == '\\')
        {
            backslashes++;
        }

        return(backslashes % 2 == 1);
    }

    public static String generateRandomIdentifier(String prefix)
    {
        // Hyphens are not valid in JavaScript identifiers, so they become underscores. A UUID can
        // start with a digit, so the prefix has to supply a valid first character.
        return(prefix + UUID.randomUUID().toString().replace('-', '_'));
    }
    
    /**
     * Escapes text for a single- or double-quoted JavaScript string literal. U+2028 and U+2029 are
     * JavaScript line terminators and would end the literal. Null returns null, and other
     * characters pass through unchanged.
     */
    public static String escape(String code)
    {
        if (code == null)
        {
            return(null);
        }
        
        StringBuilder result = new StringBuilder(code.length());
        int n = code.length();
        
        for (int i=0; i<n; i++)
        {
            char c = code.charAt(i);
            
            switch (c)
            {
                case '\\':
                case '\'':
                case '"':
                    result.append('\\').append(c);
                    break;
                    
                case '\n':
                    result.append("\\n");
                    break;
                    
                case '\r':
                    result.append("\\r");
                    break;
                    
                case '\u2028':
                    result.append("\\u2028");
                    break;
                    
                case '\u2029':
                    result.append("\\u2029");
                    break;
                    
                default:
                    result.append(c);
                    break;
            }
        }
        
        return(result.toString());
    }

    /**
     * The text is inserted verbatim, without escaping. Null gives null.
     */
    public static String createEvalCommand(String text)
    {
        return(text == null ? null : "eval(" + text + ");");
    }

    /**
     * @param name Name to test to determine if it's a valid variable name.
     * @return true if the name is valid; false otherwise.
     */
    public static boolean isValidJavaScriptVariableName(String name)
    {
        // Null, empty or whitespace-only names are invalid.
        if (Strings.nullToEmpty(name).trim().isEmpty())
        {
            return(false);
        }

        boolean result = true;

        for (int i=0; i<name.length(); i++)
        {
            if (i == 0)
            {
                // Each character is checked with Java's identifier rules. The name is not compared
                // with any keyword list.
                if (!Character.isJavaIdentifierStart(name.charAt(i)))
                {
                    result = false;
                    break;
                }
            }
            else
            {
                if (!Character.isJavaIdentifierPart(name.charAt(i)))
                {
                    result = false;
                    break;
                }
            }
        }

        return(result);
    }

    /**
     * Drops the comments, then joins the lines of the code with spaces; newlines inside strings are kept.
     *
     * @param code Code to manipulate.
     * @return Manipulated code.
     */
    public static String removeNewLinesFromExecutableCode(String code)
    {
        // CRLF becomes LF first so that no '\r' is left behind once the code is split on "\n".
        String c = StringHelpers.convertAllCarridgeReturnLineFeedsToLineFeeds(Strings.nullToEmpty(code));

        return(Joiner.on(' ').join(JavaScript.split("\n", stripComments(c))));
    }
}
