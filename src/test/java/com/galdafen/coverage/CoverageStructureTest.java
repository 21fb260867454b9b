/*
 * Checks hand-built CoverageStructure and CoverageElement trees and CollectableCoverageStructure
 * trees grown from name chains. It covers tree shape, paths, lookup, dummy leaves for forced
 * leaves and deep copies. It also checks the rules that freeze an element once a structure holds
 * it.
 */
package com.galdafen.coverage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CoverageStructureTest {

	@Test
	public void holdsAHandBuiltTree() {
		// The true argument makes open a forced leaf: it keeps its children yet isLeaf() is true.
		CoverageElement open = new CoverageElement("open", true, new CoverageElement("fast"), new CoverageElement("slow"));
		CoverageStructure s = new CoverageStructure("door", "moves", open, new CoverageElement("close"));
		assertEquals("open(fast slow) close", CoverageProcessorTest.tree(s.getRoot()));
		assertEquals(2, s.getElements().length);
		CoverageElement slow = s.findElement("open", "slow");
		assertSame(s, slow.getStructure());
		assertSame(open, slow.getParent());
		// A top-level element reports no parent, though getRawParent() gives the structure's root.
		assertNull(open.getParent());
		assertSame(s.getRoot(), open.getRawParent());
		assertArrayEquals(new CoverageElement[] { open, slow }, slow.getPath());
		assertArrayEquals(new String[] { "open", "slow" }, slow.getNamePath());
		assertEquals("open/slow", slow.toString());
		// A path longer than the tree and an empty path both give null.
		assertNull(s.findElement("open", "slow", "more"));
		assertNull(s.findElement());

		assertTrue(open.isLeaf());
		CoverageElement dummy = open.getDummyLeaf();
		// Only a forced leaf with children gets a dummy leaf. It comes first in
		// getExtendedChildren(), is the same instance on each call and prints as "open/null".
		assertArrayEquals(new CoverageElement[] { dummy, s.findElement("open", "fast"), slow }, open.getExtendedChildren());
		assertSame(dummy, open.getDummyLeaf());
		assertEquals("open/null", dummy.toString());
		assertNull(slow.getDummyLeaf());
		assertNull(new CoverageElement("lone", true).getDummyLeaf());

		// The deep copy is detached: it has no structure and no parent, keeps the forced-leaf flag
		// and copies its children. The edits below therefore change only the copy and leave s as
		// it was.
		CoverageElement copy = open.deepClone();
		assertNull(copy.getStructure());
		assertNull(copy.getRawParent());
		assertTrue(copy.isForcedLeaf());
		assertNotSame(slow, copy.findChild("slow"));
		assertEquals("open/slow", copy.findChild("slow").toString());
		copy.setName("copy");
		copy.addChild(new CoverageElement("medium"));
		assertEquals("copy(fast slow medium)", CoverageProcessorTest.tree(new CoverageStructure("d", "c", copy).getRoot()));
		assertEquals("open(fast slow) close", CoverageProcessorTest.tree(s.getRoot()));
	}

	@Test
	public void boundElementsAndUsedNamesAreRefused() {
		CoverageElement slow = new CoverageElement("slow");
		CoverageElement open = new CoverageElement("open", slow);
		CoverageStructure s = new CoverageStructure("door", "moves", open);
		try {
			// Once an element belongs to a structure, renaming it or adding children throws
			// IllegalStateException.
			open.setName("shut");
			fail();
		} catch (IllegalStateException expected) {
		}
		try {
			open.addChild(new CoverageElement("fast"));
			fail();
		} catch (IllegalStateException expected) {
		}
		// Adding an element that already has a parent, or a child whose name is already taken,
		// throws IllegalArgumentException.
		for (CoverageElement[] pair : new CoverageElement[][] {
				{ new CoverageElement("other"), slow }, { new CoverageElement("x", new CoverageElement("a")), new CoverageElement("a") } }) {
			try {
				pair[0].addChild(pair[1]);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// open already belongs to s, so a second structure cannot take it.
			new CoverageStructure("door", "other", open);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// None of the refused calls changed the tree.
		assertEquals("open(slow)", CoverageProcessorTest.tree(s.getRoot()));
	}

	@Test
	public void collectsElementChains() {
		CollectableCoverageStructure s = new CollectableCoverageStructure("door", "seen");
		// addElement creates the missing elements of the chain and returns the last one; the same
		// chain again returns the existing element.
		CoverageElement fast = s.addElement("open", "fast");
		assertSame(fast, s.addElement(true, "open", "fast"));
		s.addElement("open", "slow");
		// close is marked as a forced leaf first, and the later call without the flag keeps that
		// mark.
		s.addElement(true, "close");
		s.addElement("close");
		// An empty chain returns the root.
		assertSame(s.getRoot(), s.addElement());
		assertEquals("open(fast slow) close", CoverageProcessorTest.tree(s.getRoot()));
		assertTrue(fast.isForcedLeaf());
		assertTrue(s.findElement("close").isForcedLeaf());
		assertFalse(s.findElement("open").isForcedLeaf());
		assertSame(s, fast.getStructure());
		assertEquals("door", s.getTargetAspect());
	}
}
