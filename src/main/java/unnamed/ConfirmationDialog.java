package unnamed;

import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A modal question with two buttons. The answer is read with getResult after show returns;
 * closing the window without a button gives the default result.
 */
public class ConfirmationDialog extends InfoDialog {

    /**
     * PRIMARY is the first button, SECONDARY the second. YES and NO are the same two answers
     * under the names a yes/no question uses.
     */
    public enum DialogResult {
        PRIMARY, SECONDARY;

        public static final DialogResult YES = PRIMARY;
        public static final DialogResult NO = SECONDARY;
    }

    private final String primaryText;
    private final String secondaryText;
    private final DialogResult defaultResult;
    private DialogResult result;

    /**
     * @param resizable whether the window can be resized (false at every call site)
     * @param defaultResult the result when the dialog is closed without a button
     */
    public ConfirmationDialog(String title, String message, boolean resizable, String primaryText,
            String secondaryText, InfoDialogType type, DialogResult defaultResult) {
        super(title, message, resizable, type);
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.defaultResult = defaultResult;
        this.result = defaultResult;
    }

    /**
     * Title, text and button labels come from the reason. Closing the window without a button
     * answers SECONDARY, the choice that changes nothing.
     */
    public ConfirmationDialog(ConfirmationReason reason, boolean resizable) {
        this(reason.getTitle(), reason.getMessage(), resizable, reason.getPrimaryText(),
                reason.getSecondaryText(), InfoDialogType.WARNING, DialogResult.SECONDARY);
    }

    /**
     * Shows the dialog over the owner and returns once it has been answered or closed.
     */
    @Override
    public void show(Window owner) {
        result = defaultResult;
        final Stage stage = createStage(owner);

        final Button primaryButton = new Button(primaryText);
        primaryButton.setOnAction(event -> {
            result = DialogResult.PRIMARY;
            stage.hide();
        });
        final Button secondaryButton = new Button(secondaryText);
        secondaryButton.setOnAction(event -> {
            result = DialogResult.SECONDARY;
            stage.hide();
        });
        // Enter picks the button of the default result.
        primaryButton.setDefaultButton(defaultResult == DialogResult.PRIMARY);
        secondaryButton.setDefaultButton(defaultResult == DialogResult.SECONDARY);

        stage.setScene(createScene(null, primaryButton, secondaryButton));
        stage.showAndWait();
    }

    public DialogResult getResult() {
        return result;
    }
}
