/*
 * Declares an empty class that holds no fields, methods or constants.
 */
package com.jalvatra.movistarpdv.ui;

public class AppColors
{
}
