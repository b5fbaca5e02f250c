package unnamed;

import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A modal "please wait" window that stays open until it gets an answer: Cancel from its own button
 * (when it has one), or an answer set by the work it waits for. Used on the UI thread only.
 */
public class ProgressDialog extends InfoDialog {

    public enum Answer {
        CANCEL, CLOSE
    }

    private final boolean cancellable;
    private Answer answer;
    private Stage stage;

    /**
     * @param resizable whether the window can be resized (false at every call site)
     * @param cancellable whether the dialog has a Cancel button
     */
    public ProgressDialog(String title, String message, boolean resizable, InfoDialogType type,
            boolean cancellable) {
        super(title, message, resizable, type);
        this.cancellable = cancellable;
    }

    public ProgressDialog(String message, boolean resizable) {
        this(null, message, resizable, InfoDialogType.INFO, false);
    }

    /**
     * Shows the dialog and returns once it has an answer or was closed. A dialog answered before
     * it is shown is not shown at all.
     */
    @Override
    public void show(Window owner) {
        if (answer != null) {
            return;
        }
        stage = createStage(owner);

        final ProgressIndicator indicator = new ProgressIndicator();
        indicator.setPrefSize(40, 40);
        if (cancellable) {
            final Button cancelButton = new Button("Cancel");
            cancelButton.setCancelButton(true);
            cancelButton.setOnAction(event -> setAnswer(Answer.CANCEL));
            stage.setScene(createScene(indicator, cancelButton));
        } else {
            stage.setScene(createScene(indicator));
        }
        stage.showAndWait();
    }

    public Answer getAnswer() {
        return answer;
    }

    /**
     * Records the answer and closes the dialog if it is showing; on a dialog that is not showing
     * only the answer is kept.
     */
    public void setAnswer(Answer answer) {
        this.answer = answer;
        if (stage != null) {
            stage.hide();
        }
    }
}
