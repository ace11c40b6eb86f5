package t3.utils.editors.json;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.formatter.ContentFormatter;
import org.eclipse.jface.text.formatter.IContentFormatter;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * JSON editing: strings and comments are coloured apart from the rest, content assist runs on the
 * given processor (none when it is null) and format() runs JsonFormattingStrategy.
 */
public class JsonSourceViewerConfiguration extends SourceViewerConfiguration
{
    private final IContentAssistProcessor contentAssistProcessor;

    public JsonSourceViewerConfiguration(IContentAssistProcessor contentAssistProcessor)
    {
        this.contentAssistProcessor = contentAssistProcessor;
    }

    @Override
    public String[] getConfiguredContentTypes(ISourceViewer sourceViewer)
    {
        return new String[] { IDocument.DEFAULT_CONTENT_TYPE, JsonPartitionScanner.JSON_STRING, JsonPartitionScanner.JSON_COMMENT };
    }

    @Override
    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer)
    {
        PresentationReconciler reconciler = new PresentationReconciler();
        reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
        colour(reconciler, IDocument.DEFAULT_CONTENT_TYPE, null);
        colour(reconciler, JsonPartitionScanner.JSON_STRING, sourceViewer.getTextWidget().getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
        colour(reconciler, JsonPartitionScanner.JSON_COMMENT, sourceViewer.getTextWidget().getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
        return reconciler;
    }

    /**
     * Draws the partitions of the content type in one foreground colour (null: the widget's own).
     */
    static void colour(PresentationReconciler reconciler, String contentType, Color foreground)
    {
        RuleBasedScanner scanner = new RuleBasedScanner();
        scanner.setDefaultReturnToken(new Token(new TextAttribute(foreground)));
        DefaultDamagerRepairer damagerRepairer = new DefaultDamagerRepairer(scanner);
        reconciler.setDamager(damagerRepairer, contentType);
        reconciler.setRepairer(damagerRepairer, contentType);
    }

    @Override
    public IContentAssistant getContentAssistant(ISourceViewer sourceViewer)
    {
        if (contentAssistProcessor == null)
        {
            return null;
        }

        ContentAssistant assistant = new ContentAssistant();
        assistant.setContentAssistProcessor(contentAssistProcessor, IDocument.DEFAULT_CONTENT_TYPE);
        assistant.enableAutoActivation(true);
        return assistant;
    }

    @Override
    public IContentFormatter getContentFormatter(ISourceViewer sourceViewer)
    {
        ContentFormatter formatter = new ContentFormatter();
        // the whole text is formatted in one piece, strings and comments included
        formatter.enablePartitionAwareFormatting(false);
        formatter.setFormattingStrategy(new JsonFormattingStrategy(), IDocument.DEFAULT_CONTENT_TYPE);
        return formatter;
    }
}
