package unnamed;

import java.util.function.Consumer;

import javafx.beans.property.StringProperty;
import javafx.scene.control.TextField;

/**
 * The search field of the category files editor. It hands its text to the search callback on
 * every change.
 */
public class SearchBox extends TextField {

    public SearchBox() {
        setPromptText("Search files");
    }

    /**
     * The callback gets the text property each time the text changes.
     */
    public void onSearchChanged(Consumer<StringProperty> callback) {
        textProperty().addListener((observable, oldValue, newValue) -> callback.accept(textProperty()));
    }
}
