/*
 * Looks up one inspection type by its numeric type id.
 */
package com.bramerix.mobileinspect.app.mi.database.dao;

import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.InspectionType;

import java.util.List;

public class InspectionTypeDao {
    public static InspectionType getInspectionTypeByTypeID(int typeID){
        // The id goes to findBy as a decimal string. The first match is returned, or null when
        // nothing matches.
        List<InspectionType> inspectionTypes = Database.findBy(InspectionType.class, "typeId", Integer.toString(typeID));
        if(inspectionTypes.size()>0)
            return inspectionTypes.get(0);
        else
            return null;
    }
}
