/*
 * Declares an empty class with no fields or methods.
 */
package com.norvitia.traffic.activity.traffic;

public class ReportOverlay {
}
