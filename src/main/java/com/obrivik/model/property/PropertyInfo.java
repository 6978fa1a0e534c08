/*
 * Keeps a property's fixed numeric ID alongside a name and description that can be replaced later;
 * the localized getters pass the stored string through the supplied I18n's format instead of
 * returning it raw.
 */
package com.obrivik.model.property;

import com.obrivik.i18n.I18n;

public class PropertyInfo {
    private final int fID;
    private String fName;
    private String fDescription;

    public PropertyInfo(int id, String name, String description) {
        super();
        this.fID = id;
        this.fName = name;
        this.fDescription = description;
    }
    
    public final int getID() {
        return fID;
    }
    
    /**
     * Only the returned text is formatted; the stored name is unchanged, so getName still returns
     * the raw value.
     */
    public final String getLocalizedName(I18n uiData) {
        return uiData.format(fName);
    }
    
    public final String getName() {
        return fName;
    }
    
    public final void setName(String name) {
        fName = name;
    }
    
    public final String getLocalizedDescription(I18n uiData) {
        return uiData.format(fDescription);
    }
    
    public final String getDescription() {
        return fDescription;
    }
    
    public final void setDescription(String description) {
        fDescription = description;
    }
    
}
