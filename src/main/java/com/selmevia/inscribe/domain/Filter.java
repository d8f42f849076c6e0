package com.selmevia.inscribe.domain;

/**
 * A saved search: its query, its owner and whether others may use it.
 */
public class Filter {

	private int id;
	private String name;
	private String query;
	private int ownerId;
	private boolean isPublic;
	private boolean inQuickSearch = false;
	private boolean mySearch = false;

	public Filter(int id, String name, String query, int ownerId, boolean isPublic) {
		this.id = id;
		this.name = name;
		this.query = query;
		this.ownerId = ownerId;
		this.isPublic = isPublic;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getQuery() {
		return query;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public boolean isInQuickSearch() {
		return inQuickSearch;
	}

	public void setInQuickSearch(boolean inQuickSearch) {
		this.inQuickSearch = inQuickSearch;
	}

	public boolean isMySearch() {
		return mySearch;
	}

	/**
	 * True where the given user owns this filter.
	 */
	public void setMySearch(int userId) {
		this.mySearch = (ownerId == userId);
	}
}
