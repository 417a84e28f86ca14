/*
 * Holds an ordered list of slides and moves it through an Android Parcel: writeToParcel writes the
 * whole list, and CREATOR rebuilds a Deck by reading that list back with the Slide class loader,
 * so each Slide must itself be writable to a Parcel.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 
 * Die Klasse Deck enthält eine Liste von Karten (Slides).
 * 
 */
public class  Deck implements Parcelable {

    private ArrayList<Slide> mSlideList;
    
    public Deck(){
        mSlideList = new ArrayList<Slide>();
    }
    
    public ArrayList<Slide> getSlideList(){
        return mSlideList;
    }
    
    public void setSlideList(ArrayList<Slide> slideList){
        // Stores the given list itself rather than a copy, so later changes the caller makes to it
        // show in this deck.
        mSlideList = slideList;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Parcelable.Creator<Deck> CREATOR = new Parcelable.Creator() {
        public Deck createFromParcel(Parcel in) {
            return new  Deck(in);
        }
        
        public Deck[] newArray(int size) {
            return new Deck[size];
        }
    };
    
    @Override
    public void writeToParcel(Parcel dest, int desc) {
        dest.writeList(mSlideList);
    }
    
    private Deck(Parcel in) {
        readFromParcel(in);
    }
    
    @SuppressWarnings("unchecked")
    private void readFromParcel(Parcel in) {
        mSlideList = in.readArrayList(Slide.class.getClassLoader());
    }

}
