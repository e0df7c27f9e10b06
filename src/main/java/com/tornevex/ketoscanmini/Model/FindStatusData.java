/*
 * Holds a single package-private status string and has no accessors.
 */
package com.tornevex.ketoscanmini.Model;

public class FindStatusData {
    String status;
}
