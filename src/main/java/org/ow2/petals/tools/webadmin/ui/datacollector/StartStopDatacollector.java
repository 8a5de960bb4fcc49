/*
 * Starts or stops the data collector from one form. A "start" action launches the embedded HSQL
 * server on the given database port, stores the connection settings, creates the collector and
 * checks that the database server answers. Any other action stops the listeners, the HSQL server
 * and the HSQLDB timer and drops the collector. Both branches do nothing when the collector is
 * already in the wanted state, and they still return success.
 */
package org.ow2.petals.tools.webadmin.ui.datacollector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.hsqldb.DatabaseManager;
import org.ow2.petals.tools.webadmin.cron.CollectorManager;
import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerException;
import org.ow2.petals.tools.webadmin.ui.infra.bean.InfoBean;
import org.ow2.petals.tools.webadmin.ui.infra.session.AdminSession;
import org.ow2.petals.tools.webadmin.ui.logon.Logon;
import org.ow2.petals.tools.webadmin.util.StringHelper;

public class StartStopDatacollector extends Action {
    
    public ActionForward execute(ActionMapping iActionMapping, ActionForm iForm,
            HttpServletRequest iRequest, HttpServletResponse iResponse) {
        final Logger log = Logger.getLogger(Logon.class);
        final DynaActionForm dcForm = (DynaActionForm) iForm;
        String action = (String) dcForm.get("action");
        // The form field takes priority; the request parameter is read only when the field is null
        // or empty, which lets a plain request parameter choose the action.
        if (StringHelper.isNullOrEmpty(action)) {
            action = iRequest.getParameter("action");
        }

        final AdminSession adminSession = AdminSession.getAdminSession(iRequest.getSession());
        final InfoBean infoBean = adminSession.getInfoBean();
        // The match ignores case, so "START" also starts; null or any other value, including a
        // mistyped one, falls through to the stop branch.
        if ("start".equalsIgnoreCase(action)) {
            String petalsUser = (String) dcForm.get("login");
            String petalsPort = (String) dcForm.get("port");
            String petalsHost = (String) dcForm.get("host");
            String petalsPwd = (String) dcForm.get("password");
            String dbPort = (String) dcForm.get("dbPort");

            try {
                if (!CollectorManager.isCollectorInitialized()) {
                    // Integer.parseInt throws NumberFormatException for a null, empty or
                    // non-numeric port, and the catch below handles that the same way as a server
                    // error.
                    CollectorServer.startHSQLServer(Integer.parseInt(dbPort));
                    CollectorManager.initCollector(petalsHost, petalsPort, petalsUser, petalsPwd);
                    CollectorServer collector = CollectorManager.getCollector();
                    collector.checkHSQLDBServerIsRunning();
                }
            } catch (final DataCollectorServerException | NumberFormatException e) {
                infoBean.setMessage("Error : " + StringHelper.formatExceptionMessage(e.getMessage()));
                infoBean.setMessageType(InfoBean.ERROR_MESSAGE);
                log.error("Error : login failure", e);
                // Clearing the collector and stopping the HSQL server undo a partial start, so the
                // next start attempt sees isCollectorInitialized return false and begins again.
                CollectorManager.destroyCollector();
                CollectorServer.stopHSQLServer();
                return iActionMapping.findForward("failure");
            }
        } else {

            try {
                if (CollectorManager.isCollectorInitialized()) {
                    CollectorServer collector = CollectorManager.getCollector();
                    // The stop order matches CollectorManager.destroy: the listeners first, then
                    // the HSQL server, then the HSQLDB timer, and finally the static collector is
                    // cleared.
                    collector.stopQueuesListening();
                    collector.stopMessagesListening();
                    CollectorServer.stopHSQLServer();
                    DatabaseManager.getTimer().shutDown();
                    CollectorManager.destroyCollector();
                }
            } catch (final DataCollectorServerException e) {
                infoBean.setMessage("Error : " + StringHelper.formatExceptionMessage(e.getMessage()));
                infoBean.setMessageType(InfoBean.ERROR_MESSAGE);
                log.error("Error : login failure", e);
                CollectorManager.destroyCollector();
                return iActionMapping.findForward("failure");
            }
        }
        return iActionMapping.findForward("success");
    }
}
