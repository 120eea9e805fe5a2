/*
 * Stand-in for the maker's GadgetData (com.fenvavio.utils): the description of one control a
 * GadgetDialog would build. The plug-in only passes empty arrays, so it has no members.
 */
package com.fenvavio.utils.dialogs;

public class GadgetData {
}
