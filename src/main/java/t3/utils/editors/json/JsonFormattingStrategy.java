package t3.utils.editors.json;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.jface.text.formatter.IFormattingStrategy;

/**
 * Pretty-prints JSON in shell syntax: one key or element per line, indented by nesting. Unquoted
 * keys, $ operators, calls such as ObjectId(..), regular expressions and comments are kept as
 * written; strings are copied unchanged.
 */
public class JsonFormattingStrategy implements IFormattingStrategy
{
    private final static String INDENT = "    ";

    @Override
    public void formatterStarts(String initialIndentation)
    {
    }

    @Override
    public String format(String content, boolean isLineStart, String indentation, int[] positions)
    {
        String formatted = quickFormat(content);
        // tracked positions can't follow the moved text; keep them inside it
        for (int i = 0; positions != null && i < positions.length; i++)
        {
            positions[i] = Math.min(positions[i], formatted.length());
        }
        return formatted;
    }

    @Override
    public void formatterStops()
    {
    }

    /**
     * Formats json in one go. Text with unbalanced brackets or an unclosed string, comment or
     * regular expression comes back unchanged; "" stays "".
     */
    public static String quickFormat(String json)
    {
        if (json == null)
        {
            return "";
        }

        StringBuilder out = new StringBuilder();
        // closing characters expected for the open brackets, innermost first
        Deque<Character> closers = new ArrayDeque<>();
        boolean pendingNewline = false;
        boolean pendingSpace = false;
        int n = json.length();

        for (int i = 0; i < n; i++)
        {
            char c = json.charAt(i);

            if (Character.isWhitespace(c))
            {
                pendingSpace = true;
                continue;
            }

            boolean closing = c == '}' || c == ']' || c == ')';
            if (closing)
            {
                if (closers.isEmpty() || closers.pop() != c)
                {
                    return json;
                }
                if (c != ')')
                {
                    newline(out, closers.size());
                }
            }
            else if (pendingNewline)
            {
                newline(out, closers.size());
            }
            else if (pendingSpace && out.length() > 0 && " \n([{".indexOf(out.charAt(out.length() - 1)) < 0
                && ",:".indexOf(c) < 0)
            {
                out.append(' ');
            }
            pendingNewline = false;
            pendingSpace = false;

            int end = i;
            if (c == '"' || c == '\'')
            {
                end = skipQuoted(json, i, c);
            }
            else if (c == '/' && i + 1 < n && json.charAt(i + 1) == '/')
            {
                end = json.indexOf('\n', i);
                end = (end < 0 ? n : end) - 1;
                pendingNewline = true;
            }
            else if (c == '/' && i + 1 < n && json.charAt(i + 1) == '*')
            {
                end = json.indexOf("*/", i + 2);
                end = end < 0 ? -1 : end + 1;
            }
            else if (c == '/' && ":,[(".indexOf(lastNonBlank(out)) >= 0)
            {
                // a regular expression where a value starts; elsewhere a division
                end = skipRegex(json, i);
            }
            if (end < 0)
            {
                return json;
            }
            if (end > i)
            {
                out.append(json, i, end + 1);
                i = end;
                continue;
            }

            if (c == '{' || c == '[')
            {
                char closer = c == '{' ? '}' : ']';
                int next = i + 1;
                while (next < n && Character.isWhitespace(json.charAt(next)))
                {
                    next++;
                }
                if (next < n && json.charAt(next) == closer)
                {
                    // empty object or array
                    out.append(c).append(closer);
                    i = next;
                    continue;
                }
                closers.push(closer);
                pendingNewline = true;
                out.append(c);
            }
            else if (c == '(')
            {
                closers.push(')');
                out.append(c);
            }
            else if (c == ',')
            {
                out.append(c);
                if (!closers.isEmpty() && closers.peek() != ')')
                {
                    pendingNewline = true;
                }
                else
                {
                    out.append(' ');
                }
            }
            else if (c == ':' && !closers.isEmpty() && closers.peek() == '}')
            {
                out.append(": ");
            }
            else
            {
                out.append(c);
            }
        }

        return closers.isEmpty() ? out.toString() : json;
    }

    private static void newline(StringBuilder out, int depth)
    {
        out.append('\n');
        for (int i = 0; i < depth; i++)
        {
            out.append(INDENT);
        }
    }

    /** The last character of out that isn't a space, '(' at the start. */
    private static char lastNonBlank(StringBuilder out)
    {
        String text = out.toString().stripTrailing();
        return text.isEmpty() ? '(' : text.charAt(text.length() - 1);
    }

    /** The index of the quote closing the string starting at start, or -1. */
    private static int skipQuoted(String text, int start, char quote)
    {
        for (int i = start + 1; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\')
            {
                i++;
            }
            else if (c == quote)
            {
                return i;
            }
        }
        return -1;
    }

    /** The index of the slash closing the regular expression starting at start, or -1. */
    private static int skipRegex(String text, int start)
    {
        boolean inClass = false;
        for (int i = start + 1; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\')
            {
                i++;
            }
            else if (c == '\n')
            {
                return -1;
            }
            else if (c == '[' || c == ']')
            {
                inClass = c == '[';
            }
            else if (c == '/' && !inClass)
            {
                return i;
            }
        }
        return -1;
    }
}
