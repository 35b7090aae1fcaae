package jp.obnotia.vamp.internal;

/**
 * A failure's detail, written to the log with its VAMPAd.
 */
public class QaDetail {

    private String message;

    public QaDetail withMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public String toString() {
        // Null until withMessage() runs, which a log line shows as "null".
        return message;
    }
}
