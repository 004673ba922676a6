import java.lang.reflect.Array;
import java.util.Vector;

//This class holds the value of a WF3D node field.


public final class WF3DField
{
	protected Object value;
	protected String name;
	public int type;
	public WF3DNode parent;
	protected int accessType;
	protected boolean dirty;
	protected boolean locked;
	protected int index;
	private Vector routes;
    

    // Creates a Field object
	protected WF3DField(String name, WF3DNode parent, int type, int accessType, int index, Object initialValues) {
		this.name = name;
		this.parent = parent;
		this.type = type;
		this.accessType = accessType;
		this.index = index;
		// Null and non-node arrays are stored by reference with no notification. Other values go
		// through set(), which notifies the parent; dirty is then reset so the field starts clean.
		if (initialValues==null||initialValues.getClass().isArray()&&!(initialValues instanceof WF3DNode[])) {
			this.value = initialValues;
		} else {
			set(initialValues);
			dirty = false;
		}
	}
    

	// Copy constructor.  Note: Does not copy routes
	protected WF3DField(WF3DNode parent, WF3DField target) {
		// With value null, set(target) allocates fresh primitive arrays and clones nodes, so the
		// copy shares neither with the target.
		this(null,parent,target.type,target.accessType,target.index,null);
		set(target);
		dirty = false;		// clears the dirty flag
	}


	public Object clone() {
		return new WF3DField(parent, this);
	}

    
	// __ Event Methods ________________________________________________________
	
    
	// Used to add routes to the field
	protected void addRoute(WF3DField target) {
		if (routes==null)
			routes = new Vector(2);
		// A route that is already present is not added again.
		if (routes.indexOf(target)==-1)
			routes.addElement(target);
	}

    
	// Used to remove routes from the field
	protected void removeRoute(WF3DField target) {
		if (routes!=null)
			routes.removeElement(target);
	}
    

	// Returns the number of routes coming from this field
	protected int routeCount() {
		return routes!=null ? routes.size() : 0;
	}

    
	// Returns the route at the index specified
	protected WF3DField getRoute(int index) {
		// An index past the end gives null; a negative index reaches Vector and throws.
		if (index>=routeCount()) return null;
		return (WF3DField)routes.elementAt(index);
	}
    

	// __ Set Methods __________________________________________________________

    
	// Sets the dirty flag and notifies the parent node
	public void set() {
		dirty = true;
		// Any write clears the locked flag.
		locked = false;
		if (parent!=null)
			parent.fieldChanged(this);
	}

    
	// Sets a the value of a field given an Object.
	public void set(Object set) {
		// A null argument leaves the value unchanged but still marks the field dirty and notifies
		// the parent.
		if (set!=null) {
			if (set.getClass().isArray()) {
				// Node arrays are kept by reference, and each node is re-parented to this field's
				// parent.
				if (set instanceof WF3DNode[]) {
					for (int i=0; i<Array.getLength(set); i++)
						if (((WF3DNode[])set)[i]!=null)
							((WF3DNode[])set)[i].parent = parent;
					value = set;
				} else {
					// The existing array is reused when the lengths match; otherwise a new one of
					// the source's component type is allocated.
					if (value==null || Array.getLength(set)!=Array.getLength(value))
						value = Array.newInstance(set.getClass().getComponentType(), Array.getLength(set));
					System.arraycopy(set, 0, value, 0, Array.getLength(set));
				}
			} else {
				// Single values are wrapped in one-element arrays and handled by the array branch.
				if (set instanceof WF3DImg)					set(new WF3DImg[] {(WF3DImg)set});
				else if (set instanceof String)				set(new String[] {(String)set});
				else if (set instanceof WF3DNode)				set(new WF3DNode[] {(WF3DNode)set});
				else if (set instanceof ControlPair) {
					// The pair's image 1 (gd) becomes the texture and image 0 becomes the mask of a
					// fresh image.
					value = new WF3DImg[] {new WF3DImg()};
					((WF3DImg[])value)[0].copyImage(((ControlPair)set).gd(1), ((ControlPair)set).gd(0));
				} else if (set instanceof WF3DField) {
					Object temp = ((WF3DField)set).value;
					if (temp instanceof WF3DNode[]) {
						// clones a node when another field is interfacing it
						int c = Array.getLength(temp);
						WF3DNode[] nClone = new WF3DNode[c];
						for (; --c>=0; )
							if (((WF3DNode[])temp)[c]!=null)
								nClone[c] = (WF3DNode)(((WF3DNode[])temp)[c]).clone();
						set(nClone);
					} else
						set(temp);
				} else
					System.err.println("Trying to set incorrect WF3DField value "+set.getClass());
			}
		}
		set();
	}

    
	// Sets a boolean value
	public void set(boolean set) {
		((boolean[])value)[0] = set;
		set();
	}

    
	// Sets an integer value
	public void set(int set) {
		((int[])value)[0] = set;
		set();
	}

    
	// Sets a float value
	public void set(float set) {
		((float[])value)[0] = set;
		set();
	}

    
	// Sets a double value
	public void set(double set) {
		// When type is 7 the value is stored in a float array.
		if (type==7) ((float[])value)[0] = (float)set;
		else ((double[])value)[0] = set;
		set();
	}

    
	// Return the boolean value from the first index
	public boolean getBoolean() {
		// Getters neither check nor convert: a wrong type throws ClassCastException, and an empty
		// array throws an index error.
		return ((boolean[])value)[0];
	}

    
	// Return the integer value from the first index
	public int getInt() {
		return ((int[])value)[0];
	}

    
	// Return the float value from the first index
	public float getFloat() {
		return ((float[])value)[0];
	}

    
	// Return the double value from the first index
	public double getDouble() {
		return ((double[])value)[0];
	}

    
	// Return the string from the first value
	public String getString() {
		// An empty string array gives null.
		if (((String[])value).length<=0) return null;
		return ((String[])value)[0];
	}

    
	// Return the WF3DNode from the first node value
	public WF3DNode getNode() {
		return ((WF3DNode[])value)[0];
	}

    
	// Return the boolean array
	public boolean[] getBooleanArray() {
		// Returns the stored array itself; writes into it neither set dirty nor notify the parent.
		return (boolean[])value;
	}

    
	// Return the integer array
	public int[] getIntArray() {
		return (int[])value;
	}

    
	// Return the float array
	public float[] getFloatArray() {
		return (float[])value;
	}

    
	// Return the double array
	public double[] getDoubleArray() {
		return (double[])value;
	}

    
	// Return the string array
	public String[] getStringArray() {
		return (String[])value;
	}

    
	// Return the node array
	public WF3DNode[] getNodeArray() {
		return (WF3DNode[])value;
	}

    
	// Return the first image
	protected WF3DImg getFirstImage() {
		return ((WF3DImg[])value)[0];
	}
    
    
	// Public access to the first image
	public WF3DImg getImage() {
		return ((WF3DImg[])value)[0];
	}
}
