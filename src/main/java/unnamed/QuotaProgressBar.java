package unnamed;

import com.ralvotec.model.QuotaImpact;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;

/**
 * Shows how much of the quota limit the data still to be uploaded would use, with the status of
 * the figures as text over the bar. Keeps the quota impact it was last given.
 */
public class QuotaProgressBar extends StackPane {

    private final ProgressBar progressBar = new ProgressBar(0);
    private final Label label = new Label();

    /**
     * Volatile because save tasks read it off the UI thread.
     */
    private volatile QuotaImpact quotaImpact;

    public QuotaProgressBar() {
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setPrefHeight(24);
        setAlignment(Pos.CENTER);
        getChildren().addAll(progressBar, label);
    }

    /**
     * Shows the impact against the limit (in bytes). A null impact shows nothing to upload; a
     * limit of 0 or less shows an empty bar.
     */
    public void update(String statusLabel, QuotaImpact impact, Number limit) {
        this.quotaImpact = impact;

        final long toUpload = impact == null ? 0 : impact.getPendingUploadSize() + impact.getAddedSize();
        final long limitBytes = limit.longValue();

        progressBar.setProgress(limitBytes > 0 ? Math.min(1.0, (double) toUpload / limitBytes) : 0);
        label.setText(statusLabel + ": " + formatBytes(toUpload) + " to upload"
                + (limitBytes > 0 ? " of " + formatBytes(limitBytes) : ""));
    }

    public QuotaImpact getQuotaImpact() {
        return quotaImpact;
    }

    /**
     * Bytes in the largest unit that keeps the number at 1 or more, with one decimal.
     */
    static String formatBytes(long bytes) {
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format("%.1f %s", value, units[unit]);
    }
}
