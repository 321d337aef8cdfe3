/*
 * Holds two SocialNetworks values, both null until set; showPreviewWindow holds a network value,
 * not a boolean.
 */
package velox.config.beans;

import velox.social.light.standards.SocialNetworks;

public class SocialSettings {

    private SocialNetworks showPreviewWindow;
    private SocialNetworks socialNetwork;

    public SocialNetworks getShowPreviewWindow() {
        return showPreviewWindow;    
    }
    
    public void setShowPreviewWindow(SocialNetworks networks) {
        showPreviewWindow = networks;
    }
    
    public SocialNetworks getSocialNetwork() {
        return socialNetwork;
    }
    
    public void setSocialNetwork(SocialNetworks socialNetwork) {
        this.socialNetwork = socialNetwork;
    }
}
