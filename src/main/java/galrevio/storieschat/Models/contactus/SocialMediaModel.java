package galrevio.storieschat.Models.contactus;

/**
 * Holds five social-network link strings, set once in the constructor and read back through one
 * getter each.
 */
public class SocialMediaModel {
    private String facebook;
    private String twitter;
    private String instagram;
    private String google;
    private String linkedin;

    /**
     * All five parameters are Strings in the fixed order facebook, twitter, instagram, google,
     * linkedin, so the compiler cannot catch a swapped pair.
     */
    public SocialMediaModel(String facebook, String twitter, String instagram, String google, String linkedin) {
        this.facebook = facebook;
        this.twitter = twitter;
        this.instagram = instagram;
        this.google = google;
        this.linkedin = linkedin;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getGoogle() {
        return google;
    }

    public String getLinkedin() {
        return linkedin;
    }
}
