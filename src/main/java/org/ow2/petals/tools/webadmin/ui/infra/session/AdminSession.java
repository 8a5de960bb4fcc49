package org.ow2.petals.tools.webadmin.ui.infra.session;

import javax.servlet.http.HttpSession;

import org.ow2.petals.tools.webadmin.ui.infra.bean.InfoBean;

/**
 * Administration data kept in the HTTP session.
 */
public class AdminSession {

    private final InfoBean infoBean = new InfoBean();

    /**
     * Get the admin session kept in the HTTP session, creating it the first time.
     */
    public static AdminSession getAdminSession(HttpSession iSession) {
        if (iSession.getAttribute("adminSession") == null) {
            iSession.setAttribute("adminSession", new AdminSession());
        }
        return (AdminSession) iSession.getAttribute("adminSession");
    }

    public InfoBean getInfoBean() {
        return infoBean;
    }
}
