package com.adventnet.servicedesk.util;

/**
 * What the service desk parts offer to code that also runs in the asset build. The service desk's
 * implementation, com.adventnet.servicedesk.utils.AeSdpBridgeImpl, is loaded by name.
 */
public interface AeSdpBridgeInterface
{
	/**
	 * The current user's approval of the request: a pending one first, else a completed one; null
	 * when the user approves none of its levels.
	 */
	public Long getApprovalIdForUser(Long requestId) throws Exception;

	/**
	 * The user's default project role, such as "Project Manager"; empty when the user has none.
	 */
	public String getUserDefaultProjectRoleString(Long userId) throws Exception;
}
