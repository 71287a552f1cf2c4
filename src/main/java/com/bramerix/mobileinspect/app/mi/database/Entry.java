/*
 * Supplies every stored model's int primary key; Database.find looks rows up by it, and
 * DatabaseHelper presets it for the seeded fields.
 */
package com.bramerix.mobileinspect.app.mi.database;

import com.j256.ormlite.field.DatabaseField;

/**
 * Base of the stored models: the row id. An id set before create is kept, so creating a row whose
 * id is already taken fails; with id 0 the database assigns one.
 */
public class Entry {

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    protected int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
