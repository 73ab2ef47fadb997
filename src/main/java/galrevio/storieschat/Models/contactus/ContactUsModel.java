/*
 * Holds contact details in two groups: the general ones (fax, phone, email, socialMedia) and a
 * contact person's (image, name, about, personsocialMediaModel). Every field is private and set
 * only by the constructor, so an instance never changes after it is built. Each field except id
 * has a getter.
 */
package galrevio.storieschat.Models.contactus;

public class ContactUsModel {
    private String id;
    private String fax;
    private String phone;
    private String email;
    private SocialMediaModel socialMedia;
    private String contact_person_image;
    private String contact_person_name;
    private String contact_person_about;
    private SocialMediaModel personsocialMediaModel;

    /**
     * Nine arguments in field order, seven of them Strings, so the compiler cannot catch two
     * swapped strings; the two SocialMediaModel arguments can also be swapped without an error.
     */
    public ContactUsModel(String id, String fax, String phone, String email, SocialMediaModel socialMedia,
                          String contact_person_image, String contact_person_name, String contact_person_about,
                          SocialMediaModel personsocialMediaModel) {
        this.id = id;
        this.fax = fax;
        this.phone = phone;
        this.email = email;
        this.socialMedia = socialMedia;
        this.contact_person_image = contact_person_image;
        this.contact_person_name = contact_person_name;
        this.contact_person_about = contact_person_about;
        this.personsocialMediaModel = personsocialMediaModel;
    }

    public String getFax() {
        return fax;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public SocialMediaModel getSocialMedia() {
        return socialMedia;
    }

    public String getContact_person_image() {
        return contact_person_image;
    }

    public String getContact_person_name() {
        return contact_person_name;
    }

    public String getContact_person_about() {
        return contact_person_about;
    }

    public SocialMediaModel getPersonsocialMediaModel() {
        return personsocialMediaModel;
    }
}
