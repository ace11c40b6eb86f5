package t3.utils.editors.json;

import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * Splits shell output into double-quoted strings and the rest (the default content type); quotes
 * in plain output messages are left alone.
 */
public class MegaShellPartitionScanner extends RuleBasedPartitionScanner
{
    public final static String SHELL_STRING = "__shell_string";
    public final static String[] PARTITION_TYPES = { SHELL_STRING };

    public MegaShellPartitionScanner()
    {
        setPredicateRules(new IPredicateRule[] { new SingleLineRule("\"", "\"", new Token(SHELL_STRING), '\\', true) });
    }
}
