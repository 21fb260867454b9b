package com.galdafen.coverage;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Tree node of a coverage structure. Children are indexed by name; a forced leaf with children additionally
 * gets a dummy leaf child.
 */
public final class CoverageElement {
    /**
     * Empty CoverageElement[] static array
     */
    static final CoverageElement[] EMPTY = new CoverageElement[0];

    /**
     * Non-null once bound to a structure; bound elements cannot be renamed or given children
     * through the public methods.
     */
    CoverageStructure cs;
    CoverageElement parent;
    String name;
    LinkedHashMap<String, CoverageElement> subElements;
    boolean isForcedLeaf;
    /**
     * Created on demand by getDummyLeaf; it is bound to this element but is not stored in
     * subElements.
     */
    CoverageElement dummyLeaf;

    /**
     * Empty element constructor
     */
    CoverageElement() {}

    CoverageElement(CoverageStructure cs) {
        this.cs = cs;
    }

    /**
     * Constructs leaf coverage element with specified name
     * @param name coverage element name
     */
    public CoverageElement(String name) {
        this(name, false);
    }

    /**
     * Constructs coverage element with specified name and leaf option.
     * @param name coverage element name
     * @param isForcedLeaf if set and element has children, a dummy leaf is added to getExtendedChildren
     */
    public CoverageElement(String name, boolean isForcedLeaf) {
        this.name = name;
        this.isForcedLeaf = isForcedLeaf;
    }

    /**
     * Constructs coverage element with specified name, children.
     * @param name coverage element name
     * @param subElements coverage subitems
     */
    public CoverageElement(String name, CoverageElement ... subElements) {
        this(name, false, subElements);
    }

    /**
     * Constructs coverage element with specified name, leaf option and children.
     * @param name coverage element name
     * @param isForcedLeaf if set and element has children, a dummy leaf is added to getExtendedChildren
     * @param subElements coverage subitems
     */
    public CoverageElement(String name, boolean isForcedLeaf, CoverageElement ... subElements) {
        this.name = name;
        this.isForcedLeaf = isForcedLeaf;
        setChildren(subElements);
    }

    /**
     * Constructs coverage element with specified name, leaf option and children.
     * @param name coverage element name
     * @param isForcedLeaf if set and element has children, a dummy leaf is added to getExtendedChildren
     * @param subElements coverage subitems
     */
    public CoverageElement(String name, boolean isForcedLeaf, Collection<CoverageElement> subElements) {
        this.name = name;
        this.isForcedLeaf = isForcedLeaf;
        setChildren(subElements);
    }

    // Binds this element and its subtree to the given structure
    void setStructure(CoverageStructure cs) {
        this.cs = cs;
        // Process subtree
        for (CoverageElement elem : getChildren())
            elem.setStructure(cs);
        if (dummyLeaf != null)
            dummyLeaf.setStructure(cs);
    }

    /**
     * Returns the structure this element belongs to
     */
    public CoverageStructure getStructure() {
        return cs;
    }

    void setParent(CoverageElement parent) {
        this.parent = parent;
    }

    /**
     * Returns the parent element, or null if the parent is the structure root
     */
    public CoverageElement getParent() {
        // Children of the root report no parent, so paths and names start below the root.
        if (cs != null && parent == cs.getRoot())
            return null;
        return parent;
    }

    /**
     * Returns the parent element, including the structure root
     */
    public CoverageElement getRawParent() {
        return parent;
    }

    /**
     * Returns the name of this element
     */
    public String getName() {
        return name;
    }

    /**
     * Sets name of this coverage element
     *
     * @param name new element name
     * @throws IllegalStateException if this element is bound
     */
    public void setName(String name) throws IllegalStateException {
        if (cs != null)
            throw new IllegalStateException("Cannot rename bound element");
        this.name = name;
    }

    /**
     * Checks if element has sub-items other than dummy leaf
     */
    public boolean hasChildren() {
        // Only counts subElements, so the dummy leaf does not make an element have children.
        return subElements != null && subElements.size() > 0;
    }

    /**
     * Returns isForcedLeaf value.
     */
    public boolean isForcedLeaf() {
        return isForcedLeaf;
    }

    /**
     * Returns true, if element is a forced leaf or has no subelements
     */
    public boolean isLeaf() {
        return isForcedLeaf || !hasChildren();
    }

    /**
     * Returns children coverage points
     *
     * @return the coverage children, if any (empty array if no children defined)
     */
    public CoverageElement[] getChildren() {
        if (subElements == null || subElements.isEmpty()) {
            return CoverageElement.EMPTY;
        }
        // Returns a fresh array in insertion order; changing it does not change the tree.
        return subElements.values().toArray(new CoverageElement[subElements.size()]);
    }

    /**
     * Returns children coverage points, preceded by dummy leaf if there is one
     *
     * @return the coverage children, if any (empty array if no children defined)
     */
    public CoverageElement[] getExtendedChildren() {
        CoverageElement[] children = getChildren();
        CoverageElement dl = getDummyLeaf();
        if (dl == null)
            return children;
        // The dummy leaf always comes first, before the real children in insertion order.
        CoverageElement[] r = new CoverageElement[children.length + 1];
        System.arraycopy(children, 0, r, 1, children.length);
        r[0] = dl;
        return r;
    }

    /**
     * Returns dummy leaf, if isForcedLeaf==true and CE have at least one child
     * @return existing or newly generated dummy leaf, null if no such leaf exists or can be generated
     */
    public CoverageElement getDummyLeaf() {
        if (dummyLeaf != null)
            return dummyLeaf;
        // Check if need to create
        if (isForcedLeaf && hasChildren()) {
            // A null name is used so the dummy cannot collide with any named child, which also
            // keeps it out of findChild results.
            dummyLeaf = new CoverageElement((String) null);
            bindChild(dummyLeaf);
            return dummyLeaf;
        }
        return null;
    }

    /**
     * Finds single child with given name. Named child lookup work faster then via getChildren() search,
     * as element names are indexed.
     *
     * @param name child name to return
     * @return child element, if any, else null
     */
    public CoverageElement findChild(String name) {
        if (subElements == null)
            return null;
        return subElements.get(name);
    }

    //
    // Structure tree
    //

    void setChildren(Collection<CoverageElement> elements) {
        subElements = new LinkedHashMap<>(elements.size());
        for (CoverageElement elem : elements)
            addChildInternal(elem);
    }

    /**
     * Replaces the children map with the given elements.
     */
    void setChildren(CoverageElement[] elements) {
        subElements = new LinkedHashMap<>(elements.length);
        for (int i = 0; i < elements.length; i++) {
            addChildInternal(elements[i]);
        }
    }

    /**
     * Adds child to coverage items.
     *
     * @param child coverage item
     * @throws IllegalStateException if this element is bound
     * @throws IllegalArgumentException if child is already bound or its name is already used
     */
    public void addChild(CoverageElement child) throws IllegalStateException, IllegalArgumentException {
        if (cs != null)
            throw new IllegalStateException("Cannot add child to bound element");
        addChildInternal(child);
    }    
    
    /**
     * Adds child to coverage items.
     * @param child coverage item
     * @throws IllegalArgumentException if child is already bound or its name is already used
     */
    void addChildInternal(CoverageElement child) throws IllegalArgumentException {
        // An element may belong to only one parent, so a bound or parented child is refused
        // instead of moved.
        if (child.cs != null || child.parent != null)
            throw new IllegalArgumentException("Cannot add already bound element");

        // Add
        if (subElements == null) {
            subElements = new LinkedHashMap<>();
        }
        // Names key the child map, so a duplicate name is refused rather than replacing the
        // existing child.
        if (subElements.containsKey(child.name))
            throw new IllegalArgumentException("Child with specified name already exists");
        subElements.put(child.name, child);
        bindChild(child);
    }

    // Binds child to this element's structure and makes this element its parent
    void bindChild(CoverageElement child) {
        // Passes this element's structure, possibly null, down the child's whole subtree; the
        // structure is set before the parent.
        child.setStructure(cs);
        // Set parent
        child.setParent(this);
    }

    void unbindChild(CoverageElement child) {    
        child.setStructure(null);
        child.setParent(null);
    }

    void removeChild(CoverageElement child) {
        if (child == dummyLeaf)
            throw new IllegalArgumentException("Dummy leaf cannot be removed");
        // The child is looked up by its name, so the element actually stored under that name is
        // the one removed.
        subElements.remove(child.name);      
        unbindChild(child);
    }
    
    void removeChild(String childName) {
        // A name that is not present yields null, which is then passed to unbindChild.
        CoverageElement child = subElements.remove(childName);
        unbindChild(child);
    }    

    /**
     * Returns an array of coverage elements leading from root to this item.
     */
    public CoverageElement[] getPath() {
        LinkedList<CoverageElement> r = new LinkedList<>();
        CoverageElement ce = this;
        // Walks up with getParent, so the structure root itself is left out of the returned path
        // of a bound element.
        do {
            r.add(0, ce);
            ce = ce.getParent();
        } while (ce != null);
        return r.toArray(new CoverageElement[r.size()]);
    }
    
    /**
     * Returns an array of coverage element names leading from root to this item.
     */
    public String[] getNamePath() {
        CoverageElement[] path = getPath();
        String[] r = new String[path.length];
        for (int i = 0; i < path.length; i++)
            r[i] = path[i].name;
        return r;
    }

    /**
     * Returns an unbound clone of complete subtree under this node
     */
    public CoverageElement deepClone() {
        // Clone subtree
        CoverageElement ce = new CoverageElement(name, isForcedLeaf);
        // The copy has no structure, and its parent is left unset, so it can be added elsewhere;
        // the dummy leaf is not copied and is regenerated on demand.
        if (hasChildren()) {
            ce.subElements = new LinkedHashMap<>(subElements.size());
            for (CoverageElement myChild : subElements.values()) {
                CoverageElement newChild = myChild.deepClone();
                newChild.setParent(ce);
                ce.subElements.put(newChild.name, newChild);
            }
        }
        return ce;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        CoverageElement[] path = getPath();
        for (int i = 0; i < path.length; i++) {
            if (i > 0)
                sb.append('/');
            // A dummy leaf has a null name and appears as "null" in this output.
            sb.append(path[i].name);
        }
        return sb.toString();
    }
}
