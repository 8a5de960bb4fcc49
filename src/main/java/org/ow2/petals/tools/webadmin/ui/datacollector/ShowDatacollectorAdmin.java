/*
 * Fills the data collector admin form with the running collector's settings so the page can show
 * them. When CollectorManager holds no collector, the form is left unchanged and the success
 * forward is still taken. A DataCollectorServerException raised while reading the collector puts
 * an error message in the session's InfoBean, logs it and takes the failure forward.
 */
package org.ow2.petals.tools.webadmin.ui.datacollector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.validator.DynaValidatorForm;
import org.ow2.petals.tools.webadmin.cron.CollectorManager;
import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerException;
import org.ow2.petals.tools.webadmin.ui.infra.bean.InfoBean;
import org.ow2.petals.tools.webadmin.ui.infra.session.AdminSession;
import org.ow2.petals.tools.webadmin.util.StringHelper;

public class ShowDatacollectorAdmin extends Action {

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
    public ActionForward execute(ActionMapping iActionMapping, ActionForm iForm, HttpServletRequest iRequest,
            HttpServletResponse iResponse) {
        final DynaValidatorForm dcForm = (DynaValidatorForm) iForm;
        final Logger log = Logger.getLogger(ShowDatacollectorAdmin.class);
        final AdminSession adminSession = AdminSession.getAdminSession(iRequest.getSession());
        final InfoBean infoBean = adminSession.getInfoBean();
        try {
            // The check comes first because getCollector builds a new CollectorServer from the
            // stored settings whenever none exists, so calling it directly would create a
            // collector just by viewing this page.
            if (CollectorManager.isCollectorInitialized()) {
                CollectorServer collector = CollectorManager.getCollector();
                // String.valueOf turns each value into form text; a null object value becomes the
                // text "null" rather than an empty field.
                dcForm.set("petalsHost", String.valueOf(collector.getHost()));
                dcForm.set("petalsPort", String.valueOf(collector.getPort()));
                dcForm.set("petalsUsername", String.valueOf(collector.getUser()));
                dcForm.set("dbPath", String.valueOf(collector.getHSQLDBPath()));
                dcForm.set("dbPort", String.valueOf(collector.getHSQLDBPort()));
                dcForm.set("queuesCollectInterval", String.valueOf(collector.getQueuesCollectingInterval()));
                dcForm.set("reconnectionInterval", String.valueOf(collector.getReconnectionInterval()));
                dcForm.set("reconnectionAttempts", String.valueOf(collector.getReconnectionAttempts()));
            }
        } catch (final DataCollectorServerException e) {
            // The InfoBean belongs to the admin session, so the error message is still there when
            // the page behind the failure forward is rendered.
            infoBean.setMessage("Error : " + StringHelper.formatExceptionMessage(e.getMessage()));
            infoBean.setMessageType(InfoBean.ERROR_MESSAGE);
            log.error("Error : can't admin datacollector", e);
            return iActionMapping.findForward("failure");
        }
        return iActionMapping.findForward("success");
    }
}
