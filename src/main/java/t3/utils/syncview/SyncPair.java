package t3.utils.syncview;

import t3.utils.document.Document;

/**
 * A source document and the target document it is compared with.
 */
public class SyncPair
{
    private final Document source;
    private final Document target;

    public SyncPair(Document source, Document target)
    {
        this.source = source;
        this.target = target;
    }

    public Document getSource()
    {
        return source;
    }

    public Document getTarget()
    {
        return target;
    }
}
