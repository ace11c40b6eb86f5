package t3.utils.syncview;

/**
 * The container of a sync view, which the calling application provides. The documents views only
 * pass it on.
 */
public class SyncViewContainer
{
}
