package com.galdafen.coverage;

import java.util.Collection;

/**
 * A structure that describes possible coverage values.
 * <p>
 * A coverage structure is defined for a <em>target aspect</em>
 * and a <em>structure name</em>. It also contains
 * <em>coverage elements</em>, forming a rooted tree. These coverage elements can be found using
 * {@link #findElement(String...)} method.
 * <p>
 * There are two basic ways to create a structure (and <em>only one of them in one structure</em>):
 * <ul>
 * <li>Calling one of the public constructors, providing all top-level coverage elements at once;
 * <li>calling a protected constructor from a subclass, then
 * calling either {@link #setElements(Collection)} or {@link #setElements(CoverageElement[])} with
 * custom elements.
 * </ul>
 *
 * @see CoverageElement
 */
public class CoverageStructure {
	/** Target aspect name. */
	String targetAspect;
	/** This structure name. */
	String name;
	/** Root element of this structure. */
	CoverageElement rootElement;
	
	/**
	 * Create this structure with specified target {@code aspect},
	 * structure {@code name} and top-level {@code elems}.
	 * 
	 * @param targetAspect target aspect name.
	 * @param name this structure name.
	 * @param elems child elements of structure root.
	 */
	public CoverageStructure(String targetAspect, String name, CoverageElement... elems) {
		this.targetAspect = targetAspect;
		this.name = name;
		// The root is created here, so subclasses cannot set elements again afterwards.
		setElements(elems);
	}

	/**
	 * Create this structure with specified target {@code aspect},
	 * structure {@code name} and top level {@code elems}.
	 * 
	 * @param targetAspect target aspect name.
	 * @param name this structure name.
	 * @param elems collection of top-level coverage elements.
	 */
	public CoverageStructure(String targetAspect, String name, Collection<CoverageElement> elems) {
		this.targetAspect = targetAspect;
		this.name = name;
		setElements(elems);
	}

	/**
	 * Create empty structure with specified target {@code aspect} and {@code name}.
	 * The newly created instance does not have any top-level coverage elements;
	 * either {@link #createRoot()}, {@link #setElements(Collection)}
	 * or {@link #setElements(CoverageElement[])} should be called to set them.
	 * @param targetAspect target aspect name.
	 * @param name this structure name.
	 */
	protected CoverageStructure(String targetAspect, String name) {
		this.targetAspect = targetAspect;
		this.name = name;
	}

	/** Create empty structure with no aspect and name set. */
	protected CoverageStructure() {

	}

	/** Get target aspect name. */
	public String getTargetAspect() { return targetAspect; }

	/**
	 * Set target aspect name.
	 * <p>
	 * <em>The change should be called only if the structure is created
	 * using {@link #CoverageStructure()}, do not change target aspect otherwise.</em>
	 */
	protected void setTargetAspect(String targetAspect) {
		this.targetAspect = targetAspect;
	}

	/** Get structure name. */
	public String getName() { return name; }

	/**
	 * Set structure name.
	 * <p>
	 * <em>The change should be called only if the structure is created
	 * using {@link #CoverageStructure()}, do not change structure name otherwise.</em>
	 */
	protected void setName(String name) { this.name = name; }

	/**
	 * Set top-level elements of this structure.
	 * 
	 * @param elems elements to set.
	 * 
	 * @throws IllegalStateException if elements are already set.
	 */
	protected void setElements(Collection<CoverageElement> elems) throws IllegalStateException {
		// Fails with IllegalStateException when a root already exists, including one made by a
		// public constructor.
		createRoot().setChildren(elems);
	}

	/**
	 * Set top-level elements of this structure.
	 * 
	 * @param elems elements to set.
	 * 
	 * @throws IllegalStateException if elements are already set.
	 */
	protected void setElements(CoverageElement[] elems) throws IllegalStateException {
		createRoot().setChildren(elems);
	}

	/** Add unbound child to element bound to this structure. */
	protected void addElement(CoverageElement to, CoverageElement child)
			throws IllegalArgumentException {
		// The target must belong to this structure, and the child must have neither an owning
		// structure nor a parent.
		if(to.cs == this) {
			if(child.cs != null || child.parent != null)
				throw new IllegalArgumentException("Can add only unbound child to element of this structure");
			to.addChildInternal(child);
		} else
			throw new IllegalArgumentException("Can add only unbound child to element of this structure");
	}

	/** Remove non-root element of this structure from its parent. */
	protected void removeElement(CoverageElement ce) throws IllegalArgumentException {
		// The root has no parent to remove it from, so it is rejected.
		if(ce.cs != this || ce == rootElement) 
			throw new IllegalArgumentException("Can remove only non-root element of this structure");
		ce.parent.removeChild(ce);
	}

	/**
	 * Get this structure's root element.
	 * @return root of structure tree.
	 */
	public final CoverageElement getRoot() { return rootElement; }

	/** Create top-level coverage element for structure.
	 * This method can be called only once per structure.
	 * 
	 * @return top-level element of coverage structure.
	 * 
	 * @throws IllegalStateException if elements has been set
	 */
	protected final CoverageElement createRoot() throws IllegalStateException {
		// The root is created only once, so a second call to setElements or createRoot fails here.
		if(rootElement != null) throw new IllegalStateException("Elements already set");
		// The root is bound to this structure, and addElement and removeElement check that
		// binding.
		return rootElement = new CoverageElement(this);
	}

	/**
	 * Get an array of top-level elements of this structure.
	 * <em>The results of this method must not be changed in any way.</em>
	 * 
	 * @return elements array (do not change it). Cannot be {@code null}.
	 * If elements are not set, returns CoverageElement.EMPTY array.
	 */
	public CoverageElement[] getElements() {
		// Before a root exists, the shared EMPTY array is returned instead of null.
		if(rootElement == null) return CoverageElement.EMPTY;
		return rootElement.getChildren();
	}

	/**
	 * Find element by path of element names. If the path corresponds to existing element,
	 * returns it; otherwise {@code null} is returned.
	 */
	public CoverageElement findElement(String... chain) {
		// A null or empty chain gives null, not the root. Each name selects one child, so
		// ("a","b") finds child "b" of top-level "a".
		if(chain == null || chain.length == 0) return null;
		CoverageElement current = rootElement;
		for(int i = 0; i < chain.length; i++) {
			// A missing root or a missing intermediate name gives null.
			if(current == null) return null;
			current = current.findChild(chain[i]);
		}
		return current;
	}
}
