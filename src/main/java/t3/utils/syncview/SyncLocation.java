package t3.utils.syncview;

/**
 * The side of a sync comparison that documents, fields or array elements are synced to.
 */
public enum SyncLocation
{
    SOURCE, TARGET
}
