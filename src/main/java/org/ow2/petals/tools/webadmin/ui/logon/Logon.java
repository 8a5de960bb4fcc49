/*
 * Logs the user on by creating the shared data collector with the submitted Petals host, port,
 * user and password, and by checking that its HSQL database server is running. It then redirects
 * to a requested in-application path or takes the success forward. If a collector already exists,
 * the submitted values are neither used nor checked, and the logon goes straight to the redirect
 * step.
 */
package org.ow2.petals.tools.webadmin.ui.logon;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.ow2.petals.tools.webadmin.cron.CollectorManager;
import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerException;
import org.ow2.petals.tools.webadmin.ui.infra.bean.InfoBean;
import org.ow2.petals.tools.webadmin.ui.infra.session.AdminSession;
import org.ow2.petals.tools.webadmin.util.StringHelper;

/**
 * Logon action.
 */
public class Logon extends Action {

    /**
     * Execute method.
     * 
     * @param iActionMapping
     *            mapping between action and forward.
     * @param iForm
     *            the form.
     * @param iRequest
     *            the HTTP request.
     * @param iResponse
     *            the HTTP response.
     * @return the forward to follow.
     */    
    public ActionForward execute(ActionMapping iActionMapping, ActionForm iForm,
            HttpServletRequest iRequest, HttpServletResponse iResponse) {
        final Logger log = Logger.getLogger(Logon.class);
        final DynaActionForm logonForm = (DynaActionForm) iForm;
        String petalsUser = (String) logonForm.get("login");
        String petalsPort = (String) logonForm.get("port");
        String petalsHost = (String) logonForm.get("host");
        String petalsPwd = (String) logonForm.get("password");
        String nextUrl = (String) logonForm.get("nextUrl");
        
        final AdminSession adminSession = AdminSession.getAdminSession(iRequest.getSession());
        final InfoBean infoBean = adminSession.getInfoBean();
        try {
            if (!CollectorManager.isCollectorInitialized()) {
                CollectorManager.initCollector(petalsHost, petalsPort, petalsUser, petalsPwd);
                CollectorServer collector = CollectorManager.getCollector();
                collector.checkHSQLDBServerIsRunning();
            }
        } catch (final DataCollectorServerException e) {
            infoBean.setMessage("Error : " + StringHelper.formatExceptionMessage(e.getMessage()));
            infoBean.setMessageType(InfoBean.ERROR_MESSAGE);
            log.error("Error : login failure", e);
            // Dropping the half-built collector lets the next logon try again; otherwise
            // isCollectorInitialized would report true and creation would be skipped.
            CollectorManager.destroyCollector();
            return iActionMapping.findForward("failure");
        }
        // A missing or empty nextUrl, or one that is not an application path, falls back to the
        // success forward; only a path that isApplicationPath accepts is followed.
        if (nextUrl == null || nextUrl.length() == 0 || !isApplicationPath(nextUrl)) {
             return iActionMapping.findForward("success");
        }
        // The second argument makes Struts send a redirect to the path instead of forwarding to it
        // internally.
        return new ActionForward(nextUrl, true);
    }

    /**
     * Tell whether the given URL is a path inside this application.
     * 
     * @param url
     *            the URL to check.
     * @return true if the URL is an application relative path.
     */
    private static boolean isApplicationPath(String url) {
        return url.startsWith("/") && !url.startsWith("//") && !url.startsWith("/\\");
    }
}
