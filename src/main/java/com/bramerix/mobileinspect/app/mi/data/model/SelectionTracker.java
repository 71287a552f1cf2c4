/*
 * Tracks the option indices chosen for one question. Radio clicks replace the selection, checkbox
 * clicks toggle it. selectedValues turns the indices, in click order, into answer strings joined
 * by a single backslash.
 */
package com.bramerix.mobileinspect.app.mi.data.model;

import java.util.ArrayList;
import java.util.List;

public class SelectionTracker {
    private List<Integer> selections;

    public SelectionTracker(){
        selections = new ArrayList<>();
    }

    /**
     * Clearing first keeps at most one index for radio-style questions.
     */
    public void radioButonClicked(Integer selection){
        selections.clear();
        selections.add(selection);
    }

    public void checkBoxClicked(Integer selection){
        // The argument is an Integer, so remove(Object) runs and removes that value, not the
        // element at that position.
        if (selections.contains(selection)){
            selections.remove(selection);
        } else {
            selections.add(selection);
        }
    }

    public boolean hasChecked(Integer selection){
        return selections.contains(selection);
    }

    public boolean hasSelections(){
        return selections.size()>0;
    }
    public int countOfSelections(){
        return selections.size();
    }

    /**
     * Example: selections [2, 0] with values ["A", "B", "C"] give "C\A". An index that is past the
     * end of answerValues throws.
     */
    public String selectedValues(List<String> answerValues){
        String returnValues = "";
        if (selections.size()==0) {
            returnValues = "";
        } else {
            String slash = "\\";
            for (int i = 0;i<selections.size();i++){
                Integer selection = selections.get(i);
                String answer = answerValues.get(selection);
                returnValues = returnValues + answer;
                if (i<selections.size()-1)returnValues = returnValues + slash;
            }
        }
        return returnValues;
    }
}
