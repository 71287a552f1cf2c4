/*
 * Holds a video file name, a descriptor and a sent flag for one video point, identified by the id
 * inherited from Entry. Identity rests on id alone: two points with the same id are equal, and
 * hashCode feeds only that id to Hasher, whatever their names or sent state.
 */
package com.bramerix.mobileinspect.app.mi.database.model;

import com.bramerix.mobileinspect.app.mi.database.Entry;
import com.bramerix.mobileinspect.app.mi.util.Hasher;

import java.io.Serializable;

public class VideoPoint extends Entry implements Serializable{

    private String videoName;

    private String descriptor;

    private boolean sent;

    public VideoPoint() {

    }


    /**
     * Sets the inherited id directly, so a point built here equals any other point carrying the
     * same id.
     */
    public VideoPoint(int id, String videoName, String descriptor, boolean sent){
        this.id = id;
        this.videoName = videoName;
        this.descriptor = descriptor;
        this.sent = sent;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String video) {
        this.videoName = video;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof VideoPoint)) {
            return false;
        } else {
            VideoPoint other = (VideoPoint) o;
            // Example: points with id 5 and names "a" and "b" still compare equal here.
            if (id != other.id) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        Hasher h = new Hasher();
        h.hash(id);
        return h.getHashCode();
    }

}
