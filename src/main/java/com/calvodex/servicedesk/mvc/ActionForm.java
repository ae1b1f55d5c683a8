package com.calvodex.servicedesk.mvc;

/**
 * Base of the form beans of *.do actions. ActionServlet makes a new form for each request and
 * fills it from the request parameters through its public setters (setName for parameter name).
 */
public abstract class ActionForm {
}
