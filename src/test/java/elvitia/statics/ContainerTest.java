/*
 * Checks Container's helpers against the running program that TestApp starts. It covers the main
 * window, the message popup, the input masks of checkPatternSmall and checkPatternBig, and the
 * hashing, time and parsing helpers. UI work goes through onFx so it runs on the FX thread. Each
 * check that should raise a warning closes it, so later waits find only new popups. Expected texts
 * come from LangLoader.texts by index, so they follow the loaded language file.
 */
package elvitia.statics;

import elvitia.TestApp;

import java.time.LocalDate;

import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static elvitia.TestApp.closeSnack;
import static elvitia.TestApp.fire;
import static elvitia.TestApp.mouse;
import static elvitia.TestApp.onFx;
import static elvitia.lang.LangLoader.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContainerTest {
    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
    }

    @Test
    void startShowsTheMainWindow() throws Exception {
        assertTrue(onFx(() -> Container.stage.isShowing()));
        assertEquals("Elvitia", Container.stage.getTitle());
        // Finds at least the reports, persons and entities lists by their style class.
        assertTrue(Container.stage.getScene().getRoot().lookupAll(".list-view").size() >= 3);
    }

    @Test
    void snackClosesOnOkAndEnterAndCopiesOnClick() throws Exception {
        // The OK button is expected to close the snack on a click, then on Enter. A click on the
        // root is expected to copy the text to the clipboard and show a Popup whose first label
        // reads texts[420], keeping the snack open.
        Container.showSnack("first");
        Stage snack = TestApp.awaitSnack("first");
        fire(snack.getScene().getRoot().lookup(".button"), mouse(MouseEvent.MOUSE_CLICKED));
        assertFalse(snack.isShowing());

        Container.showSnack("second");
        Stage snack2 = TestApp.awaitSnack("second");
        fire(snack2.getScene().getRoot().lookup(".button"), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        assertFalse(snack2.isShowing());

        Container.showSnack("third");
        Stage snack3 = TestApp.awaitSnack("third");
        fire(snack3.getScene().getRoot(), mouse(MouseEvent.MOUSE_CLICKED));
        assertEquals("third", onFx(() -> Clipboard.getSystemClipboard().getString()));
        assertTrue(onFx(() -> Window.getWindows().stream().anyMatch(window -> window instanceof Popup popup && window.isShowing()
                && ((Label) ((VBox) popup.getContent().get(0)).getChildren().get(0)).getText().equals(texts[420]))));
        assertTrue(snack3.isShowing());
    }

    static TextField field(String hint, int max_char) throws Exception {
        return onFx(() -> {
            TextField field = new TextField();
            Container.checkPatternSmall(field, hint, max_char);
            return field;
        });
    }

    /**
     * Returns the text after the field's listeners have run on setText, so the masked result.
     */
    static String type(TextField field, String text) throws Exception {
        return onFx(() -> {
            field.setText(text);
            return field.getText();
        });
    }

    @Test
    void checkPatternsMaskTheirEntries() throws Exception {
        // 20240230 is expected as 2024-02-01, and a ninth digit to reset the field to today's
        // date; the warning with texts[311] is then closed.
        TextField date = field("YYYY-MM-DD", 10);
        assertEquals("2024-02-01", type(date, "20240230"));
        assertEquals(LocalDate.now().toString(), type(date, "202402291"));
        closeSnack(texts[311]);

        TextField time = field("HH:mm:ss", 8);
        // Each part over its maximum is expected at that maximum, 256199 giving 23:59:59, and
        // letters to leave an 8-character value.
        assertEquals("23:59:59", type(time, "256199"));
        assertEquals(8, type(time, "ab").length());
        closeSnack(texts[311]);

        TextField number = field("X,XXX", 0);
        // Digits are expected grouped by thousands; the inputs "12=" and "12,000x" are both
        // expected to end as 12,000.
        assertEquals("1,234,567", type(number, "1234567"));
        assertEquals("12,000", type(number, "12="));
        assertEquals("12,000", type(number, "12,000x"));
        closeSnack(texts[314]);

        TextField money = field("0.XX", 12);
        // Money is expected grouped and cut to two decimals, and the entry "x1" to keep the
        // previous 1,234.56.
        assertEquals("1,234.56", type(money, "1234.567"));
        assertEquals("1,234.56", type(money, "x1"));
        closeSnack(texts[314]);

        // For hint Aa90, the space and ! are expected to become underscores while letters, digits
        // and - stay.
        assertEquals("a_b_-9", type(field("Aa90", 10), "a b!-9"));

        // A plain hint and a null hint are both expected to cut the text at max_char and warn with
        // texts[481].
        assertEquals("abcde", type(field("Name", 5), "abcdefg"));
        closeSnack(texts[481]);
        assertEquals("abc", type(field(null, 3), "abcd"));
        closeSnack(texts[481]);

        // checkPatternBig is expected to cut a TextArea the same way, to 4 characters here.
        TextArea area = onFx(() -> {
            TextArea textArea = new TextArea();
            Container.checkPatternBig(textArea, 4);
            textArea.setText("abcde");
            return textArea;
        });
        assertEquals("abcd", area.getText());
        closeSnack(texts[481]);
    }

    @Test
    void hashesKeysDatesAndNumbers() {
        // Expects the lowercase hex SHA-512 digest of "abc", 128 characters.
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd"
                + "454d4423643ce80e2a9ac94fa54ca49f", Container.makeSHA512("abc"));
        // makeRND is expected as three groups of four letters or digits joined by dashes,
        // getTimeNOW as HH:mm and getFullNOW as today plus HH:mm:ss.
        assertTrue(Container.makeRND().matches("[A-Za-z0-9]{4}-[A-Za-z0-9]{4}-[A-Za-z0-9]{4}"));
        assertEquals(LocalDate.now().toString(), Container.getNowDate());
        assertTrue(Container.getTimeNOW().matches("\\d\\d:\\d\\d"));
        assertTrue(Container.getFullNOW().matches(LocalDate.now() + " \\d\\d:\\d\\d:\\d\\d"));
        // Empty and null strings are expected to parse as 0 for both int and double.
        assertEquals(0, Container.parseInt(""));
        assertEquals(0, Container.parseInt(null));
        assertEquals(42, Container.parseInt("42"));
        assertEquals(0, Container.parseDouble(null));
        assertEquals(0, Container.parseDouble(""));
        assertEquals(1.5, Container.parseDouble("1.5"));
    }
}
