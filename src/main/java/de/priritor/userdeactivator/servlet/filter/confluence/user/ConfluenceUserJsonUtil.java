/*
 * Converts SAL user profiles into a JSON array whose element shape is picked by two flags: a
 * general user entry, a contributor-search entry wrapped under "user", or a compact viewer entry.
 * Profile and page links are built from the canonical base URL. Wherever a profile has no picture
 * URI, the default image path is used instead.
 */
package de.priritor.userdeactivator.servlet.filter.confluence.user;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.userdeactivator.provider.ComponentProvider;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@ConfluenceComponent
@ExportAsService(ConfluenceUserJsonUtil.class)
public class ConfluenceUserJsonUtil {

    /**
     * Read once when the class loads, so changing the system property later has no effect until
     * the class is loaded again.
     */
    private static final String DEFAULT_USER_PROFILE_IMAGE_PATH = System.getProperty("userdeactivator.default.profile.image.path", "/images/icons/profilepics/default.svg");

    private final ComponentProvider cp;

    public ConfluenceUserJsonUtil(ComponentProvider cp) {
        this.cp = cp;
    }

    /**
     * Same as passing both flags as false, which gives the general user shape.
     */
    public JSONArray convertUsersToJsonArray(List<UserProfile> userProfiles) {
        return this.convertUsersToJsonArray(userProfiles, false, false);
    }

    /**
     * If both flags are true, the contributor shape wins because it is checked first. The list
     * must not be null, and each profile yields exactly one element, in list order.
     */
    public JSONArray convertUsersToJsonArray(List<UserProfile> userProfiles, boolean isContributorSearch, boolean isPeopleWhoCanViewThisPageSearch) {
        JSONArray jsonArray = new JSONArray();
        for (UserProfile user : userProfiles) {
            if (isContributorSearch) {
                jsonArray.put(this.convertUserToJsonContributorSearch(user));
            } else if (isPeopleWhoCanViewThisPageSearch) {
                jsonArray.put(this.convertUserToJsonPeopleWhoCanViewThisPageSearch(user));
            } else {
                jsonArray.put(this.convertUserToJson(user));
            }
        }
        return jsonArray;
    }

    private JSONObject convertUserToJson(UserProfile userProfile) {
        JSONObject json = new JSONObject();
        json.put("type", "user");
        json.put("title", userProfile.getFullName());
        // For username "jdoe" this gives "[~jdoe]".
        json.put("wikiLink", "[~" + userProfile.getUsername() + "]");
        json.put("username", userProfile.getUsername());
        json.put("userKey", userProfile.getUserKey());
        JSONObject thumbNailLinkObject = new JSONObject()
                .put("href", userProfile.getProfilePictureUri() != null ? userProfile.getProfilePictureUri() : DEFAULT_USER_PROFILE_IMAGE_PATH)
                .put("type", "image/png")
                .put("rel", "thumbnail");
        json.put("thumbnailLink", thumbNailLinkObject);
        JSONArray linkArray = new JSONArray();
        // The alternate link is the canonical base URL followed by "/display/~" and the username,
        // e.g. base plus "/display/~jdoe".
        JSONObject linkObject = new JSONObject()
                .put("href", this.cp.sp.applicationProperties.getBaseUrl(UrlMode.CANONICAL)
                        + "/display/~" + userProfile.getUsername())
                .put("type", "text/html")
                .put("rel", "alternate");
        linkArray.put(linkObject);
        json.put("link", linkArray);
        return json;
    }

    private JSONObject convertUserToJsonContributorSearch(UserProfile userProfile) {
        JSONObject jsonUserDetails = new JSONObject();
        jsonUserDetails.put("type", "known");
        jsonUserDetails.put("username", userProfile.getUsername());
        jsonUserDetails.put("userKey", userProfile.getUserKey());
        // The size is fixed at 48 by 48, and isDefault is true exactly when the fallback image
        // path was used.
        jsonUserDetails.put("profilePicture", new JSONObject()
                .put("path", userProfile.getProfilePictureUri() != null ? userProfile.getProfilePictureUri() : DEFAULT_USER_PROFILE_IMAGE_PATH)
                .put("width", 48)
                .put("height", 48)
                .put("isDefault", userProfile.getProfilePictureUri() == null));
        jsonUserDetails.put("displayName", userProfile.getFullName());
        // The self link appends the raw user key after "key=" in the user REST path.
        jsonUserDetails.put("_links", new JSONObject().put("self", (Object) (this.cp.sp.applicationProperties.getBaseUrl(UrlMode.CANONICAL) + "/rest/api/user?key=" + userProfile.getUserKey())));
        JSONObject jsonUser = new JSONObject();
        jsonUser.put("user", jsonUserDetails);
        return jsonUser;
    }

    private JSONObject convertUserToJsonPeopleWhoCanViewThisPageSearch(UserProfile userProfile) {
        JSONObject jsonUser = new JSONObject();
        // Short keys hold the username (n), full name (d) and picture path (u), and anonymous is
        // always false.
        jsonUser.put("n", userProfile.getUsername());
        jsonUser.put("d", userProfile.getFullName());
        jsonUser.put("anonymous", false);
        jsonUser.put("u", userProfile.getProfilePictureUri() != null ? userProfile.getProfilePictureUri() : DEFAULT_USER_PROFILE_IMAGE_PATH);
        return jsonUser;
    }
}
