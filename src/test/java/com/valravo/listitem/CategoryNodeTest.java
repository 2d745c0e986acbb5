/*
 * Checks the CategoryNode tree on a six-node tree that setUp rebuilds before every test. The tests
 * cover whole-tree copies that keep ids but change independently, and lookups down and up the
 * tree. They also cover indentation and the node index, children kept unique by id, subtree copies
 * with fresh ids, and a write/read round trip through ListItemTest.roundTrip.
 */
package com.valravo.listitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The category tree: copies, searches, indents, edits and storage.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryNodeTest {
	/**
	 * Root holds the whole tree; the other fixture nodes are kept so the tests can compare copies
	 * and results against them.
	 */
	private CategoryNode root;
	private CategoryNode food;
	private CategoryNode household;
	private CategoryNode bakery;


	/** Root with Food (Bakery, Butcher) and Household (Drugstore). */
	@Before
	public void setUp() {
		// The root has no parent, and getOrAddChild returns the new node so children can be added
		// below it.
		root = new CategoryNode(null, new NodeData("All"));
		food = root.getOrAddChild(new NodeData("Food"));
		household = root.getOrAddChild(new NodeData("Household"));
		bakery = food.getOrAddChild(new NodeData("Bakery"));
		food.getOrAddChild(new NodeData("Butcher"));
		household.getOrAddChild(new NodeData("Drugstore"));
		// Bakery gets a colour so the copy and storage tests can check that it is kept.
		bakery.getData().setColor(Color.BLUE);
	}

	@Test
	public void copiedTreeKeepsIdsButChangesApart() {
		// Called on Food, which is not the root, copyTree is expected to give null.
		assertNull(food.copyTree());
		CategoryNode copy = root.copyTree();
		CategoryNode copyFood = copy.getChildren()[0];
		CategoryNode copyBakery = copyFood.getChildren()[0];
		assertEquals(bakery.getData(), copyBakery.getData());
		assertEquals(Color.BLUE, copyBakery.getData().getColor());
		assertSame(copyFood, copyBakery.getParent());
		// toString lists the path below the root, each name after a dash; the root's own name
		// "All" is left out.
		assertEquals("— Food — Bakery", copyBakery.toString());
		// The rename, the new child and the removal all happen in the copy; the three assertions
		// below show the original tree unchanged.
		copyBakery.renameItem("Baker");
		copyFood.getOrAddChild(new NodeData("Market"));
		copy.removeChild(copy.getChildren()[1]);
		assertEquals("Bakery", bakery.getData().toString());
		assertEquals(2, food.getChildren().length);
		assertEquals(2, root.getChildren().length);
	}

	@Test
	public void containsCategoryLooksDownAndOnlyWithParentsUp() {
		NodeData drugstore = household.getChildren()[0].getData();
		// With false only the node and its descendants are searched: the root finds Drugstore,
		// Food does not, and Bakery does not find its parent Food.
		assertTrue(root.containsCategory(drugstore, false));
		assertTrue(food.containsCategory(bakery.getData(), false));
		assertFalse(food.containsCategory(drugstore, false));
		assertFalse(bakery.containsCategory(food.getData(), false));
		// With true the ancestors count too: Bakery finds Food and the root, but still not
		// Household.
		assertTrue(bakery.containsCategory(food.getData(), true));
		assertTrue(bakery.containsCategory(root.getData(), true));
		assertFalse(bakery.containsCategory(household.getData(), true));
	}

	@Test
	public void indentsAndIndexFollowTheDepth() {
		// Two spaces per level below the node asked: root 0, Food 2, Bakery 4; from Food, Bakery
		// is one level down, and Household outside Food's subtree gives an empty string.
		assertEquals("", root.getIndentFor(root.getData()));
		assertEquals("  ", root.getIndentFor(food.getData()));
		assertEquals("    ", root.getIndentFor(bakery.getData()));
		assertEquals("  ", food.getIndentFor(bakery.getData()));
		assertEquals("", food.getIndentFor(household.getData()));
		// A copy of Bakery's data still finds the Bakery node, so the index keys compare by
		// equality; all six nodes are in it.
		assertSame(bakery, CategoryNode.indexNodes(root).get(bakery.getData().copy()));
		assertEquals(6, CategoryNode.indexNodes(root).size());
		// With Bakery's name and id, Household still finds Bakery's data; with another name, or
		// with null and -1, it gives its own data.
		assertSame(bakery.getData(), household.findCategory("Bakery", bakery.getData().getId()));
		assertSame(household.getData(), household.findCategory("Other", bakery.getData().getId()));
		assertSame(household.getData(), household.findCategory(null, -1));
	}

	@Test
	public void childrenAreUniqueByIdAndRemovedById() {
		// Data with the node's own id is refused with null.
		assertNull(food.getOrAddChild(food.getData().copy()));
		NodeData renamed = bakery.getData().copy();
		renamed.setName("Other name");
		// Same id but another name: the existing Bakery node comes back and keeps its name.
		assertSame(bakery, food.getOrAddChild(renamed));
		assertEquals("Bakery", bakery.getData().toString());
		CategoryNode twin = new CategoryNode(null, bakery.getData().copy());
		// Food still has two children after this, so the twin with Bakery's id takes that place
		// instead of being appended.
		food.addChild(twin);
		assertSame(food, twin.getParent());
		assertEquals(2, food.getChildren().length);
		food.removeChild(twin);
		assertEquals("Butcher", food.getChildren()[0].getData().toString());
		food.removeChild(food.getChildren()[0]);
		assertFalse(food.hasChildren());
		// With Food emptied, the four nodes left are All, Food, Household and Drugstore.
		assertEquals(4, root.collectNodes(new ArrayList<>()).size());
	}

	@Test
	public void copyOfACategoryGetsNewIdsAndSuffix() {
		CategoryNode copy = food.createCopyNode(RuntimeEnvironment.getApplication());
		// createCopyNode is expected to give null on the root.
		assertNull(root.createCopyNode(RuntimeEnvironment.getApplication()));
		assertTrue(copy.toString().startsWith("— Food "));
		// The copy's label starts with Food's path and adds a suffix, and its data differs from
		// Food's because the ids are new.
		assertNotEquals(food.getData(), copy.getData());
		assertEquals(2, copy.getChildren().length);
		assertEquals("Bakery", copy.getChildren()[0].getData().toString());
		assertEquals(Color.BLUE, copy.getChildren()[0].getData().getColor());
		// The copied children keep names and colours but not ids, and the root still has two
		// children, so the copy is not attached.
		assertFalse(copy.containsCategory(bakery.getData(), false));
		assertEquals(2, root.getChildren().length);
	}

	@Test
	public void storedTreeReadsBackWithParentsAndColours() throws IOException {
		household.removeChild(household.getChildren()[0]); // an empty array reads back as no children
		// The stream constructor rebuilds the tree from what root.write wrote, parents included.
		CategoryNode read = new CategoryNode(null, ListItemTest.roundTrip(root::write));
		assertEquals(root.getData(), read.getData());
		// Household lost its only child above and reads back with null children.
		assertNull(read.getChildren()[1].getChildren());
		CategoryNode readBakery = read.getChildren()[0].getChildren()[0];
		assertEquals(bakery.getData(), readBakery.getData());
		assertEquals(Color.BLUE, readBakery.getData().getColor());
		assertEquals("— Food — Bakery", readBakery.toString());
		assertTrue(readBakery.containsCategory(root.getData(), true));
		assertEquals("Butcher", read.getChildren()[0].getChildren()[1].getData().toString());
	}
}
