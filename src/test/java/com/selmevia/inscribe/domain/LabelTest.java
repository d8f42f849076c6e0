/*
 * Checks Label's sharing rules: the owner passes every check, shared users pass only for the bits
 * set through PERMISSION indexes, and each label keeps a media only once.
 */
package com.selmevia.inscribe.domain;

import static org.junit.Assert.*;

import java.util.BitSet;

import org.junit.Test;

public class LabelTest {

	@Test
	public void ownerPassesEveryCheckAndSharedUsersGoByTheirBits() {
		Label label = new Label(1, "l", null, 5);
		label.addUser("6", Label.PERMISSION.VIEW.getIndex());
		assertTrue(label.checkPermission(5, Label.PERMISSION.EDIT));
		assertTrue(label.hasAccess(5));
		assertTrue(label.hasAccess(6));
		assertTrue(label.checkPermission(6, Label.PERMISSION.VIEW));
		// VIEW alone does not grant EDIT.
		assertFalse(label.checkPermission(6, Label.PERMISSION.EDIT));
		assertFalse(label.hasAccess(7));
		assertFalse(label.checkPermission(7, Label.PERMISSION.VIEW));

		label.enablePermission("6", (short) Label.PERMISSION.EDIT.getIndex(), true);
		assertTrue(label.checkPermission(6, Label.PERMISSION.EDIT));
		label.enablePermission("6", (short) Label.PERMISSION.EDIT.getIndex(), false);
		assertFalse(label.checkPermission(6, Label.PERMISSION.EDIT));
		assertTrue(label.checkPermission(6, Label.PERMISSION.VIEW));
		// Disabling a bit for a user who is not on the label leaves that user without access.
		label.enablePermission("7", (short) Label.PERMISSION.EDIT.getIndex(), false);
		assertFalse(label.checkPermission(7, Label.PERMISSION.EDIT));
	}

	@Test
	public void addUserIndexRules() {
		Label label = new Label(1, "l", null, 5);
		label.addUser("6", Label.PERMISSION.VIEW.getIndex());
		// A second addUser replaces the user's bits rather than adding to them.
		label.addUser("6", Label.PERMISSION.EDIT.getIndex());
		assertFalse(label.checkPermission(6, Label.PERMISSION.VIEW));
		assertTrue(label.checkPermission(6, Label.PERMISSION.EDIT));
		// With index 0, user 6 no longer has access.
		label.addUser("6", 0);
		assertFalse(label.hasAccess(6));
		label.addUser("8", new BitSet());
		// Index 4 makes user 8 the owner: getUserId turns to 8, 8 is not kept as a shared user,
		// and former owner 5 loses access.
		label.addUser("8", 4);
		assertEquals(8, label.getUserId());
		assertFalse(label.getSharedUsers().containsKey("8"));
		assertFalse(label.hasAccess(5));
	}

	@Test
	public void keepsEachMediaOnceAndRemovesByMediaId() {
		Label label = new Label(1, "l", null, 5);
		label.addMediaId("A~b~1", "r1", "m1");
		label.addMediaId("A~b~1", "r1", "m1");
		label.addMediaId("A~b~1", "r2", "m2");
		assertEquals(2, label.getMedias().size());
		// Removal matches on the media id alone.
		label.removeMediaId("m1");
		assertEquals(1, label.getMedias().size());
		assertEquals("m2", label.getMedias().get(0).getMediaId());
		// An unknown media id changes nothing.
		label.removeMediaId("none");
		assertEquals(1, label.getMedias().size());
	}
}
