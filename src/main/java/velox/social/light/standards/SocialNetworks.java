/*
 * Declares four constants, CLIPBOARD, FACEBOOK, TWITTER and DISABLED, with no fields or behaviour.
 */
package velox.social.light.standards;

public enum SocialNetworks {
    CLIPBOARD, FACEBOOK, TWITTER, DISABLED
}
