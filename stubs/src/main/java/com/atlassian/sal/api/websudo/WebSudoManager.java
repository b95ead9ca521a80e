/* Stand-in for the host's SAL API: secure administrator sessions (web sudo). */
package com.atlassian.sal.api.websudo;

import jakarta.servlet.http.HttpServletRequest;

public interface WebSudoManager {
    /** Whether the request runs in an elevated (web sudo) session. */
    boolean canExecuteRequest(HttpServletRequest request);
}
