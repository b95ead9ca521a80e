/*
 * Finds the assignee named in a posted single-field assignee edit and returns that user's key. It
 * acts only on the Jira platform, and only when the running configuration marks "jira-servicedesk"
 * or "jira-software" active. The request must also be a POST carrying all four form fields. A
 * further rule skips non-admin assignees in one configuration combination. When a key is returned
 * the shared flag is set to true. The request reference is read but never replaced.
 */
package de.priritor.userdeactivator.servlet.filter.userkeyextractor;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.userdeactivator.configuration.LicenseOptimizerConfigurationService;
import de.priritor.userdeactivator.model.LicenseOptimizerConfigurationEnhancer;
import de.priritor.userdeactivator.provider.ComponentProvider;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraAssigneeActionUserKeyExtractor
        implements BiFunction<AtomicReference<HttpServletRequest>, AtomicBoolean, UserKey> {
    private static final Logger log = LoggerFactory.getLogger(JiraAssigneeActionUserKeyExtractor.class);
    private final LicenseOptimizerConfigurationService licenseOptimizerConfigurationService;
    // A POST request is treated as an assignee action only if it carries all of these fields
    private static final String FIELD_NAME_ASSIGNEE = "assignee";
    private static final String FIELD_NAME_ISSUE_ID = "issueId";
    private static final String FIELD_NAME_SINGLE_FIELD_EDIT = "singleFieldEdit";
    private static final String FIELD_NAME_FIELDS_TO_FORCE_PRESENT = "fieldsToForcePresent";
    /**
     * containsAll over the request's parameter names needs every entry of this set, while extra
     * parameters are allowed.
     */
    private static final Set<String> REQUIRED_FIELDS = new HashSet<>(Arrays.asList(FIELD_NAME_ASSIGNEE,
            FIELD_NAME_ISSUE_ID, FIELD_NAME_SINGLE_FIELD_EDIT, FIELD_NAME_FIELDS_TO_FORCE_PRESENT));
    private final boolean isJira;
    private final ComponentProvider cp;

    public JiraAssigneeActionUserKeyExtractor(
            ComponentProvider cp,
            LicenseOptimizerConfigurationService licenseOptimizerConfigurationService) {
        this.cp = cp;
        this.licenseOptimizerConfigurationService = licenseOptimizerConfigurationService;
        // The platform check runs once in the constructor, so the result of the first check in
        // apply is fixed for the extractor's lifetime.
        isJira = cp.mp.atlasCompatApiFactory.isJiraPlatform();
    }

    @Override
    public UserKey apply(AtomicReference<HttpServletRequest> reqRef, AtomicBoolean redirectNeededFlag) {
        if (!isJira) {
            return null;
        }

        // Each flag checks containsKey first, so an application missing from the running
        // configuration counts as inactive instead of reaching isActive on a null entry.
        boolean isLicenseOptimizerForJiraServiceManagementActive = licenseOptimizerConfigurationService
                .getRunningConfiguration()
                .containsKey("jira-servicedesk")
                && licenseOptimizerConfigurationService
                .getRunningConfiguration()
                .get("jira-servicedesk")
                .isActive();
        boolean isLicenseOptimizerForJiraSoftwareActive = licenseOptimizerConfigurationService
                .getRunningConfiguration()
                .containsKey("jira-software")
                && licenseOptimizerConfigurationService
                .getRunningConfiguration()
                .get("jira-software")
                .isActive();
        if (!isLicenseOptimizerForJiraServiceManagementActive && !isLicenseOptimizerForJiraSoftwareActive) {
            return null;
        }

        HttpServletRequest req = reqRef.get();
        // getParameterMap holds query string parameters as well as form parameters, so the four
        // fields may arrive in either place.
        if (!"POST".equalsIgnoreCase(req.getMethod()) || !req.getParameterMap().keySet().containsAll(REQUIRED_FIELDS)) {
            log.trace("Method was either not of type POST or its payload didn't contain all required fields");
            return null;
        }

        UserProfile assigneeUserProfile = null;
        String assigneeUserName = req.getParameter(FIELD_NAME_ASSIGNEE);
        if (assigneeUserName != null) {
            assigneeUserProfile = cp.sp.userManager.getUserProfile(assigneeUserName);
        }

        // An assignee name unknown to the user manager gives a null profile, which ends the lookup
        // without touching the flag.
        if (assigneeUserProfile == null) {
            return null;
        }
        /*
         * We don't want to extract the assignee's user key when the LO for software is active, the LO for service desk is not,
         * and the target user is not a (system) admin user.
         */
        if (doNotExtractAssigneeUserKey(assigneeUserProfile, isLicenseOptimizerForJiraServiceManagementActive, isLicenseOptimizerForJiraSoftwareActive)) {
            return null;
        }

        // The flag is set only on this success path, after every check above has passed.
        redirectNeededFlag.set(true);

        return assigneeUserProfile.getUserKey();
    }

    /**
     * Returns true for exactly one combination: software active, service management inactive and
     * an assignee without admin rights. Example: software on, service management off and a plain
     * user gives true, so apply returns null. Turn service management on and the result is false,
     * so the key is returned.
     */
    private boolean doNotExtractAssigneeUserKey(UserProfile assigneeUserProfile, boolean isLicenseOptimizerForJiraServiceManagementActive, boolean isLicenseOptimizerForJiraSoftwareActive) {
        // Either of the two admin checks is enough to exempt the assignee.
        boolean assigneeIsAdminUser = cp.sp.userManager.isAdmin(assigneeUserProfile.getUserKey()) || cp.sp.userManager.isSystemAdmin(assigneeUserProfile.getUserKey());
        return !assigneeIsAdminUser && !isLicenseOptimizerForJiraServiceManagementActive && isLicenseOptimizerForJiraSoftwareActive;
    }
}
