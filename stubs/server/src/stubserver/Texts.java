/*
 * Stand-in for the app's backend, written from the app's requests (what it sends and what it
 * reads back). This file holds the texts it answers with, in English and Arabic.
 */
package stubserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Messages by key and language. The app sends lang=en or lang=ar; anything else reads as English.
 */
public class Texts {

    private static final Map<String, String[]> TEXTS = new HashMap<String, String[]>();

    private static void put(String key, String en, String ar) {
        TEXTS.put(key, new String[]{en, ar});
    }

    static {
        put("invalid_token", "Your session has ended, please log in again", "انتهت جلستك، يرجى تسجيل الدخول مجددًا");
        put("not_found", "Not found", "غير موجود");
        put("server_error", "Something went wrong", "حدث خطأ ما");
        put("login_failed", "Wrong username or password", "اسم المستخدم أو كلمة المرور غير صحيحة");
        put("login_ok", "Logged in", "تم تسجيل الدخول");
        put("fields_required", "Please fill in all fields", "يرجى تعبئة جميع الحقول");
        put("email_invalid", "This e-mail address is not valid", "البريد الإلكتروني غير صالح");
        put("username_taken", "This username is already taken", "اسم المستخدم مستخدم من قبل");
        put("email_taken", "This e-mail is already registered", "البريد الإلكتروني مسجل من قبل");
        put("registered", "Your account has been created", "تم إنشاء حسابك");
        put("email_unknown", "No account uses this e-mail", "لا يوجد حساب بهذا البريد الإلكتروني");
        put("code_wrong", "The verification code is wrong", "رمز التحقق غير صحيح");
        put("password_mismatch", "The passwords do not match", "كلمتا المرور غير متطابقتين");
        put("password_changed", "Your password has been changed", "تم تغيير كلمة المرور");
        put("logged_out", "Logged out", "تم تسجيل الخروج");
        put("sent", "Sent, thank you", "تم الإرسال، شكرًا لك");
        put("post_added", "Your story has been published", "تم نشر قصتك");
        put("post_updated", "Your story has been updated", "تم تعديل قصتك");
        put("post_deleted", "The story has been deleted", "تم حذف القصة");
        put("post_hidden", "You will no longer see this story", "لن تظهر لك هذه القصة بعد الآن");
        put("post_not_found", "This story is not available", "هذه القصة غير متاحة");
        put("title_required", "Please write a title", "يرجى كتابة عنوان");
        put("not_allowed", "You are not allowed to do this", "غير مسموح لك بذلك");
        put("comment_required", "Please write a comment", "يرجى كتابة تعليق");
        put("comment_added", "Your comment has been added", "تمت إضافة تعليقك");
        put("comment_deleted", "The comment has been deleted", "تم حذف التعليق");
        put("comment_not_found", "This comment is not available", "هذا التعليق غير متاح");
        put("reply_required", "Please write a reply", "يرجى كتابة رد");
        put("reply_added", "Your reply has been added", "تمت إضافة ردك");
        put("reply_deleted", "The reply has been deleted", "تم حذف الرد");
        put("reply_not_found", "This reply is not available", "هذا الرد غير متاح");
        put("user_not_found", "This user is not available", "هذا المستخدم غير متاح");
        put("not_self", "You cannot do this with your own account", "لا يمكنك فعل ذلك مع حسابك");
        put("blocked", "The user has been blocked", "تم حظر المستخدم");
        put("unblocked", "The user has been unblocked", "تم إلغاء حظر المستخدم");
        put("followed", "You are now friends", "أصبحتما صديقين");
        put("request_sent", "Your friend request has been sent", "تم إرسال طلب الصداقة");
        put("unfollowed", "Done", "تم");
        put("accepted", "Friend request accepted", "تم قبول طلب الصداقة");
        put("no_request", "There is no such friend request", "لا يوجد طلب صداقة كهذا");
        put("request_deleted", "The friend request has been deleted", "تم حذف طلب الصداقة");
        put("account_deleted", "Your account has been deleted", "تم حذف حسابك");
        put("profile_updated", "Your profile has been updated", "تم تحديث ملفك الشخصي");
        put("bad_image", "The image could not be read", "تعذرت قراءة الصورة");
        put("message_required", "Please write a message", "يرجى كتابة رسالة");
        put("message_sent", "Message sent", "تم إرسال الرسالة");
        put("message_deleted", "The message has been deleted", "تم حذف الرسالة");
        put("message_not_found", "This message is not available", "هذه الرسالة غير متاحة");
        put("conversation_deleted", "The conversation has been deleted", "تم حذف المحادثة");
        put("conversation_not_found", "This conversation is not available", "هذه المحادثة غير متاحة");
        put("group_not_found", "This group is not available", "هذه المجموعة غير متاحة");

        // notification lines, shown after the other user's name
        put("n_follow", "started following you", "بدأ بمتابعتك");
        put("n_request", "sent you a friend request", "أرسل لك طلب صداقة");
        put("n_accept", "accepted your friend request", "قبل طلب صداقتك");
        put("n_comment", "commented on your story", "علّق على قصتك");
        put("n_reply", "replied to your comment", "ردّ على تعليقك");
        put("n_message", "sent you a message", "أرسل لك رسالة");

        // settings texts
        put("about_us", "This app is a place to share short stories with photos, videos and sound, "
                        + "to follow friends, talk with them in private messages and ask the consultants of "
                        + "our consultation groups for advice.",
                "هذا التطبيق مكان لمشاركة القصص القصيرة مع الصور والفيديو والصوت، ومتابعة الأصدقاء "
                        + "والتحدث معهم برسائل خاصة، وطلب النصيحة من مستشاري مجموعات الاستشارات.");
        put("usage_conditions", "1. Be respectful: no insults, threats or hate.\n"
                        + "2. Share only what you have the right to share.\n"
                        + "3. Do not post private information about other people.\n"
                        + "4. Reported content that breaks these rules is removed, and repeated abuse closes the account.\n"
                        + "5. You can delete your stories and your account at any time.",
                "1. احترم الآخرين: لا شتائم ولا تهديد ولا كراهية.\n"
                        + "2. شارك فقط ما يحق لك مشاركته.\n"
                        + "3. لا تنشر معلومات خاصة عن الآخرين.\n"
                        + "4. يُحذف المحتوى المُبلَّغ عنه المخالف لهذه الشروط، ويُغلق الحساب عند تكرار الإساءة.\n"
                        + "5. يمكنك حذف قصصك وحسابك في أي وقت.");
        put("contact_person_name", "Maryam Haddad", "مريم حداد");
        put("contact_person_about", "Community manager, reads every message sent from the app.",
                "مديرة المجتمع، تقرأ كل رسالة تصل من التطبيق.");
    }

    static boolean arabic(String lang) {
        return "ar".equals(lang);
    }

    static String get(String key, String lang) {
        String[] t = TEXTS.get(key);
        if (t == null)
            return key;
        return arabic(lang) ? t[1] : t[0];
    }
}
