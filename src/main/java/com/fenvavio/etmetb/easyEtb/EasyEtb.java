/*
 * Lists the ETB setup choices and persists one in an IMemento as a single etbConfigType child
 * holding its id string; load reverses save.
 */
package com.fenvavio.etmetb.easyEtb;

import org.eclipse.ui.IMemento;

public enum EasyEtb {
    ADVANCED("advanced"), //$NON-NLS-1$
    CONTINIOUS("continuous"); //$NON-NLS-1$
    
    private String id;
    private EasyEtb(String id) {
        this.id = id;
    }
    
    public String getID() {
        return this.id;
    }
    
    private static final String TAG_TYPE = "etbConfigType"; //$NON-NLS-1$
    private static final String TAG_ID = "id"; //$NON-NLS-1$
    
    public void save(IMemento memento) {
        IMemento child = memento.createChild(TAG_TYPE);
        child.putString(TAG_ID, this.id);
    }
    
    public static EasyEtb load(IMemento memento) {
        IMemento[] mementos = memento.getChildren(TAG_TYPE);
        // Zero or several saved children, or an id matching no constant, give null rather than a
        // default.
        if (mementos.length != 1) {
            return null;
        }
        String id = mementos[0].getString(TAG_ID);
        EasyEtb values[] = EasyEtb.values();
        for (EasyEtb easyEtb : values) {
            // Matching is by the exact id text, not the constant name, so CONTINIOUS is restored
            // from "continuous".
            if (easyEtb.getID().equals(id)) {
                return easyEtb;
            }
        }
        return null;
    }
    
    
}
