package t3.utils.editors.json;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * Splits JSON in shell syntax into strings, comments and the rest (the default content type).
 */
public class JsonPartitionScanner extends RuleBasedPartitionScanner
{
    public final static String JSON_STRING = "__json_string";
    public final static String JSON_COMMENT = "__json_comment";
    public final static String[] PARTITION_TYPES = { JSON_STRING, JSON_COMMENT };

    public JsonPartitionScanner()
    {
        IToken string = new Token(JSON_STRING);
        IToken comment = new Token(JSON_COMMENT);

        // an unclosed string ends with its line
        setPredicateRules(new IPredicateRule[] {
            new SingleLineRule("\"", "\"", string, '\\', true),
            new SingleLineRule("'", "'", string, '\\', true),
            new EndOfLineRule("//", comment),
            new MultiLineRule("/*", "*/", comment, (char) 0, true) });
    }
}
