/*
 * Sorts Airline objects alphabetically by name without regard to case; compare casts both raw
 * arguments to Airline and passes them to compareByName.
 */
package com.tornelix.gw.fragments;

import com.tornelix.gw.entity.Airline;

import java.util.Comparator;

class AirlineNameComparator implements Comparator
{
     /**
      * Compares names ignoring case. Equal names compare as 0.
      */
     public int compareByName(Airline a1, Airline a2) {
         if (a1.getName().compareToIgnoreCase(a2.getName()) == 0)
             return 0;
         // Any negative difference becomes -1 and any positive one becomes 1. For example, "Delta"
         // against "alaska" gives 1.
         if (a1.getName().compareToIgnoreCase(a2.getName()) < 0)
             return -1;
         else
             return 1;
     } 

     @Override
     public int compare(Object airline1, Object airline2) {
         // An argument that is not an Airline throws ClassCastException here.
         return compareByName((Airline) airline1, (Airline) airline2);
     } 
}
