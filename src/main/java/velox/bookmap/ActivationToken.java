/*
 * Holds one activation token record as a mutable bean: its own id, the id of the license it
 * belongs to, the token string, the client type, machine info, IP and whether it was kicked.
 * Fields are filled either by the three-argument constructor plus setters, or entirely by setters
 * after the no-argument constructor.
 */
package velox.bookmap;

/**
 * Represents a license token.
 *
 */
public class ActivationToken {

    private int tokenId;
    
    private int licenseId;
    
    private String token;
    
    private ClientType tokenType;
    
    private String machineInfo;
    
    private String ip;
    
    private boolean kicked;
    
    /**
     * Leaves the ids at 0, every reference field null and kicked false until setters fill them.
     */
    public ActivationToken() {
        
    }
    
    /**
     * Sets only the identity fields; tokenType, machineInfo and ip stay null and kicked stays
     * false.
     */
    public ActivationToken(int tokenId, int licenseId, String token) {
        this.tokenId = tokenId;
        this.licenseId = licenseId;
        this.token = token;
    }

    public int getTokenId() {
        return tokenId;
    }

    public void setTokenId(int tokenId) {
        this.tokenId = tokenId;
    }

    public int getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(int licenseId) {
        this.licenseId = licenseId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public ClientType getTokenType() {
        return tokenType;
    }

    public void setTokenType(ClientType tokenType) {
        this.tokenType = tokenType;
    }

    public String getMachineInfo() {
        return machineInfo;
    }

    public void setMachineInfo(String machineInfo) {
        this.machineInfo = machineInfo;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isKicked() {
        return kicked;
    }

    public void setKicked(boolean kicked) {
        this.kicked = kicked;
    }

    @Override
    public String toString() {
        return "Token [tokenId=" + tokenId + ", licenseId=" + licenseId + ", token=" + token + ", tokenType="
                + tokenType + ", machineInfo=" + machineInfo + ", ip=" + ip + ", kicked=" + kicked + "]";
    }
    
}
