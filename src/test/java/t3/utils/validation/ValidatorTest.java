package t3.utils.validation;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import t3.utils.SwtTestSupport;

public class ValidatorTest {

    @Test
    public void badOrTooLargeInputIsReplacedInTheField() {
        Shell shell = new Shell(SwtTestSupport.display());
        try {
            Text txt = new Text(shell, 0);
            txt.setText("ten");
            assertEquals(5, Validator.checkIntegerInput(txt, 5));
            assertEquals("5", txt.getText());

            txt.setText("500");
            assertEquals(100, Validator.checkIntegerInput(txt, 5, 100));
            assertEquals("100", txt.getText());
            txt.setText("-3");
            assertEquals(-3, Validator.checkIntegerInput(txt, 5, 100));
        } finally {
            shell.dispose();
        }
    }
}
