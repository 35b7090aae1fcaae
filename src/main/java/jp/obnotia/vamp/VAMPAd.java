/*
 * Carries the ad network name and, for failures, a code, a VAMPError and an optional detail, and
 * formats them for the mediation event log.
 */
package jp.obnotia.vamp;

import jp.obnotia.vamp.internal.QaDetail;

/**
 * An event's ad: the ad network's name and, for a failure, its code, error and detail.
 */
public class VAMPAd {

    private final String adnwName;
    private final int code;
    private final VAMPError error;
    private final QaDetail qaDetail;

    public VAMPAd(String adnwName) {
        // Success form: code 0 and no error, so toString prints the name alone.
        this(adnwName, 0, null, null);
    }

    public VAMPAd(String adnwName, int code, VAMPError error) {
        this(adnwName, code, error, null);
    }

    public VAMPAd(String adnwName, int code, VAMPError error, QaDetail qaDetail) {
        this.adnwName = adnwName;
        this.code = code;
        this.error = error;
        this.qaDetail = qaDetail;
    }

    public VAMPError getError() {
        return error;
    }

    @Override
    public String toString() {
        // A failure prints as name(code) error, for example X(3) ADNETWORK_ERROR, followed by the
        // detail's message when one is present.
        return error == null ? adnwName : adnwName + "(" + code + ") " + error + (qaDetail != null ? " " + qaDetail : "");
    }
}
