/*
 * Exercises the annotation-driven coverage model. Classes and enums marked @Coverage become
 * CoverageStructure trees. CoverageBase subclasses become values that can be enumerated, counted,
 * built from paths and compared. PRODUCT nests fields, so each value of the first field holds
 * every combination of the later ones. UNION offers one field at a time as siblings. The nested
 * types are fixtures, several of them only there to be refused.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class CoverageProcessorTest {
	/**
	 * GREEN's name attribute renames its element to "green", while RED keeps its constant's name.
	 */
	@Coverage public enum Color { RED, @Coverage(name = "green") GREEN }
	/**
	 * With no constants this enum has no values, and EmptyUse, which uses it, is refused.
	 */
	@Coverage public enum Empty { }

	/**
	 * SubPaint inherits the aspect "ui" but replaces the name with "Sub".
	 */
	@Coverage(comb = CoverageCombinator.PRODUCT, aspect = "ui", name = "Painting")
	public static class Paint extends CoverageBase {
		public Color color;
		/**
		 * The prefix goes before each boolean element, giving g:false and g:true.
		 */
		@Coverage(prefix = "g:") public boolean glossy;
	}

	@Coverage(comb = CoverageCombinator.UNION)
	public static class Action extends CoverageBase {
		public Paint paint;
		public Color erase;
	}

	@Coverage(comb = CoverageCombinator.PRODUCT)
	public static class Flat extends CoverageBase {
		/**
		 * flatten merges Paint's two levels into one, with names like "RED, g:false".
		 */
		@Coverage(flatten = true) public Paint paint;
		public boolean quick;
	}

	@Coverage(name = "Sub")
	public static class SubPaint extends Paint { }

	/**
	 * The String field lets toCEPath pass any text through; checkClass(c, true) and enumerator
	 * refuse this class.
	 */
	@Coverage(comb = CoverageCombinator.UNION)
	public static class Labelled extends CoverageBase { public String label; public Color color; }

	/**
	 * Loop through Foreign are each expected to fail checkClass: a field of its own type, a
	 * boolean in a UNION, an abstract class, an enum without constants, and an Integer field.
	 */
	@Coverage(comb = CoverageCombinator.PRODUCT)
	public static class Loop { public Loop next; }

	@Coverage(comb = CoverageCombinator.UNION)
	public static class UnionFlag { public boolean flag; }

	@Coverage(comb = CoverageCombinator.PRODUCT)
	public static abstract class Abstract { public Color color; }

	@Coverage(comb = CoverageCombinator.PRODUCT)
	public static class EmptyUse { public Empty empty; }

	@Coverage(comb = CoverageCombinator.PRODUCT)
	public static class Foreign { public Integer number; }

	/** name(children...) of each child of e */
	static String tree(CoverageElement e) {
		StringBuilder sb = new StringBuilder();
		for (CoverageElement c : e.getChildren()) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(c.getName());
			if (c.hasChildren()) sb.append('(').append(tree(c)).append(')');
		}
		return sb.toString();
	}

	private static List<String> dotPaths(Class<? extends CoverageBase> c) {
		List<String> r = new ArrayList<String>();
		// Keeps the order in which enumerator yields values.
		for (CoverageBase v : CoverageProcessor.enumerator(c)) r.add(v.getDotPath());
		return r;
	}

	@Test
	public void buildsStructuresFromAnnotatedClasses() {
		CoverageStructure paint = CoverageProcessor.toStructure(Paint.class);
		assertEquals("RED(g:false g:true) green(g:false g:true)", tree(paint.getRoot()));
		assertEquals("paint(RED(g:false g:true) green(g:false g:true)) erase(RED green)",
				tree(CoverageProcessor.toStructure(Action.class).getRoot()));
		// Each of Paint's four flattened pairs holds quick's false and true, so there are 4 × 2 =
		// 8 leaves, the same as countValues(Flat.class).
		assertEquals("RED, g:false(false true) RED, g:true(false true) green, g:false(false true) green, g:true(false true)",
				tree(CoverageProcessor.toStructure(Flat.class).getRoot()));
		// Structures are cached per class, so asking again returns the same instance.
		assertSame(paint, CoverageProcessor.toStructure(Paint.class));
		assertEquals("ui", paint.getTargetAspect());
		assertEquals("Painting", paint.getName());
		assertEquals("ui", CoverageProcessor.getTargetAspect(SubPaint.class));
		assertEquals("Sub", CoverageProcessor.getStructName(SubPaint.class));
		assertEquals("Action", CoverageProcessor.getStructName(Action.class));
		assertEquals("", CoverageProcessor.getTargetAspect(Action.class));

		assertEquals("paint/green/g:true", CoverageProcessor.findElement(Action.class, "paint.GREEN.true").toString());
		// Code names map to element names: the first two parts, GREEN and true, merge into the
		// flattened "green, g:true".
		assertArrayEquals(new String[] { "green, g:true", "false" },
				CoverageProcessor.toCEPath(Flat.class, new String[] { "GREEN", "true", "false" }));
		assertArrayEquals(new String[] { "label", "any text" },
				CoverageProcessor.toCEPath(Labelled.class, new String[] { "label", "any text" }));
		// A path may stop above the leaves.
		assertArrayEquals(new String[] { "paint" }, CoverageProcessor.toCEPath(Action.class, new String[] { "paint" }));
	}

	@Test
	public void anInvalidPathFindsNothing() {
		// An unknown constant, a path running past a leaf and an unknown field all give null.
		for (String path : new String[] { "paint.BLUE", "paint.RED.true.more", "brush" }) {
			assertNull(path, CoverageProcessor.findElement(Action.class, path));
		}
		assertNull(CoverageProcessor.findElement(new CoverageStructure("a", "s", new CoverageElement("x")), "x"));
		try {
			// toCEPath throws on a path past a leaf, where findElement returns null.
			CoverageProcessor.toCEPath(Action.class, new String[] { "erase", "RED", "more" });
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void enumeratesCountsAndBuildsValues() {
		// Action gives 4 paint values plus 2 erase values, 6 in all; Flat gives 2 × 2 × 2 = 8;
		// CoverageBase, with no fields, counts one value.
		assertEquals(6, CoverageProcessor.countValues(Action.class));
		assertEquals(8, CoverageProcessor.countValues(Flat.class));
		assertEquals(1, CoverageProcessor.countValues(CoverageBase.class));
		// Union fields come in declaration order, and within paint the last field varies fastest.
		assertEquals(java.util.Arrays.asList("paint.RED.false", "paint.RED.true", "paint.GREEN.false", "paint.GREEN.true",
				"erase.RED", "erase.GREEN"), dotPaths(Action.class));
		Iterator<Color> colors = CoverageProcessor.valueIterator(Color.class);
		assertSame(Color.RED, colors.next());
		assertSame(Color.GREEN, colors.next());
		assertFalse(colors.hasNext());

		Paint paint = CoverageBase.create(Paint.class, Color.GREEN, true);
		assertArrayEquals(new String[] { "GREEN", "true" }, paint.getCodePath());
		assertArrayEquals(new String[] { "green", "g:true" }, paint.getCEPath());
		assertEquals("green/g:true", paint.getElement().toString());
		assertEquals("ui", paint.getTargetAspect());
		// increment works like an odometer, last field first: RED.false, RED.true, GREEN.false,
		// GREEN.true; at the last value it returns false.
		Paint first = CoverageBase.createInit(Paint.class);
		assertEquals("RED.false", first.getDotPath());
		assertTrue(first.increment());
		assertEquals("RED.true", first.getDotPath());
		assertTrue(first.increment());
		assertEquals(paint.getDotPath().replace("true", "false"), first.getDotPath());
		assertTrue(first.increment());
		assertEquals(paint, first);
		assertEquals(paint.hashCode(), first.hashCode());
		assertFalse(first.increment());

		assertEquals("erase.GREEN", CoverageBase.create(Action.class, Collections.<String, Object>singletonMap("erase", Color.GREEN)).getDotPath());
		// The boolean array picks the second field, erase, which starts at its first value, RED.
		assertEquals("erase.RED", CoverageBase.create(Action.class, new boolean[] { false, true }).getDotPath());
		// Naming the field fills paint with its first value.
		Action action = CoverageBase.create(Action.class, "paint");
		assertEquals("paint.RED.false", action.getDotPath());
		Action copy = (Action) action.clone();
		assertEquals(action, copy);
		// clone copies the nested Paint instead of sharing it.
		assertNotSame(action.paint, copy.paint);
		assertFalse(action.equals(CoverageBase.create(Action.class, "erase")));
	}

	private static void assertRefused(Runnable r) {
		try {
			r.run();
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void refusesValuesThatDoNotFitTheClass() {
		// One value for a two-field class, boolean arrays selecting the wrong number of fields,
		// unknown or missing field names, a null value and a SubPaint where a Paint is declared
		// are all refused, and so are dot paths of values with unset fields.
		assertRefused(() -> CoverageBase.create(Paint.class, Color.RED));
		assertRefused(() -> CoverageBase.create(Paint.class, new boolean[] { true, false }));
		assertRefused(() -> CoverageBase.create(Action.class, new boolean[] { false, false }));
		assertRefused(() -> CoverageBase.create(Action.class, "brush"));
		assertRefused(() -> CoverageBase.create(Action.class, Collections.<String, Object>emptyMap()));
		assertRefused(() -> CoverageBase.create(Action.class, Collections.<String, Object>singletonMap("brush", Color.RED)));
		assertRefused(() -> CoverageBase.create(Action.class, Collections.<String, Object>singletonMap("erase", null)));
		assertRefused(() -> CoverageBase.create(Action.class, Collections.<String, Object>singletonMap("paint", new SubPaint())));
		assertRefused(() -> new Action().getDotPath());
		assertRefused(() -> new Paint().getDotPath());
	}

	@Test
	public void checksCoverageClasses() {
		// Labelled passes when the second argument is false.
		CoverageProcessor.checkClass(Labelled.class, false);
		for (Class<?> c : new Class<?>[] { Loop.class, UnionFlag.class, Abstract.class, EmptyUse.class,
				Foreign.class, String.class }) {
			assertRefused(() -> CoverageProcessor.checkClass(c, false));
		}
		assertRefused(() -> CoverageProcessor.checkClass(Labelled.class, true));
		assertRefused(() -> CoverageProcessor.enumerator(Labelled.class));
	}
}
