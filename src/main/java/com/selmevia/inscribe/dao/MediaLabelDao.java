package com.selmevia.inscribe.dao;

import com.selmevia.inscribe.domain.Label;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Lazy singleton DAO for labels, the users they are shared with and the medias on them. Table
 * names are static and are concatenated into every SQL string; a value set through one reference
 * is seen by all callers. Every method uses the caller's connection and never closes it.
 */
public class MediaLabelDao extends BaseDao {

	private static MediaLabelDao thisInstance = null;

	private static String labelTable = "label";

	private static String labelUserTable = "label_user";

	private static String labelMediaTable = "label_media";

	public static MediaLabelDao getInstance() {
		if (thisInstance == null) {
			synchronized (MediaLabelDao.class) {
				if (thisInstance == null) {
					thisInstance = new MediaLabelDao();
				}
			}
		}
		return thisInstance;
	}

	private MediaLabelDao() {
	}

	/**
	 * Writes the label row and sets the id the database gave it on the label.
	 */
	public void insertLabel(Label label, Connection conn) throws SQLException {
		String sql = "INSERT INTO " + labelTable + " (name, description, userId, type, password) VALUES (?, ?, ?, ?, ?)";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			int i = 1;
			pstmt.setString(i++, label.getName());
			pstmt.setString(i++, label.getDescription());
			pstmt.setInt(i++, label.getUserId());
			pstmt.setString(i++, label.getType().toString());
			pstmt.setString(i++, label.getPassword());
			pstmt.executeUpdate();
			rs = pstmt.getGeneratedKeys();
			if (rs.next()) {
				label.setId(rs.getInt(1));
			}
		} finally {
			closeResources(pstmt, rs);
		}
	}

	/**
	 * One row per shared user with the user's permission bits; a user already on the label gets
	 * the new bits. True when every row was written.
	 */
	public boolean addLabelUserMap(int labelId, Map<String, BitSet> users, Connection conn) throws SQLException {
		String sql = "INSERT INTO " + labelUserTable + " (labelId, userId, permissions) VALUES (?, ?, ?)"
				+ " ON DUPLICATE KEY UPDATE permissions = VALUES(permissions)";
		boolean isAdded = true;
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(sql);
			for (Map.Entry<String, BitSet> user : users.entrySet()) {
				long[] bits = user.getValue().toLongArray();
				pstmt.setInt(1, labelId);
				pstmt.setString(2, user.getKey());
				pstmt.setLong(3, bits.length > 0 ? bits[0] : 0);
				if (pstmt.executeUpdate() <= 0) {
					isAdded = false;
				}
			}
		} finally {
			closeResources(pstmt);
		}
		return isAdded;
	}

	/**
	 * The shared users of a label with their permission bits, as Label.setSharedUsers takes them.
	 */
	public Map<String, BitSet> getLabelUsers(int labelId, Connection conn) throws SQLException {
		String sql = "SELECT userId, permissions FROM " + labelUserTable + " WHERE labelId = ?";
		Map<String, BitSet> users = new HashMap<String, BitSet>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, labelId);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				users.put(rs.getString("userId"), BitSet.valueOf(new long[] { rs.getLong("permissions") }));
			}
		} finally {
			closeResources(pstmt, rs);
		}
		return users;
	}

	public void removeLabelUsers(int labelId, Connection conn) throws SQLException {
		execute("DELETE FROM " + labelUserTable + " WHERE labelId = ?", conn, labelId);
	}

	/**
	 * Writes the media only when the label does not hold it yet, as Label.addMediaId keeps it once.
	 */
	public void addLabelMedia(int labelId, String collectionIdString, String recordId, String mediaId, Connection conn)
			throws SQLException {
		execute("INSERT INTO " + labelMediaTable + " (labelId, collectionId, recordId, mediaId) SELECT ?, ?, ?, ? FROM DUAL"
				+ " WHERE NOT EXISTS (SELECT 1 FROM " + labelMediaTable
				+ " WHERE labelId = ? AND collectionId = ? AND recordId <=> ? AND mediaId <=> ?)", conn, labelId,
				collectionIdString, recordId, mediaId, labelId, collectionIdString, recordId, mediaId);
	}

	public List<Label.LabelMedia> getLabelMediaIds(int labelId, Connection conn) throws SQLException {
		return getLabelMedias("SELECT collectionId, recordId, mediaId FROM " + labelMediaTable + " WHERE labelId = ?", conn,
				labelId);
	}

	/**
	 * Only the medias of the collection iid.
	 */
	public List<Label.LabelMedia> getLabelMediaIds(int labelId, String iid, Connection conn) throws SQLException {
		return getLabelMedias("SELECT collectionId, recordId, mediaId FROM " + labelMediaTable
				+ " WHERE labelId = ? AND collectionId = ?", conn, labelId, iid);
	}

	public void removeLabelMedia(int labelId, String collectionIdString, String recordId, String mediaId, Connection conn)
			throws SQLException {
		execute("DELETE FROM " + labelMediaTable + " WHERE labelId = ? AND collectionId = ? AND recordId <=> ? AND mediaId <=> ?",
				conn, labelId, collectionIdString, recordId, mediaId);
	}

	/**
	 * Takes the media off every label that holds it.
	 */
	public void removeLabelMedia(String iid, String recordId, String mediaId, Connection conn) throws SQLException {
		execute("DELETE FROM " + labelMediaTable + " WHERE collectionId = ? AND recordId <=> ? AND mediaId <=> ?", conn, iid,
				recordId, mediaId);
	}

	public void removeLabelMedias(int labelId, Connection conn) throws SQLException {
		execute("DELETE FROM " + labelMediaTable + " WHERE labelId = ?", conn, labelId);
	}

	public void removeLabel(int labelId, Connection conn) throws SQLException {
		execute("DELETE FROM " + labelTable + " WHERE id = ?", conn, labelId);
	}

	/**
	 * The label without its medias or users; null when there is none.
	 */
	public Label getLabelById(int labelId, Connection conn) throws SQLException {
		List<Label> labels = getLabels("l.id = ?", conn, labelId);
		return labels.isEmpty() ? null : labels.get(0);
	}

	/**
	 * The label of that name that the user owns, without its medias or users; null when there is
	 * none.
	 */
	public Label getLabelByName(int userId, String name, Connection conn) throws SQLException {
		List<Label> labels = getLabels("l.userId = ? AND l.name = ?", conn, userId, name);
		return labels.isEmpty() ? null : labels.get(0);
	}

	/**
	 * Labels the user can reach that hold a media of the collection with the given media id.
	 */
	public List<Label> getLabelsForMedia(int userId, String collectionIdString, String mediaId, Connection conn)
			throws SQLException {
		return getLabelsHolding("mediaId", userId, collectionIdString, mediaId, conn);
	}

	/**
	 * Labels the user can reach that hold a media of the collection with the given record id.
	 */
	public List<Label> getLabelsForRecord(int userId, String collectionIdString, String recordId, Connection conn)
			throws SQLException {
		return getLabelsHolding("recordId", userId, collectionIdString, recordId, conn);
	}

	private List<Label> getLabelsHolding(String idColumn, int userId, String collectionIdString, String id, Connection conn)
			throws SQLException {
		return getLabels(accessClause(null) + " AND l.id IN (SELECT labelId FROM " + labelMediaTable
				+ " WHERE collectionId = ? AND " + idColumn + " = ?)", conn, userId, String.valueOf(userId), collectionIdString, id);
	}

	/**
	 * The ids of the labels the user can reach that hold any of the medias.
	 */
	public List<String> getLabelIdsForMedias(int userId, List<Label.LabelMedia> medias, Connection conn)
			throws SQLException {
		List<String> labelIds = new ArrayList<String>();
		if (medias == null || medias.isEmpty()) {
			return labelIds;
		}
		List<Object> params = new ArrayList<Object>();
		params.add(userId);
		params.add(String.valueOf(userId));
		for (Label.LabelMedia media : medias) {
			params.add(media.getCollectionIdString());
			params.add(media.getRecordId());
			params.add(media.getMediaId());
		}
		for (Label label : getLabels(accessClause(null) + " AND l.id IN (SELECT labelId FROM " + labelMediaTable + " WHERE "
				+ StringUtils.repeat("(collectionId = ? AND recordId <=> ? AND mediaId <=> ?)", " OR ", medias.size()) + ")", conn,
				params.toArray())) {
			labelIds.add(String.valueOf(label.getId()));
		}
		return labelIds;
	}

	public List<Label> getLabelsByOwner(int userId, Label.labelType labelType, Connection conn) throws SQLException {
		return getLabels("l.userId = ? AND l.type = ?", conn, userId, labelType.toString());
	}

	public List<Label> getLabelsForUser(int userId, Connection conn) throws SQLException {
		return getLabels(accessClause(null), conn, userId, String.valueOf(userId));
	}

	public List<Label> getLabelsForUserByType(int userId, String type, Connection conn) throws SQLException {
		return getLabels(accessClause(null) + " AND l.type = ?", conn, userId, String.valueOf(userId), type);
	}

	/**
	 * Labels of that type that the user owns, or that are shared with the user with that
	 * permission.
	 */
	public List<Label> getLabelsForUserByType(int userId, String type, Label.PERMISSION permissionType, Connection conn)
			throws SQLException {
		return getLabels(accessClause(permissionType) + " AND l.type = ?", conn, userId, String.valueOf(userId),
				1L << permissionType.getIndex(), type);
	}

	/**
	 * The medias on those labels that the user can reach, only those of collection iid when iid
	 * is not empty.
	 */
	public List<Label.LabelMedia> getMediasByLabelIds(List<String> labelIds, String userId, String iid, Connection conn)
			throws SQLException {
		List<Object> params = new ArrayList<Object>(labelIds);
		params.add(userId);
		params.add(userId);
		StringBuilder sql = new StringBuilder("SELECT DISTINCT m.collectionId, m.recordId, m.mediaId FROM ")
				.append(labelMediaTable).append(" m, ").append(labelTable).append(" l WHERE m.labelId = l.id AND l.id IN (")
				.append(StringUtils.repeat("?", ", ", labelIds.size())).append(") AND ").append(accessClause(null));
		if (StringUtils.isNotEmpty(iid)) {
			sql.append(" AND m.collectionId = ?");
			params.add(iid);
		}
		return getLabelMedias(sql.toString(), conn, params.toArray());
	}

	/**
	 * Each media of the collection that is on at least one label, once.
	 */
	public List<Label.LabelMedia> getAllLabelMediaIds(String lunaCollectionId, Connection conn) throws SQLException {
		return getLabelMedias("SELECT DISTINCT collectionId, recordId, mediaId FROM " + labelMediaTable
				+ " WHERE collectionId = ?", conn, lunaCollectionId);
	}

	/**
	 * Name, description and type of the label with that id and owner; true when a row changed.
	 */
	public boolean updateLabel(Label label, Connection conn) throws SQLException {
		return execute("UPDATE " + labelTable + " SET name = ?, description = ?, type = ? WHERE id = ? AND userId = ?", conn,
				label.getName(), label.getDescription(), label.getType().toString(), label.getId(), label.getUserId()) > 0;
	}

	/**
	 * Where label l is one the user owns or is shared with (with that permission's bit, when one
	 * is given), as Label.hasAccess and Label.checkPermission say. Binds the user id twice, then
	 * the permission's bit.
	 */
	private String accessClause(Label.PERMISSION permissionType) {
		return "(l.userId = ? OR l.id IN (SELECT labelId FROM " + labelUserTable + " WHERE userId = ?"
				+ (permissionType == null ? "" : " AND (permissions & ?) <> 0") + "))";
	}

	private List<Label> getLabels(String where, Connection conn, Object... params) throws SQLException {
		List<Label> labels = new ArrayList<Label>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement("SELECT l.id, l.name, l.description, l.type, l.userId, l.password FROM " + labelTable
					+ " l WHERE " + where + " ORDER BY l.id");
			bind(pstmt, params);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				Label label = new Label(rs.getInt("id"), rs.getString("name"), rs.getString("description"), rs.getString("type"),
						rs.getInt("userId"));
				label.setPassword(rs.getString("password"));
				labels.add(label);
			}
		} finally {
			closeResources(pstmt, rs);
		}
		return labels;
	}

	private List<Label.LabelMedia> getLabelMedias(String sql, Connection conn, Object... params) throws SQLException {
		List<Label.LabelMedia> medias = new ArrayList<Label.LabelMedia>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(sql);
			bind(pstmt, params);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				medias.add(Label.constructLabelMedia(rs.getString("collectionId"), rs.getString("recordId"),
						rs.getString("mediaId")));
			}
		} finally {
			closeResources(pstmt, rs);
		}
		return medias;
	}

	/**
	 * Runs an insert, update or delete and returns the count of rows it changed.
	 */
	private int execute(String sql, Connection conn, Object... params) throws SQLException {
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(sql);
			bind(pstmt, params);
			return pstmt.executeUpdate();
		} finally {
			closeResources(pstmt);
		}
	}

	private void bind(PreparedStatement pstmt, Object... params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			pstmt.setObject(i + 1, params[i]);
		}
	}

	public void setLabelTable(String labelTable) {
		MediaLabelDao.labelTable = labelTable;
	}

	public void setLabelUserTable(String labelUserTable) {
		MediaLabelDao.labelUserTable = labelUserTable;
	}

	public void setLabelMediaTable(String labelMediaTable) {
		MediaLabelDao.labelMediaTable = labelMediaTable;
	}

	public String getLabelTable() {
		return labelTable;
	}

	public String getLabelUserTable() {
		return labelUserTable;
	}

	public String getLabelMediaTable() {
		return labelMediaTable;
	}
}
