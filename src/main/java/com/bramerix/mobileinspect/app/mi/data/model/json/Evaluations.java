/*
 * One evaluation option read from JSON: id, description, a photo-point flag and severity
 * descriptors sent as one backslash-separated string. descriptorArray splits that string, and
 * descriptorList copies the parts into a list. The single backslash matches the separator
 * SelectionTracker uses when it joins selected values.
 */
package com.bramerix.mobileinspect.app.mi.data.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class  Evaluations implements Serializable {
    private static final long serialVersionUID = 770974057951777757L;
    @SerializedName("id")
    public int evalId;
    @SerializedName("description")
    public String description;
    @SerializedName("severityDescriptors")
    public String descriptors;
    @SerializedName("pp")
    public boolean photoPoint;

    public int getEvalId() {
        return evalId;
    }

    public void setEvalId(int evalId) {
        this.evalId = evalId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptors() {
        return descriptors;
    }

    public void setDescriptors(String descriptors) {
        this.descriptors = descriptors;
    }

    public boolean isPhotoPoint() {
        return photoPoint;
    }

    public void setPhotoPoint(boolean photoPoint) {
        this.photoPoint = photoPoint;
    }
    public String[] descriptorArray(){
        String separator = "\\\\";//there are two backslashes (\\) in this string
        // As a regex, the pattern matches one literal backslash, so "Minor\Major" gives ["Minor",
        // "Major"]. Trailing empty parts are dropped, and a null descriptors throws.
        return descriptors.split(separator);
    }
    /**
     * Returns a new ArrayList on each call, so callers may change it without affecting the
     * descriptors.
     */
    public List<String> descriptorList(){
        List<String> returnList = new ArrayList<>();
        String[] parts = descriptorArray();
        for(int i=0;i<parts.length;i++){
            returnList.add(parts[i]);
        }
        return returnList;
    }
}
