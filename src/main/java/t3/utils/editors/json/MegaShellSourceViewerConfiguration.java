package t3.utils.editors.json;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;

/**
 * Shell output: strings are coloured apart from the rest; no content assist or formatting.
 */
public class MegaShellSourceViewerConfiguration extends SourceViewerConfiguration
{
    @Override
    public String[] getConfiguredContentTypes(ISourceViewer sourceViewer)
    {
        return new String[] { IDocument.DEFAULT_CONTENT_TYPE, MegaShellPartitionScanner.SHELL_STRING };
    }

    @Override
    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer)
    {
        PresentationReconciler reconciler = new PresentationReconciler();
        reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
        JsonSourceViewerConfiguration.colour(reconciler, IDocument.DEFAULT_CONTENT_TYPE, null);
        JsonSourceViewerConfiguration.colour(reconciler, MegaShellPartitionScanner.SHELL_STRING, sourceViewer.getTextWidget().getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
        return reconciler;
    }
}
