/*
 * Opens JFace message dialogs with one to five buttons while letting callers always work in one
 * platform-independent option order. On Mac the labels are mirrored, so option 0 appears rightmost
 * instead of leftmost, and the chosen button index is mirrored back before it is returned; -1
 * passes through unchanged. The don't-ask-again variant first checks AppProperties for a
 * remembered answer under dialogKey and skips the dialog when one exists, and it stores a new
 * answer when the box is ticked and the choice is not the caller's cancel index. Shorter overloads
 * fill the unused options with null.
 */
package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.OperatingSystem;
import t3.utils.properties.AppProperties;

public class MessageDialogs {


    private MessageDialogs() {
    }


    /**
     * Option 0 is the default button: index 0 on other platforms, where highlightDefaultOption has
     * no effect, and the last index on Mac when highlighting is requested, otherwise -1.
     */
    public static int openDialog(Shell parentShell, String dialogTitle, String dialogMessage, int dialogImageType, String option_0_winLeftMostMacRightMost, String option_1, String option_2, String option_3, String option_4, boolean highlightDefaultOption) {

        String[] buttonLabels = buildLabels(option_0_winLeftMostMacRightMost, option_1, option_2, option_3, option_4);
        int arraySize = buttonLabels.length;

        boolean reverseLabels = OperatingSystem.isMac();

        // Mirrors the labels, e.g. [Yes, No, Cancel] becomes [Cancel, No, Yes].
        if (reverseLabels) {
            String[] macButtonLabels = new String[arraySize];
            for (int i = 0; i < arraySize; i++) {
                macButtonLabels[i] = buttonLabels[arraySize - 1 - i];
            }
            buttonLabels = macButtonLabels;
        }

        int defaultButton = 0;
        if (reverseLabels) {
            if (highlightDefaultOption) {
                defaultButton = arraySize - 1;
            } else {
                defaultButton = -1;
            }
        }
        MessageDialog dialog = new MessageDialog(parentShell, dialogTitle, null, dialogMessage, dialogImageType, buttonLabels, defaultButton);

        int dialogResult = dialog.open();

        if (-1 == dialogResult) {
            return dialogResult;
            // Escape or user pressing red close X
        }

        // E.g. with three labels a click on the shown Yes at index 2 maps to 3 - 1 - 2 = 0, the
        // caller's option 0.
        if (reverseLabels) {
            // Reverse dialog result to correspond with unreversed arraySize
            return arraySize - 1 - dialogResult;
        }

        return dialogResult;
    }




    /**
     * The size is set by the first null among options two to five; the checks run from the fifth
     * down, so the lowest null wins, e.g. second "No", third null, fourth "X" gives two labels and
     * "X" is dropped.
     */
    private static String[] buildLabels(String winLeftMostMacRightMost, String secondOption, String thirdOption, String fourthOption, String fifthOption) {

        int arraySize = 5; // We can only have 5 options

        if (fifthOption == null) arraySize = 4;
        if (fourthOption == null) arraySize = 3;
        if (thirdOption == null) arraySize = 2;
        if (secondOption == null) arraySize = 1;

        String[] buttonLabels = new String[arraySize];

        buttonLabels[0] = winLeftMostMacRightMost;
        if (arraySize > 1) {
            buttonLabels[1] = secondOption;
        }

        if (arraySize > 2) {
            buttonLabels[2] = thirdOption;
        }

        if (arraySize > 3) {
            buttonLabels[3] = fourthOption;
        }

        if (arraySize > 4) {
            buttonLabels[4] = fifthOption;
        }

        return buttonLabels;
    }


    public static int openDialog(Shell parentShell, String dialogTitle, String dialogMessage, int dialogImageType, String option_0_winLeftMostMacRightMost, String option_1, String option_2, String option_3, boolean highlightDefaultOption) {
        return openDialog(parentShell, dialogTitle, dialogMessage, dialogImageType, option_0_winLeftMostMacRightMost, option_1, option_2, option_3, null, highlightDefaultOption);
    }

    public static int openDialog(Shell parentShell, String dialogTitle, String dialogMessage, int dialogImageType, String option_0_winLeftMostMacRightMost, String option_1, String option_2, boolean highlightDefaultOption) {
        return openDialog(parentShell, dialogTitle, dialogMessage, dialogImageType, option_0_winLeftMostMacRightMost, option_1, option_2, null, null, highlightDefaultOption);
    }

    public static int openDialog(Shell parentShell, String dialogTitle, String dialogMessage, int dialogImageType, String option_0_winLeftMostMacRightMost, String option_1, boolean highlightDefaultOption) {
        return openDialog(parentShell, dialogTitle, dialogMessage, dialogImageType, option_0_winLeftMostMacRightMost, option_1, null, null, null, highlightDefaultOption);
    }




    /**
     * Same label mirroring and default-button rules as openDialog, with cancelIndex given in the
     * caller's unmirrored order.
     */
    public static int openDontAskAgainDialog(Shell parentShell, String dialogTitle, String dialogMessage, int dialogImageType, String dialogKey, String option_0_winLeftMostMacRightMost, String option_1, String option_2, String option_3, String option_4, boolean highlightDefaultOption, int cancelIndex) {

        String[] buttonLabels = buildLabels(option_0_winLeftMostMacRightMost, option_1, option_2, option_3, option_4);
        int arraySize = buttonLabels.length;

        boolean reverseLabels = OperatingSystem.isMac();

        if (reverseLabels) {
            String[] macButtonLabels = new String[arraySize];
            for (int i = 0; i < arraySize; i++) {
                macButtonLabels[i] = buttonLabels[arraySize - 1 - i];
            }
            buttonLabels = macButtonLabels;
        }

        int defaultButton = 0;
        if (reverseLabels) {
            if (highlightDefaultOption) {
                defaultButton = arraySize - 1;
            } else {
                defaultButton = -1;
            }
        }

        // Stored answers are saved after the result is mirrored back, so they are already in
        // caller order and can be returned as they are on any platform.
        int dialogResult = AppProperties.INSTANCE.getDontAskAgainSettings().get(dialogKey);
        if (dialogResult >= 0) {
            // If dontAskAgain then simply return the remembered dialogResult without displaying dialog
            return dialogResult;
        }

        DontAskAgainMessageDialog dialog = new DontAskAgainMessageDialog(parentShell, dialogTitle, null, dialogMessage, dialogImageType, buttonLabels, defaultButton);

        dialogResult = dialog.open();

        if (-1 == dialogResult) {
            return dialogResult;
        }

        if (reverseLabels) {
            // Reverse dialog result to correspond with unreversed arraySize
            dialogResult = arraySize - 1 - dialogResult;
        }

        // The cancel choice is never remembered, so cancelling is not replayed on later calls;
        // cancelIndex -1 lets any choice be stored.
        if (dialog.isDontAskAgain() && dialogResult != cancelIndex) {
            // If dontAskAgain remember the dialogResult
            AppProperties.INSTANCE.getDontAskAgainSettings().set(dialogKey, dialogResult);
        }

        return dialogResult;

    }


    /**
     * A single-button dialog with no cancel index, so ticking the box always remembers the answer.
     */
    public static int openDontAskAgainDialog(Shell parentShell, String dialogTitle, String dialogMessage, int dialogImageType, String dialogKey, String option_0_winLeftMostMacRightMost, boolean highlightDefaultOption) {
        return openDontAskAgainDialog(parentShell, dialogTitle, dialogMessage, dialogImageType, dialogKey, option_0_winLeftMostMacRightMost, null, null, null, null, highlightDefaultOption, -1);
    }

    public static int openDontAskAgainDialog(Shell parentShell, String dialogTitle, String dialogMessage, int dialogImageType, String dialogKey, String option_0_winLeftMostMacRightMost, String option_1, boolean highlightDefaultOption, int cancelIndex) {
        return openDontAskAgainDialog(parentShell, dialogTitle, dialogMessage, dialogImageType, dialogKey, option_0_winLeftMostMacRightMost, option_1, null, null, null, highlightDefaultOption, cancelIndex);
    }

    public static int openDontAskAgainDialog(Shell parentShell, String dialogTitle, String dialogMessage, int dialogImageType, String dialogKey, String option_0_winLeftMostMacRightMost, String option_1, String option_2, boolean highlightDefaultOption, int cancelIndex) {
        return openDontAskAgainDialog(parentShell, dialogTitle, dialogMessage, dialogImageType, dialogKey, option_0_winLeftMostMacRightMost, option_1, option_2, null, null, highlightDefaultOption, cancelIndex);
    }

}
