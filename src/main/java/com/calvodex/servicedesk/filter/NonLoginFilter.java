/*
 * Servlet filter that lets a request through only when the global SOLUTIONS_NONLOGIN setting under
 * SOLUTION_VIEW_NONLOGIN is "true". Otherwise it redirects to the no-privilege error page.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class NonLoginFilter extends SecurityFilter {
	  
       @Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc)
	throws IOException, ServletException {
        	try{
        		String isNonLoginSolAllowed = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN");
        		// Boolean.valueOf is true only for "true", ignoring case. Null, "yes" or "1" all
        		// cause the redirect.
        		if(!Boolean.valueOf(isNonLoginSolAllowed)){
        			((HttpServletResponse)res).sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.common.noprivilege");
        	     }else{
        		     fc.doFilter(req, res);
        	     }
        	}catch(Exception e){
        		// This also catches exceptions thrown further down the chain, which are logged and
        		// rethrown wrapped in a ServletException.
        		logger.log(Level.SEVERE, "Exception Occurred ",e);
        		throw new ServletException(e);
        	}
	}

}
