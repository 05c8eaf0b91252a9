/*
 * Holds process-wide state in public static fields and provides the shared helpers that UI and
 * network code call directly. The helpers format the current date and time, parse numbers
 * leniently, and attach input masks to text fields as JavaFX property listeners. They also show
 * modal-style message dialogs, hash strings with SHA-512, generate random grouped codes, and copy
 * text to the clipboard with a confirmation popup. The masks report problems through both
 * showSnack and controller.showSnack, so controller must be assigned before a user can type
 * invalid input. Messages come from the texts table in LangLoader, and clicking a showSnack dialog
 * calls copyText.
 */
package elvitia.statics;

import elvitia.controllers.MainController;
import elvitia.io.SocketIO;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import static elvitia.lang.LangLoader.texts;
import static elvitia.statics.Logger.log;
import static elvitia.statics.Resolution.uiLoader;

/**
 * Every field is a single static copy with no synchronization, so every reader and writer shares
 * the same value across threads.
 */
public class Container {
    /**
     * Owner window for every dialog built by showSnack.
     */
    public static Stage stage;
    public static String run_path;

    public static SocketIO managerIO;
    public static SocketIO officerIO;
    public static String officerIP;

    public static String token_key;

    /**
     * These counters start at 0, so code that reads them before they are assigned sees 0.
     */
    public static int max_ai = 0;
    public static int max_system = 0;
    public static int expire_day = 0;
    public static int max_sanction = 0;

    public static List<SocketIO> ioList;
    public static int db_port;


    ///Controller
    public static MainController controller;

    ////ALL Lists
    public static List<String> gray_countries;
    public static List<String> red_countries;
    public static List<String> red_currencies;
    public static List<String> red_occupations;

    public static javafx.scene.shape.Rectangle pop_back;

    /**
     * RND and ORG start as empty strings rather than null, so string calls on them do not throw
     * before they are assigned.
     */
    public static String RND = "";
    public static String ORG = "";
    public static Process go_process;
    public static String api_token;
    public static Instant token_expire;

    /**
     * LocalDateTime.now() reads the system clock in the default time zone; the pattern always
     * gives 10 characters, which matches the length the date mask accepts on focus loss.
     */
    public static String getNowDate() {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDateTime now = LocalDateTime.now();
        return dtf.format(now);
    }

    /**
     * 24-hour hour and minute only, 5 characters, unlike the HH:mm:ss value the time mask writes.
     */
    public static String getTimeNOW() {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm");
        LocalDateTime now = LocalDateTime.now();
        return dtf.format(now);
    }

    public static String getFullNOW() {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        return dtf.format(now);
    }

    /**
     * Null and empty both map to 0; other non-numeric text such as "12a" still throws
     * NumberFormatException, which the date mask relies on catching.
     */
    public static int parseInt(String text) {
        if (text != null && !text.isEmpty())
            return Integer.parseInt(text);
        else
            return 0;
    }

    /**
     * Same null-or-empty-to-0 rule as parseInt; Double.parseDouble ignores surrounding whitespace
     * but throws on other non-numeric text.
     */
    public static double parseDouble(String text) {
        if (text == null)
            return 0;
        if (text.isEmpty())
            return 0;
        else
            return Double.parseDouble(text);
    }

    /**
     * Chooses one mask from the hint, tested in this order: suffix "-DD" date, prefix "HH" time,
     * prefix "X," grouped number, suffix ".XX" money, exact "Aa90" identifier, and then a plain
     * length cap for any other hint. A null hint gets a length cap only when max_char is positive.
     * Because of the order, a hint such as "X,.XX" lands in the grouped-number branch. Listeners
     * are only added, so calling this twice on one field stacks two masks.
     */
    public static void checkPatternSmall(TextField textField, String hint, int max_char) {

        if (hint != null) {
            if (hint.endsWith("-DD")) {
                // Each setText below fires this listener again with the rewritten text; already
                // formatted text rebuilds to the same string, so repeated passes settle.
                textField.textProperty().addListener((observable, oldValue, newValue) -> {
                    String text = textField.getText();

                    if (text != null && !text.isEmpty()) {
                        // The cut text is written back only through the setText further down,
                        // together with the formatting.
                        if (text.length() > max_char) {
                            text = text.substring(0, max_char);
                            showSnack(texts[481]);
                        }

                        // Hyphens are stripped so the user can type digits only, and the
                        // separators are put back by position: "20240315" becomes "2024-03-15",
                        // and a partial "202403" becomes "2024-03".
                        text = text.replaceAll("-", "");

                        // More than 8 digits cannot be yyyyMMdd, so the else branch replaces the
                        // field with today's date.
                        if (text.length() <= 8) {

                            String formattedDate = "";
                            if (!text.isEmpty()) {
                                formattedDate = text.substring(0, Math.min(text.length(), 4));
                            }
                            if (text.length() > 4) {
                                formattedDate += "-" + text.substring(4, Math.min(text.length(), 6));
                            }
                            if (text.length() > 6) {
                                formattedDate += "-" + text.substring(6);
                            }
                            // مطمئن شوید که کاربر فقط می‌تواند تاریخ درست را وارد کند
                            text = formattedDate;
                            // Only a complete yyyy-MM-dd is range-checked; partial input is
                            // written back unvalidated so typing can continue.
                            if (text.length() == 10) {
                                int inputYear = 0;
                                int inputMonth = 0;
                                int inputDay = 0;
                                // parseInt throws on non-digits such as "20a4", and the catch then
                                // replaces the whole value with today and stops.
                                try {
                                    inputYear = parseInt(text.substring(0, 4));
                                    inputMonth = parseInt(text.substring(5, 7));
                                    inputDay = parseInt(text.substring(8, 10));
                                } catch (Exception e) {
                                    controller.showSnack(texts[311]);
                                    DateTimeFormatter dtf = DateTimeFormatter
                                            .ofPattern("yyyy-MM-dd");
                                    LocalDateTime now = LocalDateTime.now();
                                    textField.setText(dtf.format(now));
                                    return;
                                }
                                // The year is clamped rather than rejected, so 1850 becomes 1900,
                                // while a bad month or day falls back to 1.
                                int minYear = 1900; // حداقل سال مجاز
                                int maxYear = 2050; // حداکثر سال مجاز

                                // اطمینان از اینکه سال وارد شده در محدوده مجاز قرار دارد
                                if (inputYear < minYear) {
                                    inputYear = minYear;
                                } else if (inputYear > maxYear) {
                                    inputYear = maxYear;
                                }

                                // اطمینان از اینکه ماه وارد شده در محدوده مجاز قرار دارد
                                if (inputMonth < 1 || inputMonth > 12) {
                                    inputMonth = 1;
                                }

                                // اطمینان از اینکه تاریخ وارد شده در محدوده مجاز قرار دارد
                                // java.util.Date counts years from 1900
                                int lastDayOfMonth = new java.util.Date(inputYear - 1900, inputMonth, 0).getDate();
                                // lastDayOfMonth relies on Date's zero-based month: the one-based
                                // inputMonth names the following month, and day 0 rolls back to
                                // the last day of inputMonth. For 2024 and month 2 that is March
                                // 0, i.e. February 29, so 2024-02-30 becomes 2024-02-01.
                                if (inputDay < 1 || inputDay > lastDayOfMonth) {
                                    inputDay = 1;
                                }

                                // ترکیب سال، ماه و روز ورودی
                                text = inputYear + "-" + (inputMonth < 10 ? "0" + inputMonth : inputMonth) + "-"
                                        + (inputDay < 10 ? "0" + inputDay : inputDay);
                            }
                            textField.setText(text);
                        } else {
                            controller.showSnack(texts[311]);
                            DateTimeFormatter dtf = DateTimeFormatter
                                    .ofPattern("yyyy-MM-dd");
                            LocalDateTime now = LocalDateTime.now();
                            textField.setText(dtf.format(now));
                        }
                    }
                });
                // On focus loss, anything not exactly 10 characters, such as the partial
                // "2024-03", is replaced by today's date; empty text stays empty so the field can
                // remain blank.
                textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                    String text = textField.getText();
                    if (newValue) {
                        return; // ورود به فیلد
                    }
                    if (text != null && !text.isEmpty()) {
                        if (text.length() != 10) {
                            controller.showSnack(texts[311]);
                            DateTimeFormatter dtf = DateTimeFormatter
                                    .ofPattern("yyyy-MM-dd");
                            LocalDateTime now = LocalDateTime.now();
                            textField.setText(dtf.format(now));
                        }
                    }
                });
            } else if (hint.startsWith("HH")) {
                // Time format
                textField.textProperty().addListener((observable, oldValue, newValue) -> {
                    String text = textField.getText();

                    if (text != null && !text.isEmpty()) {
                        if (text.length() > max_char) {
                            text = text.substring(0, max_char);
                            showSnack(texts[481]);
                        }
                        // Complete HH:mm:ss values pass untouched; anything else has its colons
                        // stripped and is rebuilt two digits per group.
                        if (!text.matches("^([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d$")) {
                            // تغییر فرمت به HH:mm:ss
                            text = text.replaceAll(":", "");
                            String formatted = "";
                            try {
                                // Example: "1234" gives hour 12 and minute 34, written as
                                // "12:34:". A single "9" is written back as typed, and "99" clamps
                                // to "23:". The trailing colon after a full pair lets the next
                                // digit land in the following group.
                                int hour = parseInt(text.substring(0, Math.min(2, text.length())));
                                if (text.length() > 1) {
                                    if (hour > 23) {
                                        hour = 23;
                                    }
                                    if (hour < 0) {
                                        hour = 0;
                                    }
                                    formatted += (hour < 10 ? "0" + hour : hour) + ":";
                                } else {
                                    formatted += text;
                                }
                                if (text.length() > 2) {
                                    int minute = parseInt(text.substring(2, Math.min(4, text.length())));
                                    if (text.length() > 3) {
                                        if (minute > 59) {
                                            minute = 59;
                                        }
                                        if (minute < 0) {
                                            minute = 0;
                                        }
                                        formatted += (minute < 10 ? "0" + minute : minute) + ":";
                                    } else {
                                        // A lone third or fifth digit is appended unpadded so the
                                        // user can finish typing it.
                                        formatted += minute;
                                    }
                                }
                                if (text.length() > 4) {
                                    int second = parseInt(text.substring(4, Math.min(6, text.length())));
                                    if (text.length() > 5) {
                                        if (second > 59) {
                                            second = 59;
                                        }
                                        if (second < 0) {
                                            second = 0;
                                        }
                                        formatted += second < 10 ? "0" + second : second;
                                    } else {
                                        formatted += second;
                                    }
                                }
                                // Non-digit characters make parseInt throw, and the catch resets
                                // the field to the current time in HH:mm:ss.
                                textField.setText(formatted);
                            } catch (NumberFormatException e) {
                                // مدیریت خطا: مقدار وارد شده صحیح نیست، زمان فعلی را پر کنید
                                controller.showSnack(texts[311]);
                                // نمایش زمان فعلی در قالب HH:mm:ss
                                DateTimeFormatter dtf = DateTimeFormatter
                                        .ofPattern("HH:mm:ss");
                                LocalDateTime now = LocalDateTime.now();
                                textField.setText(dtf.format(now));
                            }

                        }
                    }
                });
                // On focus loss, non-empty text must be exactly 8 characters, HH:mm:ss; otherwise
                // it becomes the current time.
                textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                    String text = textField.getText();
                    if (newValue) {
                        return; // ورود به فیلد
                    }

                    if (!text.isEmpty() && text.length() != 8) {
                        controller.showSnack(texts[311]);
                        DateTimeFormatter dateTimeFormatter = DateTimeFormatter
                                .ofPattern("HH:mm:ss");
                        LocalDateTime now = LocalDateTime.now();
                        textField.setText(dateTimeFormatter.format(now));
                    }
                });
            } else if (hint.startsWith("X,")) {
                // decimal number with comma group
                textField.textProperty().addListener((observable, oldValue, newValue) -> {
                    String text = textField.getText();

                    if (text != null && !text.isEmpty()) {
                        // Unlike the date and time masks, this cap applies only when max_char is
                        // positive.
                        if (max_char > 0 && text.length() > max_char) {
                            text = text.substring(0, max_char);
                            showSnack(texts[481]);
                        }

                        // Text already grouped in thousands with an optional two-digit fraction,
                        // such as "1,234.50", is left unchanged.
                        if (!text.matches("^\\d{1,3}(,\\d{3})*(\\.\\d{2})?$")) {

                            text = text.replaceAll(",", "");

                            // "=" and "+" each expand to three zeros, so "5=" becomes "5000" and
                            // is then shown as "5,000".
                            text = text.replace("=", "000");
                            text = text.replace("+", "000");

                            // Example: "12345.678" splits into "12345" and "678" and is rebuilt as
                            // "12,345.67". The dot is kept even with no digits after it, so typing
                            // "12." survives. The grouping separator comes from String.format in
                            // the default locale.
                            String[] value = text.split("\\.");
                            if (value.length > 0) {
                                try {
                                    // An empty integer part, as in ".5", or stray characters make
                                    // parseDouble throw, which restores oldValue and shows
                                    // texts[314].
                                    double num = Double.parseDouble(value[0]);
                                    String formatted = String.format("%,.0f", num) + (text.contains(".") ? "." : "");
                                    if (value.length > 1) {
                                        formatted += value[1].substring(0, Math.min(value[1].length(), 2));
                                    }
                                    textField.setText(formatted);
                                } catch (NumberFormatException e) {
                                    // خطا در فرمت عدد
                                    textField.setText(oldValue); // بازگردانی مقدار قبلی
                                    controller.showSnack(texts[314]);
                                }
                            }
                        }
                    }
                });

            } else if (hint.endsWith(".XX")) {
                // decimal number with comma group for money
                textField.textProperty().addListener((observable, oldValue, newValue) -> {
                    String text = textField.getText();

                    if (text != null && !text.isEmpty()) {
                        if (max_char > 0 && text.length() > max_char) {
                            text = text.substring(0, max_char);
                            showSnack(texts[481]);
                        }

                        // This differs from the "X," branch in two ways: a fraction of two or more
                        // digits is already accepted, and "=" or "+" are not expanded. So
                        // "1,234.567" passes untouched here, while "1234.567" is rebuilt as
                        // "1,234.56".
                        if (!text.matches("^\\d{1,3}(,\\d{3})*(\\.\\d{2,})?$")) {

                            text = text.replaceAll(",", "");

                            String[] value = text.split("\\.");
                            if (value.length > 0) {
                                try {
                                    double num = Double.parseDouble(value[0]);
                                    String formatted = String.format("%,.0f", num)
                                            + (text.contains(".") ? "." : "");
                                    if (value.length > 1) {
                                        formatted += value[1].substring(0, Math.min(value[1].length(), 2));
                                    }
                                    textField.setText(formatted);
                                } catch (NumberFormatException e) {
                                    // خطا در فرمت عدد
                                    textField.setText(oldValue); // بازگردانی مقدار قبلی

                                    controller.showSnack(texts[314]);
                                }
                            }
                        }
                    }
                });

            } else if (hint.equals("Aa90")) {
                // Alphanumeric name
                textField.textProperty().addListener((observable, oldValue, newValue) -> {
                    String text = textField.getText();

                    if (text != null && !text.isEmpty()) {
                        if (max_char > 0 && text.length() > max_char) {
                            text = text.substring(0, max_char);
                            showSnack(texts[481]);
                        }

                        // Any character outside letters, digits, hyphen and underscore becomes
                        // "_", so "a b" becomes "a_b"; the replacement runs on the already
                        // truncated text.
                        if (!text.matches("^[A-Za-z0-9_]$")) {
                            textField.setText(text.replaceAll("[^A-Za-z0-9-_]", "_"));
                        }
                    }
                });

            } else {
                // This branch writes the truncated text immediately; the listener fires again with
                // a string within the cap and stops there.
                textField.textProperty().addListener((observable, oldValue, newValue) -> {
                    String text = textField.getText();

                    if (text != null && !text.isEmpty()) {
                        if (text.length() > max_char) {
                            text = text.substring(0, max_char);
                            textField.setText(text);
                            showSnack(texts[481]);
                        }
                    }
                });
            }
        } else {
            // With a null hint and a max_char of 0 or less, no listener is attached at all.
            if (max_char > 0) {
                textField.textProperty().addListener((observable, oldValue, newValue) -> {
                    String text = textField.getText();

                    if (text != null && !text.isEmpty()) {
                        if (text.length() > max_char) {
                            text = text.substring(0, max_char);
                            textField.setText(text);
                            showSnack(texts[481]);
                        }
                    }
                });
            }
        }
    }

    /**
     * Same cap as the plain TextField case but without a check on max_char, so with max_char 0 any
     * typed text is cleared.
     */
    public static void checkPatternBig(TextArea textArea, int max_char) {
        textArea.textProperty().addListener((observable, oldValue, newValue) -> {
            String text = textArea.getText();

            if (text != null && !text.isEmpty()) {
                if (text.length() > max_char) {
                    text = text.substring(0, max_char);
                    textArea.setText(text);
                    showSnack(texts[481]);
                }
            }
        });
    }

    /**
     * Platform.runLater queues the dialog build on the JavaFX application thread, so socket or
     * worker threads can call this too; each call opens a separate transparent stage.
     */
    public static void showSnack(String message) {
        Platform.runLater(() -> {
            Stage message_stage = new Stage(StageStyle.TRANSPARENT);
            message_stage.setResizable(false);

            try {
                // The FXML root must hold a Label at index 0 and an HBox at index 1 whose first
                // child is the OK button; any other layout throws a cast or index exception inside
                // the runnable.
                VBox pane = uiLoader
                        .loadVBOX("elvitia/utility/view_norm/stage_message.fxml");
                pane.getStylesheets().add(ProfileHelper.getStyle());
                Label label = (Label) pane.getChildren().get(0);
                label.setText(message);

                HBox hBox = (HBox) pane.getChildren().get(1);
                Button ok = (Button) hBox.getChildren().get(0);

                ok.setOnMouseClicked(event -> {
                    message_stage.close();
                    // Consuming the click keeps it from bubbling to the pane handler below, which
                    // would otherwise also copy the message.
                    event.consume();
                });

                // A click anywhere else on the dialog copies the message and shows a confirmation
                // popup next to it.
                pane.setOnMouseClicked(event -> {
                    copyText(message, pane, message_stage);
                });

                Scene scene = new Scene(pane);
                scene.setFill(Color.TRANSPARENT);
                message_stage.setScene(scene);

                // initOwner has to come before show, because JavaFX rejects setting an owner on a
                // stage that is already showing.
                message_stage.initOwner(stage);
                message_stage.show();

                // Focus is requested after show so that pressing Enter on the OK button closes the
                // dialog without a mouse click.
                ok.setOnKeyPressed(key -> {
                    if (key.getCode().equals(KeyCode.ENTER))
                        message_stage.close();
                });
                ok.requestFocus();
            } catch (IOException e) {
                log(false, e);
            }
        });
    }

    /**
     * Adding 0x100 forces a three-digit hex string whose first digit is then dropped, so byte 0x0A
     * becomes "10a" and then "0a". Each byte yields exactly two characters, 128 in total. A null
     * input throws NullPointerException; if the algorithm is unavailable, the error is logged and
     * "" is returned.
     */
    public static String makeSHA512(String passwordToHash) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] hash = md.digest(passwordToHash.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            log(true, e);
            return "";
        }
    }

    /**
     * Draws 12 characters uniformly from 62 letters and digits. idx runs one ahead of i, so
     * hyphens follow the 4th and 8th characters, and the i < 11 bound blocks one after the 12th.
     * The result is a 14-character xxxx-xxxx-xxxx shape.
     */
    public static String makeRND() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        int idx = 1;
        for (int i = 0; i < 12; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
            if (i > 0 && i < 11) {
                if (idx % 4 == 0)
                    sb.append("-");
            }
            idx++;
        }
        return sb.toString();
    }

    /**
     * The stage parameter shadows the static stage field and supplies the window position used to
     * place the popup.
     */
    public static void copyText(String text, Node node, Stage stage) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        clipboard.setContent(content);

        Popup popup = new Popup();
        popup.setAutoFix(true);
        popup.setAutoHide(true);

        VBox tooltipUI = new VBox();
        try {
            // If loading fails, the empty VBox created above is kept and the error is logged.
            tooltipUI = uiLoader.loadVBOX("elvitia/utility/view_norm/tooltip.fxml");
        } catch (IOException exc) {
            log(false, exc);
        }
        tooltipUI.getStylesheets().add(ProfileHelper.getStyle());
        Label title = (Label) tooltipUI.getChildren().get(0);
        title.setText(texts[420]);

        // setOnMouseExited replaces any exit handler the node already had, so each copy rebinds it
        // to hide the newest popup.
        popup.getContent().add(tooltipUI);
        // Set the specified node's exit event handler
        node.setOnMouseExited(event -> popup.hide());

        // Show the tooltip relative to the specified node
        Bounds boundsInScene = node.localToScene(node.getBoundsInLocal());
        // The node's right edge in scene coordinates plus the window's screen position gives the
        // screen point for the popup; setAutoFix keeps it inside the screen bounds.
        popup.show(node, boundsInScene.getMaxX() + stage.getX(), boundsInScene.getMinY() + stage.getY());
    }
}
