/*
 * Holds one node of a tree: a display name, an item type that defaults to Undefined, and its
 * children; addChild links both ways by also setting the child's parent, and toString returns the
 * name, which is what a viewer shows.
 */
package mqx.perftool.model;

import java.util.ArrayList;

/**
 * A node of the performance data tree; its type tells which items of the data file it holds.
 */
public class TreeObject {

	private String name;
	private MqxPerformanceDataReader.ItemTypes type;
	private TreeObject parent;
	private ArrayList<TreeObject> children = new ArrayList<TreeObject>();

	public TreeObject(String name) {
		this(name, MqxPerformanceDataReader.ItemTypes.Undefined);
	}

	public TreeObject(String name, MqxPerformanceDataReader.ItemTypes type) {
		this.name = name;
		this.type = type;
	}

	public void addChild(TreeObject child) {
		children.add(child);
		// Sets the back link that getParent returns; adding the same child under a second node
		// repoints it there while the first list still holds it.
		child.parent = this;
	}

	public TreeObject getParent() {
		return parent;
	}

	public boolean hasChildren() {
		return children.size() > 0;
	}

	public TreeObject[] getChildren() {
		// Returns a fresh array each call, so a caller cannot change the child list through it.
		return children.toArray(new TreeObject[children.size()]);
	}

	public MqxPerformanceDataReader.ItemTypes getType() {
		return type;
	}

	public String toString() {
		return name;
	}
}
