package unnamed;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A modal message window with an OK button. Subclasses reuse its window and layout for their own
 * buttons.
 */
public class InfoDialog {

    /**
     * How serious the message is; it sets the default title and the colour of the heading.
     */
    public enum InfoDialogType {
        INFO, WARNING, ERROR
    }

    private final String title;
    private final String message;
    private final boolean resizable;
    private final InfoDialogType type;

    public InfoDialog(String message, InfoDialogType type) {
        this(null, message, false, type);
    }

    /**
     * @param title the window title and heading; null gives the default title of the type
     * @param resizable whether the window can be resized (false at every call site)
     */
    protected InfoDialog(String title, String message, boolean resizable, InfoDialogType type) {
        this.title = title;
        this.message = message;
        this.resizable = resizable;
        this.type = type;
    }

    /**
     * Shows the dialog over the owner and returns once it has been dismissed.
     */
    public void show(Window owner) {
        final Stage stage = createStage(owner);
        final Button okButton = new Button("OK");
        okButton.setDefaultButton(true);
        okButton.setOnAction(event -> stage.hide());
        stage.setScene(createScene(null, okButton));
        stage.showAndWait();
    }

    /**
     * A modal window over the owner (which may be null) with this dialog's title.
     */
    protected Stage createStage(Window owner) {
        final Stage stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(resizable);
        stage.setTitle(getTitle());
        return stage;
    }

    /**
     * The heading, the message with an optional graphic beside it, and the buttons in a row
     * below.
     */
    protected Scene createScene(Node graphic, Node... buttons) {
        final Label heading = new Label(getTitle());
        heading.setStyle("-fx-font-weight: bold; -fx-text-fill: " + headingColour() + ";");

        final Label messageLabel = new Label(message);
        messageLabel.setWrapText(true);
        messageLabel.setMaxWidth(420);

        final HBox body = new HBox(12);
        body.setAlignment(Pos.CENTER_LEFT);
        if (graphic != null) {
            body.getChildren().add(graphic);
        }
        body.getChildren().add(messageLabel);

        final HBox buttonBar = new HBox(8, buttons);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);

        final VBox content = new VBox(12, heading, body, buttonBar);
        content.setPadding(new Insets(16));
        return new Scene(content);
    }

    protected String getTitle() {
        if (title != null) {
            return title;
        }
        switch (type) {
            case WARNING:
                return "Warning";
            case ERROR:
                return "Error";
            default:
                return "Information";
        }
    }

    private String headingColour() {
        switch (type) {
            case WARNING:
                return "#b36b00";
            case ERROR:
                return "#b00020";
            default:
                return "#1f5fa8";
        }
    }
}
