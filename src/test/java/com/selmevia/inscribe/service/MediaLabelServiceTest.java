/*
 * Checks labels owned by one user, shared with others by permission bits and holding medias from
 * several collections. createLabel builds a label with a viewer who has VIEW, an editor who has
 * EDIT and one media in each of two collections, and stores it through the service, which assigns
 * the label id. The tests then read labels by id and name, query them by media, record, user, type
 * and permission, and update their fields, users and medias. Each test uses its own block of user
 * ids (10s, 20s, 40s), so queries against the shared database do not see another test's labels.
 */
package com.selmevia.inscribe.service;

import static org.junit.Assert.*;

import com.selmevia.inscribe.TestDatabase;
import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.LunaCollectionId;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class MediaLabelServiceTest {

	private static final String MAPS = "ACME~maps~101";
	private static final String PHOTOS = "ACME~photos~102";
	private final MediaLabelService service = new MediaLabelService();

	@BeforeClass
	public static void setUp() throws Exception {
		TestDatabase.init();
	}

	/**
	 * Shared users are stored as a bit set per user id string, one bit per permission index.
	 */
	private static BitSet bits(Label.PERMISSION permission) {
		BitSet bits = new BitSet();
		bits.set(permission.getIndex());
		return bits;
	}

	/**
	 * A label of the owner with the medias m1 (record r1, maps) and m2 (record r2, photos),
	 * shared with the viewer by VIEW and the editor by EDIT.
	 */
	private Label createLabel(int owner, int viewer, int editor, String name) throws Exception {
		// Id 0 marks an unsaved label; createLabel sets the real id on this object, which the
		// tests read through getId.
		Label label = new Label(0, name, "about " + name, owner);
		label.setPassword("pw-" + name);
		label.addUser(String.valueOf(viewer), bits(Label.PERMISSION.VIEW));
		label.addUser(String.valueOf(editor), bits(Label.PERMISSION.EDIT));
		label.addMediaId(MAPS, "r1-" + name, "m1-" + name);
		label.addMediaId(PHOTOS, "r2-" + name, "m2-" + name);
		assertTrue(service.createLabel(label) > 0);
		return label;
	}

	private static boolean has(List<Label> labels, Label label) {
		for (Label each : labels) {
			if (each.getId() == label.getId()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void readsBackWhatCreateWrote() throws Exception {
		Label label = createLabel(10, 11, 12, "create");
		// A null collection returns every media, while the maps collection filter below keeps only
		// the first media.
		Label byId = service.getLabelById(label.getId(), null);
		assertEquals("create", byId.getName());
		assertEquals("about create", byId.getDescription());
		assertEquals(10, byId.getUserId());
		assertEquals("pw-create", byId.getPassword());
		// No type was set, so the stored label reads back as DEFAULT.
		assertEquals(Label.labelType.DEFAULT, byId.getType());
		assertEquals(label.getSharedUsers(), byId.getSharedUsers());
		assertEquals(label.getMedias(), byId.getMedias());

		assertEquals(Collections.singletonList(label.getMedias().get(0)), service.getLabelById(label.getId(), MAPS).getMedias());
		Label byName = service.getLabelByName(10, "create");
		assertEquals(label.getId(), byName.getId());
		assertEquals(label.getMedias(), byName.getMedias());

		assertNull(service.getLabelById(99999, null));
		// Lookup by name is scoped to the owner, so the viewer's id 11 does not find the label.
		assertNull(service.getLabelByName(11, "create"));
	}

	@Test
	public void findsOnlyLabelsTheUserOwnsOrShares() throws Exception {
		Label label = createLabel(20, 21, 22, "find");
		LunaCollectionId maps = new LunaCollectionId(MAPS);

		// Media queries match the media id and record queries the record id, so swapping them
		// finds nothing; an unrelated user or the wrong collection also finds nothing.
		assertTrue(has(service.getLabelsByMedia(21, maps, "m1-find"), label));
		assertTrue(has(service.getLabelsByRecord(20, maps, "r1-find"), label));
		assertFalse(has(service.getLabelsByRecord(20, maps, "m1-find"), label));
		assertFalse(has(service.getLabelsByMedia(20, maps, "r1-find"), label));
		assertFalse(has(service.getLabelsByMedia(23, maps, "m1-find"), label));
		assertFalse(has(service.getLabelsByMedia(20, new LunaCollectionId(PHOTOS), "m1-find"), label));

		List<Label.LabelMedia> medias = Arrays.asList(Label.constructLabelMedia(MAPS, "r1-find", "m1-find"));
		// Returns matching label ids as strings; the editor has access, while user 23 gets an
		// empty list.
		assertEquals(Collections.singletonList(String.valueOf(label.getId())), service.getLabelsByMediaList(22, medias));
		assertTrue(service.getLabelsByMediaList(23, medias).isEmpty());

		// getLabelsByUser lists only labels the user owns, while getLabelsForUser also includes
		// labels shared with the user.
		assertTrue(has(service.getLabelsByUser(20, Label.labelType.DEFAULT), label));
		assertFalse(has(service.getLabelsByUser(21, Label.labelType.DEFAULT), label));
		assertFalse(has(service.getLabelsByUser(20, Label.labelType.PROJECT), label));

		assertTrue(has(service.getLabelsForUser(21), label));
		assertFalse(has(service.getLabelsForUser(23), label));

		assertTrue(has(service.getLabelsByType(21, Label.labelType.DEFAULT), label));
		assertFalse(has(service.getLabelsByType(21, Label.labelType.SYSTEM), label));
		// With the EDIT filter the owner and the editor qualify, but the viewer with only VIEW
		// does not.
		assertTrue(has(service.getLabelsByType(20, Label.labelType.DEFAULT, Label.PERMISSION.EDIT), label));
		assertTrue(has(service.getLabelsByType(22, Label.labelType.DEFAULT, Label.PERMISSION.EDIT), label));
		assertFalse(has(service.getLabelsByType(21, Label.labelType.DEFAULT, Label.PERMISSION.EDIT), label));

		List<String> ids = Collections.singletonList(String.valueOf(label.getId()));
		// An empty collection string returns all medias just as null does, a collection id filters
		// them, and a user without access gets an empty list.
		assertEquals(label.getMedias(), service.getMediasByLabelIds(ids, "21", ""));
		assertEquals(Collections.singletonList(label.getMedias().get(1)), service.getMediasByLabelIds(ids, "20", PHOTOS));
		assertTrue(service.getMediasByLabelIds(ids, "23", null).isEmpty());
		// An empty id list yields null rather than an empty list.
		assertNull(service.getMediasByLabelIds(Collections.<String>emptyList(), "20", null));
	}

	@Test
	public void listsEachLabeledMediaOfACollectionOnce() throws Exception {
		// Two labels with different owners both hold media m, which is listed only once, so the
		// result equals the second label's medias, m then n.
		String collection = "ACME~labeled~103";
		Label first = new Label(0, "first", null, 30);
		first.addMediaId(collection, "r", "m");
		Label second = new Label(0, "second", null, 31);
		second.addMediaId(collection, "r", "m");
		second.addMediaId(collection, "r", "n");
		service.createLabel(first);
		service.createLabel(second);
		assertEquals(second.getMedias(), service.getAllLabeledMedias(collection));
	}

	@Test
	public void changesAndDeletesLabels() throws Exception {
		Label label = createLabel(40, 41, 42, "change");
		int id = label.getId();
		label.setName("changed");
		label.setType(Label.labelType.PROJECT);
		assertTrue(service.updateLabel(label));
		Label read = service.getLabelById(id, null);
		assertEquals("changed", read.getName());
		assertEquals(Label.labelType.PROJECT, read.getType());
		label.setUserId(41);
		// With the user id changed to 41, who does not own the label, the update returns false.
		assertFalse(service.updateLabel(label));

		Map<String, BitSet> added = new HashMap<String, BitSet>();
		added.put("43", bits(Label.PERMISSION.EDIT));
		// true adds the user to the existing two, giving three; false replaces the whole set with
		// the given map.
		assertTrue(service.updateLabelUser(id, added, true));
		assertEquals(3, service.getLabelById(id, null).getSharedUsers().size());
		assertTrue(service.updateLabelUser(id, added, false));
		assertEquals(added, service.getLabelById(id, null).getSharedUsers());

		Label.LabelMedia third = Label.constructLabelMedia(MAPS, null, "m3");
		service.updateLabelMedia(id, Collections.singletonList(third), true);
		// Adding the same media a second time stores no duplicate, as the exact list checked below
		// shows.
		service.updateLabelMedia(id, Collections.singletonList(third), true);
		assertTrue(service.getLabelById(id, null).getMedias().contains(third));
		// false removes the listed media, leaving m2 and the added media in that order.
		service.updateLabelMedia(id, Collections.singletonList(label.getMedias().get(0)), false);
		assertEquals(Arrays.asList(label.getMedias().get(1), third), service.getLabelById(id, null).getMedias());

		Label other = createLabel(44, 45, 46, "other");
		service.updateLabelMedia(other.getId(), Collections.singletonList(third), true);
		// Removal matches collection, record (null here) and media id, and it applies to every
		// label holding that media, across owners.
		assertTrue(service.removeFromLabel(MAPS, null, "m3"));
		assertFalse(service.getLabelById(id, null).getMedias().contains(third));
		assertFalse(service.getLabelById(other.getId(), null).getMedias().contains(third));

		// Deleting a label also removes its user and media rows but leaves other labels untouched.
		assertTrue(service.deleteLabelById(id));
		assertNull(service.getLabelById(id, null));
		assertEquals("0", TestDatabase.query("SELECT COUNT(*) FROM label_user WHERE labelId = ?", id));
		assertEquals("0", TestDatabase.query("SELECT COUNT(*) FROM label_media WHERE labelId = ?", id));
		assertNotNull(service.getLabelById(other.getId(), null));
	}
}
