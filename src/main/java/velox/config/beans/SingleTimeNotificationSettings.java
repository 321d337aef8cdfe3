/*
 * Records whether each of four agreements has been accepted, as booleans that start false. Every
 * flag has only a plain getter and setter; there is no copy constructor or defaults method, so a
 * new instance is the only reset.
 */
package velox.config.beans;

public class SingleTimeNotificationSettings {

    private boolean isNasdaqAgreementAccepted = false;

    private boolean isNyseAgreementAccepted = false;

    private boolean isDxAgreementAccepted = false;

    private boolean isCqgAgreementAccepted = false;

    public void setNasdaqAgreementAccepted(boolean isNasdaqAgreementAccepted) {
        this.isNasdaqAgreementAccepted = isNasdaqAgreementAccepted;
    }

    public boolean isNasdaqAgreementAccepted() {
        return isNasdaqAgreementAccepted;
    }

    public void setNyseAgreementAccepted(boolean isNyseAgreementAccepted) {
        this.isNyseAgreementAccepted = isNyseAgreementAccepted;
    }

    public boolean isNyseAgreementAccepted() {
        return isNyseAgreementAccepted;
    }

    public void setDxAgreementAccepted(boolean isDxAgreementAccepted) {
        this.isDxAgreementAccepted = isDxAgreementAccepted;
    }

    public boolean isDxAgreementAccepted() {
        return isDxAgreementAccepted;
    }

    public void setCqgAgreementAccepted(boolean isCqgAgreementAccepted) {
        this.isCqgAgreementAccepted = isCqgAgreementAccepted;
    }

    public boolean isCqgAgreementAccepted() {
        return isCqgAgreementAccepted;
    }
}
