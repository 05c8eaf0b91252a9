package elvitia.lang;

import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;

/// A button that shows its progress in its graphic
public class MyButton extends Button {
    /**
     * Each instance starts with a spinner as its graphic.
     */
    public MyButton() {
        setGraphic(new ProgressIndicator());
    }
}
