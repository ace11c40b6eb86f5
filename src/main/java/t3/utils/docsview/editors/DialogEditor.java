package t3.utils.docsview.editors;

/**
 * A modal editor for one value (a long text, a date, binary data ...).
 */
public interface DialogEditor
{
    void setContent(Object content);

    /**
     * @return Window.OK when the edited value is to be taken
     */
    int open();

    Object getContent();
}
