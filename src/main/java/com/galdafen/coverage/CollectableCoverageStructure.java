package com.galdafen.coverage;

/**
 * Extended version of CoverageStructure which can be dynamically filled out with elements via
 * addElement() call(s).
 */
public class CollectableCoverageStructure extends CoverageStructure {
    public CollectableCoverageStructure(String targetAspect, String name) {
        // The root starts with no children; elements are added later through addElement, one chain
        // at a time.
        super(targetAspect, name, CoverageElement.EMPTY);
    }

    /**
     * Add specified element chain to the structure if corresponding elements not exist. Elements not marked as
     * isForcedLeaf (default)
     */
    public CoverageElement addElement(String... elementChain) {
        return addElement(false, elementChain);
    }

    /**
     * Add specified element chain to the structure if corresponding elements not exist.
     * @param forceLeaf if true, 'isForcedLeaf' mark is set on the last element of the chain
     */
    public CoverageElement addElement(boolean forceLeaf, String... elementChain) {
        // The root is created lazily, so a chain added before any other use still has a node to
        // hang under.
        if (rootElement == null)
            createRoot();
        CoverageElement curElem = rootElement;
        // Existing nodes are reused by name, so adding ("a","b") and then ("a","c") gives one "a"
        // with two children. An empty chain returns the root itself.
        for (int idx  = 0; idx < elementChain.length; idx++) {
            String name = elementChain[idx];
            CoverageElement nextElem = curElem.findChild(name);
            if (nextElem == null) {
                nextElem = new CoverageElement(name);
                curElem.addChildInternal(nextElem);
            }
            curElem = nextElem;
        }
        // The flag is OR-ed, so a later call with forceLeaf false never clears a mark set earlier.
        curElem.isForcedLeaf |= forceLeaf;
        return curElem;
    }
}
