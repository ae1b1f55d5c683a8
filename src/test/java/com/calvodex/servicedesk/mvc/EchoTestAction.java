/*
 * Serves ActionServletTest: execute copies the form's reportId into a request attribute and
 * returns the show forward, while writeItself writes the response body itself and returns
 * NO_RESPONSE.
 */
package com.calvodex.servicedesk.mvc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Test-only action: shows the form value through the request, or writes the response itself. */
public class EchoTestAction {

	public static class EchoForm extends ActionForm {
		/**
		 * Filled from the reportId parameter through setReportId; execute reads the field directly
		 * because there is no getter.
		 */
		private Long reportId;

		public void setReportId(Long reportId) {
			this.reportId = reportId;
		}
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		request.setAttribute("reportId", ((EchoForm) form).reportId);
		return mapping.findForward("show");
	}

	public ActionForward writeItself(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.getWriter().write("written");
		return mapping.findForward("NO_RESPONSE");
	}
}
