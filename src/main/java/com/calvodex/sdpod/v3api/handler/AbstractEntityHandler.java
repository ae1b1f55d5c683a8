/*
 * Base for entity handlers, holding the entity fixed at construction. isAuthorized answers a role
 * check, and validateRelationship reads a parent record's stored links to prove that child ids
 * reached through it are its referred records; DefaultEntityHandler calls the latter on the
 * parent's handler.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;

/**
 * What every entity handler does: decide who may run an operation and check that records
 * reached through a parent belong to it.
 */
public abstract class AbstractEntityHandler implements APIHandler {

	protected final Entity entity;

	public AbstractEntityHandler(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	/**
	 * Allowed when the operation names no roles, else when the user holds one of them.
	 */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		// An empty or absent role list opens the operation to every user; the bean and request are
		// not consulted.
		if (definedRoles == null || definedRoles.isEmpty()) {
			return true;
		}
		// One held role is enough: roles ["A", "B"] allow a user holding only B.
		for (Object role : definedRoles) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole(role.toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The child records must be the ones the parent record refers to through refField (its
	 * column, or the rows of its link table); otherwise 4007.
	 */
	public void validateRelationship(Entity parentEntity, Long parentEntityId, Field refField, Long[] childEntityIds, NavigationInfo navigationInfo) throws Exception {
		// No child ids leaves nothing to check, and no query runs.
		if (childEntityIds == null || childEntityIds.length == 0) {
			return;
		}
		Set<Long> linked = new HashSet<>();
		// A collection's link rows whose referring column holds the parent id give every linked
		// child id; otherwise the parent's row in the field's table holds a single child id in the
		// field's column.
		if (refField.isCollection()) {
			Criteria criteria = new Criteria(Column.getColumn(refField.getTableName(), refField.getReferringColumn()), parentEntityId, QueryConstants.EQUAL);
			DataObject dob = DataAccess.get(refField.getTableName(), criteria);
			Iterator<com.adventnet.persistence.Row> rows = dob.getRows(refField.getTableName());
			while (rows.hasNext()) {
				linked.add(rows.next().getLong(refField.getColumnName()));
			}
		} else {
			String idColumn = parentEntity.getIdentifierField().getColumnName();
			DataObject dob = DataAccess.get(refField.getTableName(), new Criteria(Column.getColumn(refField.getTableName(), idColumn), parentEntityId, QueryConstants.EQUAL));
			if (!dob.isEmpty()) {
				linked.add(dob.getFirstRow(refField.getTableName()).getLong(refField.getColumnName()));
			}
		}
		// With linked {3, 7}, children [3] pass and [3, 9] fail; an empty linked set fails every
		// non-empty child list.
		if (!linked.containsAll(Arrays.asList(childEntityIds))) {
			throw new SDPAPIException(4007, Arrays.asList(refField.getName()));
		}
	}
}
