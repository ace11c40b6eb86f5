/*
 * Holds two IntelliShell toggles, which default to keeping earlier result tabs and hiding raw
 * shell output. Each one-argument setter updates its field and then saves all application
 * properties through AppProperties.INSTANCE.
 */
package t3.utils.properties;

public class IntelliShellProperties {
    private boolean retainPreviousResultTabs = true;

    private boolean showRawShellOutput = false;

    public IntelliShellProperties() {
    }

    public boolean getRetainPreviousResultTabs() {
        return retainPreviousResultTabs;
    }

    public void setRetainPreviousResultTabs(boolean retainPreviousResultTabs) {
        setRetainPreviousResultTabs(retainPreviousResultTabs, true);
    }

    /**
     * Passing false for keepProperties skips the save. This lets several values change before one
     * explicit save, instead of writing once per field.
     */
    public void setRetainPreviousResultTabs(boolean retainPreviousResultTabs, boolean keepProperties) {
        this.retainPreviousResultTabs = retainPreviousResultTabs;
        if (keepProperties) {
            AppProperties.INSTANCE.save();
        }
    }

    public boolean getShowRawShellOutput() {
        return showRawShellOutput;
    }

    public void setShowRawShellOutput(boolean showRawShellOutput) {
        setShowRawShellOutput(showRawShellOutput, true);
    }

    public void setShowRawShellOutput(boolean showRawShellOutput, boolean keepProperties) {
        this.showRawShellOutput = showRawShellOutput;
        if (keepProperties) {
            AppProperties.INSTANCE.save();
        }
    }
}
