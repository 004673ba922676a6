/**
 * Scene-graph node whose behaviour depends on an integer type code: its data lives in an array of
 * WF3DField values, and childFieldIndex picks which node-array field, if any, holds the children.
 * Some type codes get 3x4 local and world matrices. updateTransform walks down the tree, combining
 * each parent's world matrix with the node's local matrix (and, for type 50, its center, rotation,
 * scale and translation fields) and passing the result to the children. Edits go the other way:
 * move, rotN, scale and fieldChanged call propagateUpdate, which climbs parent links to the root,
 * and lookup by name searches the subtree depth first.
 */
public class WF3DNode {

    public String name;
    //Node type
    public int type = -1;
    /**
     * Null for types outside the constructor's list; such nodes reuse the parent's array as
     * worldMatrix.
     */
    protected float[] localMatrix;
    protected float[] worldMatrix;
    /**
     * The matrix last passed to updateTransform, held by reference.
     */
    protected float[] parentMatrix;
    protected WF3DField[] fields;
    protected int fieldCount;
    protected WF3DNode parent;
    private static WF3DNode[] EMPTY_NODES = new WF3DNode[0];


    protected WF3DNode() {
    }

    protected WF3DNode(String name, int type, int fieldCount) {
        this.name = name;
        this.type = type;

        this.fieldCount = fieldCount;

        // Only these type codes get a local and world matrix, both starting as identity; fields
        // starts with fieldCount null entries.
        if (type == 50 || type == 51 || type == 39 ||
                type == 14 || type == 33 || type == 43 || type == 54) {
            localMatrix = WF3DM.setIdentity(new float[16]);
            worldMatrix = WF3DM.setIdentity(new float[16]);
        }

        fields = new WF3DField[fieldCount];
    }

    /**
     * Copies a node: each field is rebuilt through WF3DField's copy constructor with this node as
     * owner, while the matrices start as identity rather than copies.
     */
    protected WF3DNode(String name, WF3DNode model) {
        this(name, model.type, model.fieldCount);

        for (int a = 0; a < fieldCount; a++) {
            fields[a] = new WF3DField(this, model.fields[a]);
        }
    }

    // Called by WF3DField.set, so a changed field reaches the viewer
    protected void fieldChanged(WF3DField field) {
        propagateUpdate(field);
    }

    /**
     * Climbs parent links to the root; in this class the root ends the chain with no further
     * action.
     */
    protected void propagateUpdate(Object object) {
        if (parent != null) {
            parent.propagateUpdate(object);
        }
    }

    public Object clone() {
        return new WF3DNode(name, this);
    }

    /**
     * Builds a node of the same type whose node-array fields (field types 3 and 14) hold new
     * instances made recursively, while every other slot holds the same WF3DField object as this
     * node, so those values are shared by both.
     */
    public WF3DNode makeUSEInstance() {
        WF3DNode instance = new WF3DNode(name, type, fieldCount);

        for (int a = 0; a < fieldCount; a++) {
            if (fields[a].type == 3 || fields[a].type == 14) {
                WF3DNode[] src = fields[a].getNodeArray();
                WF3DNode[] dst = new WF3DNode[src.length];

                for (int b = 0; b < src.length; b++) {
                    dst[b] = src[b].makeUSEInstance();
                }

                instance.fields[a] = new WF3DField(null, instance,
                        fields[a].type, fields[a].accessType, fields[a].index, dst);
            } else {
                instance.fields[a] = fields[a];
            }
        }

        return instance;
    }

    // Children are stored in a node-array field that depends on the node type
    public WF3DNode[] getChildren() {
        // Types without a child field get a shared empty array; otherwise the field's own array is
        // returned, not a copy.
        if (childFieldIndex() < 0) {
            return EMPTY_NODES;
        }

        return getNodeArray(childFieldIndex());
    }

    public WF3DNode getParent() {
        return parent;
    }

    /**
     * Builds an array one longer and stores it through the field's set, which triggers the change
     * notification; a null child or a type with no child field is ignored.
     */
    public void addChild(WF3DNode child) {
        if (child == null || childFieldIndex() < 0) {
            return;
        }

        WF3DNode[] tmp = new WF3DNode[getChildren().length + 1];
        System.arraycopy(getChildren(), 0, tmp, 0, tmp.length - 1);
        tmp[tmp.length - 1] = child;
        getField(childFieldIndex()).set(tmp);
    }

    /**
     * Removes only the first child equal to child, again by storing a new array through set; if
     * nothing matches, nothing changes.
     */
    public void removeChild(WF3DNode child) {
        WF3DNode[] children = getChildren();
        int a = 0;

        for (; a < children.length; a++) {
            if (children[a].equals(child)) {
                WF3DNode[] tmp = new WF3DNode[children.length - 1];
                System.arraycopy(getChildren(), 0, tmp, 0, a);
                System.arraycopy(getChildren(), a + 1, tmp, a, tmp.length - a);
                getField(childFieldIndex()).set(tmp);
                return;
            }
        }
    }

    /**
     * -1 means the type has no children; type 50 keeps them in field 1 and type 54 in field 15.
     */
    protected int childFieldIndex() {
        if (type == 0) {
            return 0;
        }
        if (type == 6) {
            return 0;
        }
        if (type == 19) {
            return 0;
        }
        if (type == 24) {
            return 0;
        }
        if (type == 44) {
            return 0;
        }
        if (type == 50) {
            return 1;
        }
        if (type == 54) {
            return 15;
        }
        return -1;
    }

    // Field Functions
    protected boolean getBoolean(int index) {
        return ((boolean[]) getField(index).value)[0];
    }

    protected int getInt(int index) {
        return ((int[]) getField(index).value)[0];
    }

    protected float getFloat(int index) {
        return ((float[]) getField(index).value)[0];
    }

    protected double getDouble(int index) {
        return ((double[]) getField(index).value)[0];
    }

    protected String getString(int index) {
        if (((String[]) getField(index).value).length <= 0) {
            return null;
        }
        return ((String[]) getField(index).value)[0];
    }

    public WF3DNode getNode(int index) {
        return ((WF3DNode[]) getField(index).value)[0];
    }

    public boolean[] getBooleanArray(int index) {
        return (boolean[]) getField(index).value;
    }

    protected int[] getIntArray(int index) {
        return (int[]) getField(index).value;
    }

    protected float[] getFloatArray(int index) {
        return (float[]) getField(index).value;
    }

    public double[] getDoubleArray(int index) {
        return (double[]) getField(index).value;
    }

    protected String[] getStringArray(int index) {
        return (String[]) getField(index).value;
    }

    protected WF3DNode[] getNodeArray(int index) {
        return (WF3DNode[]) getField(index).value;
    }

    protected WF3DImg getImage(int index) {
        return ((WF3DImg[]) getField(index).value)[0];
    }

    public WF3DField getField(int index) {
        return fields[index];
    }

    /**
     * Searches depth first by name: this node first, then each node-array field and each of its
     * elements from last to first, skipping nulls; the first match in that order wins, and a null
     * or empty name returns null.
     */
    public WF3DNode getNode(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        if (name.equals(s)) {
            return this;
        }

        for (int a = fields.length; --a >= 0; ) {
            if (getField(a).type == 3 || getField(a).type == 14) {
                for (int b = getNodeArray(a).length; --b >= 0; ) {
                    if (getNodeArray(a)[b] != null) {
                        WF3DNode ret = getNodeArray(a)[b].getNode(s);
                        if (ret != null) {
                            return ret;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Computes worldMatrix, then recurses into the children with it, so one call refreshes the
     * whole subtree; combineTransforms uses entries 12 to 14 of the parent's matrix as scratch.
     */
    protected void updateTransform(float[] matrix) {
        parentMatrix = matrix;

        if (localMatrix == null) {
            worldMatrix = matrix;
        } else if (type == 50) {
            // Each helper applies after what is already there, so the steps run innermost first:
            // -center, inverse scale orientation, scale, scale orientation, rotation, +center,
            // translation.
            System.arraycopy(localMatrix, 0, worldMatrix, 0, 12);

            float[] center = getFloatArray(0);
            float[] scaleOrientation = getFloatArray(4);
            float[] scale = getFloatArray(3);
            float[] rotation = getFloatArray(2);
            float[] translation = getFloatArray(5);

            WF3DM.translate(worldMatrix, -center[0], -center[1], -center[2]);
            WF3DM.rotateMatrix(worldMatrix, 0, 0, 0, scaleOrientation[0], scaleOrientation[1], scaleOrientation[2], -scaleOrientation[3]);
            WF3DM.scaleMatrix(worldMatrix, scale[0], scale[1], scale[2]);
            // scaleMatrix leaves the translation column alone, so it is scaled here to make the
            // scale cover the whole matrix built so far.
            worldMatrix[3] *= scale[0];
            worldMatrix[7] *= scale[1];
            worldMatrix[11] *= scale[2];
            WF3DM.rotateMatrix(worldMatrix, 0, 0, 0, scaleOrientation[0], scaleOrientation[1], scaleOrientation[2], scaleOrientation[3]);
            WF3DM.rotateMatrix(worldMatrix, 0, 0, 0, rotation[0], rotation[1], rotation[2], rotation[3]);
            WF3DM.translate(worldMatrix, center[0], center[1], center[2]);
            WF3DM.translate(worldMatrix, translation[0], translation[1], translation[2]);

            // Passing worldMatrix as both src and dst works because combineTransforms stages its
            // writes.
            WF3DM.combineTransforms(matrix, worldMatrix, worldMatrix);
        } else {
            WF3DM.combineTransforms(matrix, localMatrix, worldMatrix);
        }

        WF3DNode[] children = getChildren();

        for (int a = 0; a < children.length; a++) {
            children[a].updateTransform(worldMatrix);
        }
    }

    /**
     * Applies the scale after the local matrix's existing linear part; nodes without a local
     * matrix ignore the call.
     */
    public void scale(float x, float y, float z) {
        if (localMatrix == null) {
            return;
        }

        WF3DM.scaleMatrix(localMatrix, x, y, z);
        propagateUpdate(this);
    }

    /**
     * A zero shift returns early so no update is propagated; localMatrix must exist, which holds
     * only for the matrix-carrying types.
     */
    public void move(float x, float y, float z) {
        if (x == 0.0F && y == 0.0F && z == 0.0F) {
            return;
        }

        WF3DM.translate(localMatrix, x, y, z);
        propagateUpdate(this);
    }

    /**
     * Rotates the local matrix by r about the unit axis (x, y, z) through the pivot (ox, oy, oz);
     * r of 0 returns without an update.
     */
    public void rotN(float ox, float oy, float oz, float x, float y, float z, float r) {
        if (r == 0.0F) {
            return;
        }

        WF3DM.rotateMatrix(localMatrix, ox, oy, oz, x, y, z, r);
        propagateUpdate(this);
    }

    /**
     * True only for type codes 8, 11, 29, 30, 35 and 37.
     */
    public final static boolean isInterpolator(int nodeType) {
        if (nodeType != 8 && nodeType != 11
                && nodeType != 29 && nodeType != 30
                && nodeType != 35 && nodeType != 37) {
            return false;
        }
        return true;
    }

}
