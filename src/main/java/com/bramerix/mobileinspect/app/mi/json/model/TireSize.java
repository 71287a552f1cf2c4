/*
 * Holds only the size's description text.
 */
package com.bramerix.mobileinspect.app.mi.json.model;

/**
 * One tire size value of the initial data.
 */
public class TireSize {

    private String description;
}
